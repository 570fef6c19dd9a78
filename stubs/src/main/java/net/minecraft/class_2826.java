/* Stand-in for Minecraft's LevelChunkSection (class_2826): holds the section's 4x4x4 biome container. */
package net.minecraft;

public class class_2826 {
    private final class_2841<class_6880<class_1959>> biomes = new class_2841<>();

    public class_7522<class_6880<class_1959>> method_38294() {
        return biomes;
    }
}
