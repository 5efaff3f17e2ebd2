package callbacks;

import functions.Action;

/** Holds the value of an action, made on first use. */
public final class LazyValue {
    public final Action initializer;
    public Object value;

    public LazyValue(Action initializer) {
        this.initializer = initializer;
    }

    public Object getValue() {
        if (value == null) value = initializer.invoke();
        return value;
    }
}
