/*
 * Stand-in for Minecraft's MinecraftServer: one seeded overworld, its world folder and player list.
 * The host drives it: start registers commands and fires server-started, tick fires the end-of-tick
 * event and times it, stop fires server-stopped, as Fabric API fires them from the real server.
 */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_1966;
import net.minecraft.class_2168;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5219;
import net.minecraft.class_5285;
import net.minecraft.class_5321;
import net.minecraft.class_7138;

public class MinecraftServer {
    private final Path worldDir;
    private final class_5219 worldData;
    private final class_3324 playerList;
    private final class_3218 overworld;
    private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();
    private volatile long averageTickTimeNs;

    public MinecraftServer(Path worldDir, String levelName, long seed, int viewDistance) {
        this.worldDir = worldDir;
        this.worldData = new class_5219(levelName, new class_5285(seed));
        this.playerList = new class_3324(viewDistance);
        this.overworld = new class_3218(this, new class_5321<>(new class_2960("minecraft", "overworld")),
                new class_2794(new class_1966(seed)), new class_7138());
    }

    public class_3218 method_30002() {
        return overworld;
    }

    public class_3324 method_3760() {
        return playerList;
    }

    public Path method_27050(class_5218 resource) {
        return worldDir.resolve(resource.path()).normalize();
    }

    public long method_54834() {
        return averageTickTimeNs;
    }

    public class_5219 method_27728() {
        return worldData;
    }

    /** Host: registers the commands, then fires server-started. */
    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commands, null, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Host: one server tick; the average tick time follows it as the game's does. */
    public void tick() {
        long start = System.nanoTime();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        averageTickTimeNs = (averageTickTimeNs * 19 + (System.nanoTime() - start)) / 20;
    }

    /** Host: fires server-stopped. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Host: the command dispatcher. */
    public CommandDispatcher<class_2168> commands() {
        return commands;
    }
}
