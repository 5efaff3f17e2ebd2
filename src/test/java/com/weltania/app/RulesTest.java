/*
 * Each test drives the app through the AppTestCase helpers against the test's PC server over TLS,
 * or builds only the service and calls the StreamController directly. A test first sets up state
 * by pairing or streaming. It then causes one event: a message or close from the PC, a server
 * shutdown, an ICE state change or a move of the main looper's clock. Finally it checks the status
 * lines, engine fields or saved preferences. Deadlines are checked from both sides: the clock is
 * moved to just short of the deadline and the old state is asserted, then it is moved past the
 * deadline.
 */
package com.weltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;

import java.util.Arrays;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.webrtc.Camera2Capturer;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;

import app.syvaria.stream.Pairing;
import app.syvaria.stream.PinnedHostnameVerifier;
import app.syvaria.stream.StreamController;

/** The rules that the jobs rest on: pairing, sessions, retries, quality, rotation and permissions. */
public class RulesTest extends AppTestCase {
    @Test
    public void pairedCredentialMustBe64LowercaseHex() throws Exception {
        pair();
        String credential = engine().pairing.token;
        // The current token, upper-cased, comes back as a new credential; the protocol-error line
        // shows it is refused.
        pc.send("{\"type\":\"paired\",\"credential\":\"" + credential.toUpperCase() + "\"}");
        waitFor(() -> shown.contains("Protocol error: Failed requirement."));
        // A refused credential leaves the stored token unchanged.
        assertEquals(credential, engine().pairing.token);
    }

    @Test
    public void onlyThePairedCertificateAndHostAreTrusted() throws Exception {
        startPc();
        launch();
        // Sixty-four zeros replace the pinned certificate hash, so it no longer matches the
        // server's certificate; the connection fails and falls into the retry loop without
        // pairing.
        scan(pc.pairingText().replaceAll("\"cert\":\"\\w+\"", "\"cert\":\"" + "0".repeat(64) + "\""));
        waitFor(() -> status().startsWith("Connection lost: ") && status().endsWith(" \u00b7 retrying in 1s"));
        assertFalse(engine().paired);
        Pairing pairing = new Pairing("127.0.0.1", 1, "t", "c", null);
        // The verifier compares the host name with the paired host, so the name localhost is
        // refused even though the server listens on 127.0.0.1.
        assertTrue(new PinnedHostnameVerifier(pairing).verify("127.0.0.1", null));
        assertFalse(new PinnedHostnameVerifier(pairing).verify("localhost", null));
    }

    @Test
    public void answersAndCandidatesForAnotherSessionAreIgnored() throws Exception {
        createService();
        StreamController engine = engine();
        engine.sessionId = "current";
        // An ICE message with a session id other than sessionId is dropped before it is buffered.
        StreamController.handleMessage(engine, new JSONObject("{\"type\":\"ice\",\"sid\":\"old\",\"sdpMLineIndex\":0,\"candidate\":\"c\"}"));
        assertEquals(0, engine.pendingCandidates.size());
        // Of 130 matching candidates only 128 are buffered. Index 127 holding c127 shows the
        // buffer keeps the first ones in arrival order, so c128 and c129 are dropped.
        for (int i = 0; i < 130; i++) {
            StreamController.handleMessage(engine, new JSONObject("{\"type\":\"ice\",\"sid\":\"current\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"candidate\":\"c" + i + "\"}"));
        }
        assertEquals(128, engine.pendingCandidates.size());
        assertEquals("c127", engine.pendingCandidates.get(127).sdp);

        engine.peerConnection = new PeerConnection(null, null);
        // An answer for the old session must not become the peer's remote description.
        StreamController.handleMessage(engine, new JSONObject("{\"type\":\"answer\",\"sid\":\"old\",\"sdp\":\"v=0\"}"));
        assertNull(engine.peerConnection.remoteDescription);
    }

