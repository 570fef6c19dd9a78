/* Stand-in for Minecraft's RegionStorageInfo (class_9240): used as a type only. */
package net.minecraft;

public class class_9240 {
}
