/*
 * Drives each user-facing job end to end on Robolectric: a test builds its starting point with
 * AppTestCase helpers such as launch, pair or stream, then acts through views, menus, dialogs,
 * service intents or PC messages and checks the status line, engine fields, stored preferences and
 * what the PC received. Steps that cross socket threads wait with waitFor or received, and timed
 * retries are moved on with advance. Resource ids appear as raw numbers and are compared through
 * app.getString.
 */
package com.weltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;

import org.webrtc.Camera2Capturer;
import org.webrtc.VideoSource;

import util.Strings;

/** One test a job of the app, through its screen, its service and the PC. */
public class JobsTest extends AppTestCase {
    @Test
    public void openTheApp() {
        launch();
        assertNotNull(activity.engine);
        assertEquals(service.getEngine(), activity.engine);
        assertEquals("Scan your PC\u2019s pairing QR to connect.", status());
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // 49374 is ScanOptions.REQUEST_CODE, which AppTestCase.scan also checks.
        assertEquals(49374, scanner.requestCode);
        Intent intent = scanner.intent;
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        // The scanner is asked for QR codes only, with the beep off.
        assertEquals("QR_CODE", intent.getStringExtra("SCAN_FORMATS"));
        assertEquals(app.getString(2131427395), intent.getStringExtra("PROMPT_MESSAGE"));
        assertFalse(intent.getBooleanExtra("BEEP_ENABLED", true));
        // A pause and resume, as when the scanner closes, must not offer the scan again.
        screen.pause();
        screen.resume();
        idle();
        assertNull("the scan is offered once", shadowOf(activity).getNextStartedActivityForResult());
        ScanActivity scanScreen = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        View scannerView = scanScreen.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        assertTrue(scannerView instanceof DecoratedBarcodeView && scannerView.isShown());
    }

    @Test
    public void pairByQr() throws Exception {
        pair();
        assertEquals("Paired \u00b7 ready to stream", status());
        // The saved pairing holds a 64-character lowercase hex token, the one the engine uses.
        String saved = app.getSharedPreferences("pairing", Context.MODE_PRIVATE).getString("pc", null);
        String credential = Strings.parsePairing(saved).token;
        assertTrue(credential.matches("[a-f0-9]{64}"));
        assertEquals(credential, engine().pairing.token);
        // The PC's first request carried the QR's own token as a bearer credential.
        assertEquals("Bearer " + pc.token, pc.server.takeRequest().getHeader("Authorization"));

        // Text that is not pairing JSON shows an error line, yet the token is kept and the engine
        // ends up paired.
        scan("not a pairing");
        assertTrue(shown.toString(), shown.stream().anyMatch(line -> line.startsWith("Not a Syvaria pairing QR: ")));
        assertEquals(credential, engine().pairing.token);
        waitFor(() -> engine().paired);
    }
    @Test
    public void reconnectOnServiceStart() throws Exception {
        // A saved pairing is enough: creating the service alone, with no activity, connects.
        startPc();
        SharedPreferences pairing = app.getSharedPreferences("pairing", Context.MODE_PRIVATE);
        pairing.edit().putString("pc", pc.pairingText()).apply();
        createService();
        waitFor(() -> engine().paired);
        // After connecting, the stored token differs from the QR's, so the service replaced it.
        assertNotEquals(pc.token, Strings.parsePairing(pairing.getString("pc", null)).token);
        serviceController.destroy();

        // Truncated JSON cannot be parsed; the next service starts unpaired and deletes the key.
        pairing.edit().putString("pc", "{\"host\":").apply();
        createService();
        assertNull(engine().pairing);
        assertFalse(pairing.contains("pc"));
    }

    @Test
    public void startStreaming() throws Exception {
        // The disclosure is not accepted beforehand, so pairing leads to its dialog before any
        // permission request.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, 15, 30);
        pair();
        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(2131427346), shadowOf(disclosure).getMessage().toString());
        disclosure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 71 asks for notifications, camera and microphone, in that order.
        assertEquals(71, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        grantPermissions();
        // Three zeros are PERMISSION_GRANTED for each entry.
        activity.onRequestPermissionsResult(71, request.requestedPermissions, new int[]{0, 0, 0});

        String offer = received("offer").getString("sdp");
        // The offer has one video and one audio section, labelled by msid as camera and
        // microphone.
        assertTrue(offer, offer.contains("m=video") && offer.contains("a=msid:phone camera"));
        assertTrue(offer, offer.contains("m=audio") && offer.contains("a=msid:phone microphone"));
        waitFor(() -> "Streaming \u00b7 encrypted \u00b7 720p30".equals(status()));
        // The service went foreground with id 1, as ForegroundCompat uses, and holds the wake
        // lock.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Stop", activity.actionButton.getText().toString());
    }

