/*
 * Rebuilds its children from the note's picture list every time the data changes: setData stores
 * the state and shows it, and a deletion or a picked batch changes the note and then shows it
 * again. Each picture becomes an inflated tile with a thumbnail, a full-screen tap and, when
 * editable, a delete button; an editable view also ends with an add tile.
 */
package com.dravarix.android.ui.notes.imagelisting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.dravarix.android.R;
import com.dravarix.android.models.AppFile;
import com.dravarix.android.ui.imagefullscreen.ImageFullScreenActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapping row of a note's pictures. A tap opens the picture full screen. When editable, each
 * picture has a delete button and a last tile starts ImagePickActivity from the host activity
 * under request code 100; the host's screen hands the result back to onNewImagesPicked.
 */
public class ImageHandlerView extends FlexboxLayout {

    private ImageHandlerState mState;

    public ImageHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlexWrap(FlexWrap.WRAP);
    }

    /**
     * Must be called before any other method, because each one reads mState.
     */
    public void setData(ImageHandlerState state) {
        mState = state;
        showImages();
    }

    /**
     * The Uris are file Uris, as NoteImageHandler.addImages expects.
     */
    public void onNewImagesPicked(Parcelable[] uris) {
        List<Uri> fileUris = new ArrayList<>();
        for (Parcelable uri : uris) {
            // Each element is cast to Uri, so the array may hold nothing else.
            fileUris.add((Uri) uri);
        }
        // The returned list is not used, because showImages reads the pictures again.
        mState.getHandler().addImages(fileUris);
        showImages();
    }

    private void showImages() {
        // Clearing first keeps the tiles matching the current list and puts the add tile last.
        removeAllViews();
        // getImages returns null when the local query fails.
        List<AppFile> images = mState.getHandler().getImages();
        if (images != null) {
            for (AppFile image : images) {
                View item = addItem();
                // fit() defers loading until the tile has been laid out, and centerCrop fills the
                // square tile.
                Picasso.get().load(image.getFile()).fit().centerCrop().into((ImageView) item.findViewById(R.id.imv_image));
                item.setOnClickListener(v -> mState.getActivity().startActivity(
                        new Intent(mState.getActivity(), ImageFullScreenActivity.class)
                                .putExtra(ImageFullScreenActivity.KEY_IMAGE, image.getFile())));
                if (mState.isEditable()) {
                    View delete = item.findViewById(R.id.imv_delete_image);
                    delete.setVisibility(VISIBLE);
                    delete.setOnClickListener(v -> {
                        mState.getHandler().deleteImage(image);
                        // Redrawing after a deletion removes the tile, because nothing removes
                        // single views.
                        showImages();
                    });
                }
            }
        }

        if (mState.isEditable()) {
            View add = addItem();
            ImageView icon = add.findViewById(R.id.imv_image);
            icon.setImageResource(android.R.drawable.ic_input_add);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            add.setContentDescription(getContext().getString(R.string.add));
            add.setOnClickListener(v -> mState.getActivity().startActivityForResult(
                    new Intent(mState.getActivity(), ImagePickActivity.class), 100));
        }
    }

    private View addItem() {
        // Inflating with attachToRoot false still uses this layout to build FlexboxLayout layout
        // parameters, and addView then attaches the item.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.view_image_handler_item, this, false);
        addView(item);
        return item;
    }
}
