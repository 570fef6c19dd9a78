/* Stand-in for Minecraft's QuartPos (class_5742): a quart is 4 blocks. */
package net.minecraft;

public final class class_5742 {
    private class_5742() {
    }

    public static int method_33100(int blockCoord) {
        return blockCoord >> 2;
    }

    public static int method_33101(int quartCoord) {
        return quartCoord << 2;
    }
}
