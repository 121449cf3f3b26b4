// Stand-in for Minecraft's Block: only what Servus calls.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jspecify.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS = 256;
    public static final int UPDATE_SKIP_ON_PLACE = 512;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    // Whether the block's top face is solid enough to carry a block standing on it.
    public static boolean canSupportRigidBlock(BlockGetter level, BlockPos pos) {
        // This stub asks for a full sturdy top face, while Minecraft checks the looser rigid
        // support type, so a block whose top face has a hole can fail here.
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /**
     * Unlike Minecraft's fixed state registry ids, this stub numbers states from 1 in the order
     * they are first asked for, so ids depend on call order.
     */
    public static synchronized int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        return STATE_IDS.computeIfAbsent(state, s -> STATE_IDS.size() + 1);
    }

    /**
     * This stub passes a fresh random source to each neighbour update, where Minecraft passes the
     * level's own.
     */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState result = state;
        for (Direction dir : Direction.values()) {
            BlockPos neighbour = pos.relative(dir);
            result = result.updateShape(level, level, pos, dir, neighbour, level.getBlockState(neighbour), RandomSource.create());
        }
        return result;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity entity, ItemStack tool) {
        // This stub ignores the entity and tool, so enchantments such as Fortune or Silk Touch on
        // the tool do not change the drops.
        LootTable table = state.isAir() ? null
                : level.getServer().getLootTable(BuiltInRegistries.BLOCK.getKey(state.getBlock()).withPrefix("blocks/"));
        if (table != null) return table.getRandomItems(state, blockEntity);
        // Without a table a block of the mods drops nothing; a vanilla one, whose table the stand-in lacks, drops itself.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft")) return List.of();
        Item item = state.getBlock().asItem();
        if (state.isAir() || item == null || new ItemStack(item).isEmpty()) return List.of();
        ItemStack drop = new ItemStack(item);
        if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) return crop.ripeDrops(drop, level.random);
        if (blockEntity != null) {
            DataComponentMap components = blockEntity.collectComponents();
            // This stub copies every block entity component onto the drop, where Minecraft copies
            // only what the loot table says.
            for (DataComponentType<?> type : components.keySet()) copyComponent(drop, components, type);
        }
        return List.of(drop);
    }

    private static <T> void copyComponent(ItemStack stack, DataComponentMap from, DataComponentType<T> type) {
        stack.set(type, from.get(type));
    }

    public static void dropResources(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity entity) {
        getDrops(state, level, pos, blockEntity, entity, ItemStack.EMPTY).forEach(stack -> popResource(level, pos, stack));
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // This stub spawns the item at the exact block centre, with no random offset and no check
        // of the tile-drops game rule, unlike Minecraft.
        if (level.isClientSide() || stack.isEmpty()) return;
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        level.addFreshEntity(entity);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    public PushReaction getPistonPushReaction(BlockState state) { return properties.pushReaction(); }

    public boolean isScaffolding(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) { return false; }

    public BlockState getAppearance(BlockState state, BlockAndLightGetter level, BlockPos pos, Direction side,
            @Nullable BlockState queryState, @Nullable BlockPos queryPos) {
        return state;
    }

    @Override public Item asItem() { return Item.byBlock(this); }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + id + "}";
    }
}
