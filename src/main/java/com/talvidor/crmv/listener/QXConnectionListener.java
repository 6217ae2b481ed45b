/*
 * Logs why a Hyphenate chat connection was lost: onDisconnected writes an error log only for codes
 * 207 and 206, with the messages shown below, while other codes and onConnected do nothing.
 */
package com.talvidor.crmv.listener;

import android.content.Context;
import android.util.Log;

import com.hyphenate.EMConnectionListener;

public class QXConnectionListener implements EMConnectionListener {
    private Context context;
    public QXConnectionListener(Context context) {
        this.context = context;
    }
    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected(int error) {
        if(error == 207) {
            //显示帐号已经被移除
            Log.e("QXConnectionListener","环信账号被移除");
        }else if (error == 206) {
            //显示帐号在其他设备登陆
            Log.e("QXConnectionListener","帐号在其他设备登录");
        }

    }
}
