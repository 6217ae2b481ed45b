/*
 * Pairs a message type with a JSON payload, which is empty by default.
 */
package com.talvidor.crmv.service

import org.json.JSONObject

data class EventBusMessage(val type: EventBusMessageType, val content: JSONObject =
    JSONObject())
