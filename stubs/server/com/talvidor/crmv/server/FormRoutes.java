// Stand-in for the CRM server that can't be had here: the endpoints of the record form and its field editors, business-card scans, business info search.
package com.talvidor.crmv.server;

final class FormRoutes implements CrmServer.Area {
}
