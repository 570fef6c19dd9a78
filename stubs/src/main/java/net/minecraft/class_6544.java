/* Stand-in for Minecraft's Climate (class_6544). */
package net.minecraft;

public final class class_6544 {
    private class_6544() {
    }

    /** Stand-in for Climate.Sampler: used as a type only; the stand-in biome source works from its seed. */
    public static final class class_6552 {
    }
}
