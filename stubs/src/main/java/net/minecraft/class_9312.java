/* Stand-in for Minecraft's WorldGenContext (class_9312): the level and generator a chunk is generated with. */
package net.minecraft;

public record class_9312(class_3218 comp_2434, class_2794 comp_2435) {
}
