/*
 * Lists the kinds of message sent over the event bus.
 */
package com.talvidor.crmv.service

enum class EventBusMessageType {
    UPDATE_LOCATION,
    UPDATE_FIELD_VALUE,
    UPDATE_MAIN_FORM_VALUES
}
