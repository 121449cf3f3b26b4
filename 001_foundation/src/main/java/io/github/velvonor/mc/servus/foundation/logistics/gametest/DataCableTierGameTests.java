/*
 * Game tests for data cable tiers on utility ducts: the rate and duplex flag of each tier, which
 * cable drops when a duct breaks, upgrading a duct in place with a better cable, and placing a new
 * duct beside it when the cable is lesser, equal or used while sneaking. Each test builds its
 * ducts with GameTestSteps.dataDuct, acts through item use or block destruction, and then asserts
 * either right away, after a short delay, or through succeedWhen. The use helper and the dropped
 * counter are shared by the tests below.
 */
package io.github.velvonor.mc.servus.foundation.logistics.gametest;

import io.github.velvonor.mc.servus.foundation.data.DataNetwork;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DataCableItem;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.UtilityDuctBlockEntity;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsBlocks;
import io.github.velvonor.mc.servus.foundation.logistics.registry.ServusLogisticsItems;
import io.github.velvonor.mc.servus.foundation.side.SideMode;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The {@linkplain DataCableItem data cable tiers}: rate, upgrading, and the never-downgrade rule. */
public final class DataCableTierGameTests {

    private static final String EMPTY = "empty_12x6x12";

    private DataCableTierGameTests() {}

    /** Right-clicks {@code item} on {@code face} of {@code pos}, as {@code player}. */
    private static void use(final GameTestHelper helper, final Player player, final Item item, final BlockPos pos, final Direction face) {
        // A fresh single-item stack is built on every call, so repeated uses within one test never
        // share a stack.
        GameTestSteps.useOn(helper, player, new ItemStack(item), pos, face);
    }

    /** The total of {@code item} dropped within reach of the structure. */
    private static int dropped(final GameTestHelper helper, final Item item) {
        // A one-block box at the structure origin grown by 16 in every direction, 33 blocks wide,
        // easily covers drops from ducts near (3,1,3); counts are summed per stack, because one
        // item entity can carry several items.
        final AABB area = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(16.0);
        return helper.getLevel()
                .getEntitiesOfClass(ItemEntity.class, area, entity -> entity.getItem().is(item))
                .stream()
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
    }

    /** Two ducts side by side, one data cable each: mixed tiers on one network. */
    @ServusGameTest(timeoutTicks = 40)
    public static void mixedTiersOneNetwork(final GameTestHelper helper) {
        // The two positions are east-west neighbours, so the base-tier and fast ducts can join
        // into one network.
        final UtilityDuctBlockEntity slow = GameTestSteps.dataDuct(helper, new BlockPos(3, 1, 3), ServusLogisticsItems.DATA_CABLE.get());
        final UtilityDuctBlockEntity fast = GameTestSteps.dataDuct(helper, new BlockPos(4, 1, 3), ServusLogisticsItems.FAST_DATA_CABLE.get());

        // succeedWhen reruns these checks on each tick until they all pass or the 40-tick timeout
        // ends, so the network may form on a later tick.
        helper.succeedWhen(() -> {
            final Optional<DataNetwork> a = slow.dataNetwork();
            final Optional<DataNetwork> b = fast.dataNetwork();
            // Compared with == rather than equals, so both ducts must return the very same network
            // object.
            helper.assertTrue(a.isPresent() && b.isPresent() && a.get() == b.get(), "both ducts share one data network");
            // Two cables, one per duct, whatever their tiers.
            helper.assertTrue(a.get().cables() == 2, "the network has two cables, got " + a.get().cables());
            // Exact double comparisons: the fast tier is 128 items per second and duplex, the base
            // tier 32 and simplex.
            helper.assertTrue(fast.dataTier().itemsPerSecond() == 128.0 && fast.dataTier().duplex(), "the fast duct is 128 duplex");
            helper.assertTrue(slow.dataTier().itemsPerSecond() == 32.0 && !slow.dataTier().duplex(), "the base duct is 32 simplex");
        });
    }

    /** A Fast Data Cable breaks and drops a Fast Data Cable. */
    @ServusGameTest(timeoutTicks = 40)
    public static void brokenFastDuctDropsFast(final GameTestHelper helper) {
        final BlockPos pos = new BlockPos(3, 1, 3);
        GameTestSteps.dataDuct(helper, pos, ServusLogisticsItems.FAST_DATA_CABLE.get());

        // The duct is broken two ticks after it is built, and the drops are counted one tick after
        // the break.
        helper.runAfterDelay(2L, () -> {
            helper.destroyBlock(pos);
            helper.runAfterDelay(1L, () -> {
                // Both counts are checked, so the drop must match the duct's tier rather than
                // defaulting to the base Data Cable.
                helper.assertTrue(dropped(helper, ServusLogisticsItems.FAST_DATA_CABLE.get()) == 1, "one Fast Data Cable drops");
                helper.assertTrue(dropped(helper, ServusLogisticsItems.DATA_CABLE.get()) == 0, "no Data Cable drops");
                helper.succeed();
            });
        });
    }

