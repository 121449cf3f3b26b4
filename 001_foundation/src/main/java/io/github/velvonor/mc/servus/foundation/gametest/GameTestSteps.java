package io.github.velvonor.mc.servus.foundation.gametest;

import io.github.velvonor.mc.servus.foundation.logistics.channel.DuctChannelData;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DataCableItem;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** World-building and reads for GameTests; all coordinates are relative. */
public final class GameTestSteps {

    private GameTestSteps() {}

    /** Creates a channel and returns its id. */
    public static int channel(GameTestHelper ctx, String name) {
        ServerLevel level = ctx.getLevel();
        // The channel is created under a random owner. If create returns empty, orElseThrow fails
        // the test.
        return DuctChannelData.get(level.getServer())
                .create(UUID.randomUUID(), name, 14, null)
                .orElseThrow()
                .id();
    }

    /** Places a duct at {@code pos}, lets the test configure it, then refreshes
     * its shape against its neighbours. */
    public static UtilityDuctBlockEntity duct(GameTestHelper ctx, BlockPos pos,
            Consumer<UtilityDuctBlockEntity> configure) {
        ctx.setBlock(pos, ServusLogisticsBlocks.UTILITY_DUCT.get().defaultBlockState());
        UtilityDuctBlockEntity duct = ctx.getBlockEntity(pos, UtilityDuctBlockEntity.class);
        // Configuration runs before the shape refresh so the refreshed state sees the configured
        // lines.
        configure.accept(duct);
        BlockPos absolute = ctx.absolutePos(pos);
        BlockState state = ctx.getLevel().getBlockState(absolute);
        // Re-deriving the state from its neighbours makes the duct connect to blocks already
        // placed. UPDATE_ALL also notifies neighbours and clients.
        ctx.getLevel().setBlock(absolute,
                Block.updateFromNeighbourShapes(state, ctx.getLevel(), absolute), Block.UPDATE_ALL);
        return duct;
    }

    /** Places a duct carrying the given lines. */
    public static UtilityDuctBlockEntity duct(GameTestHelper ctx, BlockPos pos, Line... lines) {
        return duct(ctx, pos, duct -> {
            for (Line line : lines) duct.addLine(line);
        });
    }

    /** Places a duct carrying a data line of the cable's tier. */
    public static UtilityDuctBlockEntity dataDuct(GameTestHelper ctx, BlockPos pos, DataCableItem cable) {
        return duct(ctx, pos, duct -> duct.addDataLine(cable.tierId()));
    }

    /** Puts {@code stack} in the player's hand and uses it on a block position. */
    public static InteractionResult useOn(GameTestHelper ctx, Player player, ItemStack stack,
            BlockPos pos, Direction face) {
        BlockPos absolute = ctx.absolutePos(pos);
        // The hit point lies on the clicked face: the block centre moved half a block toward that
        // face.
        Vec3 point = Vec3.atCenterOf(absolute).relative(face, 0.5);
        // The stack is put in the main hand as well as the context so the player's held item
        // matches what is used.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack.useOn(new UseOnContext(ctx.getLevel(), player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(point, face, absolute, false)));
    }

    /** Uses a configuration carrot on a block. */
    public static void useCarrot(GameTestHelper ctx, Player player, BlockPos pos, Direction face) {
        ItemStack carrot = new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, carrot);
        BlockPos absolute = ctx.absolutePos(pos);
        // Unlike useOn, the hit point here is the block centre, and the result is discarded.
        carrot.useOn(new UseOnContext(ctx.getLevel(), player, InteractionHand.MAIN_HAND, carrot,
                new BlockHitResult(Vec3.atCenterOf(absolute), face, absolute, false)));
    }

    /** Item entities within {@code range} blocks of a position. */
    public static List<ItemEntity> drops(GameTestHelper ctx, BlockPos pos, int range) {
        // The block's box grows by range in every direction. A range of 1 covers a 3×3×3 block
        // volume.
        return ctx.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(ctx.absolutePos(pos)).inflate(range));
    }
}
