// Stand-in for the CRM server that can't be had here: the endpoints of record lists and record detail: search, filter, pick, scan, batch operations, related lists.
package com.talvidor.crmv.server;

final class RecordListRoutes implements CrmServer.Area {
}
