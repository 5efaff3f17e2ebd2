package com.weltania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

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
        assertEquals(49374, scanner.requestCode);
        Intent intent = scanner.intent;
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("QR_CODE", intent.getStringExtra("SCAN_FORMATS"));
        assertEquals(app.getString(2131427395), intent.getStringExtra("PROMPT_MESSAGE"));
        assertFalse(intent.getBooleanExtra("BEEP_ENABLED", true));
        screen.pause();
        screen.resume();
        idle();
        assertNull("the scan is offered once", shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pairByQr() throws Exception {
        pair();
        assertEquals("Paired \u00b7 ready to stream", status());
        String saved = app.getSharedPreferences("pairing", Context.MODE_PRIVATE).getString("pc", null);
        String credential = Strings.parsePairing(saved).token;
        assertTrue(credential.matches("[a-f0-9]{64}"));
        assertEquals(credential, engine().pairing.token);
        assertEquals("Bearer " + pc.token, pc.server.takeRequest().getHeader("Authorization"));

        activity.findViewById(2131165229).performClick();
        scan("not a pairing");
        assertTrue(shown.toString(), shown.stream().anyMatch(line -> line.startsWith("Not a Syvaria pairing QR: ")));
        assertEquals(credential, engine().pairing.token);
        waitFor(() -> engine().paired);
    }
}
