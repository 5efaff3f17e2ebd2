package collections;

import functions.Callback;

/** Joins the text of each part into a builder. */
public final class Joiner {
    private Joiner() {
    }

    /** Appends prefix, the parts between separators, then postfix. The truncation text is not used, as nothing is left out. */
    public static StringBuilder joinTo(Iterable parts, StringBuilder builder, CharSequence separator, CharSequence prefix,
            CharSequence postfix, CharSequence truncated, Callback transform) {
        builder.append(prefix);
        int count = 0;
        for (Object part : parts) {
            if (count++ > 0) builder.append(separator);
            builder.append(transform != null ? transform.accept(part) : part);
        }
        return builder.append(postfix);
    }
}
