/* Stand-in for Minecraft's StaticCache2D (class_9762): used as a type only. */
package net.minecraft;

public class class_9762<T> {
}
