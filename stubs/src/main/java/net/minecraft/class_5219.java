/* Stand-in for Minecraft's WorldData (class_5219): level name and world options. */
package net.minecraft;

public class class_5219 {
    private final String levelName;
    private final class_5285 options;

    public class_5219(String levelName, class_5285 options) {
        this.levelName = levelName;
        this.options = options;
    }

    public String method_150() {
        return levelName;
    }

    public class_5285 method_28057() {
        return options;
    }
}
