/*
 * Puts a DecoratedBarcodeView inside the layout's viewfinder frame, arms it for one decode, and
 * ties the camera to the lifecycle: onResume starts it only while the camera permission is held,
 * and onPause stops it. A missing permission is asked for once in onCreate, and a refusal closes
 * the screen. Because finish is overridden, every way out (a decoded code, the up arrow or a
 * refusal) plays the same pop-out animation.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.R;
import com.github.prirodor.bilisound.util.Constants;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Scans one code with the camera and returns its text to the caller: result code 0 with the
 * extra CODE_SCANNER_RESULT, as MainActivity reads it.
 */
public class CodeScannerActivity extends BaseActivity {

    @BindView(R.id.scanner_view_finder)
    FrameLayout scannerViewfinder;

    /**
     * Built in code rather than in the layout, and added to scannerViewfinder to fill it
     * completely.
     */
    private DecoratedBarcodeView barcodeView;

    /**
     * Called on the UI thread with the first code decoded.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            setResult(0, new Intent().putExtra(Constants.INTENT.CODE_SCANNER_RESULT, result.getText()));
            // Closes the screen as soon as the text is set, so the caller receives one code.
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scanner);
        ButterKnife.bind(this);
        setToolbarTitle(getString(R.string.scan_code));
        // This relies on the action bar that setToolbarTitle has just set up.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        barcodeView = new DecoratedBarcodeView(this);
        scannerViewfinder.addView(barcodeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // decodeSingle reports the first code and then stops decoding, which means barcodeCallback
        // fires at most once per arming.
        barcodeView.decodeSingle(barcodeCallback);
        // The camera starts in onResume, which also follows the answer to this request.
        if (!hasCameraPermission()) {
            // Request code 0 is not read back; onRequestPermissionsResult checks the permission
            // itself.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission is checked again rather than read from grantResults, so any grant counts,
        // whatever the request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the camera there is nothing to scan with.
        if (!hasCameraPermission()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        // Resuming without the permission would try to open the camera; until it is granted, the
        // view stays paused.
        if (hasCameraPermission()) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        // Paused every time the screen leaves the front, so the camera is released even if it
        // never started.
        barcodeView.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The arriving screen does not move (zero), and this one animates out with
        // activity_pop_out.
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }
}
