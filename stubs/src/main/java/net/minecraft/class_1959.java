/* Stand-in for Minecraft's Biome (class_1959): used as a type argument only. */
package net.minecraft;

public class class_1959 {
}
