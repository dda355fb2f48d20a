// Stand-in for Minecraft's MinecraftServer (the game cannot be had here): levels, players, data, commands, ticks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    /** Every 5 minutes, as the game's autosave. */
    private static final int AUTOSAVE_TICKS = 6000;
    private final Path serverDirectory;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ConcurrentLinkedQueue<Runnable> tareas = new ConcurrentLinkedQueue<>();
    private final RecipeManager recipeManager;
    private final ServerAdvancementManager advancements;
    private Commands commands;
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean pvp = true;
    private volatile boolean stopped;

    public MinecraftServer(Path serverDirectory, RegistryAccess.Frozen registryAccess) {
        this.serverDirectory = serverDirectory;
        this.registryAccess = registryAccess;
        this.recipeManager = new RecipeManager(registryAccess);
        this.advancements = new ServerAdvancementManager(registryAccess);
    }

    // ---- levels ----

    public ServerLevel overworld() { return getLevel(Level.OVERWORLD); }

    /** The level of a dimension; the overworld, the nether and the end are made the first time they are asked for. */
    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        ServerLevel level = levels.get(dimension);
        // This stub makes these three levels on first request, unlike Minecraft, which makes its
        // levels at startup and whose getLevel only looks them up.
        if (level == null && (dimension == Level.OVERWORLD || dimension == Level.NETHER || dimension == Level.END)) {
            level = new ServerLevel(this, dimension);
            levels.put(dimension, level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        return level;
    }

    // ---- what the server holds ----

    public PlayerList getPlayerList() { return playerList; }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public Commands getCommands() { return commands; }

    public void setCommands(Commands commands) { this.commands = commands; }

    public int getTickCount() { return tickCount; }

    public boolean isPvpAllowed() { return pvp; }

    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }

    /** The game folder; null when the world is kept in memory only. */
    @Nullable
    public Path getServerDirectory() { return serverDirectory; }

    public boolean isStopped() { return stopped; }

    /** Operators get level 4; everyone else 0. */
    public int getProfilePermissions(ServerPlayer player) { return getPlayerList().isOp(player.getGameProfile()) ? 4 : 0; }

    // ---- the server thread ----

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread; from another thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tareas.add(task);
        }
    }

    /** Runs the tasks queued from other threads. */
    private void runAllTasks() {
        Runnable t;
        while ((t = tareas.poll()) != null) {
            t.run();
        }
    }

    /**
     * One server tick: the tasks queued from other threads, ServerTickEvent.Pre, each level inside
     * its LevelTickEvent, the players, ServerTickEvent.Post; the autosave.
     */
    public void tickServer(BooleanSupplier hasTime) {
        runAllTasks();
        if (stopped) return;
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        // Copies: a level may be made, or a player leave, during the tick.
        for (ServerLevel level : List.copyOf(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
            level.tick(hasTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
        }
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.doTick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
        // Minecraft's autosave also writes chunks and players, but this stub writes only each
        // level's saved data.
        if (tickCount % AUTOSAVE_TICKS == 0) saveAllData();
    }

    /** Writes the changed saved data of every level. */
    public void saveAllData() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    /** Saves the levels' data, unloads them and stops. */
    public void stopServer() {
        saveAllData();
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        stopped = true;
    }
}
