/*
 * Holds two boolean values that can each be changed, in public fields named first and second.
 */
package app.syvaria.stream;

public final class BooleanPair {
   public boolean first;
   public boolean second;

   public BooleanPair(boolean first, boolean second) {
      super();
      this.first = first;
      this.second = second;
   }
}
