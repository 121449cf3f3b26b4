/*
 * Checks tanks set directly as blocks: two stacked tanks join into one box that takes a water
 * bucket and gives it back, and two side-by-side tanks refuse a second fluid. The tank helper
 * places a block and casts its entity. The use helper puts the item in the main hand and clicks
 * the centre of the block.
 */
package io.github.velvonor.mc.servus.foundation.logistics.tank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;

class FluidTankTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private final LogisticsWorld world = new LogisticsWorld();
    private final LogisticsWorld.Tester player = world.player();

    private FluidTankBlockEntity tank(BlockPos pos) {
        // The cast assumes the block creates a FluidTankBlockEntity as soon as it is set.
        world.level.setBlock(pos, ServusLogisticsBlocks.FLUID_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        return (FluidTankBlockEntity) world.level.getBlockEntity(pos);
    }

    private void use(BlockPos pos, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        world.use(player, pos, Vec3.atCenterOf(pos));
    }

    @Test
    void stackedTanksFormOneBoxThatTakesABucketFromTheBottomAndGivesItBack() {
        FluidTankBlockEntity bottom = tank(A);
        FluidTankBlockEntity top = tank(A.above());
        world.tick(2);

        // The bucket goes into the top tank, yet the 1000 mB ends up in the bottom tank's share
        // and the top's share is empty: the box stores from its lowest tank.
        use(A.above(), new ItemStack(Items.WATER_BUCKET));
        world.tick(2);
        // The box spans y 64 to 65 at x and z 0.
        assertEquals(TankShape.box(0, 64, 0, 0, 65, 0), top.network().orElseThrow().boxAt(new NodePos(0, 65, 0)));
        assertEquals(1000, bottom.share().getAmount());
        assertEquals(0, top.share().getAmount());
        // An empty-hand click on the bottom tank reports the whole box's fluid and its capacity of
        // 32000 as a single overlay.
        use(A, ItemStack.EMPTY);
        assertEquals(List.of(FluidTankBlock.describe(new FluidStack(Fluids.WATER, 1000), 32_000)), player.overlays);

        // An empty bucket on the top tank comes back as a water bucket, though the water sat in
        // the bottom share, and the box is left empty.
        use(A.above(), new ItemStack(Items.BUCKET));

        assertTrue(player.getMainHandItem().is(Items.WATER_BUCKET));
        assertTrue(top.tankContent().isEmpty());
    }

    @Test
    void aGroupHoldsOneFluidAndRefusesAnother() {
        tank(A);
        tank(A.east());
        world.tick(2);
        use(A, new ItemStack(Items.WATER_BUCKET));

        // The lava bucket stays in hand, and the east tank reports the group's 1000 mB of water,
        // so the group took no lava.
        use(A.east(), new ItemStack(Items.LAVA_BUCKET));

        assertTrue(player.getMainHandItem().is(Items.LAVA_BUCKET));
        assertEquals(1000, ((FluidTankBlockEntity) world.level.getBlockEntity(A.east())).tankContent().getAmount());
    }
}
