/*
 * A value pair of past and future frame counts, with equality by both fields.
 */
package org.velrolia.meteor;

/**
 * Number of past and future radar frames to download.
 */
public class SValCounts {
    public int past;
    public int future;

    public SValCounts(int past, int future) {
        this.past = past;
        this.future = future;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SValCounts)) return false;
        SValCounts c = (SValCounts) o;
        return past == c.past && future == c.future;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: (10, 5) hashes to 10 * 31 + 5 = 315.
        return past * 31 + future;
    }

    @Override
    public String toString() {
        return "SValCounts{past=" + past + ", future=" + future + '}';
    }
}
