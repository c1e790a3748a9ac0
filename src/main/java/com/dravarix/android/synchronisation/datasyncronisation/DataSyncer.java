package com.dravarix.android.synchronisation.datasyncronisation;

import android.util.Log;

import com.dravarix.android.App;
import com.dravarix.android.data.IOUtil;
import com.dravarix.android.data.SubscriptionBased;
import com.dravarix.android.models.AppFile;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Model;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Standard;
import com.dravarix.android.models.User;
import com.dravarix.android.models.UserGroup;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Two-way sync between the "local" pin and the backend. The cloud function "changes" supplies the
 * downloads, dirty pinned objects and AppFiles are uploaded, and pinned objects marked deleted are
 * unpinned.
 */
public class DataSyncer {
    private static final String TAG = DataSyncer.class.getSimpleName();
    /**
     * Static, so it is shared by every instance, but it guards only the check and writes of syncing,
     * not the sync itself.
     */
    private static final Object syncLock = new Object();

    private User user;
    private ArrayList<Class<? extends Model>> subscriptionBasedClasses;
    private ArrayList<Class<? extends Model>> noUserClasses;
    private boolean syncing = false; // Must only be modified by startSyncLock() and stopSyncLock()

    /**
     * Marks this syncer as syncing, guarded by the shared static lock syncLock.
     */
    public void startSyncLock() {
        synchronized (syncLock) {
            syncing = true;
        }
    }

    public void stopSyncLock() {
        synchronized (syncLock) {
            syncing = false;
        }
    }

    /**
     * Fills classes to be synced based on if they need a user to sync
     */
    private void initializeTablesToSync() {
        // Both lists are rebuilt on every call, so repeated syncs on one instance do not collect
        // duplicates.
        subscriptionBasedClasses = new ArrayList<>();
        //Fill in the list of subscription based classes to sync
        for (Class c : SubscriptionBased.subscriptionBasedClasses) {
            subscriptionBasedClasses.add(c);
        }
        noUserClasses = new ArrayList<>();
        //Fill in the list of non-subscription based classes to sync
        noUserClasses.add(UserGroup.class);
        // Download parameters for these classes come from getNoUserParamsToSend. The upload and
        // unpin loops in syncData skip any subscription class that also appears here.
        noUserClasses.add(Standard.class);
    }

    /**
     * Returns the latest synchronization timestamp from triple storage
     */
    private Integer getLatestSyncTs(String className, User user) {
        // Stays 0 when no pinned object matches, since getFirst throws on an empty result, or when
        // the newest match has no syncTs.
        Integer latestTimestamp = 0;
        ParseQuery<ParseObject> serverQuery = ParseQuery.getQuery(className);
        if(user!=null) {
            // With a null user the createdBy filter is dropped, so the newest syncTs across all
            // pinned objects of the class is used.
            serverQuery.whereEqualTo("createdBy", user.getDataObject());
        }
        // Descending order with limit 1 returns the highest pinned syncTs; pinned values 5, 12 and
        // 9 give 12.
        serverQuery.orderByDescending("syncTs");
        serverQuery.fromPin("local");
        serverQuery.setLimit(1);
        try {
            ParseObject latestObject = serverQuery.getFirst();
            if (latestObject.get("syncTs") != null)
                latestTimestamp = (Integer) latestObject.get("syncTs");

        } catch (ParseException e) {
        }
        return latestTimestamp;
    }

    /**
     * Returns a list of hashmap objects, one hashmap per model class, containing key/values to send to server as parameters
     */
    private List<?> getParamsToSend() {
        // One entry per class, for example {"className": <ParseClassName value>, "syncTs": 12}.
        List<Map<String, Object>> paramList = new ArrayList<>();
        for (Class model : this.subscriptionBasedClasses) {
            Map<String, Object> paramMap = new HashMap<>();
            // Every class in the list must carry @ParseClassName, or getAnnotation returns null
            // and this line throws.
            String className = ((ParseClassName) model.getAnnotation(ParseClassName.class)).value();
            paramMap.put("className", className);
            paramMap.put("syncTs", getLatestSyncTs(className, this.user));
            paramList.add(paramMap);
        }
        return paramList;
    }

