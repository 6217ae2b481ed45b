// Stand-in for the CRM server that can't be had here: the endpoints of attendance: clock-ins, calendars, statistics, reminders.
package com.talvidor.crmv.server;

final class AttendanceRoutes implements CrmServer.Area {
}
