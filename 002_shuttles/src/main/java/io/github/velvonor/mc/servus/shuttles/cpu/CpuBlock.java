/*
 * Drives the world side of the CPU multiblock. A wrench on a loose casing collects the connected
 * unformed casings breadth-first and passes them to CpuBox. On success every block of the box gets
 * a formed state with its part index and is bound to the box's lowest corner, whose entity alone
 * receives the box and acts as master. Breaking a formed block makes its formed neighbours either
 * ask their live master to unform, or, when the broken block was their master, spread outward
 * reverting orphaned parts. Right-clicking with no special item shows the master's summary or a
 * casing message.
 */
package io.github.velvonor.mc.servus.shuttles.cpu;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.foundation.material.Material;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The CPU multiblock. Every block starts as a loose casing and takes a part once the wrench forms it into a
 * rectangular box; sneaking with a wrench picks a single block up.
 */
public class CpuBlock extends BaseEntityBlock implements Wrenchable {

    public static final MapCodec<CpuBlock> CODEC = simpleCodec(CpuBlock::new);

    /** Whether the block is part of a formed CPU. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    /** The block's part in the assembled machine — see {@link CpuBox#part(CpuShape.Vec, CpuShape.Vec)}. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 26);

    /** Whether the machine shows as active. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public CpuBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh block is a loose casing: unformed, part 0, inactive.
        registerDefaultState(stateDefinition.any()
                .setValue(FORMED, false)
                .setValue(PART, 0)
                .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED, PART, ACTIVE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CpuBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only formed PART 0 blocks get a ticker, and only on the server; PART 0 is the value
        // master() requires of a master block. The lambda rechecks the entity type because the
        // ticker is typed generically.
        if (level.isClientSide() || !state.getValue(FORMED) || state.getValue(PART) != 0) return null;
        return (tickLevel, pos, tickState, entity) -> {
            if (entity instanceof CpuBlockEntity cpu) cpu.serverTick();
        };
    }

    public static boolean isFormed(BlockState state) {
        return state.getBlock() instanceof CpuBlock && state.getValue(FORMED);
    }

    /**
     * The formed machine a block belongs to, or {@code null} — including while the master's chunk is not loaded.
     */
    public static CpuBlockEntity master(BlockGetter level, BlockPos pos) {
        // Each check that fails returns null: the block must be formed, carry a CpuBlockEntity and
        // know a master position.
        if (!isFormed(level.getBlockState(pos))) return null;
        if (!(level.getBlockEntity(pos) instanceof CpuBlockEntity block)) return null;
        BlockPos master = block.masterPos();
        if (master == null) return null;
        // Only a Level can report whether a chunk is loaded; other BlockGetters skip this check.
        if (level instanceof Level world && !world.isLoaded(master)) return null;
        BlockState masterState = level.getBlockState(master);
        // The master position must still hold a formed PART 0 block whose entity says it is
        // master, so a stale masterPos yields null rather than a wrong machine.
        if (!isFormed(masterState) || masterState.getValue(PART) != 0) return null;
        return level.getBlockEntity(master) instanceof CpuBlockEntity cpu && cpu.isMaster() ? cpu : null;
    }

