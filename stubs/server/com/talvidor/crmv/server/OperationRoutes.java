// Stand-in for the CRM server that can't be had here: the endpoints of a record's operations, print templates and logistics tracking.
package com.talvidor.crmv.server;

final class OperationRoutes implements CrmServer.Area {
}
