/*
 * Game tests for the Ender Anchor that place anchors through one helper, which sets the owner
 * team, fills upgrade slots and charges energy, then check the held chunks and the team's load in
 * EnderAnchorData against squares built from AnchorArea. Tests that depend on ticket work wait a
 * few ticks with runAfterDelay before asserting, while slot, menu and offset checks run at once.
 * The standIn helper books far-away chunks to a team so cap tests can start close to the
 * configured limit. The status values asserted are 1 for active, 2 for the team limit and 3 for
 * deferring to FTB Chunks, as the failure messages name them.
 */
package io.github.velvonor.mc.servus.foundation.machine.anchor;

import io.github.velvonor.mc.servus.foundation.config.ServusFoundationConfig;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.MachineTestSupport;
import io.github.velvonor.mc.servus.foundation.machine.menu.EnderAnchorMenu;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;

/**
 * Game tests for the Ender Anchor: its square, the team cap, energy, slots and
 * dismantling.
 */
public final class AnchorGameTests {

    /**
     * Relative position of the first anchor; other tests stack more anchors at above() and
     * above(2), which fall in the same chunk column and so share the own chunk and its square
     * centre.
     */
    private static final BlockPos ANCHOR = new BlockPos(3, 1, 3);

    private AnchorGameTests() {
    }

