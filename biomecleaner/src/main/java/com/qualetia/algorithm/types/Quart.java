package com.qualetia.algorithm.types;

/** A quart position (x, z), ordered by x, then z. */
public record Quart(int x, int z) implements Comparable<Quart> {
    @Override
    public int compareTo(Quart other) {
        // Integer.compare cannot overflow, unlike subtracting coordinates far apart in sign.
        int xCmp = Integer.compare(x, other.x);
        return xCmp != 0 ? xCmp : Integer.compare(z, other.z);
    }
}
