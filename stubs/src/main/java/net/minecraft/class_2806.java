/* Stand-in for Minecraft's ChunkStatus (class_2806): only BIOMES is used. */
package net.minecraft;

public final class class_2806 {
    public static final class_2806 field_12794 = new class_2806();

    private class_2806() {
    }
}
