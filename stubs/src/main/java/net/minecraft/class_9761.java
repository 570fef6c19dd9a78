package net.minecraft;

/** Stand-in for Minecraft's GenerationChunkHolder (class_9761): used as a type only. */
public class class_9761 {
}
