package com.lyokone.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Flutter location plugin's foreground service (not served). Only
 * stopForeground(int), which Service has, is called on it.
 */
public class FlutterLocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The plugin's service returns a binder here; this one gives null.
        return null;
    }
}
