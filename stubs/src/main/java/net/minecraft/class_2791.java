/* Stand-in for Minecraft's ChunkAccess (class_2791): a chunk's position and its sections. */
package net.minecraft;

public abstract class class_2791 implements class_5539 {
    private final class_1923 pos;
    private final class_2826[] sections;

    protected class_2791(class_1923 pos, class_2826[] sections) {
        this.pos = pos;
        this.sections = sections;
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_2826 method_38259(int index) {
        return sections[index];
    }

    /** Host: fills every section's biomes from the biome source. */
    @SuppressWarnings("unchecked")
    public void fillBiomesFromNoise(class_1966 biomeSource, class_6544.class_6552 sampler) {
        int baseQx = pos.field_9181 << 2;
        int baseQz = pos.field_9180 << 2;
        for (int index = 0; index < sections.length; index++) {
            class_2841<class_6880<class_1959>> biomes = (class_2841<class_6880<class_1959>>) sections[index].method_38294();
            int baseQy = method_31604(index) << 2;
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) {
                        biomes.method_35321(x, y, z, biomeSource.method_38109(baseQx + x, baseQy + y, baseQz + z, sampler));
                    }
                }
            }
        }
    }

    /** Host: the sections, shared when a chunk becomes a LevelChunk. */
    protected class_2826[] sections() {
        return sections;
    }
}
