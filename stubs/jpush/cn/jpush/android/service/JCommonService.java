// Stand-in for the JPush Android SDK (cn.jpush.android), which no registry here serves.
// The service that the app declares for the push SDK to run in. There is no push connection
// here, so it is a plain started service that stays up until stopped and offers no binding.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
