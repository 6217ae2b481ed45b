// Stand-in for the CRM server that can't be had here: the endpoints of the workflow audit: my tasks, a task's audit, the audit process, the 360° view.
package com.talvidor.crmv.server;

final class AuditRoutes implements CrmServer.Area {
}