    @Test
    public void retriesWaitOneTwoFourEightThenSixteenSeconds() throws Exception {
        pair();
        // With the server down, every reconnect fails, so the backoff runs through all of its
        // steps.
        pc.server.shutdown();
        // The delay doubles from 1 s and stays at 16 s. For each step the status is checked 100 ms
        // before the delay ends, and the last 100 ms then lets the next attempt start.
        for (int delay : new int[]{1, 2, 4, 8, 16, 16}) {
            waitFor(() -> status().endsWith(" \u00b7 retrying in " + delay + "s"));
            advance(delay * 1000L - 100);
            assertTrue(status().endsWith(" \u00b7 retrying in " + delay + "s"));
            advance(100);
        }
    }

    @Test
    public void refusedPairingAndPairingResetStopRetrying() throws Exception {
        startPc();
        launch();
        // A wrong token makes the PC refuse the pairing. A minute later there is still no socket,
        // so a refusal is not retried.
        scan(pc.pairingText().replace(pc.token, "wrong"));
        waitFor(() -> "Pairing rejected or expired. Scan a new QR on the PC.".equals(status()));
        advance(60_000);
        assertNull(engine().socket);

        scan(pc.pairingText());
        waitFor(() -> engine().paired);
        // Close code 4000 with this reason clears the wish to stream and also stops retries.
        pc.socket.close(4000, "Pairing reset");
        waitFor(() -> "PC forgot this phone. Scan its new QR.".equals(status()));
        advance(60_000);
        assertNull(engine().socket);
        assertFalse(engine().wantStreaming);
    }

