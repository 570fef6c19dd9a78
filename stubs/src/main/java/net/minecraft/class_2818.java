/* Stand-in for Minecraft's LevelChunk (class_2818): a loaded chunk sharing the sections of the chunk it was made from. */
package net.minecraft;

public class class_2818 extends class_2791 {
    public class_2818(class_2791 chunk) {
        super(chunk.method_12004(), chunk.sections());
    }
}
