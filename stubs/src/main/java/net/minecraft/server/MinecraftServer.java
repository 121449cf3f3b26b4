// Stand-in for Minecraft's MinecraftServer: only what Servus calls.
// Holds the levels, commands and queued tasks;
// the host calls tickServer() to advance it and stopServer() to stop it.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Map<Identifier, LootTable> lootTables = new LinkedHashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    public MinecraftServer() { createLevel(Level.OVERWORLD); }

    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Commands getCommands() { return commands; }
    public PlayerList getPlayerList() { return playerList; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public LootTable getLootTable(Identifier id) { return lootTables.get(id); }
    public void replaceLootTables(Map<Identifier, LootTable> tables) { lootTables.clear(); lootTables.putAll(tables); }
    public int getTickCount() { return tickCount; }

    public void execute(Runnable task) { synchronized (tasks) { tasks.add(task); } }
    /**
     * The task's tick is ignored and the task runs at the next runAllTasks, while Minecraft can
     * hold a TickTask back until its tick comes.
     */
    public void schedule(TickTask task) { execute(task); }

    public void runAllTasks() {
        List<Runnable> due;
        synchronized (tasks) {
            due = new ArrayList<>(tasks);
            tasks.clear();
        }
        due.forEach(Runnable::run);
    }

    // One server tick: queued tasks, then per level the tick events around its scheduled ticks and
    // block-entity tickers, then each player on the list ages a tick and gets its tick event.
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        runAllTasks();
        for (ServerLevel level : List.copyOf(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.setGameTime(level.getGameTime() + 1);
            level.runScheduledTicks();
            level.tickBlockEntities();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        // Players only age a tick and get PlayerTickEvent.Post, with no Pre event and no entity
        // tick, unlike NeoForge's player ticking.
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.tickCount++;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    // Stopping: the stopping event while the levels still stand, then each level unloads.
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        // Nothing is saved and no ServerStoppedEvent follows, unlike a real shutdown.
        for (ServerLevel level : List.copyOf(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        // The source sits at Vec3.ZERO, while Minecraft places the server's source at the
        // overworld spawn.
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), LevelBasedPermissionSet.OWNER, "Server", this, null, false);
    }

    @Override public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }
}
