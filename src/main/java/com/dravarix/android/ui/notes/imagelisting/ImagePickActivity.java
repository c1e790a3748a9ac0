package com.dravarix.android.ui.notes.imagelisting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.dravarix.android.data.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Picks one picture with the system picker, copies it into the cache folder and returns its file
 * Uri in a Parcelable[] extra "TAG_IMAGE_URI": the result the screens read for request code 100.
 * A file Uri, because NoteImageHandler.addImages reads the Uris as file paths.
 */
public class ImagePickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the picker's result.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            try {
                IOUtil.copyStream(getContentResolver().openInputStream(data.getData()), new FileOutputStream(file));
                setResult(RESULT_OK, new Intent().putExtra("TAG_IMAGE_URI", new Parcelable[]{Uri.fromFile(file)}));
            } catch (IOException e) {
                Timber.e(e);
            }
        }
        finish();
    }
}
