// Stand-in for Minecraft's Level: only what Servus calls.
// Block states and block entities live in maps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.model.data.ModelData;
import org.jspecify.annotations.Nullable;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final int MAX_UPDATE_DEPTH = 512;

    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    // Chunks a block was ever placed in: this world keeps no chunks, so these count as present.
    private final java.util.Set<Long> chunks = new java.util.HashSet<>();
    private final Map<BlockPos, Map<Object, Long>> scheduledTicks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    private final FuelValues fuelValues = FuelValues.vanillaBurnTimes();
    public final RandomSource random = RandomSource.create();
    private long gameTime;
    /**
     * Fixed limits for every dimension, where Minecraft takes them from the dimension type.
     */
    private int minY = -64;
    private int maxY = 319;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    public @Nullable MinecraftServer getServer() { return null; }
    public RegistryAccess registryAccess() { return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }
    public FuelValues fuelValues() { return fuelValues; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    public long getGameTime() { return gameTime; }
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public int getMaxY() { return maxY; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < minY || pos.getY() > maxY; }
    public boolean isInsideBuildHeight(int y) { return y >= minY && y <= maxY; }
    public boolean isInsideBuildHeight(BlockPos pos) { return isInsideBuildHeight(pos.getY()); }
    /**
     * Only build height decides here; Minecraft also requires the chunk at the position to be
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    public boolean hasChunk(int x, int z) { return chunks.contains(ChunkPos.pack(x, z)); }

    // A chunk first built into counts as loaded: NeoForge's ChunkEvent.Load is posted for it.
    private void chunkLoaded(BlockPos pos) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, ChunkPos.containing(pos)));
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_UPDATE_DEPTH);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean sameBlock = old.is(state.getBlock());
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        BlockEntity oldEntity = blockEntities.get(pos);
        if (state.isAir()) states.remove(pos); else { states.put(pos, state); if (chunks.add(ChunkPos.pack(pos))) chunkLoaded(pos); }
        // The old entity's side effects and removal come once the new state stands, so both see the block gone.
        if (!sameBlock && oldEntity != null) {
            if (!clientSide && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) oldEntity.preRemoveSideEffects(pos, old);
            removeBlockEntity(pos);
        }
        if (!sameBlock && this instanceof ServerLevel server) old.affectNeighborsAfterRemoval(server, pos, moved);
        if (!clientSide && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing != null && existing.isValidBlockState(state)) {
                existing.setBlockState(state);
            } else if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            }
        } else if (blockEntities.containsKey(pos)) {
            removeBlockEntity(pos);
        }
        // A block that changed itself while being placed has already told its neighbours.
        if (getBlockState(pos) != state) return true;
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction dir : Direction.values()) {
            BlockPos neighbourPos = pos.relative(dir);
            BlockState neighbour = getBlockState(neighbourPos);
            BlockState updated = neighbour.updateShape(this, this, neighbourPos, dir.getOpposite(), pos, state, random);
            if (updated != neighbour) {
                if (updated.isAir() && !neighbour.isAir()) destroyBlock(neighbourPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0);
                else setBlock(neighbourPos, updated, flags, recursionLeft);
            }
        }
    }

    public void updateNeighborsAt(BlockPos pos, Block changed) {
        // Visits neighbours in the Direction enum's order, calling each at once; Minecraft
        // notifies west, east, down, up, north, south through a depth-limited updater.
        for (Direction dir : Direction.values()) {
            BlockPos neighbourPos = pos.relative(dir);
            getBlockState(neighbourPos).handleNeighborChanged(this, neighbourPos, changed, null, false);
        }
    }

    // Whether any neighbour sends a redstone signal into this position.
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos from = pos.relative(dir);
            // Reads only each neighbour's own signal; Minecraft's level also lets a
            // redstone-conducting neighbour pass on the strongest direct signal it receives.
            if (getBlockState(from).getSignal(this, from, dir) > 0) return true;
        }
        return false;
    }

    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState fluidBlock = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, fluidBlock, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof ServerLevel server) {
            Block.dropResources(state, server, pos, getBlockEntity(pos), breaker);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos().immutable();
        BlockEntity old = blockEntities.get(pos);
        if (old != null && old != entity) old.setRemoved();
        entity.setLevel(this);
        entity.clearRemoved();
        blockEntities.put(pos, entity);
        entity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /**
     * Both are no-ops here, where Minecraft marks the chunk for saving and sends block changes to
     * clients.
     */
    public void blockEntityChanged(BlockPos pos) {}
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void invalidateCapabilities(BlockPos pos) {
        if (this instanceof ServerLevel server) BlockCapabilityCache.invalidate(server, pos.immutable());
    }

    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { schedule(pos, block, delay); }
    @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) { schedule(pos, fluid, delay); }

    private void schedule(BlockPos pos, Object type, int delay) {
        scheduledTicks.computeIfAbsent(pos.immutable(), p -> new HashMap<>()).putIfAbsent(type, gameTime + delay);
    }

    public TickAccess<Block> getBlockTicks() {
        return (pos, block) -> scheduledTicks.getOrDefault(pos, Map.of()).containsKey(block);
    }

    /**
     * Only block ticks run, in hash-map order; fluid ticks stay queued and never run, while
     * Minecraft runs both, ordered by due time and priority.
     */
    public void runScheduledTicks() {
        if (!(this instanceof ServerLevel server)) return;
        for (Map.Entry<BlockPos, Map<Object, Long>> entry : List.copyOf(scheduledTicks.entrySet())) {
            Iterator<Map.Entry<Object, Long>> it = entry.getValue().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Long> tick = it.next();
                if (tick.getValue() > gameTime) continue;
                it.remove();
                BlockState state = getBlockState(entry.getKey());
                if (tick.getKey() instanceof Block block && state.is(block)) state.tick(server, entry.getKey(), random);
            }
            if (entry.getValue().isEmpty()) scheduledTicks.remove(entry.getKey());
        }
    }

    public void tickBlockEntities() {
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            if (!entity.isRemoved() && entity.getLevel() == this) tickBlockEntity(entity, entity.getType());
        }
    }

    private <T extends BlockEntity> void tickBlockEntity(BlockEntity entity, BlockEntityType<T> type) {
        BlockState state = entity.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, type);
        if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, type.cast(entity));
    }

    /**
     * Always accepts the entity; Minecraft may refuse one, for example when its join event is
     * cancelled.
     */
    public boolean addFreshEntity(Entity entity) { entities.add(entity); return true; }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        entities.removeIf(Entity::isRemoved);
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * Here creativeOnly keeps just creative players and spectators are never excluded; Minecraft's
     * flag instead leaves out creative and spectator players, and otherwise leaves out spectators.
     */
    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeOnly) {
        Player nearest = null;
        double best = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player player : getEntitiesOfClass(Player.class, AABB.INFINITE)) {
            double d = player.distanceToSqr(x, y, z);
            if (d < best && (!creativeOnly || player.isCreative())) { best = d; nearest = player; }
        }
        return nearest;
    }

    /**
     * Every entity touching the shape except the context's entity blocks placement here; Minecraft
     * counts only entities that block building.
     */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        for (AABB box : shape.toAabbs()) {
            AABB placed = box.move(pos);
            for (Entity entity : getEntitiesOfClass(Entity.class, placed)) {
                if (entity != context.getEntity()) return false;
            }
        }
        return true;
    }

    /**
     * Samples the segment sixteen times per block of length instead of walking every block
     * crossed, so a thin corner can be skipped; it always tests the outline shape and no fluids,
     * ignoring the context's block and fluid modes.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 step = to.subtract(from);
        double length = step.length();
        int steps = Math.max(1, (int) Math.ceil(length * 16));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(step.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last)) continue;
            last = pos;
            BlockHitResult hit = clipBlock(from, to, pos);
            if (hit != null) return hit;
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to.x, to.y, to.z));
    }

    private @Nullable BlockHitResult clipBlock(Vec3 from, Vec3 to, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : state.getShape(this, pos).toAabbs()) {
            AABB box = local.move(pos);
            Vec3 at = box.clip(from, to).orElse(null);
            if (at != null && at.distanceToSqr(from) < bestDist) {
                best = new BlockHitResult(at, faceOf(box, at), pos, false);
                bestDist = at.distanceToSqr(from);
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 at) {
        double[] gaps = {at.y - box.minY, box.maxY - at.y, at.z - box.minZ, box.maxZ - at.z, at.x - box.minX, box.maxX - at.x};
        int best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[best])) best = i;
        return Direction.values()[best];
    }

    /**
     * Sounds, level events and particles do nothing in this stub; in Minecraft they reach players
     * or the client renderer.
     */
    public void playSound(@Nullable Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void levelEvent(@Nullable Entity entity, int type, BlockPos pos, int data) {}
    public void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean alwaysShow, double x, double y, double z,
            double dx, double dy, double dz) {}

    public interface TickAccess<T> {
        boolean hasScheduledTick(BlockPos pos, T type);
    }
}
