package functions;

/** A function of no value. */
public interface Action {
    Object invoke();
}
