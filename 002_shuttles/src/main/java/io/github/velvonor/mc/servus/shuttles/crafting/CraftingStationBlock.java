/*
 * A horizontal block for the crafting station; the work happens in its block entity, and the block
 * only wires that entity into the world. Its state holds FACING, the ONLINE flag shared with other
 * storage nodes, and LIT, which the entity writes. Placement turns the block toward the player,
 * and only the server gets a ticker that runs the entity's serverTick. An empty-handed or
 * ordinary-item use opens the entity's menu, while a configuration carrot is left to its own use.
 * A wrench hands the block to SideConfigWrench together with a way to drop the contents.
 */
package io.github.velvonor.mc.servus.shuttles.crafting;

import com.mojang.serialization.MapCodec;

import io.github.velvonor.mc.servus.foundation.block.SideConfigWrench;
import io.github.velvonor.mc.servus.foundation.item.ConfigurationCarrotItem;
import io.github.velvonor.mc.servus.foundation.item.Wrenchable;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Crafting Station: runs the 3x3 pattern jobs a CPU hands out. LIT shows a paid, advancing
 * tick; the wrench configures its sides.
 */
public class CraftingStationBlock extends BaseEntityBlock implements Wrenchable {

    /**
     * simpleCodec rebuilds the block from its properties alone, which fits the single-argument
     * constructor.
     */
    public static final MapCodec<CraftingStationBlock> CODEC = simpleCodec(CraftingStationBlock::new);

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** The vanilla property, so the models read the same one the block entity writes. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public CraftingStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Each of the three state properties gets an explicit start: facing north, offline and
        // unlit, until placement or the block entity changes them.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(StorageNodeBlocks.ONLINE, false)
                .setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property that the default state or the block entity sets must be added here,
        // because setValue on an unlisted property throws.
        builder.add(FACING, StorageNodeBlocks.ONLINE, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CraftingStationBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // serverTick casts to a server level, so clients get no ticker.
        if (level.isClientSide()) return null;
        // createTickerHelper hands back the ticker only when the type is the crafting station's
        // own, and null for any other type.
        return createTickerHelper(type, ServusShuttlesBlockEntities.CRAFTING_STATION.get(),
                CraftingStationBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hitResult) {
        // A configuration carrot is left to the item's own use instead of opening the menu.
        if (stack.getItem() instanceof ConfigurationCarrotItem) {
            return InteractionResult.PASS;
        }
        // TRY_WITH_EMPTY_HAND sends every other held item on to useWithoutItem, so holding
        // something still opens the menu, while PASS lets the carrot's own use run.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The client menu reads the position alone from the opening packet.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof CraftingStationBlockEntity station) {
            player.openMenu(station, pos);
        }
        // SUCCESS is returned on both sides, also when no station entity is found, so the use ends
        // here.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onWrench(UseOnContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (level.getBlockEntity(pos) instanceof CraftingStationBlockEntity station) {
            // Dropping the contents is handed over as a callback rather than done here, so
            // SideConfigWrench decides whether and when it runs for this station.
            return SideConfigWrench.use(context, this, station, () -> station.dropContents(level, pos));
        }
        // Without a crafting station entity at the position, the wrench still reports SUCCESS and
        // changes nothing.
        return InteractionResult.SUCCESS;
    }
}
