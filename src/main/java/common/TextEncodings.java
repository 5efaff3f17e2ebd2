package common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset of the app's text assets. */
public final class TextEncodings {
    public static final Charset TEXT_CHARSET = StandardCharsets.UTF_8;

    private TextEncodings() {
    }
}
