/* Stand-in for Minecraft's CommandBuildContext (class_7157): used as a type only. */
package net.minecraft;

public interface class_7157 {
}
