/* Stand-in for Minecraft's PalettedContainerRO (class_7522): read access to a 4x4x4 container. */
package net.minecraft;

public interface class_7522<T> {
    T method_12321(int x, int y, int z);
}
