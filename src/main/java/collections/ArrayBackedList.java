package collections;

import java.util.AbstractList;

/** A read-only list over an array, or over a copy of it. */
public final class ArrayBackedList extends AbstractList {
    public final Object[] values;

    public ArrayBackedList(Object[] values, boolean copy) {
        this.values = copy ? values.clone() : values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
