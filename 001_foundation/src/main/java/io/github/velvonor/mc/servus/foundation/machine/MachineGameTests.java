/*
 * Game tests that place machines in a test structure, wait a fixed number of ticks with
 * runAfterDelay, and then assert on block entity state. The generator test checks that coal
 * becomes stored energy and that the storage refuses input. The anchor tests read the server-wide
 * EnderAnchorData to check a team's chunk load. They cover a loader holding and then releasing its
 * ticket, and the cap that decides which loaders become active and lit. Every test uses a freshly
 * generated team UUID, so load left behind by other tests cannot change its counts.
 */
package io.github.velvonor.mc.servus.foundation.machine;

import io.github.velvonor.mc.servus.foundation.config.ServusFoundationConfig;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.machine.anchor.AnchorArea;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorData;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.generator.CoalGeneratorGameTests;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Game tests for the coal generator and the ender anchor. */
public final class MachineGameTests {
    static final String EMPTY = "empty_12x6x12";
    /**
     * Relative to the test structure; the helper converts it into world coordinates.
     */
    static final BlockPos MACHINE = new BlockPos(3, 1, 3);

    private MachineGameTests() {
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void generatorMakesEnergyFromCoal(GameTestHelper helper) {
        CoalGeneratorGameTests.place(helper, MACHINE, Direction.NORTH);
        var generator = helper.getBlockEntity(MACHINE, CoalGeneratorBlockEntity.class);
        // The coal goes straight into slot 0 of the inventory instead of arriving through the item
        // capability.
        generator.inventory().setStackInSlot(0, new ItemStack(Items.COAL));

        // Twenty ticks leaves time for the coal to start burning, while the 60 tick timeout leaves
        // a margin.
        helper.runAfterDelay(20, () -> {
            int stored = generator.energyStorage().getEnergyStored();
            helper.assertTrue(
                    stored > 0,
                    "the generator should have produced energy, has " + stored);
            helper.assertTrue(
                    generator.energyStorage().receiveEnergy(1000, true) == 0,
                    "the generator should never receive energy");
            helper.succeed();
        });
    }

    /**
     * a placed anchor holds its chunk ticket, and breaking it releases
     * the ticket and the team slot again.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void enderAnchorHoldsAndReleasesItsTicket(GameTestHelper helper) {
        helper.setBlock(MACHINE, MachineContent.ENDER_ANCHOR.get().defaultBlockState());
        var loader = helper.getBlockEntity(MACHINE, EnderAnchorBlockEntity.class);

        var team = java.util.UUID.randomUUID();
        loader.setOwner(team);
        // With simulate false the 4000 energy is actually stored, which gives the anchor power to
        // go active.
        loader.energyStorage().receiveEnergy(4000, false);

        helper.runAfterDelay(10, () -> {
            // Status 1 is the value this test treats as active.
            helper.assertTrue(
                    loader.status() == 1,
                    "the loader should be active, status " + loader.status());
            helper.assertTrue(loader.ticketHeld(), "the loader should hold its chunk ticket");

            // The anchor data is fetched from the server, not the test level, so it counts the
            // load of every loader the team owns.
            var data = EnderAnchorData.get(helper.getLevel().getServer());
            helper.assertTrue(data.load(team) == 1, "the team should have one loader");

            // The asserts run in the same tick as the block removal, so releasing the ticket and
            // the team slot has to happen as part of the removal itself.
            helper.setBlock(MACHINE, Blocks.AIR.defaultBlockState());
            helper.assertTrue(
                    !loader.ticketHeld(), "breaking the loader should release the ticket");
            helper.assertTrue(
                    data.load(team) == 0, "breaking the loader should free the team slot");
            helper.succeed();
        });
    }

    /**
     * an anchor that the team cannot afford does not load and stays unlit,
     * while one that fits is active and lit. The team is filled to one below
     * its cap with far away chunks, so the single chunk anchor fits exactly
     * and the 3 by 3 one is over the cap.
     */
    @ServusGameTest(timeoutTicks = 60)
    public static void enderAnchorLitFollowsActive(GameTestHelper helper) {
        // The cap comes from config, so the test adjusts to whatever limit is set.
        int cap = ServusFoundationConfig.maxLoadedChunksPerTeam();
        var team = java.util.UUID.randomUUID();

        // fill the team to one below its cap with far away chunks
        var far = new java.util.ArrayList<Long>();
        for (int i = 0; i < cap - 1; i++) {
            // The far chunks are laid out in rows 64 wide starting at chunk 300000. For example, i
            // = 65 gives (300001, 300001), so every pack is distinct and lies well away from the
            // test area.
            far.add(AnchorArea.pack(300_000 + i % 64, 300_000 + i / 64));
        }
        var data = EnderAnchorData.get(helper.getLevel().getServer());
        // This books cap - 1 chunks for the team directly, without placing any anchor.
        data.register(
                team,
                "standin@" + team,
                EnderAnchorData.chunks(helper.getLevel().dimension(), far));

        // Both positions share x and z and differ only in y, so they sit in the same chunk.
        var fits = new BlockPos(1, 1, 6);
        var over = new BlockPos(1, 2, 6);
        for (var pos : new BlockPos[] {fits, over}) {
            helper.setBlock(pos, MachineContent.ENDER_ANCHOR.get().defaultBlockState());
            var loader = helper.getBlockEntity(pos, EnderAnchorBlockEntity.class);
            loader.setOwner(team);
            // Each anchor gets 20000 energy, so the 3 by 3 one can only be held back by the cap
            // and not by a lack of power.
            loader.energyStorage().receiveEnergy(20_000, false);
        }

        // the upgrade makes this one a 3 by 3 anchor, which puts it over the cap
        var big = helper.getBlockEntity(over, EnderAnchorBlockEntity.class);
        // With simulate false the upgrade really goes into slot 0 of the upgrade inventory.
        big.upgrades()
                .insertItem(
                        0,
                        new ItemStack(MachineContent.ANCHOR_UPGRADE.get()),
                        false);

        // and one with no power behind it has to stay dark
        var unpowered = new BlockPos(1, 1, 8);
        helper.setBlock(unpowered, MachineContent.ENDER_ANCHOR.get().defaultBlockState());
        // It belongs to a different random team and gets no energy, so power alone keeps it dark
        // and it does not add to the main team's load.
        helper.getBlockEntity(unpowered, EnderAnchorBlockEntity.class).setOwner(java.util.UUID.randomUUID());

        helper.runAfterDelay(10, () -> {
            var fitsEntity = helper.getBlockEntity(fits, EnderAnchorBlockEntity.class);
            var overEntity = helper.getBlockEntity(over, EnderAnchorBlockEntity.class);

            helper.assertTrue(
                    fitsEntity.status() == 1,
                    "the one chunk anchor is active, status " + fitsEntity.status());
            // Status 2 marks the anchor that the cap turned away.
            helper.assertTrue(
                    overEntity.status() == 2,
                    "the 3 by 3 anchor is over the cap, status " + overEntity.status());

            helper.assertTrue(
                    helper.getBlockState(fits).getValue(MachineBlock.LIT),
                    "the active anchor is lit");
            helper.assertFalse(
                    helper.getBlockState(over).getValue(MachineBlock.LIT),
                    "the anchor over the cap is not lit");
            helper.assertFalse(
                    helper.getBlockState(unpowered).getValue(MachineBlock.LIT),
                    "a loader without power is not lit");

            // The count works out as cap - 1 far chunks plus the one chunk of the anchor that
            // fits. For a cap of 9 that is 8 + 1 = 9.
            helper.assertTrue(
                    data.load(team) == cap,
                    "the team is exactly at its cap, load " + data.load(team));
            helper.succeed();
        });
    }
}
