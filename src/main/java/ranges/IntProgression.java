package ranges;

import java.util.Iterator;
import java.util.stream.IntStream;

/** The integers from first up to last, step apart; empty when last is below first. */
public class IntProgression implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return IntStream.iterate(first, value -> value <= last, value -> value + step).iterator();
    }
}
