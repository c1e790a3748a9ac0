/*
 * Shows the camera preview with ZXingScannerView as the whole screen and takes the first decoded
 * code as the result.
 */
package com.dravarix.android.ui.scanner;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.zxing.Result;
import com.dravarix.android.ui.audit.chapters.ReqDetailDialogPager;
import com.dravarix.android.ui.base.LanguageActivity;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen camera scanner. The first code read goes to the requirement page shown in
 * ReqDetailDialogPager, then the activity closes.
 */
public class ScannerActivity extends LanguageActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set and the camera started on every resume, so returning to the screen
        // scans again.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping on pause releases the camera whenever the activity leaves the foreground.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // The decoded text goes to a static method of the pager rather than back through an
        // activity result.
        ReqDetailDialogPager.addQRCodeResult(result.getText());
        finish();
    }
}
