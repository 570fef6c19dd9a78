package net.minecraft;

/** Stand-in for Minecraft's Level (class_1937): used as a type only. */
public abstract class class_1937 {
}
