// Stand-in for the CRM server that can't be had here: the endpoints of schedules, route plans, tracks, nearby customers and field visits.
package com.talvidor.crmv.server;

final class ScheduleMapRoutes implements CrmServer.Area {
}
