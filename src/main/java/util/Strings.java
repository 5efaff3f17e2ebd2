package util;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.syvaria.stream.Pairing;

/** Pairing text, lists and readers. */
public final class Strings {
    private Strings() {
    }

    /**
     * Reads the pairing that a PC's QR code holds, and that the "pairing" preferences keep:
     * {"host":…,"port":…,"token":…,"cert":…,"installationId":…}, the last optional. Any other
     * text throws.
     */
    public static Pairing parsePairing(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        String installationId = json.isNull("installationId") ? null : json.getString("installationId");
        return new Pairing(json.getString("host"), json.getInt("port"), json.getString("token"),
                json.getString("cert"), installationId);
    }

    public static List singletonList(Object value) {
        return Collections.singletonList(value);
    }

    public static String readText(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int count; (count = reader.read(buffer)) >= 0; ) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
