// Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService (not
// served). Play services resolves the subclass from the manifest by its intent filter, starts it and
// calls its callbacks; host.WearOSWatch does that here.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
