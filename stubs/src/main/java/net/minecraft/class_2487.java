/* Stand-in for Minecraft's CompoundTag (class_2487): used as a type only. */
package net.minecraft;

public class class_2487 {
}
