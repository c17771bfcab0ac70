/*
 * Runs as a started, unbound service that keeps a Melon client and a Cayir client running. The
 * wrappers are built in onCreate and stopped in onDestroy. Every start request calls onStart on
 * both.
 */
package com.lanvelor.myanmardatingsite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WSService extends Service {

    private MelonClientWrapper mMelonClientWrapper = null;
    private CayirClientWrapper mCayirClientWrapper = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Android always calls onCreate before onStartCommand, so both wrappers exist by now.
        // Repeated startService calls invoke onStart again on the same instances.
        mMelonClientWrapper.onStart();
        mCayirClientWrapper.onStart();

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service can receive a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMelonClientWrapper = new MelonClientWrapper(WSService.this);
        mCayirClientWrapper = new CayirClientWrapper(WSService.this);

    }

    @Override
    public void onDestroy() {
        mMelonClientWrapper.onStop();
        mCayirClientWrapper.onStop();
        super.onDestroy();
    }

}
