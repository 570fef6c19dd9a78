package net.minecraft;

/** Stand-in for Minecraft's PoiManager (class_4153): used as a type only. */
public class class_4153 {
}
