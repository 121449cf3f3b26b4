package io.github.velvonor.mc.servus.foundation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.block.SideConfigWrench;
import io.github.velvonor.mc.servus.foundation.logistics.LogisticsWorld;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlock;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.side.RelativeSide;
import io.github.velvonor.mc.servus.foundation.side.SideLayer;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * Exercises the configuration carrot on a coal generator, a two-block machine whose upper half
 * comes from upperOf on the lower state. The first test, in a MachineWorld, clicks faces to step
 * their side modes and uses the carrot in the air to switch it to the fluids layer. It then
 * sneak-uses the carrot to dismantle both halves and picks the machine item and the five coal out
 * of the drops. Placing a new generator and applying that item's stored data brings back the east
 * side's Input mode. The second test, in a LogisticsWorld, checks the one message a click sends
 * above the hotbar.
 */
class ConfigurationCarrotItemTest {
    private static final BlockPos GEN = new BlockPos(0, 64, 0);
    private final MachineWorld world = new MachineWorld();

    @Test
    void carrotCyclesAFaceSwitchesLayerAndDismantlesKeepingTheSides() {
        CoalGeneratorBlock block = MachineContent.COAL_GENERATOR.get();
        BlockState lower = block.defaultBlockState();
        CoalGeneratorBlockEntity generator = world.place(GEN, lower, CoalGeneratorBlockEntity.class);
        // place sets only the lower block; the upper half is set here so both halves exist for the
        // dismantle check.
        world.level.setBlock(GEN.above(), block.upperOf(lower), Block.UPDATE_ALL);
        // Five coal go in, so the drops can later be matched by an exact count of 5.
        generator.inventory().setStackInSlot(0, new ItemStack(Items.COAL, 5));
        Player player = world.player();
        ItemStack carrot = new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get());

        // East is the left of a north-facing machine; Auto steps on to Input, the front stays off.
        world.useOn(player, carrot, GEN, Direction.EAST);
        // Clicking the front face does not step its mode: north stays DISABLED.
        world.useOn(player, carrot, GEN, Direction.NORTH);
        assertEquals(SideMode.INPUT, generator.sideMode(Direction.EAST));
        assertEquals(SideMode.DISABLED, generator.sideMode(Direction.NORTH));

        // Using the carrot in the air, rather than on a block, is what switches its layer.
        carrot.getItem().use(world.level, player, InteractionHand.MAIN_HAND);
        assertEquals(SideLayer.FLUIDS, ConfigurationCarrotItem.layer(carrot));

        // With shift held, the next use on the generator dismantles it instead of changing a side.
        player.setShiftKeyDown(true);
        world.useOn(player, carrot, GEN, Direction.EAST);
        assertTrue(world.level.getBlockState(GEN).isAir() && world.level.getBlockState(GEN.above()).isAir());
        List<ItemStack> drops = world.level.getEntitiesOfClass(ItemEntity.class, new AABB(GEN).inflate(2)).stream()
                .map(ItemEntity::getItem).toList();
        // Coal is not a BlockItem, so the first block item among the drops is the generator
        // itself.
        ItemStack machine = drops.stream().filter(stack -> stack.getItem() instanceof BlockItem).findFirst().orElseThrow();
        assertTrue(drops.stream().anyMatch(stack -> stack.is(Items.COAL) && stack.getCount() == 5), "the fuel drops: " + drops);

        // Placed again, the machine item brings its side modes back.
        CoalGeneratorBlockEntity placed = world.place(GEN, lower, CoalGeneratorBlockEntity.class);
        // This applies the item's saved block entity data to the new generator, as it would be
        // when placing the item.
        BlockItem.updateCustomBlockEntityTag(world.level, player, GEN, machine);
        assertEquals(SideMode.INPUT, placed.sideMode(Direction.EAST));
    }

    @Test
    void theSideLineReachesTheServerPlayerAboveTheHotbar() {
        LogisticsWorld logistics = new LogisticsWorld();
        // A plain setBlock is enough here, because the test reads only the player's messages.
        logistics.level.setBlock(GEN, MachineContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_ALL);
        LogisticsWorld.Tester player = logistics.player();

        logistics.useOn(player, new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()), GEN, Direction.EAST);
        // Exactly one overlay is expected: the east face is LEFT for this north-facing generator,
        // and its mode steps to Input.
        assertEquals(List.of(SideConfigWrench.message(RelativeSide.LEFT, SideMode.INPUT)), player.overlays);
    }
}
