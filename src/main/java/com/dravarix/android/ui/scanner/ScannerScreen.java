/*
 * Opens a camera barcode scanner and shows it as a screen. The static helpers check the camera
 * permission and request it when it is missing. They start ScannerActivity right away, or later
 * once a permission result arrives with the matching request code. As a screen, it wraps a
 * ZXingScannerView that starts the camera when attached to the display and stops it on detach, and
 * each decoded result is only written to the log.
 */
package com.dravarix.android.ui.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.ui.base.UIScreen;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerScreen extends UIScreen<View, Void> implements ZXingScannerView.ResultHandler {
    private static final String TAG = "QR_CODE_SCANNER";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult starts the scanner
     * only for results carrying this value, so results for other request codes start nothing.
     */
    public static final int TAG_CODE_PERMISSION_CAMERA = 6784;

    private ZXingScannerView mScannerView;
    private SettingsStore mSettingsStore;

    public static void startScannerScreen(Context context, Activity activity) {
        ScannerScreen scannerScreen = new ScannerScreen(context);
        // When the permission is missing, cameraPermissionGranted has already sent the request,
        // and the activity is started later from onRequestPermissionsResult instead.
        if (cameraPermissionGranted(context, activity)) {
            context.startActivity(new Intent(context, ScannerActivity.class));
        }
    }

    /**
     * Returns true only if CAMERA is already granted; otherwise it sends the system permission
     * request against the given activity as a side effect and returns false.
     */
    protected static boolean cameraPermissionGranted(Context context, Activity activity) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    TAG_CODE_PERMISSION_CAMERA);
            return false;
        }
    }

    public static boolean onRequestPermissionsResult(Context context, int requestCode, String[] grantedPermissions, int[] grantedResult) {
        if (requestCode == TAG_CODE_PERMISSION_CAMERA) {
            // An empty result array means the request was interrupted, so the length check comes
            // before reading index 0; the method returns true on both paths.
            if (grantedResult.length > 0 && grantedResult[0] == PackageManager.PERMISSION_GRANTED) {
                context.startActivity(new Intent(context, ScannerActivity.class));
            }
            return true;
        }
        return true;
    }

    public ScannerScreen(Context context) {
        super(context);
        mSettingsStore = SettingsStore.getInstance(context);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, Void argument) {
        mScannerView = new ZXingScannerView(getContext());
        return mScannerView;
    }

    @Override
    protected void onViewCreated(View view, Void argument) {

    }

    @Override
    protected void onAttachedToDisplay() {
        // The handler is set before startCamera so the first decoded frame already has a receiver;
        // mScannerView must exist, so onCreateView has to have run first.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onDetachedFromDisplay() {
        // Releases the camera whenever the screen leaves the display, matching the start in
        // onAttachedToDisplay.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Log.v(TAG, result.getText());
        Log.v(TAG, result.getBarcodeFormat().toString());
    }
}
