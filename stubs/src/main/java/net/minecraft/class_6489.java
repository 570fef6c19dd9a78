/* Stand-in for Minecraft's WorldVersion (class_6489): the version name. */
package net.minecraft;

public class class_6489 {
    private final String name;

    public class_6489(String name) {
        this.name = name;
    }

    public String method_48019() {
        return name;
    }
}
