/* Stand-in for Minecraft's CommandSourceStack (class_2168): who runs a command, where, with which permission level; collects the messages sent back. */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class class_2168 {
    private final class_3218 level;
    private final class_243 position;
    private final int permissionLevel;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public class_2168(class_3218 level, class_243 position, int permissionLevel) {
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_3218 method_9225() {
        return level;
    }

    public class_243 method_9222() {
        return position;
    }

    public void method_9213(class_2561 message) {
        messages.add(message.getString());
    }

    /**
     * broadcastToOps is ignored here, unlike Minecraft, which also informs other operators.
     */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        messages.add(message.get().getString());
    }

    /** Host: the messages sent to this source, in order. */
    public List<String> messages() {
        return messages;
    }
}