    /** Every unformed casing reachable from {@code start} by the six-connectivity, bounded by {@code limit}. */
    static Set<BlockPos> joined(Level level, BlockPos start, int limit) {
        // The start is included whatever its state, while neighbours must be unformed CpuBlocks in
        // loaded chunks. The LinkedHashSet keeps discovery order and rejects repeats.
        Set<BlockPos> found = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        found.add(start.immutable());
        queue.add(start.immutable());
        while (!queue.isEmpty() && found.size() < limit) {
            BlockPos at = queue.poll();
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                if (found.contains(next) || !level.isLoaded(next)) continue;
                BlockState state = level.getBlockState(next);
                if (!(state.getBlock() instanceof CpuBlock) || state.getValue(FORMED)) continue;
                found.add(next);
                queue.add(next);
                // This inner break and the loop condition together keep the set from growing past
                // limit. With a cap of 8 the caller passes 9, so a 9-element result is enough to
                // prove the cluster is too big.
                if (found.size() >= limit) break;
            }
        }
        return found;
    }

    /**
     * Assembles the CPU reachable from {@code pos}. Returns the verdict — blocks are only changed when the
     * result is a formed box, so a failed attempt leaves the cluster untouched.
     */
    public static CpuBox.Result tryForm(Level level, BlockPos pos) {
        int maxBlocks = ShuttlesStatsManager.INSTANCE.cpuMaxBlocks();
        // over the cap by one is as far as verification ever needs to look
        Set<BlockPos> blocks = joined(level, pos, maxBlocks + 1);

        // joined holds every casing, while cpuBlocks leaves out CpuBufferBlock instances so CpuBox
        // can count each kind and reject a box made only of buffers.
        Set<CpuShape.Vec> joined = new HashSet<>();
        Set<CpuShape.Vec> cpuBlocks = new HashSet<>();
        for (BlockPos at : blocks) {
            CpuShape.Vec vec = new CpuShape.Vec(at.getX(), at.getY(), at.getZ());
            joined.add(vec);
            if (!(level.getBlockState(at).getBlock() instanceof CpuBufferBlock)) cpuBlocks.add(vec);
        }

        CpuBox.Result result = CpuBox.check(joined, cpuBlocks, maxBlocks);
        if (result.formed()) form(level, result.box());
        return result;
    }

    private static void form(Level level, CpuBox.Box box) {
        // The corner is the box's minimum position, and its entity becomes the master.
        BlockPos corner = new BlockPos(box.corner().x(), box.corner().y(), box.corner().z());

        List<BlockPos> all = positions(corner, box.size());
        for (BlockPos at : all) {
            BlockState state = level.getBlockState(at);
            CpuShape.Vec offset = new CpuShape.Vec(
                    at.getX() - corner.getX(), at.getY() - corner.getY(), at.getZ() - corner.getZ());
            // only the corner block carries the box
            level.setBlock(at, state.getBlock().defaultBlockState()
                    .setValue(FORMED, true)
                    .setValue(PART, box.part(offset)), Block.UPDATE_ALL);
            if (level.getBlockEntity(at) instanceof CpuBlockEntity block) {
                block.joinBox(corner, at.equals(corner) ? box : null);
            }
        }
        // Capabilities are invalidated only after every block is rewritten, so a lookup at any
        // position already sees the finished box.
        for (BlockPos at : all) level.invalidateCapabilities(at);

        // Integer division picks the middle block. A 3x2x4 box plays the sound at offset (1,1,2).
        BlockPos centre = corner.offset(box.size().x() / 2, box.size().y() / 2, box.size().z() / 2);
        level.playSound(null, centre, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.6f, 1.4f);
    }

    static List<BlockPos> positions(BlockPos corner, CpuShape.Vec size) {
        // Visits y, then z, then x, giving size.x*size.y*size.z positions. A 2x2x2 box gives 8,
        // starting at the corner.
        List<BlockPos> list = new ArrayList<>(size.x() * size.y() * size.z());
        for (int y = 0; y < size.y(); y++) {
            for (int z = 0; z < size.z(); z++) {
                for (int x = 0; x < size.x(); x++) {
                    list.add(corner.offset(x, y, z));
                }
            }
        }
        return list;
    }

    /**
     * Returns every block of the master's box to its casing form, except {@code skip}, which the caller has already
     * dealt with. Does nothing when the master knows no box size.
     */
    static void unformBlocks(Level level, CpuBlockEntity master, BlockPos skip) {
        CpuShape.Vec size = master.boxSize();
        if (size == null) return;
        // The master's own position is the box corner, which is why it also serves as the master
        // position to match below.
        BlockPos corner = master.getBlockPos();
        List<BlockPos> all = positions(corner, size);
        for (BlockPos at : all) {
            // Unloaded positions are skipped, so blocks in unloaded chunks stay formed.
            if (at.equals(skip) || !level.isLoaded(at)) continue;
            BlockState state = level.getBlockState(at);
            if (!isFormed(state) || !(level.getBlockEntity(at) instanceof CpuBlockEntity block)) continue;
            // Only blocks bound to this corner are reverted, so a formed block of another machine
            // inside the same bounds is left alone.
            if (corner.equals(block.masterPos())) unformBlock(level, at, state, block);
        }
        for (BlockPos at : all) {
            if (level.isLoaded(at)) level.invalidateCapabilities(at);
        }
    }

    private static void unformBlock(Level level, BlockPos at, BlockState state, CpuBlockEntity block) {
        // The entity leaves the box before the state resets to the default: unformed, part 0,
        // inactive.
        block.leaveBox();
        level.setBlock(at, state.getBlock().defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Removing an unformed casing cannot break a machine, so only formed removals are handled.
        if (!isFormed(state)) return;

        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            BlockState neighbour = level.getBlockState(next);
            if (!isFormed(neighbour)) continue;
            if (!(level.getBlockEntity(next) instanceof CpuBlockEntity block)) continue;

            CpuBlockEntity master = master(level, next);
            // A live master that still covers the removed position unforms its whole box, skipping
            // that position.
            if (master != null && master.boxContains(pos)) {
                master.unform(pos);
            } else if (master == null && pos.equals(block.masterPos())) {
                // the removed block was this part's master
                unformOrphans(level, next, block.masterPos());
            }
        }
    }

    /**
     * Reverts every surviving part bound to a master that no longer exists to casings, walking outwards from
     * {@code start}.
     */
    private static void unformOrphans(Level level, BlockPos start, BlockPos masterPos) {
        // The number of reverted blocks is capped at the configured maximum machine size.
        int limit = ShuttlesStatsManager.INSTANCE.cpuMaxBlocks();
        Deque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(start);
        seen.add(start);
        int unformed = 0;
        while (!queue.isEmpty() && unformed < limit) {
            BlockPos at = queue.poll();
            BlockState state = level.getBlockState(at);
            // A position that is not a formed CPU block is dropped without expanding from it.
            if (!isFormed(state) || !(level.getBlockEntity(at) instanceof CpuBlockEntity block)) continue;
            // Parts bound to a different master are neither reverted nor expanded from, so the
            // walk stays inside the orphaned machine.
            if (!masterPos.equals(block.masterPos())) continue;
            unformBlock(level, at, state, block);
            unformed++;
            level.invalidateCapabilities(at);
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                // The seen set ensures each position is queued at most once, and unloaded
                // positions are never queued.
                if (level.isLoaded(next) && seen.add(next)) queue.add(next);
            }
        }
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Formed blocks refuse to be pushed by pistons.
        return state.getValue(FORMED) ? PushReaction.BLOCK : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        // A configuration carrot or a CPU block item returns PASS so the item's own use can run.
        // Any other item falls through to useWithoutItem.
        boolean cpuBlock = stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof CpuBlock;
        return stack.getItem() instanceof ConfigurationCarrotItem || cpuBlock
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // Only the server sends the message, but both sides return SUCCESS.
        if (level instanceof ServerLevel) {
            CpuBlockEntity master = master(level, pos);
            player.sendOverlayMessage(master != null
                    ? master.summary()
                    : Component.translatable("message.servus_shuttles.cpu.casing"));
        }
        return InteractionResult.SUCCESS;
    }

    public static Component message(CpuBox.Result result) {
        if (result.formed()) {
            CpuShape.Vec size = result.box().size();
            return Component.translatable("message.servus_shuttles.cpu.formed",
                    size.x(), size.y(), size.z(), result.box().cpuBlocks(), result.box().bufferBlocks());
        }
        // The failure reason's id completes the translation key.
        String key = "message.servus_shuttles.cpu." + result.reason().id();
        return switch (result.reason()) {
            // TOO_BIG reports the current cap.
            case TOO_BIG -> Component.translatable(key, ShuttlesStatsManager.INSTANCE.cpuMaxBlocks());
            // GAP reports the first empty position in CpuBox's y, z, x scan.
            case GAP -> Component.translatable(key,
                    result.gap().x(), result.gap().y(), result.gap().z());
            default -> Component.translatable(key);
        };
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        boolean sneaking = player != null && player.isShiftKeyDown();

        // A plain wrench click on a formed block is left to other handlers. Sneaking still works
        // on formed blocks.
        if (!sneaking && state.getValue(FORMED)) return InteractionResult.PASS;
        // The client only confirms the click; forming and dropping run on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        if (sneaking) {
            // The drop is stamped from the block entity before removal, while the entity still
            // exists. Removing a formed block then triggers affectNeighborsAfterRemoval, which
            // unforms the rest of its machine.
            ItemStack drop = Material.stamp(new ItemStack(this), level.getBlockEntity(pos));
            Block.popResource(level, pos, drop);
            level.removeBlock(pos, false);
            return InteractionResult.SUCCESS;
        }

        // The player sees the verdict whether or not the box formed.
        CpuBox.Result result = tryForm(level, pos);
        if (player != null) player.sendOverlayMessage(message(result));
        return InteractionResult.SUCCESS;
    }
}
