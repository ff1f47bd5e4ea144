/*
 * Drives the QR scanner through two flows under Robolectric. A code scanned from the settings list
 * becomes a stored, valid account, and a sensor code scanned from the launcher's drawer opens the
 * sensor fragment for that id. camera() registers a fake back camera with the camera service.
 * Because CameraX delivers no frames here, scan() finds the analyzer the scanner bound through
 * reflection into CameraX internals and feeds it a synthetic YUV frame drawn from a ZXing-encoded
 * QR code. tearDown shuts down the process camera provider before stopping the server and
 * resetting Harness.
 */
package com.telnedor.prtgandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Looper;
import android.util.Size;
import android.widget.ListView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.database.DatabaseHelper;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.gcm.FirebaseReceiverServiceTest;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import standin.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirebaseReceiverServiceTest.PlayServicesPresent.class)
public class QRScannerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitoringServer server;

    @After
    public void tearDown() throws Exception {
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get();
        server.stop();
        Harness.reset();
    }

    @Test
    public void aScannedAccountCodeIsStoredAndAScannedSensorCodeOpensThatSensor() throws Exception {
        server = Harness.server();
        String base = server.baseUrl();
        camera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // Only created, not set up: with no account yet the launcher redirects, and that intent is
        // used to build the settings screen.
        PRTGDroidActivity start = Robolectric.buildActivity(PRTGDroidActivity.class).create().get();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ListView list = settings.findViewById(R.id.listView);
        // Waits until the list's adapter holds four entries; the click at position 3 then starts
        // the scanner intent read on the next line.
        Harness.waitFor(() -> list.getAdapter() != null && list.getCount() == 4);
        list.performItemClick(null, 3, 0);
        Intent scanner = shadowOf(settings).getNextStartedActivity();
        // The scanned URL carries the site name, username and the server's passhash for admin, and
        // is handed back to settings as the scanner's activity result.
        shadowOf(settings).receiveResult(scanner, Activity.RESULT_OK,
                scan(scanner, base + "/group.htm?id=0&sitename=Scanned&username=admin&passhash=" + server.passhash("admin")));
        // Settings answers a scanned account code by starting AccountSettingsActivity with the
        // scanned values.
        Intent edit = shadowOf(settings).getNextStartedActivity();
        Activity saved = Robolectric.buildActivity(AccountSettingsActivity.class, edit).setup().get();
        Harness.runServices();
        // The account screen's own result intent is passed back to settings, closing the loop a
        // device would run.
        shadowOf(settings).receiveResult(edit, Activity.RESULT_OK, shadowOf(saved).getResultIntent());
        // Only the first account row is checked; it must carry the scanned site name and username
        // and be marked valid.
        try (Cursor c = app.getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, DatabaseHelper.ACCOUNT_PROJECTION, null, null, null)) {
            assertTrue(c.moveToFirst());
            Account account = new Account(c);
            assertEquals("Scanned", account.mName);
            assertEquals("admin", account.mUsername);
            assertTrue(account.mIsValid);
        }

        // After saving, settings started the launcher, which is rebuilt from that intent so the
        // second flow has an account.
        ActivityController<PRTGDroidActivity> launcher = Robolectric.buildActivity(PRTGDroidActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        Harness.drawer(launcher.get(), R.id.navdrawer_qr_code);
        shadowOf(Looper.getMainLooper()).idle();  // the entry's action, posted as the drawer closed
        // after the notification permission request the launcher makes at its start
        while ((scanner = shadowOf(launcher.get()).getNextStartedActivity()).getComponent() == null) continue;
        assertEquals(QRScannerActivity.class.getName(), scanner.getComponent().getClassName());
        Intent result = scan(scanner, base + "/sensor.htm?id=32");
        // On a device a result reaches a paused activity before onResume, so the launcher is
        // paused around receiveResult and resumed afterwards; idling the main looper then lets the
        // resulting fragment change commit.
        launcher.pause();
        shadowOf(launcher.get()).receiveResult(scanner, Activity.RESULT_OK, result);
        launcher.resume();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = launcher.get().getSupportFragmentManager().findFragmentById(R.id.fragmentFrameA);
        assertEquals(SensorFragmentImpl.class, shown.getClass());
        // The id 32 from the scanned sensor URL must arrive as the fragment's "id" argument.
        assertEquals(32, shown.getArguments().getInt("id"));
    }

    /** A back camera as CameraX finds it in the device's camera service. */
    private void camera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        // YUV_420_888, and the internal formats of PRIVATE and JPEG
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).addOutputSize(0x22, new Size(320, 240))
                .addOutputSize(0x21, new Size(320, 240)).build());
        // Registered under camera id "0" so the camera manager lists it.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        // Also reported as a system feature so a check of the package manager finds a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // the scanner beeps on a code: the device plays a short sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Starts the scanner, waits for the analyzer it binds to the camera, hands that analysis path a
     * frame showing the QR code (CameraX delivers no frames here) and returns the scanner's result.
     */
    private Intent scan(Intent intent, String text) throws Exception {
        // On a device the window is shown in the same step as onResume, before the work onResume posts runs.
        ActivityController<QRScannerActivity> controller = Robolectric.buildActivity(QRScannerActivity.class, intent)
                .create().start().postCreate(null).visible().resume();
        QRScannerActivity scanner = controller.get();
        Object[] feed = new Object[1];
        // Polls until the scanner has bound its analysis use case; the one-element array lets the
        // lambda hand the found analyzer out.
        Harness.waitFor(() -> (feed[0] = analysis()) != null);
        // analyzeImage is declared on the analyzer's superclass, so it is looked up there and made
        // accessible.
        Method analyze = feed[0].getClass().getSuperclass().getDeclaredMethod("analyzeImage", ImageProxy.class);
        analyze.setAccessible(true);
        // AndroidImageProxy wraps a plain android.media.Image as the ImageProxy that analyzeImage
        // takes.
        Constructor<?> proxy = Class.forName("androidx.camera.core.AndroidImageProxy").getDeclaredConstructor(Image.class);
        proxy.setAccessible(true);
        analyze.invoke(feed[0], proxy.newInstance(frame(text)));
        // The scanner finishes once it has decoded the code, so finishing marks that its result
        // intent is set.
        Harness.waitFor(scanner::isFinishing);
        controller.pause().stop().destroy();
        return shadowOf(scanner).getResultIntent();
    }

    /** The frame analysis the scanner bound to the camera, once bound. */
    private Object analysis() {
        // Walks from the provider through lifecycleCameraProvider and lifecycleCameraRepository to
        // the bound cameras, and returns the analyzer field of the first ImageAnalysis use case
        // found.
        try {
            ProcessCameraProvider provider = ProcessCameraProvider.getInstance(app).get();
            Object repository = field(field(provider, "lifecycleCameraProvider"), "lifecycleCameraRepository");
            Method cameras = repository.getClass().getDeclaredMethod("getLifecycleCameras");
            cameras.setAccessible(true);
            for (Object camera : (Collection<?>) cameras.invoke(repository))
                for (UseCase useCase : (java.util.List<UseCase>) camera.getClass().getMethod("getUseCases").invoke(camera))
                    if (useCase instanceof ImageAnalysis) return field(useCase, "mImageAnalysisAbstractAnalyzer");
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so each named
     * field must be declared directly there.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A 320x240 YUV_420_888 camera frame showing the QR code of the text. */
    private static Image frame(String text) throws Exception {
        // A 200x200 module matrix of the text, drawn later at one pixel per matrix cell.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int width = 320, height = 240;
        ByteBuffer luma = ByteBuffer.allocate(width * height), chroma = ByteBuffer.allocate(width * height / 4);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // The offsets center the code: (320 - 200) / 2 = 60 and (240 - 200) / 2 = 20, so
                // frame pixel (60, 20) shows matrix cell (0, 0).
                int cx = x - 60, cy = y - 20;
                boolean dark = cx >= 0 && cy >= 0 && cx < 200 && cy < 200 && code.get(cx, cy);
                // Dark modules become black (0) and everything else white (255) in the luma plane.
                luma.put(y * width + x, (byte) (dark ? 0 : 255));
            }
        // 128 in both chroma channels means no color, leaving a grey-scale image for the decoder.
        Arrays.fill(chroma.array(), (byte) 128);
        // The U and V planes share one 160x120 chroma buffer with a row stride of 160, half the
        // frame width.
        Image.Plane[] planes = {plane(luma, width), plane(chroma, width / 2), plane(chroma, width / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            // duplicate() gives each reader its own position and limit over the shared bytes, so
            // reading one plane cannot move another plane's position.
            @Override public ByteBuffer getBuffer() { return buffer.duplicate(); }
        };
    }
}
