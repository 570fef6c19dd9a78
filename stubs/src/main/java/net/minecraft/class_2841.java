/* Stand-in for Minecraft's PalettedContainer (class_2841): a 4x4x4 container with get and set. */
package net.minecraft;

public class class_2841<T> implements class_7522<T> {
    private final Object[] values = new Object[64];

    @SuppressWarnings("unchecked")
    @Override
    public synchronized T method_12321(int x, int y, int z) {
        return (T) values[(y << 4) | (z << 2) | x];
    }

    public synchronized void method_35321(int x, int y, int z, T value) {
        values[(y << 4) | (z << 2) | x] = value;
    }
}
