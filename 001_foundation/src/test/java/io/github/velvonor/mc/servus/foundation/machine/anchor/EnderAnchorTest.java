/*
 * Checks how the ender anchor holds chunks. The player who places it owns it. Each held chunk
 * costs energy every tick. An upgrade widens the held square. An anchor with no owner holds
 * nothing and spends nothing. A sneaking carrot click dismantles it, lets its chunks go and drops
 * one item. The placed helper puts stone down, places the anchor on it with world.useOn and
 * charges it through the energy capability on its bottom face, so every figure below counts from
 * 20000.
 */
package io.github.velvonor.mc.servus.foundation.machine.anchor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineWorld;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

class EnderAnchorTest {
    /**
     * Stone base; clicking its top puts the anchor at ANCHOR, one block up.
     */
    private static final BlockPos FLOOR = new BlockPos(0, 64, 0);
    private static final BlockPos ANCHOR = FLOOR.above();
    private final MachineWorld world = new MachineWorld();

    /** An anchor placed by the player, charged through its energy capability. */
    private EnderAnchorBlockEntity placed(Player player) {
        world.level.setBlock(FLOOR, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        world.useOn(player, new ItemStack(MachineContent.ENDER_ANCHOR_ITEM.get()), FLOOR, Direction.UP);
        // The 20000 FE goes in through the bottom face before any tick, so the first tick already
        // has energy to spend.
        Transfer.receiveEnergy(world.level.getCapability(Capabilities.Energy.BLOCK, ANCHOR, Direction.DOWN), 20000, false);
        return (EnderAnchorBlockEntity) world.level.getBlockEntity(ANCHOR);
    }

    @Test
    void placedAnchorHoldsItsOwnersChunksAtTheirEnergyCost() {
        Player player = world.player();
        EnderAnchorBlockEntity anchor = placed(player);
        assertEquals(Optional.of(player.getUUID()), anchor.owner(), "the placer owns it");

        // After one tick the anchor holds one chunk, which costs 10 FE, leaving 19990.
        world.tick(1);
        assertTrue(anchor.ticketHeld());
        assertEquals(1, anchor.heldChunks().size());
        assertEquals(20000 - 10, anchor.energyStorage().getEnergyStored());
        assertTrue(world.level.getBlockState(ANCHOR).getValue(MachineBlock.LIT));

        // One upgrade widens the square to 3x3 chunks, nine times the upkeep.
        anchor.upgrades().insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        // With the upgrade in slot 0, the 3x3 square is nine chunks at 10 FE each, 90 for this
        // tick, so 20000 - 10 - 90 = 19900 remain.
        world.tick(1);
        assertEquals(9, anchor.heldChunks().size());
        assertEquals(20000 - 10 - 90, anchor.energyStorage().getEnergyStored());
    }

    @Test
    void anUnownedAnchorHoldsNothing() {
        // The block is set directly, with no player placing it, so no owner is recorded.
        world.level.setBlock(ANCHOR, MachineContent.ENDER_ANCHOR.get().defaultBlockState(), Block.UPDATE_ALL);
        EnderAnchorBlockEntity anchor = (EnderAnchorBlockEntity) world.level.getBlockEntity(ANCHOR);
        // setEnergy charges the entity without going through the capability. The 20000 still
        // stored after a tick shows the unowned anchor spent nothing.
        anchor.energyStorage().setEnergy(20000);

        world.tick(1);
        assertFalse(anchor.ticketHeld());
        assertEquals(EnderAnchorBlockEntity.STATUS_NO_OWNER, anchor.status());
        assertEquals(20000, anchor.energyStorage().getEnergyStored());
    }

    @Test
    void sneakingCarrotDismantlesItWithItsUpgradesInside() {
        Player player = world.player();
        EnderAnchorBlockEntity anchor = placed(player);
        anchor.upgrades().insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        world.tick(1);

        player.setShiftKeyDown(true);
        // The carrot is used while sneaking, on the anchor's north face.
        world.useOn(player, new ItemStack(ServusFoundationItems.CONFIGURATION_CARROT.get()), ANCHOR, Direction.NORTH);

        assertTrue(world.level.getBlockState(ANCHOR).isAir());
        assertFalse(anchor.ticketHeld(), "a removed anchor lets its chunks go");
        // This counts item entities within one block of the anchor's space. There must be exactly
        // one, the anchor item, so the upgrade in slot 0 did not drop as a loose item.
        var drops = world.level.getEntitiesOfClass(ItemEntity.class, new AABB(ANCHOR).inflate(1));
        assertEquals(1, drops.size(), "one anchor item, no loose upgrade: " + drops);
        assertTrue(drops.get(0).getItem().is(MachineContent.ENDER_ANCHOR_ITEM.get()));
    }
}
