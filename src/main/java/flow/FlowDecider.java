package flow;

/** Turns a step of MainActivity.resumeScanFlow into its action. */
public final class FlowDecider {
    private FlowDecider() {
    }

    /** Step 2 (offer the pairing scan) opens the scanner: 1; step 3 (start after a fresh pairing) asks for permissions: 2; any other step does nothing: 0. */
    public static int decide(int step) {
        return step == 2 ? 1 : step == 3 ? 2 : 0;
    }
}
