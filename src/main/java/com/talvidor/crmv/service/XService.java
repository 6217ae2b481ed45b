/*
 * Declares a subclass of the JPush JCommonService that adds no members of its own.
 */
package com.talvidor.crmv.service;

import cn.jpush.android.service.JCommonService;

public class XService extends JCommonService {

}
