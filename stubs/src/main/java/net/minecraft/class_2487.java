package net.minecraft;

/** Stand-in for Minecraft's CompoundTag (class_2487): used as a type only. */
public class class_2487 {
}