    @Test
    public void forbiddenAndSilentPc() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().build();
        MockWebServer server = new MockWebServer();
        // The server's certificate is new for this test, and the pairing below pins the SHA-256
        // hex of its DER encoding.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // The first connection is answered 403, which must show the rejected-pairing status. The
        // second is upgraded, and the PC then sends a valid 64-character lowercase hex credential
        // and nothing more.
        server.enqueue(new MockResponse().setResponseCode(403));
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                socket.send("{\"type\":\"paired\",\"credential\":\"" + "ab".repeat(32) + "\"}");
            }
        }));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String pairing = "{\"host\":\"127.0.0.1\",\"port\":" + server.getPort() + ",\"token\":\"t\",\"cert\":\""
                + ByteString.of(certificate.certificate().getEncoded()).sha256().hex() + "\"}";
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, 15, 30);
        grantPermissions();
        acceptDisclosure();
        launch();
        scan(pairing);
        waitFor(() -> "Pairing rejected or expired. Scan a new QR on the PC.".equals(status()));

        scan(pairing);
        waitFor(() -> engine().streaming);
        String sid = engine().sessionId;
        // The PC never answers the offer. The session id stays for 19.9 s and is cleared at 20 s,
        // and 350 ms later the engine still reports streaming.
        advance(19_900);
        assertEquals(sid, engine().sessionId);
        advance(100);
        assertEquals("", engine().sessionId);
        advance(350);
        assertTrue(engine().streaming);
        server.shutdown();
    }

    @Test
    public void iceFailureRestartsAtOnceAndDisconnectionAfterFiveSeconds() throws Exception {
        stream();
        // FAILED ends streaming without waiting, and 350 ms later a new session connects.
        engine().peerConnection.observer.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        idle();
        assertFalse(engine().streaming);
        advance(350);
        waitFor(() -> engine().peerConnection.connected);

        // DISCONNECTED is tolerated for 4.9 s and ends streaming at 5 s.
        engine().peerConnection.observer.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
        advance(4_900);
        assertTrue(engine().streaming);
        advance(100);
        assertFalse(engine().streaming);
    }

    @Test
    public void qualityPresets() throws Exception {
        // This extra back camera offers 30 to 60 fps, so 1080p60 can be applied as asked.
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK, 90, 30, 60);
        stream();
        // Each row holds name, width, height, frame rate and maximum bitrate. The encoding's
        // maximum frame rate must equal the capture frame rate.
        Object[][] presets = {{"480p15", 854, 480, 15, 900_000}, {"1080p30", 1920, 1080, 30, 4_500_000},
                {"720p30", 1280, 720, 30, 2_500_000}, {"1080p60", 1920, 1080, 60, 6_500_000}};
        for (Object[] preset : presets) {
            engine().setQuality((String) preset[0]);
            advance(350);
            Camera2Capturer capturer = (Camera2Capturer) engine().cameraCapturer;
            RtpParameters.Encoding encoding = engine().videoSender.getParameters().encodings.get(0);
            assertEquals(preset[0], engine().quality);
            assertEquals(Arrays.asList(preset[1], preset[2], preset[3], preset[4], preset[3]),
                    Arrays.asList(capturer.width, capturer.height, capturer.framerate, encoding.maxBitrateBps, encoding.maxFramerate));
        }
        engine().setQuality("720p30");
        advance(350);
        // The front camera tops out at 30 fps, so asking for 1080p60 falls back to 1080p30 and
        // explains why on the status line.
        engine().switchCamera();
        idle();
        assertTrue(engine().frontFacing);
        engine().setQuality("1080p60");
        advance(350);
        assertEquals("1080p30", engine().quality);
        assertTrue(shown.contains("This camera does not advertise 1080p / 60 fps. Using 1080p / 30 fps target."));
    }

    @Test
    public void rotationIsSeededTurnedAndSaved() throws Exception {
        createService();
        StreamController engine = engine();
        engine.frontFacing = true;
        engine.displayRotation = 0;
        engine.sensorOrientation = 270;
        // Facing front, display at 0 and sensor at 270, the first turn seeds the source at 90. The
        // loop below shows each later turn adds 90, wrapping from 270 to 0.
        engine.rotateDisplay();
        assertEquals(Integer.valueOf(90), engine.rotationState.rotationSource);
        for (int turn : new int[]{180, 270, 0, 90}) {
            engine.rotateDisplay();
            assertEquals(turn, engine.rotationState.rotation);
        }
        SharedPreferences video = app.getSharedPreferences("video", Context.MODE_PRIVATE);
        // The manual mode and both rotations, 90 and 90, are saved to the "video" preferences.
        assertEquals(Arrays.asList(false, 90, 90),
                Arrays.asList(video.getBoolean("automatic", true), video.getInt("offset", -1), video.getInt("physical", -1)));

        // Saved values that are not quarter turns (45 and 91) are not restored: rotation reads 0
        // and there is no source, yet manual mode is kept.
        video.edit().putInt("offset", 45).putInt("physical", 91).apply();
        serviceController.destroy();
        createService();
        assertEquals(0, engine().rotationState.rotation);
        assertNull(engine().rotationState.rotationSource);
        assertFalse(engine().isRotationAutomatic());
    }

    @Test
    public void onlyTheNotificationPermissionMayBeDenied() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, 15, 30);
        acceptDisclosure();
        pair();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        // Only camera and microphone are granted, and one result is reported as denied (-1).
        // Streaming must still start.
        activity.onRequestPermissionsResult(71, request.requestedPermissions, new int[]{-1, 0, 0});
        waitFor(() -> engine().streaming);
    }

    @Test
    public void foregroundTypesOnlyGrow() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90, 15, 30);
        grantPermissions();
        acceptDisclosure();
        pair();
        waitFor(() -> engine().streaming);
        // Streaming is restarted with audio off, which gives the value 64.
        engine().stop();
        activity.audioSwitch.performClick();
        engine().start();
        assertEquals(64, service.foregroundTypes);
        // Turning audio back on widens the types to 192, and turning video off afterwards does not
        // narrow them.
        activity.audioSwitch.performClick();
        advance(350);
        waitFor(() -> service.foregroundTypes == 192);
        activity.videoSwitch.performClick();
        assertEquals(192, service.foregroundTypes);
    }

    @Test
    public void resumeFlowSteps() throws Exception {
        stream();
        // The flag is cleared on resume and nothing is opened for a result.
        activity.flowState.second = true;
        screen.pause();
        screen.resume();
        idle();
        assertFalse(activity.flowState.second);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.findViewById(2131165229).performClick();
        assertFalse(engine().streaming);
        // getNextStartedActivityForResult takes the started request out of the queue, so the null
        // after the next resume means no second start.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        screen.pause();
        screen.resume();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