    /**
     * Returns a list of hashmap objects, one hashmap per NO USER model class, containing key/values to send to server as parameters
     */
    private List<?> getNoUserParamsToSend() {
        List<Map<String, Object>> paramList = new ArrayList<>();
        for (Class model : this.noUserClasses) {
            Map<String, Object> paramMap = new HashMap<>();
            String className = ((ParseClassName) model.getAnnotation(ParseClassName.class)).value();
            paramMap.put("className", className);
            paramMap.put("syncTs", getLatestSyncTs(className, this.user));
            paramList.add(paramMap);
        }
        return paramList;
    }

    /**
     * Insert a list of arrays of Parseobjects into triple storage
     * each item in serverChanges is a list of Parseobjects to insert to PIN
     */
    private void downloadObjects(List<List<ParseObject>> serverChanges) {

        // Objects of all classes are gathered here and pinned in one call after the loop.
        List<ParseObject> localPinnedObjectsToUpdate = new ArrayList<>();
        for (List<ParseObject> objectsToPin : serverChanges) {
            List<ParseObject> remoteObjects = new ArrayList<>();
            // An empty inner list leaves className empty, and that list is skipped below.
            String className = "";
            for (ParseObject remoteObject : objectsToPin) {
                // The class name of the last object is used for the whole list, so each inner list
                // is expected to hold a single class.
                className = remoteObject.getClassName();
                remoteObjects.add(remoteObject);
            }
            if (className.isEmpty()) {
                continue;
            }
            ParseQuery<ParseObject> localQuery = ParseQuery.getQuery(className);
            List<String> localObjectIds = new ArrayList<>();
            for (ParseObject remoteObject : remoteObjects) {
                if(!remoteObject.getObjectId().isEmpty()) {
                    localObjectIds.add(remoteObject.getObjectId());
                }
            }
            localQuery.whereContainedIn("objectId", localObjectIds);
            localQuery.fromPin("local");

            Log.d(TAG, "   FOUND ON SERVER " + className + " " + remoteObjects.size());
            // Get all matching objects we already have in pin
            List<ParseObject> localObjects = new ArrayList<>();
            try {
                // If the lookup throws, localObjects stays empty and every server object takes the
                // "create new" path.
                localObjects = localQuery.find();

            } catch (ParseException e) {
            }
            for (ParseObject serverObject : remoteObjects) {
                Integer serverSyncTs = serverObject.get("syncTs") != null ? (Integer) serverObject.get("syncTs") : 0;
                ParseObject existingLocalObject = null;
                // There is no break, so if ids repeat, the last matching local object wins.
                for (ParseObject localObject : localObjects) {
                    if (localObject.getObjectId().equals(serverObject.getObjectId())) {
                        existingLocalObject = localObject;
                    }
                }
                //If this object is already in PIN
                if (existingLocalObject != null) {
                    Boolean localIsDirty = existingLocalObject.get("syncDirty") != null ? (Boolean) existingLocalObject.get("syncDirty") : false;
                    // The conflict and dirty flags go on the local instance, and that local
                    // instance is what gets queued for pinning.
                    if(localIsDirty) {
                        //Local copy has unsaved changes:
                        //mark it as 'conflict' and dirty for server storage
                        existingLocalObject.put("conflict", true);
                        existingLocalObject.put("syncDirty", true);
                        localPinnedObjectsToUpdate.add(existingLocalObject);
                    }
                    //Mark for PIN update only
                    else {
                        Log.d(TAG, "    PinInBackground started... " + serverObject.getClassName() + " Id:" + serverObject.getObjectId());
                        localPinnedObjectsToUpdate.add(serverObject);
                    }

                    Log.d(TAG, "    UPDATE FROM SERVER " + serverObject.getClassName() + " Id:" + serverObject.getObjectId());
                }
                //Generate new local object here
                else {
                    Log.d(TAG, "    CREATE NEW FROM SERVER " + serverObject.getClassName() + " Id:" + serverObject.getObjectId());
                    localPinnedObjectsToUpdate.add(serverObject);
                }
            }
            //If audit templates were received, mark qualifying unfinished requirement notes as finished
            if (className.equals("AuditTemplate") && ParseUser.getCurrentUser()!=null ) {
                handleUnfinishedNotes();
            }
        }
        // BULK pin all changed/new objects from server
        ParseObject.pinAllInBackground("local", localPinnedObjectsToUpdate);
    }

