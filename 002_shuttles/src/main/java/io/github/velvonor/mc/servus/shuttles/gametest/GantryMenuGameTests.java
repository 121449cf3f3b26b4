/*
 * Checks the fluid gantry's menu against a live gantry on the game-test server. Each test builds
 * the same setup through open(): a rail, a gantry on it, and a survival mock player holding a menu
 * bound to that gantry. It then acts through the menu and reads the result from both sides. Lock
 * choices, mode clicks and the upgrade slot must show on the block entity, and the mode must also
 * show on the block above the rail.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlock;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/** The gantry's screen, on the real server. */
public final class GantryMenuGameTests {

    /**
     * Position of the rail block the gantry is placed on, relative to the test structure; the mode
     * sign is read one block above it.
     */
    private static final BlockPos RAIL = new BlockPos(4, 1, 4);

    private GantryMenuGameTests() {}

    /**
     * Bundles what every test needs, so a test can act on the menu and check the block entity it
     * is bound to.
     */
    private record Open(FluidGantryBlockEntity gantry, FluidGantryMenu menu, Player player) {}

    /**
     * Lays the rail before placing the gantry, then opens the menu with container id 1 on the
     * player's inventory; nothing else sends the menu to a client.
     */
    private static Open open(GameTestHelper helper) {
        GantryFixtures.railAlongZ(helper, RAIL.getX(), 2, 6);
        FluidGantryBlockEntity gantry = GantryFixtures.place(helper, RAIL);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        return new Open(gantry, new FluidGantryMenu(1, player.getInventory(), gantry), player);
    }

    @ServusGameTest
    public static void menuLockFromList(GameTestHelper helper) {
        Open open = open(helper);

        // Tank 0 with choice 2 and a fluid key locks to that named fluid; the assertions below
        // expect the same fluid back from both the gantry and the menu.
        open.menu().setLock(
                0,
                2,
                Optional.of(BuiltInRegistries.FLUID.getKey(Fluids.LAVA)));
        helper.assertTrue(open.gantry().lock(0) == Fluids.LAVA, "the left tank is locked to lava");
        helper.assertTrue(open.menu().lock(0) == Fluids.LAVA, "the menu shows the lock");

        // Choice 0 takes no fluid and is expected to clear the lock to null.
        open.menu().setLock(0, 0, Optional.empty());
        helper.assertTrue(open.gantry().lock(0) == null, "Any clears the lock");
        helper.succeed();
    }

    @ServusGameTest
    public static void menuLockToContent(GameTestHelper helper) {
        Open open = open(helper);
        open.gantry().tank(1).fill(new FluidStack(Fluids.WATER, 2000), false);

        // Choice 1 takes no fluid key; the tank's current content is expected to become the lock,
        // here the 2000 mB of water just filled.
        open.menu().setLock(1, 1, Optional.empty());
        helper.assertTrue(open.gantry().lock(1) == Fluids.WATER, "the right tank is locked to water");

        // The same choice on the empty left tank must leave it unlocked rather than lock it to
        // nothing.
        open.menu().setLock(0, 1, Optional.empty());
        helper.assertTrue(open.gantry().lock(0) == null, "an empty tank stays on Any");
        helper.succeed();
    }

    @ServusGameTest
    public static void menuCyclesMode(GameTestHelper helper) {
        Open open = open(helper);
        // Three clicks on button 0 are expected to step through these modes in order, ending on
        // STORAGE.
        GantryMode[] expected = {GantryMode.IMPORT, GantryMode.EXPORT, GantryMode.STORAGE};
        for (GantryMode mode : expected) {
            open.menu().clickMenuButton(open.player(), 0);
            helper.assertTrue(
                    open.gantry().mode() == mode && open.menu().mode() == mode, "the mode is " + mode);
            // The mode is also a block state property on the block above the rail, so each click
            // must reach the world and not only the block entity.
            helper.assertTrue(
                    helper.getBlockState(RAIL.above()).getValue(FluidGantryBlock.MODE) == mode,
                    "the sign shows " + mode);
        }
        helper.succeed();
    }

    /** A lock against the tank's content: the menu warns, the tank keeps its fluid. */
    @ServusGameTest
    public static void menuWarnsLockMismatch(GameTestHelper helper) {
        Open open = open(helper);
        helper.assertTrue(!open.menu().stateWarns(), "a fresh gantry has nothing to warn about");

        open.gantry().tank(0).fill(new FluidStack(Fluids.WATER, 3000), false);
        open.menu().setLock(
                0,
                2,
                Optional.of(BuiltInRegistries.FLUID.getKey(Fluids.LAVA)));

        helper.assertTrue(open.menu().stateWarns(), "the state line warns");
        String line = open.menu().stateLine().getString();
        // Either form of the left tank's name is accepted, so the check holds whether or not the
        // line is translated.
        helper.assertTrue(
                line.contains("Left") || line.contains("tank_0"),
                "the warning names the left tank: " + line);
        helper.assertTrue(open.gantry().tank(0).getFluidAmount() == 3000, "the tank keeps its water");
        helper.succeed();
    }

    @ServusGameTest
    public static void menuRefusesUpgradeWhenFull(GameTestHelper helper) {
        Open open = open(helper);
        // Slot 0 of the gantry's upgrades holds the capacity upgrade; menu slot 0 is expected to
        // be that same slot.
        open.gantry()
                .upgrades()
                .setStackInSlot(0, new ItemStack((ItemLike) ServusFoundationItems.CAPACITY_UPGRADE.get()));
        // 20000 mB is more than the tank may hold without the upgrade, so pulling the upgrade must
        // be refused.
        open.gantry().tank(0).fill(new FluidStack(Fluids.WATER, 20_000), false);

        helper.assertTrue(!open.menu().getSlot(0).mayPickup(open.player()), "the upgrade cannot be taken out");
        helper.assertTrue(open.menu().stateWarns(), "the state line says why");

        // 20000 − 5000 leaves 15000 mB, which the test expects to fit without the upgrade, so the
        // slot unlocks again.
        open.gantry().tank(0).drain(5_000, false);
        helper.assertTrue(open.menu().getSlot(0).mayPickup(open.player()),
                "with 15000 mB it may come out");
        helper.succeed();
    }
}