    /** Places an anchor for {@code team} carrying {@code upgrades} and 20000 FE. */
    static EnderAnchorBlockEntity anchor(GameTestHelper helper, BlockPos pos, UUID team, int upgrades) {
        // The block entity is only fetched after the block is set, because placing the block is
        // what creates it.
        helper.setBlock(pos, MachineContent.ENDER_ANCHOR.get().defaultBlockState());
        var anchor = helper.getBlockEntity(pos, EnderAnchorBlockEntity.class);
        anchor.setOwner(team);
        // Fills slots from 0 upwards with one upgrade each, so the count passed in becomes the
        // radius: 0 gives 1 chunk, 1 gives 9, 2 gives 25.
        for (var slot = 0; slot < upgrades; slot++) {
            anchor.upgrades().insertItem(slot, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        }
        // Charges the internal storage for real (simulate false) so the anchor can pay for its
        // chunks from the first tick.
        anchor.energyStorage().receiveEnergy(20000, false);
        return anchor;
    }

    /** The chunks an anchor's square must hold, from the anchor's own place. */
    private static Set<Long> expected(GameTestHelper helper, BlockPos pos, int radius, int offsetX, int offsetZ) {
        // The own chunk comes from the absolute position, since test positions are relative to the
        // test structure.
        var own = ChunkPos.containing(helper.absolutePos(pos));
        // Wrapped in a set so the comparison with the held chunks ignores the row-by-row order
        // that chunks() produces.
        return new HashSet<>(AnchorArea.of(radius, offsetX, offsetZ).chunks(own.x(), own.z()));
    }

    /** Charges a team with stand-in chunks, for the cap books, far from any anchor. */
    private static void standIn(GameTestHelper helper, UUID team, int chunks) {
        var level = helper.getLevel();
        var packed = new ArrayList<Long>();
        for (var i = 0; i < chunks; i++) {
            packed.add(AnchorArea.pack(200_000 + i % 64, 200_000 + i / 64));
        }
        data(helper).register(team, "standin@" + team, EnderAnchorData.chunks(level.dimension(), packed));
    }

    private static EnderAnchorData data(GameTestHelper helper) {
        return EnderAnchorData.get(helper.getLevel().getServer());
    }

    /** The configured team cap; the tests need room for at least 12 chunks. */
    private static int cap(GameTestHelper helper) {
        var cap = ServusFoundationConfig.maxLoadedChunksPerTeam();
        helper.assertTrue(cap >= 12, "the test needs a cap of at least 12 chunks, got " + cap);
        return cap;
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void anchorLoadsItsSquare(GameTestHelper helper) {
        // Three anchors with separate teams, so each team's load counts one anchor alone; upgrades
        // 0, 1 and 2 cover every radius the two slots allow.
        var at = new BlockPos[]{ANCHOR, ANCHOR.above(), ANCHOR.above(2)};
        var teams = new UUID[]{UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        var anchors = new EnderAnchorBlockEntity[3];
        for (var upgrades = 0; upgrades < 3; upgrades++) {
            anchors[upgrades] = anchor(helper, at[upgrades], teams[upgrades], upgrades);
        }

        helper.runAfterDelay(5, () -> {
            // Expected sizes are (2r + 1) squared for radius 0, 1 and 2.
            var sizes = new int[]{1, 9, 25};
            for (var upgrades = 0; upgrades < 3; upgrades++) {
                var anchor = anchors[upgrades];
                helper.assertTrue(anchor.status() == 1,
                        "active, status " + anchor.status());
                helper.assertTrue(anchor.area().size() == sizes[upgrades], "size " + anchor.area().size());
                helper.assertTrue(anchor.heldChunks().equals(expected(helper, at[upgrades], upgrades, 0, 0)),
                        upgrades + " upgrades hold their square, held " + anchor.heldChunks().size());
                // With one anchor per team the team load equals the square's size.
                helper.assertTrue(data(helper).load(teams[upgrades]) == sizes[upgrades],
                        "team load " + data(helper).load(teams[upgrades]));
            }
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void anchorOffsetKeepsOwnChunk(GameTestHelper helper) {
        // One upgrade allows one chunk of offset each way.
        var north = anchor(helper, ANCHOR, UUID.randomUUID(), 1);
        // Radius 1 allows an offset of at most 1 on each axis: 0 to -1 is accepted, the next step
        // to -2 fails canShift and the offset stays at -1.
        helper.assertTrue(north.shift(AnchorArea.Shift.NORTH), "one chunk north is allowed");
        helper.assertFalse(north.shift(AnchorArea.Shift.NORTH), "two chunks north is refused");
        helper.assertTrue(north.area().offsetZ() == -1, "offset stays one north, was " + north.area().offsetZ());

        var east = anchor(helper, ANCHOR.above(), UUID.randomUUID(), 1);
        // Two upgrades allow an offset of two chunks.
        var shrink = anchor(helper, ANCHOR.above(2), UUID.randomUUID(), 2);
        // Radius 2 allows two steps east, reaching offset 2.
        shrink.shift(AnchorArea.Shift.EAST);
        shrink.shift(AnchorArea.Shift.EAST);
        helper.assertTrue(shrink.area().offsetX() == 2, "two east with two upgrades");
        // Losing an upgrade clamps the offset to the new radius 1 limit.
        shrink.upgrades().extractItem(1, 1, false);
        // The area is read straight after the extraction, so the anchor must rebuild it from its
        // slots without waiting for a tick; the record constructor clamps offset 2 down to the new
        // radius 1.
        helper.assertTrue(shrink.area().offsetX() == 1 && shrink.area().size() == 9,
                "losing an upgrade shrinks the offset to one east, was " + shrink.area());

        helper.runAfterDelay(5, () -> {
            var own = ChunkPos.containing(helper.absolutePos(ANCHOR));
            // With offset z -1 the square spans rows own.z - 2 to own.z, so the own chunk sits in
            // the southern edge row.
            helper.assertTrue(north.heldChunks().equals(expected(helper, ANCHOR, 1, 0, -1)),
                    "the square north of the anchor is held");
            helper.assertTrue(north.heldChunks().contains(ChunkPos.pack(own.x(), own.z())),
                    "the own chunk is in the southern row");

            helper.assertTrue(east.heldChunks().equals(expected(helper, ANCHOR.above(), 1, 0, 0)),
                    "centred before the shift");
            // The shift only changes the area; the three-tick wait lets the anchor move its
            // tickets before the held set is checked.
            east.shift(AnchorArea.Shift.EAST);
            helper.runAfterDelay(3, () -> {
                var held = east.heldChunks();
                helper.assertTrue(held.equals(expected(helper, ANCHOR.above(), 1, 1, 0)),
                        "the tickets moved east");
                // Shifting east by one drops the column at own.x - 1 for each of the three rows.
                for (var dz = -1; dz <= 1; dz++) {
                    helper.assertFalse(held.contains(ChunkPos.pack(own.x() - 1, own.z() + dz)),
                            "the west edge is released");
                }
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void anchorRefusedOverCap(GameTestHelper helper) {
        var cap = cap(helper);
        // Nine free chunks and 25 asked for: the whole square is refused.
        var nearlyFull = UUID.randomUUID();
        // Leaves exactly nine free chunks; radius 2 needs 25, so the whole request fails rather
        // than loading part of it.
        standIn(helper, nearlyFull, cap - 9);
        var big = anchor(helper, ANCHOR, nearlyFull, 2);

        var full = UUID.randomUUID();
        standIn(helper, full, cap);
        var small = anchor(helper, ANCHOR.above(), full, 0);

        helper.runAfterDelay(5, () -> {
            helper.assertTrue(big.status() == 2,
                    "team limit, status " + big.status());
            helper.assertTrue(!big.ticketHeld(), "none of the area is loaded");
            helper.assertTrue(data(helper).load(nearlyFull) == cap - 9, "the load stays, was " + data(helper).load(nearlyFull));

            // A full team refuses even a single chunk.
            helper.assertTrue(small.status() == 2,
                    "a full team refuses even one chunk");
            helper.assertTrue(data(helper).load(full) == cap, "the full load stays");

            // The LIT block state tracks whether the anchor loads anything, so a refused anchor
            // stays unlit.
            helper.assertFalse(helper.getBlockState(ANCHOR).getValue(EnderAnchorBlock.LIT),
                    "the refused anchor's eye stays shut");
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void anchorOverlapCountedOnce(GameTestHelper helper) {
        var team = UUID.randomUUID();
        // Two 3x3 squares one chunk apart share two columns: 12 chunks, not 18.
        var first = anchor(helper, ANCHOR, team, 1);
        // Both anchors share the same team and own chunk; shifting the second east makes columns
        // x-1..x+1 and x..x+2 overlap in two columns, a union of 4 by 3.
        var second = anchor(helper, ANCHOR.above(), team, 1);
        second.shift(AnchorArea.Shift.EAST);

        helper.runAfterDelay(5, () -> {
            helper.assertTrue(first.status() == 1
                    && second.status() == 1, "both active");
            // Counting each chunk once gives 12 rather than 9 + 9 = 18.
            helper.assertTrue(data(helper).load(team) == 12, "load 12, was " + data(helper).load(team));
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void anchorGrowOverCapReleases(GameTestHelper helper) {
        var cap = cap(helper);
        // Twelve free chunks: one upgrade fits, the second is refused.
        var team = UUID.randomUUID();
        // Twelve free chunks: one upgrade needs 9, which fits and raises the load to cap - 3.
        standIn(helper, team, cap - 12);
        var anchor = anchor(helper, ANCHOR, team, 1);

        helper.runAfterDelay(5, () -> {
            helper.assertTrue(anchor.status() == 1, "active with one upgrade");
            helper.assertTrue(data(helper).load(team) == cap - 3, "load " + data(helper).load(team));

            // The second upgrade raises the need to 25 against 12 free, so the anchor must give up
            // its nine chunks as well, not keep the smaller square.
            anchor.upgrades().insertItem(1, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
            helper.runAfterDelay(3, () -> {
                helper.assertTrue(anchor.status() == 2,
                        "team limit, status " + anchor.status());
                helper.assertTrue(!anchor.ticketHeld(), "the area is released");
                helper.assertTrue(data(helper).load(team) == cap - 12,
                        "only the stand-in is left, load " + data(helper).load(team));
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void anchorPaysPerChunk(GameTestHelper helper) {
        var anchor = anchor(helper, ANCHOR, UUID.randomUUID(), 2);
        helper.runAfterDelay(3, () -> {
            helper.assertTrue(anchor.status() == 1, "active");
            var before = anchor.energyStorage().getEnergyStored();
            helper.runAfterDelay(10, () -> {
                var spent = before - anchor.energyStorage().getEnergyStored();
                // The cost scales with the number of loaded chunks, 25 at radius 2, and the exact
                // match over 10 ticks means it is paid every tick.
                var perTick = anchor.stats().energyPerTick() * 25;
                helper.assertTrue(spent == 10 * perTick, "10 ticks cost " + 10 * perTick + " FE, spent " + spent);
                helper.succeed();
            });
        });
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void anchorStaysInactiveForFtbChunks(GameTestHelper helper) {
        var team = UUID.randomUUID();
        var anchor = anchor(helper, ANCHOR, team, 1);
        // The outcome depends on whether the FTB Chunks mod is present at run time, so the test
        // checks both branches.
        anchor.respectFtbChunksAs(true);

        helper.runAfterDelay(5, () -> {
            if (ModList.get().isLoaded("ftbchunks")) {
                // With FTB Chunks loaded the anchor defers to it and loads nothing.
                helper.assertTrue(anchor.status() == 3,
                        "use FTB Chunks, status " + anchor.status());
                helper.assertTrue(!anchor.ticketHeld(), "no chunk is loaded");
                helper.assertTrue(data(helper).load(team) == 0, "no team load, was " + data(helper).load(team));
            } else {
                // Without FTB Chunks the flag has nothing to defer to.
                helper.assertTrue(anchor.status() == 1,
                        "active without FTB Chunks, status " + anchor.status());
                helper.assertTrue(anchor.heldChunks().size() == 9, "the square is held");
            }
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void anchorSlotsTakeOnlyAnchorUpgrades(GameTestHelper helper) {
        var anchor = anchor(helper, ANCHOR, UUID.randomUUID(), 0);
        helper.assertTrue(anchor.upgrades().getSlots() == 2, "two slots");
        helper.assertFalse(anchor.upgrades().isItemValid(0, new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get())),
                "no Speed Upgrade");

        // One upgrade per slot.
        var rest = anchor.upgrades().insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get(), 2), false);
        helper.assertTrue(rest.getCount() == 1 && anchor.upgrades().count() == 1, "one upgrade per slot");

        // Every side handler exposes no slots, so pipes and hoppers cannot insert or pull
        // upgrades.
        for (var side : Direction.values()) {
            helper.assertTrue(anchor.sideHandler(side).size() == 0, "automation reaches no slot from " + side);
        }
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 60)
    public static void anchorBreakReleasesArea(GameTestHelper helper) {
        var team = UUID.randomUUID();
        var anchor = anchor(helper, ANCHOR, team, 1);
        helper.runAfterDelay(5, () -> {
            helper.assertTrue(anchor.heldChunks().size() == 9, "nine chunks held");
            // Release happens when the block is replaced, so the checks run at once without
            // waiting for a tick.
            helper.setBlock(ANCHOR, Blocks.AIR.defaultBlockState());
            helper.assertTrue(!anchor.ticketHeld(), "breaking releases every chunk");
            helper.assertTrue(data(helper).load(team) == 0, "the team load is free again");

            var drops = GameTestSteps.drops(helper, ANCHOR, 1);
            var upgrades = MachineTestSupport.count(drops, MachineContent.ANCHOR_UPGRADE.get());
            helper.assertTrue(upgrades == 1, "the upgrade drops, got " + upgrades);
            // The drops are discarded so they do not linger in the test area.
            drops.forEach(Entity::discard);
            helper.succeed();
        });
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void anchorMenuButtonsShift(GameTestHelper helper) {
        var anchor = anchor(helper, ANCHOR, UUID.randomUUID(), 1);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The menu is built directly on the server side with container id 0, so clickMenuButton
        // can be driven without a client.
        var menu = new EnderAnchorMenu(0, player.getInventory(), anchor);

        // The click path the server runs, fed the way a GUI button arrives.
        helper.assertTrue(menu.clickMenuButton(player, AnchorArea.Shift.EAST.ordinal()),
                "the east arrow is a button");
        helper.assertTrue(anchor.area().offsetX() == 1, "one chunk east, was " + anchor.area());

        // One upgrade allows a single chunk of offset, so the second shift is
        // refused and the arrow stays off.
        menu.clickMenuButton(player, AnchorArea.Shift.EAST.ordinal());
        helper.assertTrue(anchor.area().offsetX() == 1, "the limit holds");
        helper.assertTrue(menu.area().equals(anchor.area()) && !menu.area().canShift(AnchorArea.Shift.EAST),
                "the GUI greys the east arrow");
        helper.assertTrue(menu.teamCap() == ServusFoundationConfig.maxLoadedChunksPerTeam(),
                "the GUI shows the cap");
        helper.assertTrue(menu.slots.get(0).mayPlace(new ItemStack(MachineContent.ANCHOR_UPGRADE.get())),
                "the first slot is an upgrade slot");
        helper.assertFalse(menu.slots.get(0).mayPlace(new ItemStack(ServusFoundationItems.SPEED_UPGRADE.get())),
                "no Speed Upgrade");
        helper.succeed();
    }

    @ServusGameTest(timeoutTicks = 20)
    public static void anchorDismantleKeepsUpgradesAndOffset(GameTestHelper helper) {
        var anchor = anchor(helper, ANCHOR, UUID.randomUUID(), 2);
        // Radius 2 with one step east gives offset 1, which the dismantled item must carry.
        anchor.shift(AnchorArea.Shift.EAST);

        // Shift-use dismantles into one tagged stack, nothing loose.
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setShiftKeyDown(true);
        // A sneaking mock player using the block dismantles it into one item stack instead of
        // breaking it normally.
        GameTestSteps.useCarrot(helper, player, ANCHOR, Direction.NORTH);
        helper.assertBlockNotPresent(MachineContent.ENDER_ANCHOR.get(), ANCHOR);
        var drops = GameTestSteps.drops(helper, ANCHOR, 1);
        helper.assertTrue(drops.stream().noneMatch(drop -> drop.getItem().is(MachineContent.ANCHOR_UPGRADE.get())),
                "no upgrade drops on its own");

        // The anchor item is taken from the drops; orElseThrow fails the test if the dismantle
        // produced none.
        var item = drops.stream().map(ItemEntity::getItem)
                .filter(stack -> stack.is(MachineContent.ENDER_ANCHOR_ITEM.get())).findFirst().orElseThrow();
        var again = ANCHOR.east(4);
        helper.setBlock(again, MachineContent.ENDER_ANCHOR.get().defaultBlockState());
        var placed = helper.getBlockEntity(again, EnderAnchorBlockEntity.class);
        // Applies the stack's stored block-entity data to the freshly placed anchor, the same step
        // that runs when a player places the item.
        BlockItem.updateCustomBlockEntityTag(helper.getLevel(), player, helper.absolutePos(again), item);
        helper.assertTrue(placed.upgrades().count() == 2, "the upgrades travel, got " + placed.upgrades().count());
        helper.assertTrue(placed.area().offsetX() == 1, "the offset travels, was " + placed.area());
        // The restored data brings upgrades and offset but no tickets, since those belonged to the
        // old position.
        helper.assertTrue(!placed.ticketHeld(), "a placed anchor holds no tickets of its old place");
        drops.forEach(Entity::discard);
        helper.succeed();
    }
}
