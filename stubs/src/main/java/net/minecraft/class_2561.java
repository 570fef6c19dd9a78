/* Stand-in for Minecraft's Component (class_2561): plain text. */
package net.minecraft;

public class class_2561 {
    private final String text;

    protected class_2561(String text) {
        this.text = text;
    }

    public static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    public String getString() {
        return text;
    }
}