    @Test
    public void denyPermissionsOrDisableEveryInput() throws Exception {
        acceptDisclosure();
        pair();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Entries follow the order asked for: notifications granted, camera and microphone denied
        // (-1), so streaming is not wanted.
        activity.onRequestPermissionsResult(71, request.requestedPermissions, new int[]{0, -1, -1});
        assertEquals(app.getString(2131427385), status());
        assertFalse(engine().wantStreaming);

        // With both inputs switched off, start refuses and says so.
        activity.videoSwitch.performClick();
        activity.audioSwitch.performClick();
        engine().start();
        assertEquals("Enable at least one input.", status());
    }

    @Test
    public void stopStreaming() throws Exception {
        // stream() empties the PC's received queue, so this "stopped" comes from the tap.
        stream();
        activity.actionButton.performClick();
        received("stopped");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(engine().streaming);

        // A second tap starts again; the service's STOP action then stops it as the button did.
        activity.actionButton.performClick();
        waitFor(() -> engine().streaming);
        service.onStartCommand(new Intent(app, StreamService.class).setAction("STOP"), 0, 1);
        received("stopped");
        assertFalse(engine().streaming);
        assertEquals("Start", activity.actionButton.getText().toString());
    }

    @Test
    public void phoneControls() throws Exception {
        // Each control sends a "state" message; received compares values as text, so false matches
        // the JSON false.
        stream();
        activity.audioSwitch.performClick();
        received("state", "microphone", false);
        activity.muteSwitch.performClick();
        received("state", "muted", true);
        assertTrue(engine().audioDeviceModule.microphoneMute);
        // Position 2 is 1080p30; pcCommands shows position 0 is 480p15.
        activity.qualitySpinner.setSelection(2);
        idle();
        received("state", "quality", "1080p30");
        // The view with this id switches cameras; with stream()'s front camera, frontFacing turns
        // true.
        activity.findViewById(2131165236).performClick();
        idle();
        assertTrue(engine().frontFacing);
        // The view with this id makes rotation manual: rotation 90 with rotationAutomatic false,
        // until the auto button turns it back.
        activity.findViewById(2131165258).performClick();
        assertFalse(received("state", "rotation", 90).getBoolean("rotationAutomatic"));
        activity.autoRotationButton.performClick();
        received("state", "rotationAutomatic", true);
        activity.videoSwitch.performClick();
        received("state", "camera", false);
        assertEquals(app.getString(2131427377), activity.cameraStatusText.getText().toString());
    }

    @Test
    public void pcCommands() throws Exception {
        stream();
        // PC commands reach the engine off the main thread, hence waitFor; the mute switch and
        // spinner follow them.
        pc.send("{\"type\":\"control\",\"action\":\"mute\",\"value\":true}");
        waitFor(() -> engine().muted);
        pc.send("{\"type\":\"control\",\"action\":\"quality\",\"value\":\"480p15\"}");
        waitFor(() -> "480p15".equals(engine().quality));
        assertTrue(activity.muteSwitch.isChecked());
        assertEquals(0, activity.qualitySpinner.getSelectedItemPosition());
        String sid = engine().sessionId;
        // A restart sends "stopped", and once the main looper's clock has moved 350 ms a new offer
        // comes under a new session id.
        pc.send("{\"type\":\"restart\"}");
        received("stopped");
        advance(350);
        JSONObject offer = received("offer");
        assertNotEquals(sid, offer.getString("sid"));
        waitFor(() -> engine().peerConnection.connected);
        pc.send("{\"type\":\"control\",\"action\":\"stop\"}");
        received("stopped");
        // A control with no action is a protocol error, shown as a status line.
        pc.send("{\"type\":\"control\"}");
        waitFor(() -> shown.contains("Protocol error: No value for action"));
    }

    @Test
    public void connectionTrouble() throws Exception {
        pair();
        // A normal close (code 1000) shows a one-second retry; moving the clock 1000 ms lets the
        // engine pair again.
        pc.socket.close(1000, "Bye");
        waitFor(() -> "PC disconnected \u00b7 retrying in 1s".equals(status()));
        advance(1000);
        waitFor(() -> engine().paired);
        // With the server gone, the retry fails and the status reports the lost connection, again
        // retrying in 1s.
        pc.server.shutdown();
        waitFor(() -> status().startsWith("Connection lost: ") && status().endsWith(" \u00b7 retrying in 1s"));
    }

