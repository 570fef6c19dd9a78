package net.minecraft;

/** Stand-in for Minecraft's CommandBuildContext (class_7157): used as a type only. */
public interface class_7157 {
}
