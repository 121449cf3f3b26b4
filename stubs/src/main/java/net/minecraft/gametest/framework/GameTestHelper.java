// Stand-in for Minecraft's GameTestHelper: only what Servus calls.
// Positions are relative to the test origin;
// the host calls tick() once per game tick and reads isDone()/failure().
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private record Delayed(long at, Runnable task) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final AABB bounds;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private final List<Runnable> waits = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private Throwable failure;
    private Throwable lastWaitError;

    public GameTestHelper(ServerLevel level, BlockPos origin, BlockPos size) {
        this.level = level;
        this.origin = origin;
        this.bounds = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }

    public ServerLevel getLevel() { return level; }
    public long getTick() { return tick; }
    /**
     * Only offsets from the origin here; the game's helper also applies the test's rotation around
     * the origin, so rotated tests map to other positions.
     */
    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative.getX(), relative.getY(), relative.getZ()); }

    public boolean isDone() { return succeeded || failure != null; }
    public boolean succeeded() { return succeeded && failure == null; }
    public Throwable failure() { return failure; }
    public Throwable lastWaitError() { return lastWaitError; }

    public void tick() {
        if (isDone()) return;
        tick++;
        guard(() -> {
            List<Delayed> due = new ArrayList<>();
            for (Iterator<Delayed> it = delayed.iterator(); it.hasNext(); ) {
                Delayed d = it.next();
                if (d.at() <= tick) { due.add(d); it.remove(); }
            }
            for (Delayed d : due) if (!isDone()) d.task().run();
            for (Runnable r : List.copyOf(everyTick)) if (!isDone()) r.run();
            for (GameTestSequence s : List.copyOf(sequences)) if (!isDone()) s.tick(tick);
        });
        for (Runnable wait : List.copyOf(waits)) {
            if (isDone()) return;
            try {
                wait.run();
                succeed();
            } catch (GameTestAssertException e) {
                lastWaitError = e;
            } catch (RuntimeException | Error e) {
                failure = e;
            }
        }
    }

    private void guard(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
        }
    }

    public void succeed() { succeeded = true; }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void runAfterDelay(long ticks, Runnable task) { delayed.add(new Delayed(tick + ticks, task)); }

    public void onEachTick(Runnable task) { everyTick.add(task); }

    /**
     * This helper has no time limit: a check that never passes leaves the test unfinished with its
     * last assertion in lastWaitError, whereas the game fails the test with that assertion once
     * its timeout is reached.
     */
    public void succeedWhen(Runnable check) { waits.add(check); }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public void assertTrue(boolean condition, String message) { if (!condition) fail(message); }

    public void assertFalse(boolean condition, String message) { if (condition) fail(message); }

    public void setBlock(BlockPos pos, Block block) { setBlock(pos, block.defaultBlockState()); }

    public void setBlock(BlockPos pos, BlockState state) { level.setBlock(absolutePos(pos), state, Block.UPDATE_ALL); }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(absolutePos(pos)); }

    public void destroyBlock(BlockPos pos) { level.destroyBlock(absolutePos(pos), false); }

    public <T extends BlockEntity> T getBlockEntity(BlockPos pos, Class<T> type) {
        BlockEntity entity = level.getBlockEntity(absolutePos(pos));
        if (!type.isInstance(entity)) fail("Expected block entity of " + type.getSimpleName() + " at " + pos + ", got " + entity);
        return type.cast(entity);
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) fail("Expected " + block + " at " + pos + ", got " + state.getBlock());
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        if (getBlockState(pos).is(block)) fail("Did not expect " + block + " at " + pos);
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos pos, Property<T> property, T value) {
        T actual = getBlockState(pos).getValue(property);
        if (!actual.equals(value)) fail("Expected " + property.getName() + " = " + value + " at " + pos + ", got " + actual);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type) {
        return (List<T>) level.getEntitiesOfClass(Entity.class, bounds, e -> e.getType() == type);
    }

    private List<ItemEntity> items(Item item, AABB area) {
        return level.getEntitiesOfClass(ItemEntity.class, area, e -> e.getItem().is(item));
    }

    public void assertItemEntityPresent(Item item, BlockPos pos, double range) {
        if (items(item, new AABB(absolutePos(pos)).inflate(range)).isEmpty()) fail("Expected " + item + " item near " + pos);
    }

    public void assertItemEntityNotPresent(Item item) {
        if (!items(item, bounds).isEmpty()) fail("Did not expect " + item + " item");
    }

    public void assertItemEntityNotPresent(Item item, BlockPos pos, double range) {
        if (!items(item, new AABB(absolutePos(pos)).inflate(range)).isEmpty()) fail("Did not expect " + item + " item near " + pos);
    }

    public void assertItemEntityCountIs(Item item, BlockPos pos, double range, int count) {
        int found = items(item, new AABB(absolutePos(pos)).inflate(range)).stream().mapToInt(e -> e.getItem().getCount()).sum();
        if (found != count) fail("Expected " + count + " of " + item + " near " + pos + ", found " + found);
    }

    public Player makeMockPlayer(GameType mode) {
        return new Player(level, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override public GameType gameMode() { return mode; }
        };
    }

    public void useBlock(BlockPos pos, Player player) {
        BlockPos absolute = absolutePos(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(absolute), Direction.NORTH, absolute, true);
        BlockState state = level.getBlockState(absolute);
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        InteractionResult result = state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit);
        if (result.consumesAction()) return;
        if (result == InteractionResult.TRY_WITH_EMPTY_HAND && state.useWithoutItem(level, player, hit).consumesAction()) return;
        stack.useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit));
    }

}
