package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;
import io.github.velvonor.mc.servus.shuttles.menu.FluidGantryMenu;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.material.Fluids;

/**
 * The fluid gantries' lamps with a Tanker: red with a named reason when there is
 * no room, orange while a run is under way, green once idle.
 */
public final class TankerLampGameTests {
    /**
     * Tick budget for one Tanker run. Nested waits still count against the test's own
     * timeoutTicks, which caps the total.
     */
    private static final int RUN = 400;

    private TankerLampGameTests() {
    }

    /** The gantry's lamp shows on the block west of its rail and on the one above it. */
    private static boolean lamp(GameTestHelper helper, BlockPos rail, StorageNodeBlocks.Activity activity) {
        // The lamp counts as showing a state only when both blocks agree.
        return WarehouseFixtures.activity(helper, rail.west()) == activity
                && WarehouseFixtures.activity(helper, rail.above()) == activity;
    }

    private static Component stateLine(GameTestHelper helper, FluidGantryBlockEntity gantry) {
        // The mock player exists only to open the gantry's menu, whose state line is what the
        // screen shows.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        return new FluidGantryMenu(1, player.getInventory(), gantry).stateLine();
    }

    /**
     * No room: a lava-filled Import gantry whose only route is a storage gantry
     * locked to water — nothing routable fits. The lamp turns red, the screen
     * names the reason (and the fluid in it), no run departs, and the lava stays
     * home.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void noRoomNoRunRedLamp(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        // Both storage tanks are locked to water, so lava fits nowhere and the Import gantry has
        // no room.
        storage.setLock(0, Fluids.WATER);
        storage.setLock(1, Fluids.WATER);
        TankerFixtures.fill(source, 0, Fluids.LAVA, 2000);
        Waits.when(helper, () -> lamp(helper, TankerFixtures.IMPORT, StorageNodeBlocks.Activity.BLOCKED), 120,
                () -> "the Import gantry's lamp turns red", () -> {
                    Component line = stateLine(helper, source);
                    // Matching the translation key keeps the check independent of language. The
                    // rendered string is checked separately for the fluid.
                    helper.assertTrue(line.getContents() instanceof TranslatableContents contents
                                    && contents.getKey().equals("gui.servus_shuttles.fluid_gantry.state.no_room"),
                            "the state line says there is no room: " + line.getString());
                    // Locale.ROOT keeps lower-casing independent of the JVM's default locale.
                    helper.assertTrue(line.getString().toLowerCase(Locale.ROOT).contains("lava"),
                            "it names lava: " + line.getString());
                    // Both counters must be zero, so no job may be waiting in the queue either,
                    // not just none on the road.
                    helper.assertTrue(TankerFixtures.out(helper) == 0 && TankerFixtures.network(helper).queuedJobs() == 0,
                            "no tanker drives");
                    helper.assertTrue(TankerFixtures.amount(source, 0) == 2000, "the lava stays in the Import gantry");
                    helper.succeed();
                });
    }

    /**
     * Room that appears later: the lamp goes red, one storage tank is unlocked to
     * Any, and the lava runs there and the lamp goes green.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void roomAppearsRunsStart(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        FluidGantryBlockEntity storage = TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        storage.setLock(0, Fluids.WATER);
        storage.setLock(1, Fluids.WATER);
        TankerFixtures.fill(source, 0, Fluids.LAVA, 2000);
        Waits.when(helper, () -> lamp(helper, TankerFixtures.IMPORT, StorageNodeBlocks.Activity.BLOCKED), 120,
                () -> "the lamp turns red first", () -> {
                    // A null lock means Any. Only tank 1 is unlocked, and tank 0 stays on water,
                    // so all the lava must end up in tank 1.
                    storage.setLock(1, null);
                    Waits.when(helper, () -> TankerFixtures.amount(storage, 1) == 2000
                                    && lamp(helper, TankerFixtures.IMPORT, StorageNodeBlocks.Activity.IDLE),
                            RUN, () -> "the lava goes to the tank on Any and the lamp turns green", () -> {
                                helper.assertTrue(TankerFixtures.total(source) == 0, "the Import gantry is empty");
                                helper.succeed();
                            });
                });
    }

    /**
     * Orange on both ends of a liquid run: while the run is on the road both
     * gantries' lamps are orange, and both turn green once it is done.
     */
    @ServusGameTest(timeoutTicks = 420)
    public static void workingLampWhileRunQueued(GameTestHelper helper) {
        TankerFixtures.withTanker(helper);
        FluidGantryBlockEntity source = TankerFixtures.gantry(helper, TankerFixtures.IMPORT, GantryMode.IMPORT);
        TankerFixtures.gantry(helper, TankerFixtures.FAR, GantryMode.STORAGE);
        TankerFixtures.fill(source, 0, Fluids.WATER, 2000);
        // The lamps are sampled at the moment a tanker is out, which is when both ends should show
        // orange.
        Waits.when(helper, () -> TankerFixtures.out(helper) == 1, RUN,
                () -> "a tanker drives out", () -> {
                    helper.assertTrue(lamp(helper, TankerFixtures.IMPORT, StorageNodeBlocks.Activity.WORKING),
                            "the Import gantry's lamp is orange");
                    helper.assertTrue(lamp(helper, TankerFixtures.FAR, StorageNodeBlocks.Activity.WORKING),
                            "the Storage gantry's lamp is orange");
                    // The run counts as done only once the tanker is home and both lamps are green
                    // together.
                    Waits.when(helper, () -> TankerFixtures.out(helper) == 0
                                    && lamp(helper, TankerFixtures.IMPORT, StorageNodeBlocks.Activity.IDLE)
                                    && lamp(helper, TankerFixtures.FAR, StorageNodeBlocks.Activity.IDLE),
                            RUN, () -> "both lamps turn green after the run", helper::succeed);
                });
    }
}
