/* Stand-in for Minecraft's ServerLevel (class_3218): a dimension with its chunk source and players. */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5539 {
    private final MinecraftServer server;
    private final class_5321<class_1937> dimension;
    private final class_3215 chunkSource;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> dimension, class_2794 generator, class_7138 randomState) {
        this.server = server;
        this.dimension = dimension;
        this.chunkSource = new class_3215(this, generator, randomState);
    }

    public class_3215 method_14178() {
        return chunkSource;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    /** The full chunk at (x, z), generated when absent. */
    public class_2818 method_8497(int x, int z) {
        return new class_2818(chunkSource.method_12121(x, z, class_2806.field_12794, true));
    }

    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    public List<class_3222> method_18456() {
        return players;
    }

    /** Host: a player joins this level. */
    public void addPlayer(class_3222 player) {
        players.add(player);
    }
}
