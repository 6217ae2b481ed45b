// Stand-in for the CRM server that can't be had here: the endpoints of the main screen's tabs: workbench, messages, work menus, mine, version and web pages.
package com.talvidor.crmv.server;

final class MainTabsRoutes implements CrmServer.Area {
}
