/*
 * Holds one calendar cell: its date and an integer status type.
 */
package com.talvidor.crmv.viewModels

import java.util.Date

class ClockInBrowseItemDayModel(val dayDate: Date, val type: Int)
