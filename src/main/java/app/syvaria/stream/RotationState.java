/*
 * Holds a manually set display rotation, guarded by this object's monitor; setRotation records the
 * degrees and their source together.
 */
package app.syvaria.stream;

import collections.Lists;

public final class RotationState {
    public Integer detectedRotation;
    public boolean hasRotation;
    public Integer rotationSource;
    public int rotation;

    public final synchronized void setRotation(int degrees, Integer source) {
        // Only 0, 90, 180 or 270 pass; 45, for example, throws and leaves the fields unchanged.
        if (!Lists.asList(new Integer[]{0, 90, 180, 270}).contains(degrees)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        hasRotation = true;
        rotation = degrees;
        rotationSource = source;
    }
}
