package com.weltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Range;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.syvaria.stream.StreamController;
import standin.HostPowerManager;
import standin.PcStandIn;

/**
 * Runs the app as Android would: StreamService created and bound to MainActivity, the scanner's
 * result handed back, permissions granted; the PC is the PC stand-in over TLS on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPowerManager.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected PcStandIn pc;
    protected ServiceController<StreamService> serviceController;
    protected StreamService service;
    protected ActivityController<MainActivity> screen;
    protected MainActivity activity;
    /** Every status line that the screen showed, in order. */
    protected final List<String> shown = new ArrayList<>();

    /** Views do not animate, so that screen frames move the main looper's clock as little as they can. */
    @Before
    public void stopAnimations() {
        ValueAnimator.setDurationScale(0f);
    }

    @After
    public void closePc() throws Exception {
        if (pc != null) pc.close();
    }

    protected StreamController engine() {
        return service.getEngine();
    }

    protected PcStandIn startPc() throws Exception {
        pc = new PcStandIn("127.0.0.1").start();
        return pc;
    }

    /** A camera as Robolectric's CameraManager holds it; fps ranges as {min, max} pairs. */
    protected void addCamera(String id, int facing, int sensorOrientation, int... fps) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        Range<Integer>[] ranges = new Range[fps.length / 2];
        for (int i = 0; i < ranges.length; i++) ranges[i] = new Range<>(fps[2 * i], fps[2 * i + 1]);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    protected StreamService createService() {
        serviceController = Robolectric.buildService(StreamService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                service.onBind(new Intent(app, StreamService.class)));
        return service;
    }

    /** Launches MainActivity with the service created and bound; returns it resumed. */
    protected MainActivity launch() {
        if (service == null) createService();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        activity.statusText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                shown.add(text.toString());
            }
        });
        idle();
        return activity;
    }

    /** The scanner that the app opened, or that a tap on Scan QR opens, reads text: the activity pauses under it and resumes. */
    protected void scan(String text) {
        if (!activity.scannerOpen) activity.scanButton.performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue("scanner opened", scanner != null && scanner.requestCode == 49374);
        screen.pause();
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        screen.resume();
        idle();
    }

    protected void pair() throws Exception {
        if (pc == null) startPc();
        launch();
        scan(pc.pairingText());
        waitFor(() -> engine().paired);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    protected void acceptDisclosure() {
        app.getSharedPreferences("capture_disclosure", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(2131427345), true).apply();
    }

    /** Paired, a back camera added, permissions granted, the disclosure accepted and Start tapped. */
    protected void stream() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, 15, 30);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270, 15, 30);
        grantPermissions();
        acceptDisclosure();
        pair();
        if (!engine().wantStreaming) activity.actionButton.performClick();
        waitFor(() -> engine().peerConnection.connected);
        assertEquals("Streaming \u00b7 encrypted \u00b7 720p30", status());
        pc.received.clear();
    }

    protected String status() {
        return String.valueOf(activity.statusText.getText());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on; each screen frame moves it 15 ms too, so timing checks keep a margin. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while the sockets work on their threads. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("condition not reached; status lines: " + shown);
    }

    /** The next message of this type that the phone sent to the PC. */
    protected JSONObject received(String type) throws Exception {
        return received(type, "type", type);
    }

    /** The next message of this type, among those that the phone sent to the PC, whose key holds value. */
    protected JSONObject received(String type, String key, Object value) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            idle();
            String text = pc.received.poll(10, TimeUnit.MILLISECONDS);
            JSONObject message = text == null ? null : new JSONObject(text);
            if (message != null && message.getString("type").equals(type) && String.valueOf(value).equals(String.valueOf(message.opt(key)))) {
                return message;
            }
        }
        throw new AssertionError("no " + type + " message with " + key + " " + value);
    }
}
