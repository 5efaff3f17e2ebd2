package reflect;

/** A reference's owner when the function is declared at the top level of a file. */
public final class TopLevelRef extends CallableRef {
    public TopLevelRef(Class owner) {
        super(owner);
    }
}
