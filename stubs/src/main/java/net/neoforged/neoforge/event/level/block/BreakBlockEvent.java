// Stand-in for NeoForge's BreakBlockEvent: only what Servus calls.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BreakBlockEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    /**
     * The player and state are stored but have no getters in this stub, while NeoForge's break
     * event gives them through getPlayer and getState.
     */
    private final Player player;

    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, Player player) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.player = player;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }
}
