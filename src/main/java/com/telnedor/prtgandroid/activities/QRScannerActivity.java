package com.telnedor.prtgandroid.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.PermissionsUtilities;
import com.telnedor.prtgandroid.wrappers.QRUrlParser;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/***********************
 * This Activity scans for QR codes in the camera view, parses the URL
 * encoded in the QR and returns the parsed result
 **********************/
public class QRScannerActivity extends BaseActivity implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    /* The tag associated with this Activity */
    private static final String TAG = QRScannerActivity.class.getSimpleName();
    /* The request code for the camera permission request */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /* The scanner required to check for QR codes
     * in the current camera view
     */
    private BarcodeScanner mScanner;
    /* The view that needs to be shown to the user
     * when an incorrect QR code is detected */
    private TextView mQRErrorTextView;
    private Handler errorMessageHandler;
    /* Volume of the beep */
    private static final float BEEP_VOLUME = 0.10f;
    /* The Executor running the image analysis */
    private ExecutorService cameraExecutor;

    /**
     * Only code 0 sets up scanning at once and only code 2 asks for permission; any other code
     * does neither.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getResources().getConfiguration());
        /* Display the layout for this activity */
        setContentView(R.layout.qr_scanner);
        /* Check if you have permission to access the camera
         * This is vital for the application to work
         */
        final int permissionCode = PermissionsUtilities.canAccessCamera(getApplicationContext());
        /* If denied permission, then try asking for it */
        if(permissionCode == 2) {
            requestPermission();
        } else if (permissionCode == 0){
            /* If permissions have already been granted, then
             * start the camera
             */
            setup();
        }
    }

    private void setup() {
        // Created in setup on the main thread, so the handler posts back to the main looper.
        errorMessageHandler = new Handler();
        /* Initialize the scanner for QR code scanning */
        mScanner = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .build()
        );
        mQRErrorTextView = findViewById(R.id.qrErrorTextView);
        /* Create an Executor service for the scanner */
        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    private void beep() {
        final MediaPlayer beeper = new MediaPlayer();
        beeper.setAudioStreamType(AudioManager.STREAM_MUSIC);
        beeper.setOnCompletionListener(this);
        beeper.setOnErrorListener(this);

        try {
            // The descriptor may be closed once setDataSource returns; the player keeps what it
            // needs.
            try (AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.qrbeep)) {
                beeper.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength()
                );
            }
            // 0.10 is a tenth of full volume on both channels.
            beeper.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            beeper.prepare();
            beeper.start();
        } catch (IOException ioe) {
            // On IOException no completion or error callback will come, so the player is released
            // here.
            beeper.release();
        }
    }

    /* In the OnResume method, start the camera again, this will rebind the camera to
     * the Activity
     */
    @Override
    public void onResume() {
        super.onResume();
        startCamera(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /* The executor only exists once the scanner has been set up */
        if (cameraExecutor != null) {
            // shutdown lets a running analysis finish but accepts no new frames.
            cameraExecutor.shutdown();
        }
        if (mScanner != null) {
            mScanner.close();
        }
    }

    /**
     * @param requestCode The request code passed in {requestPermissions(android.app.Activity, String[], int)}
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {PackageManager.PERMISSION_GRANTED}
     *     or {PackageManager.PERMISSION_DENIED}. Never null.
     *
     * This method is invoked when the user acts on the
     * permission granting dialog
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        /* Basically if the result array doesn't have any values
         * or has some values, and the first value isn't 0 (which stands
         * for granted), finish the activity. Else start the QR Scanning
         * functionality
         */
        if (grantResults.length == 0 || grantResults[0] != 0) {
            finish();
            return;
        }
        // The permission result arrives before the activity resumes, so setup creates the scanner
        // and executor ahead of onResume starting the camera.
        setup();
    }

    /**
     * Requests the camera permissions
     */
    private void requestPermission() {
        final String[] permissions = new String[]{
                Manifest.permission.CAMERA
        };
        /* Ask directly unless a rationale should be shown first */
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // The rationale check is false on the first request and after the user chose not to be
            // asked again; then the system dialog is requested directly.
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        /* Prompt the user that the app doesn't function without camera permissions */
        View.OnClickListener listener = view -> ActivityCompat.requestPermissions(thisActivity, permissions,
                RC_HANDLE_CAMERA_PERM);

        // The indefinite snackbar stays until OK is tapped, which repeats the permission request.
        Snackbar.make(findViewById(R.id.previewView), R.string.camera_need_permission,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /***********
     * Starts the camera and tries parsing the QR codes inside
     * the camera view
     *
     * @param context The context in which to start the camera in.
     */
    @SuppressWarnings("UnstableApiUsage")
    @SuppressLint("RestrictedApi")
    private void startCamera(Context context) {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        // The listener runs on the main executor, so reading views and binding to the lifecycle
        // happen on the UI thread.
        cameraProviderFuture.addListener(() -> {
            /* The primary preview used in the camera */
            PreviewView previewView = findViewById(R.id.previewView);
            /* The Camera selector */
            CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                // View port and preview resolution follow the preview view's measured pixel size.
                Size viewPortSize = new Size(previewView.getMeasuredWidth(), previewView.getMeasuredHeight());
                // The display is null while the preview view is not attached; binding is skipped
                // and the next onResume tries again.
                if(previewView.getDisplay() == null) {
                    return;
                }
                int rotation = previewView.getDisplay().getRotation();
                /* Create a view port for this using aspect ratio and screen orientations */
                final ViewPort viewPort = new ViewPort.Builder(new Rational(viewPortSize.getWidth(), viewPortSize.getHeight())
                , rotation).build();
                /* The use case for showing preview */
                Preview preview = new Preview.Builder()
                        /* The target resolution for this view */
                        .setTargetResolution(viewPortSize)
                        /* The target rotation is the screen rotation */
                        .setTargetRotation(previewView.getDisplay().getRotation())
                        /* Build it */
                        .build();
                /* Attach the preview view to the Surface provider of this preview case */
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                /* The use case for analysing images */
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .build();
                // The analyzer runs on a single-thread executor, so frames are handled one at a
                // time; with the default keep-only-latest strategy, no new frame arrives until the
                // current image is closed.
                imageAnalysis.setAnalyzer(
                        /* The Executor service */
                        cameraExecutor,
                        /* The image analyser use case */
                        (image) -> {
                            /* The real image from camera view */
                            @SuppressLint("UnsafeOptInUsageError") Image cameraImage = image.getImage();

                            if(cameraImage == null) {
                                return;
                            }
                            /* Create an ML Kit visual input image object here */
                            final InputImage inputImage = InputImage.fromMediaImage(cameraImage, image.getImageInfo().getRotationDegrees());
                            /* Use the barcode scanner API to scan the QR codes in the given Input image */
                            Task<List<Barcode>> scannedQRCodes = mScanner.process(inputImage);
                            /* After scanning, add a listener */
                            scannedQRCodes.addOnSuccessListener((codes) -> {
                                /* Only take the first QR code */
                                if(codes.size() > 0) {
                                    // Parsing runs on the io scheduler and results arrive on the
                                    // main thread, where views and finish may be touched.
                                    QRUrlParser.parseAsync(codes.get(0).getRawValue())
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Subscriber<Bundle>() {
                                                @Override
                                                public void onCompleted() {

                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    mQRErrorTextView.setVisibility(View.VISIBLE);
                                                    // The error text hides again 3000 ms (3 s) after
                                                    // each failed parse; every failing frame posts its
                                                    // own hide.
                                                    errorMessageHandler.postDelayed(() -> mQRErrorTextView.setVisibility(View.GONE), 3000);
                                                }

                                                @Override
                                                public void onNext(Bundle bundle) {
                                                    // A successful parse beeps, returns the bundle and
                                                    // finishes the activity.
                                                    stopScanning(bundle);
                                                    image.close();
                                                }
                                            });
                                }
                            });
                            /* Close the current image once the scan has finished */
                            scannedQRCodes.addOnCompleteListener((task) -> image.close());
                        }
                );
                // Sharing one view port gives preview and analysis the same crop, so what is shown
                // is what is scanned.
                final UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                        .addUseCase(preview)
                        .addUseCase(imageAnalysis)
                        .setViewPort(viewPort)
                        .build();
                /* Unbind all previous cameras bound to lifecycle (if any) */
                cameraProvider.unbindAll();
                /* Bind this new use case to the lifecycle and recreate it */
                cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, useCaseGroup);
            } catch (ExecutionException | InterruptedException e) {
                // The camera cannot be started, so the scanner is closed.
                Log.e(TAG, "Camera provider unavailable", e);
                finish();
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Stops the QR Scanner and returns the parsed URL bundle
     *
     * @param data The Bundle from the URL parser
     */
    private void stopScanning(Bundle data) {
        /* Beep! */
        beep();
        /* Return the parsed URL */
        final Intent intent = new Intent();
        // The flag is added to the parser's bundle before it goes back as the result extra.
        data.putBoolean("account_scanned", true);
        intent.putExtra("result", data);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * @param mediaPlayer The MediaPlayer object
     *
     * Called when the beep is completed. Just release the
     * media player
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * @param mediaPlayer The media player object which caused the error
     * @param i           What kind of error
     * @param i1          Any extra information
     *
     * Upon media player error, release it
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Returning true marks the error as handled, so onCompletion is not also called and the
        // player is not released twice.
        return true;
    }
}
