/* Stand-in for Minecraft's LevelResource (class_5218): a path inside the world folder. */
package net.minecraft;

public class class_5218 {
    public static final class_5218 field_24188 = new class_5218(".");

    private final String path;

    private class_5218(String path) {
        this.path = path;
    }

    /** Host: the relative path. */
    public String path() {
        return path;
    }
}
