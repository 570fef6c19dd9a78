/* Stand-in for Minecraft's ProtoChunk (class_2839): a chunk being generated, with empty sections. */
package net.minecraft;

public class class_2839 extends class_2791 {
    public class_2839(class_1923 pos) {
        super(pos, newSections());
    }

    private static class_2826[] newSections() {
        class_2826[] sections = new class_2826[HEIGHT >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new class_2826();
        }
        return sections;
    }
}
