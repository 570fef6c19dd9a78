/* Stand-in for Minecraft's Level (class_1937): used as a type only. */
package net.minecraft;

public abstract class class_1937 {
}
