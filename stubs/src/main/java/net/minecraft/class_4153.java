/* Stand-in for Minecraft's PoiManager (class_4153): used as a type only. */
package net.minecraft;

public class class_4153 {
}
