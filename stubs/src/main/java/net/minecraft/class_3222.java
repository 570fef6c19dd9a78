/* Stand-in for Minecraft's ServerPlayer (class_3222): id, position and yaw, moved by the host. */
package net.minecraft;

import java.util.UUID;

public class class_3222 {
    private final UUID uuid;
    private volatile class_243 position;
    private volatile float yRot;

    public class_3222(UUID uuid, class_243 position, float yRot) {
        this.uuid = uuid;
        this.position = position;
        this.yRot = yRot;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_243 method_19538() {
        return position;
    }

    public float method_36454() {
        return yRot;
    }

    /** Host: moves the player. */
    public void moveTo(class_243 position, float yRot) {
        this.position = position;
        this.yRot = yRot;
    }
}
