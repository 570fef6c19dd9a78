package net.minecraft;

/** Stand-in for Minecraft's ChunkStep (class_9770): used as a type only. */
public class class_9770 {
}
