package net.minecraft;

/** Stand-in for Minecraft's RegionStorageInfo (class_9240): used as a type only. */
public class class_9240 {
}
