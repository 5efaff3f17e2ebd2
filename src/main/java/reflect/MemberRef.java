package reflect;

/** A reference's owner when the function is a member of a class. */
public final class MemberRef extends CallableRef {
    public MemberRef(Class owner) {
        super(owner);
    }
}
