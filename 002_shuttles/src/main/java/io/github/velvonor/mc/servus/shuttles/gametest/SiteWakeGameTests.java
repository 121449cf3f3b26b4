package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.config.ServusFoundationConfig;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlock;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorBlockEntity;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorData;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.menu.StorageTerminalMenu;
import io.github.velvonor.mc.servus.shuttles.network.ItemKey;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.site.SiteChunks;
import io.github.velvonor.mc.servus.shuttles.site.SiteRecord;
import io.github.velvonor.mc.servus.shuttles.site.SiteRegistry;
import io.github.velvonor.mc.servus.shuttles.site.SiteWakes;
import io.github.velvonor.mc.servus.shuttles.site.WakeAllowance;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;

/**
 * Site records and wakes end to end: the anchor upgrade slot, the grace timer, the team limit
 * with its GUI line and its automatic takeover, the overlap with an ender anchor, revocation
 * when the controller breaks, and the command.
 */
public final class SiteWakeGameTests {

    /**
     * Positions are relative to the test structure. The rail sits one block east of the controller
     * and the rack one further east.
     */
    private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);
    private static final BlockPos RAIL = new BlockPos(3, 1, 2);
    /**
     * The rack is placed facing WEST, which turns it toward the rail.
     */
    private static final BlockPos RACK = new BlockPos(4, 1, 2);
    /** Test grace in ticks. */
    private static final int GRACE = 20;

    /**
     * This class only holds static tests and is never instantiated.
     */
    private SiteWakeGameTests() {
    }

    /** Short grace, a controller, optionally a team, optional upgrade items. */
    private static WarehouseControllerBlockEntity site(GameTestHelper helper, UUID team, int upgrades) {
        // This sets a setting on the shared stats singleton, so it stays in effect beyond this
        // test. Tests that don't go through site() set it themselves.
        ShuttlesStatsManager.INSTANCE.setWakeGraceTicks(GRACE);
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper, CONTROLLER);
        if (team != null) {
            controller.setTeam(team);
        }
        // Upgrade i goes into slot i, so upgrades must not exceed the controller's upgrade slots.
        for (int i = 0; i < upgrades; i++) {
            controller.upgrades().insertItem(i, new ItemStack((ItemLike) MachineContent.ANCHOR_UPGRADE.get()), false);
        }
        return controller;
    }

    private static Optional<SiteRecord> record(GameTestHelper helper) {
        // Sites are keyed by dimension and absolute position, so the relative CONTROLLER has to be
        // converted first.
        return SiteRegistry.of(helper.getLevel()).site(helper.getLevel().dimension(),
                helper.absolutePos(CONTROLLER));
    }

    private static Optional<SiteWakes.Status> status(GameTestHelper helper) {
        // An empty result means the site has no wake, i.e. it is asleep.
        return SiteWakes.status(helper.getLevel().dimension(), helper.absolutePos(CONTROLLER));
    }

    private static int loaders(GameTestHelper helper, UUID team) {
        // This is the number of chunks counted against the team, from anchors and wakes together.
        return EnderAnchorData.get(helper.getLevel().getServer()).load(team);
    }

    /** Counts the chunk {@code i} chunks east of {@code base} in the team load. */
    private static void farChunk(EnderAnchorData data, ServerLevel level, UUID team, BlockPos base, int i) {
        // A chunk is 16 blocks wide, so i = 3 lands 48 blocks east of base.
        BlockPos pos = base.offset(i * 16, 0, 0);
        // The entry is keyed by this position, so data.unregister(team, level, samePos) removes
        // exactly this chunk again.
        data.register(team, EnderAnchorData.key(level, pos),
                EnderAnchorData.chunks(level.dimension(), List.of(ChunkPos.pack(pos))));
    }

    // --- site records ----------------------------------------------------------------------------

    /** The record a warehouse controller holds: named, spanned, owned, and a live stock list. */
    @ServusGameTest(timeoutTicks = 200)
    public static void recordKeepsNameSpanAndStock(GameTestHelper helper) {
        // Snapshots every 5 ticks let one appear well inside the 100-tick wait. This is a global
        // setting, so it is put back to 100 just before success.
        ShuttlesStatsManager.INSTANCE.setSiteSnapshotInterval(5);

        // A fresh random team per test keeps its chunk load separate from every other test.
        WarehouseControllerBlockEntity controller = site(helper, UUID.randomUUID(), 0);
        WarehouseFixtures.railOnStone(helper, RAIL);
        WarehouseFixtures.rack(helper, RACK, Direction.WEST);
        WarehouseFixtures.stock(helper, RACK, new ItemStack(Items.IRON_INGOT, 40));
        controller.setSiteName("Iron Outpost");

        // Wait until a snapshot lists the stock and matches the controller's span.
        Waits.when(helper, () -> record(helper).map(site -> site.stock().getOrDefault(
                        ItemKey.of(new ItemStack(Items.IRON_INGOT)), 0L) == 40L
                        && site.span().equals(controller.span())).orElse(false),
                100, () -> "the record lists 40 iron ingots and the span, had "
                        + record(helper).map(SiteRecord::stock), () -> {
                    SiteRecord site = record(helper).orElseThrow();
                    helper.assertTrue(site.name().equals("Iron Outpost"), "the record carries the name");
                    // The span must at least contain the controller's own chunk.
                    helper.assertTrue(!site.span().isEmpty() && site.span().contains(controller.homeChunk()),
                            "the record carries the span");
                    helper.assertTrue(site.team().equals(controller.team()), "the record carries the team");
                    ShuttlesStatsManager.INSTANCE.setSiteSnapshotInterval(100);
                    helper.succeed();
                });
    }

    // --- the wake itself -------------------------------------------------------------------------

    /** Upgrade present and team free: the wake takes the slot, lamp orange, and releases after grace. */
    @ServusGameTest(timeoutTicks = 200)
    public static void wakeLoadsAndReleasesAfterGrace(GameTestHelper helper) {
        UUID team = UUID.randomUUID();
        // One anchor upgrade is enough to pass the NO_UPGRADE check.
        site(helper, team, 1);

        helper.runAfterDelay(3, () -> {
            SiteWakes.Status woken = SiteWakes.request(helper.getLevel(), helper.absolutePos(CONTROLLER)).orElseThrow();
            helper.assertTrue(woken.awake(), "the site wakes, was " + woken);
            // An untouched span is just the controller's home chunk, so one forced chunk is
            // expected.
            helper.assertTrue(woken.forced() == 1, "its one chunk is forced, had " + woken.forced());
            helper.assertTrue(loaders(helper, team) == 1, "the wake counts its one chunk in the team load");
            helper.assertTrue(WarehouseFixtures.activity(helper, CONTROLLER) == StorageNodeBlocks.Activity.WORKING,
                    "the lamp is orange while awake");

            // 60 ticks against a 20-tick grace leaves room for the release.
            Waits.when(helper, () -> status(helper).isEmpty(), 60,
                    () -> "the site sleeps after the grace time, was " + status(helper), () -> {
                        helper.assertTrue(loaders(helper, team) == 0, "the team load is free again");
                        helper.assertTrue(WarehouseFixtures.activity(helper, CONTROLLER)
                                        == StorageNodeBlocks.Activity.IDLE,
                                "the lamp is green again");
                        helper.succeed();
                    });
        });
    }

    /** Over the capacity cap: never woken. */
    @ServusGameTest(timeoutTicks = 60)
    public static void overCapacityNeverWakes(GameTestHelper helper) {
        UUID team = UUID.randomUUID();
        WarehouseControllerBlockEntity controller = site(helper, team, 1);
        // A new set is built and handed over through setSpan, so the span changes only in one
        // step.
        Set<Long> big = new HashSet<>(controller.span());
        for (int i = 0; i < 40; i++) {
            // This adds 40 chunk keys around chunk 200000, far from the structure. The span
            // becomes at least 41 chunks, which the test counts on being over the capacity cap.
            big.add(SiteChunks.key(200_000 + i, 200_000));
        }
        controller.setSpan(big);

        helper.runAfterDelay(3, () -> {
            SiteWakes.Status refused = SiteWakes.request(helper.getLevel(), helper.absolutePos(CONTROLLER))
                    .orElseThrow();
            helper.assertTrue(!refused.awake() && refused.reason() == WakeAllowance.Reason.OVER_CAPACITY,
                    "over capacity, was " + refused);
            // A refusal must neither force chunks nor count anything against the team.
            helper.assertTrue(refused.forced() == 0 && loaders(helper, team) == 0,
                    "nothing loads, no load counted");
            helper.succeed();
        });
    }

    /** No anchor upgrade: the site stays asleep and counts no load. */
    @ServusGameTest(timeoutTicks = 60)
    public static void noUpgradeWaits(GameTestHelper helper) {
        UUID team = UUID.randomUUID();
        site(helper, team, 0);

        helper.runAfterDelay(3, () -> {
            SiteWakes.Status refused = SiteWakes.request(helper.getLevel(), helper.absolutePos(CONTROLLER))
                    .orElseThrow();
            helper.assertTrue(!refused.awake() && refused.reason() == WakeAllowance.Reason.NO_UPGRADE,
                    "no upgrade, was " + refused);
            helper.assertTrue(loaders(helper, team) == 0, "no load counted");
            helper.succeed();
        });
    }

    /**
     * The team at its cap: the held wake waits and the controller shows the "team limit" line;
     * once chunks are freed the site takes them on its own, then sleeps again after grace.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void teamCapWaitsThenWakes(GameTestHelper helper) {
        UUID team = UUID.randomUUID();
        site(helper, team, 1);
        ServerLevel level = helper.getLevel();
        EnderAnchorData data = EnderAnchorData.get(level.getServer());
        // The team is filled to exactly its configured cap with far chunks, so any wake must hit
        // TEAM_LIMIT.
        int cap = ServusFoundationConfig.maxLoadedChunksPerTeam();
        // 5000 blocks east is more than 300 chunks away, so the filler chunks never coincide with
        // the site's own chunk.
        BlockPos base = helper.absolutePos(CONTROLLER).offset(5000, 0, 0);
        for (int i = 0; i < cap; i++) {
            farChunk(data, level, team, base, i);
        }
        // The hold is tied to this token, and only SiteWakes.release(token) at the end ends it.
        Object token = new Object();

        helper.runAfterDelay(3, () -> {
            // hold, unlike request, keeps the wake pending, so it can go through later without
            // another call.
            SiteWakes.Status waiting = SiteWakes.hold(level, helper.absolutePos(CONTROLLER), token).orElseThrow();
            helper.assertTrue(!waiting.awake() && waiting.reason() == WakeAllowance.Reason.TEAM_LIMIT,
                    "team limit, was " + waiting);
            WarehouseControllerBlockEntity controller =
                    helper.getBlockEntity(CONTROLLER, WarehouseControllerBlockEntity.class);
            // A blocked wake must also show on the controller as the alert flag and a "team limit"
            // line.
            helper.assertTrue(controller.wakeAlert() && controller.wakeLine().getString().contains("team limit"),
                    "the GUI says why, was " + controller.wakeLine().getString());

            // Free as many chunks as the site spans; the held wake has to go through on its own.
            data.unregister(team, level, base);
            int span = record(helper).orElseThrow().span().size();
            for (int i = 1; i < span; i++) {
                data.unregister(team, level, base.offset(i * 16, 0, 0));
            }

            Waits.when(helper, () -> status(helper).map(SiteWakes.Status::awake).orElse(false), 20,
                    () -> "free chunks let the held wake through, was " + status(helper), () -> {
                        // The freed chunks are exactly what the site takes. With a cap of 8 and
                        // span 1, 8 becomes 7 after freeing and 8 again after the wake.
                        helper.assertTrue(loaders(helper, team) == cap,
                                "the site took the free chunks, load " + loaders(helper, team));

                        // Let go, free the remaining chunks and wait for the grace-timed sleep.
                        SiteWakes.release(token);
                        // The remaining filler chunks span to cap - 1 go too, so after the sleep
                        // the load must be exactly 0. In the same example that is 8 → 1 → 0.
                        for (int i = span; i < cap; i++) {
                            data.unregister(team, level, base.offset(i * 16, 0, 0));
                        }
                        Waits.when(helper, () -> status(helper).isEmpty(), 60,
                                () -> "released after the grace time, was " + status(helper), () -> {
                                    helper.assertTrue(loaders(helper, team) == 0, "no load left");
                                    helper.succeed();
                                });
                    });
        });
    }

    // --- end to end: anchor plus wake ------------------------------------------------------------

    /**
     * A running ender anchor and a site wake overlapping on one chunk plus a second wake-only
     * chunk: the team load counts 2, the shared chunk only once, and after the grace only the
     * anchor's chunk is left.
     */
    @ServusGameTest(timeoutTicks = 200)
    public static void wakeOverlapWithAnchorCountedOnce(GameTestHelper helper) {
        UUID team = UUID.randomUUID();
        WarehouseControllerBlockEntity controller = site(helper, team, 1);
        // The anchor sits above the controller, in the same chunk.
        BlockPos anchorPos = CONTROLLER.above(2);
        helper.setBlock(anchorPos, MachineContent.ENDER_ANCHOR.get().defaultBlockState());
        EnderAnchorBlockEntity anchor = helper.getBlockEntity(anchorPos, EnderAnchorBlockEntity.class);
        anchor.setOwner(team);
        // This gives the anchor energy so it can run and hold its chunk.
        anchor.energyStorage().receiveEnergy(20_000, false);

        // Widen the span by one far chunk: the wake asks for it, the anchor does not.
        long home = controller.homeChunk();
        // The second chunk is 2000 chunks east, outside anything the anchor covers.
        controller.setSpan(Set.of(home, SiteChunks.key(SiteChunks.x(home) + 2000, SiteChunks.z(home))));

        // Five ticks give the anchor time to become active before its load is checked.
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(anchor.status() == 1,
                    "the anchor is active, status " + anchor.status());
            helper.assertTrue(loaders(helper, team) == 1,
                    "the anchor holds its chunk, load " + loaders(helper, team));
            helper.assertTrue(record(helper).orElseThrow().span().size() == 2, "the site spans two chunks");

            SiteWakes.Status woken = SiteWakes.request(helper.getLevel(), helper.absolutePos(CONTROLLER)).orElseThrow();
            helper.assertTrue(woken.awake(), "the site wakes, was " + woken);
            // The shared chunk is counted once, so the load is 2, not 3.
            helper.assertTrue(loaders(helper, team) == 2,
                    "the load grows by the one chunk the anchor does not hold, was " + loaders(helper, team));

            Waits.when(helper, () -> status(helper).isEmpty(), 80,
                    () -> "the site sleeps after the grace time, was " + status(helper), () -> {
                        // Releasing the wake must not drop the chunk the anchor still holds.
                        helper.assertTrue(loaders(helper, team) == 1,
                                "only the anchor is left, load " + loaders(helper, team));
                        helper.succeed();
                    });
        });
    }

    // --- shuttle jobs keep the site alive --------------------------------------------------------

    private static final BlockPos SH_CONTROLLER = new BlockPos(2, 1, 6);
    private static final BlockPos SH_TERMINAL = new BlockPos(3, 1, 7);
    private static final BlockPos SH_FAR_RACK = new BlockPos(9, 1, 7);
    private static final BlockPos SH_GARAGE = new BlockPos(3, 1, 5);

    /**
     * A terminal order that needs the shuttle keeps the woken site awake past the grace: the
     * network reports the busy site, the cobblestone arrives, and only once the shuttle is home
     * and the grace has run out does the site sleep.
     */
    @ServusGameTest(timeoutTicks = 600)
    public static void shuttleJobKeepsSiteAwake(GameTestHelper helper) {
        // site() works on CONTROLLER, so this test sets the grace and the upgrade by hand for its
        // own controller.
        ShuttlesStatsManager.INSTANCE.setWakeGraceTicks(GRACE);
        UUID team = UUID.randomUUID();

        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(helper, SH_CONTROLLER);
        controller.setTeam(team);
        controller.upgrades().insertItem(0, new ItemStack((ItemLike) MachineContent.ANCHOR_UPGRADE.get()), false);
        TerminalWiring.place(helper, SH_TERMINAL);
        WarehouseFixtures.railRow(helper, 3, 9, 6);
        WarehouseFixtures.rack(helper, SH_FAR_RACK, Direction.NORTH);
        WarehouseFixtures.stock(helper, SH_FAR_RACK, new ItemStack(Items.COBBLESTONE, 40));
        WarehouseFixtures.garage(helper, SH_GARAGE, Direction.NORTH, 1);

        // A survival mock player supplies the inventory the terminal menu is built on.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos at = helper.absolutePos(SH_CONTROLLER);
        helper.runAfterDelay(10, () -> {
            StorageTerminalBlockEntity terminal = TerminalWiring.at(helper, SH_TERMINAL);
            StorageTerminalMenu menu = new StorageTerminalMenu(1, player.getInventory(), terminal);
            // The site is woken before the order, so the order runs inside an active wake.
            helper.assertTrue(SiteWakes.request(helper.getLevel(), at).orElseThrow().awake(), "the site wakes");

            // Order the cobblestone: the shuttle has to fetch it from the far rack.
            menu.request(ItemKey.of(new ItemStack(Items.COBBLESTONE)), 40);
            WarehouseNetwork network = controller.network().orElseThrow();

            // Past the grace while the shuttle is still out: the busy site stays awake.
            helper.runAfterDelay(GRACE + 10, () -> {
                helper.assertTrue(network.siteBusy(), "the shuttle is still on its way");
                helper.assertTrue(SiteWakes.isAwake(helper.getLevel().dimension(), at),
                        "the busy site stays awake past the grace time");
            });
            // The nested wait starts only after delivery, and it allows the grace plus margin for
            // the shuttle to get home.
            Waits.when(helper, () -> terminal.outputCount(Items.COBBLESTONE) == 40, 500,
                    () -> "the cobblestone arrives, had " + terminal.outputCount(Items.COBBLESTONE),
                    () -> Waits.when(helper,
                            () -> SiteWakes.status(helper.getLevel().dimension(), at).isEmpty(), GRACE + 200,
                            () -> "the site sleeps once the shuttle is home and the grace is over", () -> {
                                helper.assertTrue(loaders(helper, team) == 0, "the slot is free");
                                helper.succeed();
                            }));
        });
    }

    // --- revocation and command ------------------------------------------------------------------

    /** Breaking the controller drops the slot and removes the record on the spot. */
    @ServusGameTest(timeoutTicks = 60)
    public static void brokenControllerDropsRecordAndWake(GameTestHelper helper) {
        UUID team = UUID.randomUUID();
        site(helper, team, 1);

        helper.runAfterDelay(3, () -> {
            helper.assertTrue(record(helper).isPresent(), "the site is recorded");
            helper.assertTrue(SiteWakes.request(helper.getLevel(), helper.absolutePos(CONTROLLER)).orElseThrow()
                    .awake(), "the site wakes");
            // Removing the block must revoke everything at once. The checks below run in the same
            // tick, without waiting.
            helper.setBlock(CONTROLLER, Blocks.AIR.defaultBlockState());
            helper.assertTrue(record(helper).isEmpty(), "the record is gone");
            helper.assertTrue(status(helper).isEmpty() && loaders(helper, team) == 0,
                    "the wake and its slot are gone");
            helper.succeed();
        });
    }

    /** The wake command wakes the site; the sites command runs. */
    @ServusGameTest(timeoutTicks = 60)
    public static void wakeCommandReports(GameTestHelper helper) {
        UUID team = UUID.randomUUID();
        site(helper, team, 1);

        helper.runAfterDelay(3, () -> {
            BlockPos at = helper.absolutePos(CONTROLLER);
            CommandSourceStack source = helper.getLevel().getServer().createCommandSourceStack()
                    .withLevel(helper.getLevel()).withSuppressedOutput();
            helper.getLevel().getServer().getCommands().performPrefixedCommand(source,
                    "servus_warehouse wake " + at.getX() + " " + at.getY() + " " + at.getZ());
            // The coordinates are absolute, taken from the controller's real position.
            helper.assertTrue(SiteWakes.isAwake(helper.getLevel().dimension(), at), "the command woke the site");
            // Only the sites command is run here; no outcome is checked.
            helper.getLevel().getServer().getCommands().performPrefixedCommand(source, "servus_warehouse sites");
            helper.succeed();
        });
    }
}
