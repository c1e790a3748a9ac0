package com.dravarix.android.ui.notes.imagelisting;

import android.net.Uri;

import com.dravarix.android.models.AppFile;

import java.util.List;

/**
 * A note whose pictures ImageHandlerView shows, adds and deletes.
 */
public interface NoteImageHandler {

    List<AppFile> getImages();

    List<AppFile> addImages(List<Uri> fileUris);

    void deleteImage(AppFile appFile);
}