    /**
     * For all local audits, marks unfinished notes as finished and syncDirty when their evaluation
     * is "A" or "n/a" or they have an explanation. Notes without an evaluation are left unchanged.
     */
    private void handleUnfinishedNotes() {
        try {
            List<Audit> audits = Model.findSync(Audit.class);
            if (audits != null) {
                //Collect the data objects of all audits
                Class<ReqNote> queryClass = ReqNote.class;
                List<?> ids = IOUtil.map(audits, Model.getDataObjectMapper());
                // Matches notes whose audit pointer is one of the audits' data objects;
                // include("audit") loads the linked audit with each note.
                ParseQuery<ParseObject> query = Model.query(queryClass).include("audit").whereContainedIn("audit", ids);
                List<ParseObject> finishedNotes = new ArrayList<>();
                for (ReqNote reqNote : Model.findSync(queryClass, query)) {
                    //If this note has an evaluation
                    if (reqNote.getEvaluation()!=null) {
                        if (!reqNote.isFinished()) {
                            String evaluation = reqNote.getEvaluation();
                            //If the note has an acceptable or 'n/a' evaluation, or has an explanation
                            if (evaluation.equalsIgnoreCase("A") || evaluation.equalsIgnoreCase("n/a") || reqNote.getExplanation()!=null) {
                                reqNote.setFinished(true);
                                reqNote.getDataObject().put("syncDirty", true);
                                finishedNotes.add(reqNote.getDataObject());
                            }
                        }
                    }
                }
                // Pinned, so the changes reach the local store and the next upload.
                ParseObject.pinAll("local", finishedNotes);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Download only, for UserGroup and Standard. There is no upload or unpin step, and the sync
     * lock is not taken.
     */
    public void syncNoUserClasses() {
        initializeTablesToSync();
        List<List<ParseObject>> serverChanges = null;
        try {
            Map<String, Object> params = new HashMap();
            params.put("classes", getNoUserParamsToSend());
            // Call cloud code and get a list of changes from server to sync to PIN
            serverChanges = ParseCloud.callFunction("changes", params);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (serverChanges != null) {
            downloadObjects(serverChanges);
            Log.d(TAG, "DOWNLOAD FINISHED");
        }
    }

    /**
     * Downloads server changes into the local pin, uploads the user's dirty local objects and files,
     * and unpins locally deleted objects.
     */
    public void syncData() {
        //Skip if this instance is already syncing
        synchronized (syncLock) {
            if (syncing)
                return;
            startSyncLock();
        }
        try {
        // The class lists must be filled before getParamsToSend reads them.
        initializeTablesToSync();
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            // Without a Parse user, this.user stays null. The download still runs without the
            // createdBy filter, and the upload, file and unpin phases are skipped.
            this.user = new User(currentUser);
        } else {
            Timber.e("ParseUser is null.");
        }
        List<List<ParseObject>> serverChanges = null;
        try {
            Map<String, Object> params = new HashMap();
            params.put("classes", getParamsToSend());
            // Call cloud code and get a list of changes from server to sync to PIN
            serverChanges = ParseCloud.callFunction("changes", params);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (serverChanges != null) {
            downloadObjects(serverChanges);
            Log.d(TAG, "DOWNLOAD FINISHED");
        }

        //If the user exists, upload all the user's objects
        if(this.user!=null) {
            // LOCAL CHANGES TO UPDATE ON SERVER:
            // Get all LOCAL PIN objects that are 'dirty'
            for (Class model : this.subscriptionBasedClasses) {
                if(this.noUserClasses.contains(model)) {
                    continue;
                }
                String className = ((ParseClassName) model.getAnnotation(ParseClassName.class)).value();

                ParseQuery<ParseObject> localQuery = ParseQuery.getQuery(className);
                localQuery.whereEqualTo("createdBy", this.user.getDataObject());
                // At most 5000 objects per class are handled in one run. The rest are not touched,
                // so they stay dirty for the next sync.
                localQuery.whereEqualTo("syncDirty", true);
                localQuery.fromPin("local");
                localQuery.setLimit(5000);
                List<ParseObject> dirtyObjects = new ArrayList<>();
                try {
                    dirtyObjects = localQuery.find();
                    Log.d(TAG, "FOUND LOCAL " + className + " " + dirtyObjects.size());
                    for (ParseObject localObject : dirtyObjects) {
                        // mark object as not dirty
                        localObject.put("syncDirty", false);
                        Integer currentTs = localObject.get("syncTs") != null ? (Integer) localObject.get("syncTs") : 0;
                        // Writes syncTs back, defaulting to 0, so every saved object carries a
                        // syncTs.
                        localObject.put("syncTs", currentTs);
                    }
                    ParseObject.saveAll(dirtyObjects);
                    if (!dirtyObjects.isEmpty()) {
                        Log.d(TAG, "UPDATED ON SERVER " + className + " " + dirtyObjects.size());
                    }
                    // Pin all to store local syncDirty as false (done)
                    ParseObject.pinAll("local", dirtyObjects);
                } catch (ParseException e) {
                    for (ParseObject localObject : dirtyObjects) {
                        localObject.put("syncDirty", true);
                    }
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "UPLOAD FINISHED");

            //Upload all AppFiles here
            ParseQuery<ParseObject> appFileQuery = AppFile.queryForUser(AppFile.class, this.user);

            try {
                // Files are synced one by one; a failure is logged and the remaining files still
                // run.
                List<AppFile> allUnsyncedFiles = Model.findSync(AppFile.class, appFileQuery);
                // Pictures go up only on Wi-Fi when the setting asks for it; they come down always.
                boolean upload = !App.getSettingsStore().isSyncImageOnWifiOnly() || App.isOnWifi();
                for (AppFile appFile : allUnsyncedFiles) {
                    try {
                        if (upload) {
                            appFile.syncFile();
                        }
                        appFile.downloadFile();
                    } catch (Exception e) {
                        Timber.e(e, "Error syncing AppFile");
                    }
                }
            } catch (ParseException e) {
                Timber.e(e, "ParseException: " + e.toString());
            }
            Timber.tag(TAG).d("FILE UPLOAD FINISHED");

            // Unpin local objects that are marked deleted and already synced
            for (Class model : this.subscriptionBasedClasses) {
                if(this.noUserClasses.contains(model)) {
                    continue;
                }
                String className = ((ParseClassName) model.getAnnotation(ParseClassName.class)).value();
                ParseQuery<ParseObject> localQuery = ParseQuery.getQuery(className);
                localQuery.whereEqualTo("createdBy", this.user.getDataObject());
                localQuery.whereEqualTo("syncDirty", false);
                localQuery.whereEqualTo("deleted", true);
                localQuery.fromPin("local");
                localQuery.setLimit(5000);
                List<ParseObject> deletedObjects = new ArrayList<>();
                try {
                    deletedObjects = localQuery.find();
                    Timber.tag(TAG).d("DELETE LOCAL " + className + " " + deletedObjects.size());
                    // unpin all to remove from local PIN
                    ParseObject.unpinAll("local", deletedObjects);
                } catch (ParseException e) {
                    Timber.e(e, "ParseException: " + e.toString());
                }
            }
        }
        } finally {
        // Reached on every path past the early return, including when no user is set.
        stopSyncLock();
        }
    }

    public void findChangesOnServer(List<?> classList) {
    }
}
