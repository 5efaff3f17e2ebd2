package text;

/** Text replacement. */
public final class Strings {
    private Strings() {
    }

    /** Replaces every occurrence of target, as plain text. */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }
}
