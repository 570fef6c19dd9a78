/* Stand-in for Minecraft's ChunkStep (class_9770): used as a type only. */
package net.minecraft;

public class class_9770 {
}
