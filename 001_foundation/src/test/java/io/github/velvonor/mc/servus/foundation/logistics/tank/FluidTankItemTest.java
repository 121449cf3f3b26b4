/*
 * Checks that a fluid tank item keeps its fluid and floor block through placing and breaking, and
 * that clicking on top of a tank box lays tanks by the layer rules. Each test gets a fresh
 * LogisticsWorld and player. Tank stacks come from the server's crafting recipe or from
 * FluidTankItem.withFloor, and world.useOn places them. The test waits two ticks and then reads
 * the result back from the block entity, the dropped item, the tank network's box or the player's
 * overlay messages.
 */
package io.github.velvonor.mc.servus.foundation.logistics.tank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;
import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsComponents;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import org.junit.jupiter.api.Test;

class FluidTankItemTest {
    /**
     * Stone base that the first tank is placed on; clicking its UP face puts the tank at
     * FLOOR.above().
     */
    private static final BlockPos FLOOR = new BlockPos(0, 63, 0);
    private final LogisticsWorld world = new LogisticsWorld();
    private final LogisticsWorld.Tester player = world.player();

    /**
     * The 3x3 grid goes through the server recipe manager, so the stack is whatever recipe
     * matches; orElseThrow fails the test if none does. The test later reads the floor of such a
     * stack as stone bricks, the item in the bottom-middle slot. The FLUID component is then
     * replaced with a copy of the given fluid.
     */
    private ItemStack carrying(FluidStack fluid) {
        List<ItemStack> grid = Stream.of(Items.COPPER_INGOT, Items.GLASS, Items.COPPER_INGOT, Items.GLASS, Items.AIR,
                Items.GLASS, Items.COPPER_INGOT, Items.STONE_BRICKS, Items.COPPER_INGOT).map(ItemStack::new).toList();
        CraftingInput input = CraftingInput.of(3, 3, grid);
        ItemStack stack = world.level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, world.level)
                .orElseThrow().value().assemble(input);
        stack.set(ServusLogisticsComponents.FLUID.get(), SimpleFluidContent.copyOf(fluid));
        return stack;
    }

    private FluidTankBlockEntity tank(BlockPos pos) {
        return (FluidTankBlockEntity) world.level.getBlockEntity(pos);
    }

    @Test
    void aTankCarriesItsFluidAndFloorThroughBreakingAndPlacing() {
        world.level.setBlock(FLOOR, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        world.useOn(player, carrying(new FluidStack(Fluids.WATER, 5000)), FLOOR, Direction.UP);
        // Two ticks pass before the amount is read, the same wait used after every placement here.
        world.tick(2);
        assertEquals(5000, tank(FLOOR.above()).tankContent().getAmount());

        // Breaking with drops on must yield a stack that still carries both the stone brick floor
        // and the 5000 mB of water.
        world.level.destroyBlock(FLOOR.above(), true);
        ItemStack dropped = world.drops(FLOOR.above()).get(0);
        assertEquals(Blocks.STONE_BRICKS, FluidTankItem.floor(dropped));
        assertEquals(5000, FluidTankItem.fluid(dropped).getAmount());

        // The dropped stack puts the tank back in place. The lava tank is then clicked onto its
        // east face, which would put it at FLOOR.above().east(), right beside the water.
        world.useOn(player, dropped, FLOOR, Direction.UP);
        world.useOn(player, carrying(new FluidStack(Fluids.LAVA, 1000)), FLOOR.above(), Direction.EAST);

        assertEquals(Blocks.STONE_BRICKS, tank(FLOOR.above()).floor());
        // The refusal leaves that spot as air and shows exactly one red overlay, the mixed-fluid
        // message.
        assertTrue(world.level.getBlockState(FLOOR.above().east()).isAir(), "lava beside water is refused");
        assertEquals(List.of(Component.translatable("message.servus_foundation.fluid_tank.mixed")
                .withStyle(ChatFormatting.RED)), player.overlays);
    }

    @Test
    void clickingTheTopOfABoxLaysAWholeLayerWhenEnoughTanksAreHeld() {
        // Four tanks in a 2x2 square at y 63 form the box that the later clicks build on.
        for (BlockPos pos : List.of(FLOOR, FLOOR.east(), FLOOR.south(), FLOOR.east().south())) {
            world.level.setBlock(pos, ServusLogisticsBlocks.FLUID_TANK.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        world.tick(2);
        // Both stacks have a copper floor; three is a copy, so using one does not change the
        // other's count.
        ItemStack four = FluidTankItem.withFloor(Blocks.COPPER_BLOCK).copyWithCount(4);
        ItemStack three = four.copyWithCount(3);

        // With four held, clicking the top of the box lays a whole 2x2 layer at y 64 and uses all
        // four, so the box grows to run from (0,63,0) to (1,64,1).
        world.useOn(player, four, FLOOR.east(), Direction.UP);
        world.tick(2);
        // This clicks the top of the new layer with only three held. That is short of the four a
        // layer needs, so one tank goes just above the clicked block, at (1,65,0), and two remain.
        world.useOn(player, three, FLOOR.east().above(), Direction.UP);
        world.tick(2);

        assertEquals(0, four.getCount());
        assertEquals(TankShape.box(0, 63, 0, 1, 64, 1), tank(FLOOR).network().orElseThrow().boxAt(new NodePos(1, 64, 1)));
        assertEquals(2, three.getCount(), "three tanks are not a layer of four: just one is placed");
        assertTrue(world.level.getBlockState(FLOOR.east().above(2)).is(ServusLogisticsBlocks.FLUID_TANK.get()));
    }
}
