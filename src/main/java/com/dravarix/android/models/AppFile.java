/*
 * Ties a local file, kept in FileStore under a random UUID, to a Parse "UploadedNoteFile" record
 * that holds the file's name, that UUID, an optional uploaded ParseFile and a note pointer.
 * syncFile uploads the local bytes when no clean ParseFile is attached yet. downloadFile writes
 * the remote bytes into FileStore when no local copy exists. When image compression is enabled,
 * saving a new record compresses the image on a background thread, replaces the stored file with
 * the result, and only then saves the record.
 */
package com.dravarix.android.models;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dravarix.android.App;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.FileStore;
import com.dravarix.android.data.IOUtil;
import com.dravarix.android.data.ImageCompressionHelper;
import com.dravarix.android.data.SubscriptionBased;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.UUID;

import timber.log.Timber;

@SubscriptionBased
@ParseClassName("UploadedNoteFile")
public class AppFile extends Model{

    //wrap a File in ParseObject
    public AppFile(File file) {
        // The UUID is the FileStore key, so the file is registered locally from the moment the
        // object is built.
        getDataObject().put("uuid", UUID.randomUUID().toString());
        getDataObject().put("name", file.getName());
        FileStore.getInstance().put(getUUID(), file);
    }

    public AppFile(ParseObject dataObject) {
        super(dataObject);
    }

    public String getName() {
        return getDataObject().getString("name");
    }

    public String getUUID() {
        return getDataObject().getString("uuid");
    }

    //wrap the actual file
    public File getFile() {
        String uuid = getUUID();
        // An object without a UUID has no FileStore entry, so null is returned.
        if (TextUtils.isEmpty(uuid)) return null;
        return FileStore.getInstance().getFile(uuid);
    }

    @Override
    public void delete() {
        // The local copy is removed before the record is deleted.
        FileStore.getInstance().delete(getUUID());
        super.delete();
    }

    public static AsyncCall<AppFile> findByUUID(String uuid) {
        final ParseQuery query = query(AppFile.class);
        query.whereEqualTo("uuid", uuid);
        return findOne(AppFile.class, query);
    }

    //upload the file to cloud
    public void syncFile() throws Exception {
        ParseObject data = getDataObject();
        File actualFile = getFile();
        boolean uploaded;

        boolean fileExists = actualFile.exists();
        ParseFile parseFile = null;
        if (data.has("file")) parseFile = data.getParseFile("file");
        // It counts as uploaded only when a ParseFile is attached and has no unsaved changes.
        uploaded = parseFile != null && !parseFile.isDirty();

        if (fileExists && !uploaded) {
            // The upload is synchronous and happens before the pointer is stored; the following
            // save() may itself go through the compression path.
            parseFile = new ParseFile(actualFile, IOUtil.getMIMEType(actualFile));
            parseFile.save();
            data.put("file", parseFile);
            save();
        }
    }

    //handles downloading of images and documents from cloud
    public void downloadFile() {
        ParseObject data = getDataObject();
        boolean uploaded, downloaded;
        downloaded = getFile().exists();
        ParseFile parseFile = null;
        if (data.has("file")) parseFile = data.getParseFile("file");
        uploaded = parseFile != null && !parseFile.isDirty();

        // A download happens only when a clean remote file exists and no local copy does; a
        // ParseException is only logged.
        if (uploaded && !downloaded) {
            try {
                FileStore.getInstance().put(getUUID(), parseFile.getDataStream());
            } catch (ParseException e) {
                Timber.e("Error syncing file. ParseException: " + e.getMessage());
            }
        }
    }


    //save the file
    @Override
    public void save() {
        // For a new record with compression enabled, this returns before anything is saved,
        // because the save happens later in saveCompressedImage; otherwise it saves at once.
        if (App.getSettingsStore().isImageCompressionEnabled() && isNew()) {
            new ImageCompressionRequest().execute(getFile());
        } else {
            super.save();
        }

    }

    public void setNote(Note note) {
        this.getDataObject().put("note", note.getDataObject());
    }


    private void saveCompressedImage(File compressedFile) {
        // The compressed file replaces the original under the same UUID, and super.save() skips
        // the compression check, so it cannot loop.
        FileStore.getInstance().put(getUUID(), compressedFile);
        super.save();
    }




    /**
     * Compresses the image on a background thread and returns a File for the compressed path;
     * onPostExecute runs on the main thread and performs the deferred save.
     */
    private class ImageCompressionRequest extends AsyncTask<File, Void, File> {
        @Override
        protected File doInBackground(File... params) {
            String path = new ImageCompressionHelper().compressImage(params[0].getPath());
            return new File(path);
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            saveCompressedImage(result);
        }
    }

}
