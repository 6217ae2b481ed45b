// Stand-in for the CRM server that can't be had here: the endpoints of settings, feedback, files, contacts and group chat, push.
package com.talvidor.crmv.server;

final class SettingsChatRoutes implements CrmServer.Area {
}
