package reflect;

import java.util.Objects;

/** The container that owns a function reference: equal when the owner class is. */
public abstract class CallableRef {
    public final Class owner;

    protected CallableRef(Class owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.equals(owner, ((CallableRef) other).owner);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(owner);
    }
}
