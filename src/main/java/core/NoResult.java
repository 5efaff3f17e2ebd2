package core;

/** The result of a function that returns nothing. */
public final class NoResult {
    public static final NoResult VALUE = new NoResult();

    private NoResult() {
    }
}
