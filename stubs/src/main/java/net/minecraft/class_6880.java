/* Stand-in for Minecraft's Holder (class_6880): a registered value, known by its key. Compared by identity. */
package net.minecraft;

import java.util.Optional;

public class class_6880<T> {
    private final class_5321<T> key;

    public class_6880(class_5321<T> key) {
        this.key = key;
    }

    /**
     * Always holds a key here; Minecraft's direct holders give an empty Optional.
     */
    public Optional<class_5321<T>> method_40230() {
        return Optional.of(key);
    }
}
