package functions;

/** A function of one value. */
public interface Callback {
    Object accept(Object value);
}
