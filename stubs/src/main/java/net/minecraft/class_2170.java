/* Stand-in for Minecraft's Commands (class_2170). */
package net.minecraft;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class class_2170 {
    private class_2170() {
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** Stand-in for Commands.CommandSelection: used as a type only. */
    public enum class_5364 {
    }
}
