package com.dravarix.android.synchronisation.datasyncronisation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravarix.android.App;

/**
 * Receives connectivity changes and starts a sync when the device is connected again.
 */
public class NetworkConnectivityEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration reports the current state, not a change.
        if (!isInitialStickyBroadcast() && App.isConnected()) {
            // DataSyncService checks the connection and the subscription itself.
            context.startService(new Intent(context, DataSyncService.class));
        }
    }
}