    @Test
    public void forgetPc() throws Exception {
        pair();
        // The view with this id opens the popup menu; this item leads to a confirm dialog.
        activity.findViewById(2131165259).performClick();
        clickMenuItem(app.getString(2131427359));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(2131427358), shadowOf(dialog).getMessage().toString());
        // Confirming runs ForgetPcListener: the engine resets, dropping pairing and socket, and
        // the "pc" key is removed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(engine().pairing);
        assertNull(engine().socket);
        assertFalse(app.getSharedPreferences("pairing", Context.MODE_PRIVATE).contains("pc"));
        assertEquals("Scan QR", activity.actionButton.getText().toString());
        activity.findViewById(2131165259).performClick();
        assertEquals(3, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }

    @Test
    public void documentsFromTheMenu() throws Exception {
        launch();
        String[][] documents = {{"2131427390", "privacy.txt"}, {"2131427403", "terms.txt"},
                {"2131427404", "THIRD-PARTY-NOTICES.txt"}};
        for (String[] document : documents) {
            // Each pass opens a fresh popup for getLatestPopupMenu to find, then compares the
            // dialog with the asset.
            activity.findViewById(2131165259).performClick();
            clickMenuItem(app.getString(Integer.parseInt(document[0])));
            assertEquals(asset(document[1]), dialogText());
        }
    }

    @Test
    public void notification() throws Exception {
        stream();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Camera on \u00b7 Microphone live", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        activity.muteSwitch.performClick();
        shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // After muting, the expanded text puts the status line under the inputs line.
        assertEquals("Camera on \u00b7 Microphone muted\nStreaming \u00b7 encrypted \u00b7 720p30",
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(2131099656, shown.getSmallIcon().getResId());
    }

    @Test
    public void thermal() throws Exception {
        stream();
        // A severe thermal status lowers quality with no waiting: 480p15 gives a capturer 854 wide
        // at 15 fps.
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertEquals("Phone is hot. Reduced quality to 480p / 15 fps.", status());
        assertEquals("480p15", engine().quality);
        Camera2Capturer capturer = (Camera2Capturer) engine().cameraCapturer;
        assertEquals(854, capturer.width);
        assertEquals(15, capturer.framerate);
    }

    @Test
    public void startupFailure() throws Exception {
        // With this string under "automatic", startup ends with no engine and the activity shows
        // its startup report.
        app.getSharedPreferences("video", Context.MODE_PRIVATE).edit().putString("automatic", "no").apply();
        launch();
        assertFalse(service.hasEngine());
        LinearLayout report = (LinearLayout) shadowOf(activity).getContentView();
        assertEquals(app.getString(2131427399), ((TextView) report.getChildAt(0)).getText().toString());
        // Child 1 copies an error report to the clipboard; children 3 and 4 open privacy and
        // terms.
        report.getChildAt(1).performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Syvaria startup error\nDevice: "));
        report.getChildAt(3).performClick();
        assertEquals(asset("privacy.txt"), dialogText());
        report.getChildAt(4).performClick();
        assertEquals(asset("terms.txt"), dialogText());
    }

    @Test
    public void leaveAndComeBack() throws Exception {
        pair();
        // Pausing sends "stopped", clears the socket and leaves the engine unpaired; resuming
        // connects again.
        screen.pause();
        received("stopped");
        assertNull(engine().socket);
        assertFalse(engine().paired);
        screen.resume();
        waitFor(() -> engine().paired);
        assertEquals("Paired \u00b7 ready to stream", status());
        // After recreation flowState.first holds and no scanner is started.
        screen.recreate();
        activity = screen.get();
        idle();
        assertTrue(activity.flowState.first);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void manualRotation() throws Exception {
        stream();
        // In automatic mode the frame rotation passes through unchanged; here it is 90.
        VideoSource.SourceObserver source = engine().videoSource.getCapturerObserver();
        assertEquals(90, source.lastRotation);
        // Going manual and restarting maps each frame through RotationMapper.map: locked source 90
        // plus rotation 90, mod 360, gives 180.
        activity.findViewById(2131165258).performClick();
        activity.actionButton.performClick();
        activity.actionButton.performClick();
        waitFor(() -> engine().streaming);
        assertEquals(180, engine().videoSource.getCapturerObserver().lastRotation);

        // A new service keeps manual mode, rotation 90 and the locked source 90.
        serviceController.destroy();
        createService();
        assertFalse(engine().isRotationAutomatic());
        assertEquals(90, engine().rotationState.rotation);
        assertEquals(Integer.valueOf(90), engine().rotationState.rotationSource);
    }

    /**
     * Invokes every item whose title matches; with no match nothing happens and later assertions
     * fail.
     */
    private void clickMenuItem(String title) {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) ((MenuItemImpl) menu.getItem(i)).invoke();
        }
    }

    /**
     * The latest dialog's view is a ScrollView whose first child holds the document text.
     */
    private static String dialogText() {
        ScrollView scroll = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    private String asset(String name) throws Exception {
        try (InputStream stream = app.getAssets().open(name)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
