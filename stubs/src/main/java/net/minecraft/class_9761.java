/* Stand-in for Minecraft's GenerationChunkHolder (class_9761): used as a type only. */
package net.minecraft;

public class class_9761 {
}
