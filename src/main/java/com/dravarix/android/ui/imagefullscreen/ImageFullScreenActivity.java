/*
 * Shows one image file, passed in the launching intent, full screen in a TouchImageView, loaded by
 * Picasso with a placeholder drawn until it arrives. The nav bar's back action closes the screen,
 * and its menu action does nothing.
 */
package com.dravarix.android.ui.imagefullscreen;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.dravarix.android.R;
import com.dravarix.android.ui.base.LanguageActivity;
import com.dravarix.android.ui.navbar.NavBar;
import com.dravarix.android.ui.navbar.NavBarListener;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageFullScreenActivity extends LanguageActivity {

    public static final String KEY_IMAGE = "KEY_IMAGE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_image_full_screen);

        NavBar mNvbNavBar = findViewById(R.id.nvb_nav_bar);
        mNvbNavBar.setListener(new NavBarListener() {
            @Override
            public void onNavBack() {
                finish();
            }

            @Override
            public void onNavMenu() {}
        });

        TouchImageView image=findViewById(R.id.imv_full_screen_image);
        // The extra must be a File stored under KEY_IMAGE; when no extra is present this is null
        // and nothing is loaded into the view.
        File imageFile = (File) getIntent().getSerializableExtra(KEY_IMAGE);
        if(imageFile != null) {
            Picasso.get().load(imageFile).placeholder(R.drawable.img_placeholder).into(image);
        }
    }
}
