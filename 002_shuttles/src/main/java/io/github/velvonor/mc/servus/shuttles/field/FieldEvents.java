/*
 * Passes world changes on the server to the farm head whose plots cover the changed spot, so that
 * head's plot cache stays current. Crop growth hands the new block state straight to that head's
 * update. Bonemeal, breaks, entity placements, tool modifications and farmland trampling only ask
 * it to recheck the position, the block above it, or both. A chunk load queues
 * FieldHeads.chunkLoaded as a later server task. Every handler except the chunk load runs at
 * lowest priority, and those that can be cancelled are ignored once cancelled.
 */
package io.github.velvonor.mc.servus.shuttles.field;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

/**
 * Keeps farm heads' plot caches fresh when the world changes outside the head's own tick.
 */
@EventBusSubscriber(modid = "servus_shuttles")
public final class FieldEvents {
    private FieldEvents() {
    }

    /**
     * Lowest priority lets every other listener act first, so the head records the final result of
     * the growth.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCropGrow(CropGrowEvent.Post event) {
        if (event.getLevel() instanceof Level level && !level.isClientSide()) {
            // Only the first covering head is updated, because coveringPlot stops at the first
            // match.
            FieldHeads.coveringPlot(level, event.getPos())
                    .ifPresent(head -> head.update(event.getPos(), event.getState()));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBonemeal(BonemealEvent event) {
        // A cancelled bonemeal leaves the block as it was, so nothing is queued.
        if (!event.isCanceled()) {
            queue(event.getLevel(), event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BreakBlockEvent event) {
        if (!event.isCanceled()) {
            queue(event.getLevel(), event.getPos());
            // The position above is rechecked too, so a plot whose crop sits on the broken block
            // is also refreshed.
            queue(event.getLevel(), event.getPos().above());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled()) {
            queue(event.getLevel(), event.getPos());
            queue(event.getLevel(), event.getPos().above());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onToolModification(BlockEvent.BlockToolModificationEvent event) {
        // A simulated modification only asks what would happen and changes no block, so it is
        // skipped.
        if (!event.isCanceled() && !event.isSimulated()) {
            // Only the position above the modified block is rechecked, not that block itself.
            queue(event.getLevel(), event.getPos().above());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (!event.isCanceled()) {
            queue(event.getLevel(), event.getPos().above());
        }
    }

    /**
     * When a chunk loads, heads reaching into it refresh on the next server task.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ChunkPos chunk = event.getChunk().getPos();
            // The refresh runs as a later server task, not inside the load event.
            level.getServer().execute(() -> FieldHeads.chunkLoaded(level, chunk));
        }
    }

    private static void queue(LevelAccessor accessor, BlockPos pos) {
        // Client levels and accessors that are not a Level are ignored, so only heads on the
        // server are touched.
        if (accessor instanceof Level level && !level.isClientSide()) {
            FieldHeads.coveringPlot(level, pos).ifPresent(head -> head.recheck(pos));
        }
    }
}
