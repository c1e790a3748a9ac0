package com.dravarix.android.synchronisation.datasyncronisation;

import android.app.IntentService;
import android.content.Intent;

import com.dravarix.android.App;

/**
 * Syncs data objects with backend on a separate background thread.
 */
public class DataSyncService extends IntentService {
    private static final String TAG = DataSyncService.class.getSimpleName();
    private boolean syncing = false;

    /**
     * The system instantiates services through a no-argument constructor; the name only labels the
     * worker thread.
     */
    public DataSyncService() {
        super("DataSyncService");
    }

    public DataSyncService(String name) {
        super(name);
    }

    /**
     * Invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself, so you should not call stopSelf().
     *
     * @param workIntent The value passed to Context.startService(Intent).
     *                   This may be null if the service is being restarted after its process has gone away;
     *                   see Service.onStartCommand for details.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {

        //Check if the device is online and subscription is active
        if (App.isConnected() && App.getSettingsStore().isSubscriptionEnabled()) {
            // Each intent gets a fresh DataSyncer, so its instance-level syncing flag always
            // starts false; overlap between intents is avoided because IntentService handles them
            // one at a time.
            new DataSyncer().syncData();
        }
        else {
            //If not, skip this request with no action
            return;
        }
    }
}