    /** Upgrading spends the player's cable: the item shrinks, the old one drops, side settings survive. */
    @ServusGameTest(timeoutTicks = 40)
    public static void upgradeCableDropsOld(final GameTestHelper helper) {
        // A survival-mode mock player, since the test expects the held cable count to fall by one.
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final BlockPos pos = new BlockPos(3, 1, 3);
        final UtilityDuctBlockEntity duct = GameTestSteps.dataDuct(helper, pos, ServusLogisticsItems.DATA_CABLE.get());
        // The east neighbour gives the duct a data arm to the east, and the disabled UP side is a
        // setting; both must outlast the upgrade.
        GameTestSteps.dataDuct(helper, pos.east(), ServusLogisticsItems.DATA_CABLE.get());
        duct.setMode(Line.DATA, Direction.UP, SideMode.DISABLED);

        // Three cables in hand, so a count of two afterwards shows exactly one was spent.
        final ItemStack held = new ItemStack(ServusLogisticsItems.FAST_DATA_CABLE.get(), 3);
        final BlockPos absolute = helper.absolutePos(pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // useOn is called directly with this held stack, so its count can be read afterwards; the
        // hit point is the centre of the north face, half a block north of the block centre.
        held.useOn(new UseOnContext(
                helper.getLevel(),
                player,
                InteractionHand.MAIN_HAND,
                held,
                new BlockHitResult(
                        Vec3.atCenterOf(absolute).relative(Direction.NORTH, 0.5),
                        Direction.NORTH,
                        absolute,
                        false)));

        // One tick later, the block entity is fetched again instead of reusing duct, in case the
        // upgrade replaced it.
        helper.runAfterDelay(1L, () -> {
            final UtilityDuctBlockEntity now = helper.getBlockEntity(pos, UtilityDuctBlockEntity.class);
            helper.assertTrue(now.dataTierId().equals(ServusLogisticsItems.FAST_DATA_CABLE.get().tierId()),
                    "the duct carries the Fast Data Cable line, got " + now.dataTierId());
            helper.assertTrue(held.getCount() == 2, "one Fast Data Cable is used up, holds " + held.getCount());
            helper.assertTrue(dropped(helper, ServusLogisticsItems.DATA_CABLE.get()) == 1, "one Data Cable drops");
            // No duct may appear on the clicked north side, so the upgrade changed the existing
            // duct instead of placing a new one.
            helper.assertBlockNotPresent(ServusLogisticsBlocks.UTILITY_DUCT.get(), pos.north());
            helper.assertTrue(now.hasArm(Line.DATA, Direction.EAST), "the link to the east duct stays");
            helper.assertTrue(now.mode(Line.DATA, Direction.UP) == SideMode.DISABLED, "the side setting stays");
            helper.succeed();
        });
    }

    /** A lesser cable on a better duct is not an upgrade: it places beside the duct, never replacing it. */
    @ServusGameTest(timeoutTicks = 40)
    public static void noDowngrade(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final BlockPos pos = new BlockPos(3, 1, 3);
        GameTestSteps.dataDuct(helper, pos, ServusLogisticsItems.FAST_DATA_CABLE.get());

        // A base cable on the east face of a fast duct, then a fast cable on its south face; the
        // test expects both to place new ducts at pos.east() and pos.south().
        use(helper, player, ServusLogisticsItems.DATA_CABLE.get(), pos, Direction.EAST);
        use(helper, player, ServusLogisticsItems.FAST_DATA_CABLE.get(), pos, Direction.SOUTH);

        helper.runAfterDelay(1L, () -> {
            final UtilityDuctBlockEntity now = helper.getBlockEntity(pos, UtilityDuctBlockEntity.class);
            helper.assertTrue(now.dataTierId().equals(ServusLogisticsItems.FAST_DATA_CABLE.get().tierId()),
                    "the duct keeps the Fast Data Cable line, got " + now.dataTierId());
            // No Fast Data Cable drops, which shows the fast duct was never replaced by either
            // use.
            helper.assertTrue(dropped(helper, ServusLogisticsItems.FAST_DATA_CABLE.get()) == 0, "nothing drops");
            helper.assertTrue(
                    helper.getBlockEntity(pos.east(), UtilityDuctBlockEntity.class).dataTierId()
                            .equals(ServusLogisticsItems.DATA_CABLE.get().tierId()),
                    "the Data Cable is placed beside it");
            helper.assertTrue(
                    helper.getBlockEntity(pos.south(), UtilityDuctBlockEntity.class).has(Line.DATA),
                    "an equal tier places a new duct beside it as well");
            helper.succeed();
        });
    }

    /** Sneak-using a cable on a data duct places a new duct beside it that keeps the used cable's tier. */
    @ServusGameTest(timeoutTicks = 40)
    public static void placedCableKeepsTier(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        GameTestSteps.dataDuct(helper, new BlockPos(3, 1, 3), ServusLogisticsItems.DATA_CABLE.get());

        // Sneaking while using a Duplex Data Cable on a base-tier duct; per the test's
        // description, this places a new duct rather than upgrading.
        player.setShiftKeyDown(true);
        use(helper, player, ServusLogisticsItems.DUPLEX_DATA_CABLE.get(), new BlockPos(3, 1, 3), Direction.EAST);
        // The new duct is read with no delay, so the placement must already have happened by the
        // time use returns.
        final UtilityDuctBlockEntity placed = helper.getBlockEntity(new BlockPos(4, 1, 3), UtilityDuctBlockEntity.class);
        helper.assertTrue(placed.has(Line.DATA), "the new duct carries the data line");
        helper.assertTrue(placed.dataTierId().equals(ServusLogisticsItems.DUPLEX_DATA_CABLE.get().tierId()),
                "the new duct is a Duplex Data Cable, got " + placed.dataTierId());
        helper.succeed();
    }
}
