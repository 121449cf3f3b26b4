package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.foundation.block.ConnectableBlock;
import io.github.velvonor.mc.servus.foundation.gametest.GameTestSteps;
import io.github.velvonor.mc.servus.foundation.gametest.ServusGameTest;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.registry.ServusFoundationItems;
import io.github.velvonor.mc.servus.foundation.transfer.Transfer;
import io.github.velvonor.mc.servus.shuttles.gantry.FluidGantryBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gantry.GantryMode;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/// Tests for the fluid gantry: pipe handlers on its legs depending on the
/// mode, buckets used at the beam, capacity upgrades of its two tanks and
/// the duct next to it.
public final class GantryTankGameTests {

    /**
     * The legs sit one block west and east of this rail block, and the beam sits directly above
     * it.
     */
    private static final BlockPos RAIL = new BlockPos(4, 1, 4);

    private GantryTankGameTests() {}

    /// Lays a rail along z and places a fluid gantry on it.
    private static FluidGantryBlockEntity gantry(GameTestHelper helper) {
        // Only the x of RAIL goes to the rail helper, so the rail and the gantry share that
        // column.
        GantryFixtures.railAlongZ(helper, RAIL.getX(), 2, 6);
        return GantryFixtures.place(helper, RAIL);
    }

    private static List<BlockPos> legs() {
        // Both legs, each as its lower and its upper block: the west pair first, then the east
        // pair.
        return List.of(RAIL.west(), RAIL.west().above(), RAIL.east(), RAIL.east().above());
    }

    private static ResourceHandler<FluidResource> handlerAt(GameTestHelper helper, BlockPos pos,
            Direction side) {
        return helper.getLevel().getCapability(Capabilities.Fluid.BLOCK, helper.absolutePos(pos), side);
    }

    /// Right-clicks the beam with what the player holds in the main hand
    /// and returns what the hand holds afterwards.
    private static ItemStack useOnBeam(GameTestHelper helper, Player player) {
        BlockPos beam = helper.absolutePos(RAIL.above());
        // The hit lands at the beam's centre and reports the north face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(beam), Direction.NORTH, beam, false);
        // The block state's use handler is called directly and its result is ignored. The checks
        // look only at the tanks and the hand.
        helper.getLevel().getBlockState(beam).useItemOn(
                player.getItemInHand(InteractionHand.MAIN_HAND), helper.getLevel(), player,
                InteractionHand.MAIN_HAND, hit);
        // The hand is read again because the use may put a different stack there, such as an empty
        // bucket in place of a full one.
        return player.getItemInHand(InteractionHand.MAIN_HAND);
    }

    private static Player holding(GameTestHelper helper, ItemStack stack) {
        // A survival player, so the hand shows the item exchange a normal player gets.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player;
    }

    /// In Storage nothing opens up: pipes meeting the legs find no
    /// handler, and the beam offers no pipe connection at all.
    @ServusGameTest
    public static void storageGantryHasNoFluidHandler(GameTestHelper helper) {
        gantry(helper);
        for (BlockPos leg : legs()) {
            for (Direction side : Direction.values()) {
                // All six sides of every leg are checked, so no face offers a handler.
                helper.assertTrue(handlerAt(helper, leg, side) == null, "no handler at " + leg + " " + side);
            }
        }
        // The beam is checked from above only.
        helper.assertTrue(handlerAt(helper, RAIL.above(), Direction.UP) == null, "the beam takes no pipes");
        helper.succeed();
    }

    /// A pipe on the Import leg fills only the tank locked to that fluid,
    /// and an Import gantry never gives fluid back at pipes.
    @ServusGameTest
    public static void importGantryFilledByPipeGivesNothingBack(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        // Tank 1 is locked and tank 0 is left free, so which tank fills shows that routing follows
        // the lock.
        gantry.setLock(1, Fluids.WATER);
        gantry.setMode(GantryMode.IMPORT);
        // This is the outward face of the upper west leg.
        ResourceHandler<FluidResource> pipe = handlerAt(helper, RAIL.west().above(), Direction.WEST);
        helper.assertTrue(pipe != null, "an Import gantry has a handler on its legs");
        // Passing false commits the fill, which the next assertion confirms by reading the amount
        // back from the tank.
        int filled = Transfer.fill(pipe, new FluidStack(Fluids.WATER, 4000), false);
        helper.assertTrue(filled == 4000, "the pipe put in 4000 mB, took " + filled);
        helper.assertTrue(gantry.tank(1).getFluidAmount() == 4000 && gantry.tank(0).isEmpty(),
                "the water went to the tank locked to it");
        // A drain that returns nothing must also leave the tank at 4000, which is checked next.
        helper.assertTrue(Transfer.drain(pipe, 1000, false).isEmpty(), "an Import gantry gives nothing back");
        helper.assertTrue(gantry.tank(1).getFluidAmount() == 4000, "the water stays");
        helper.succeed();
    }

    /// A pipe on an Export leg drains the gantry but cannot fill it.
    @ServusGameTest
    public static void exportGantryDrainedByPipeTakesNothing(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        // The tank is filled directly, before the mode is set, so the pipe handler plays no part
        // in stocking it.
        gantry.tank(0).fill(new FluidStack(Fluids.WATER, 3000), false);
        gantry.setMode(GantryMode.EXPORT);
        // This is the outward face of the lower east leg.
        ResourceHandler<FluidResource> pipe = handlerAt(helper, RAIL.east(), Direction.EAST);
        helper.assertTrue(pipe != null, "an Export gantry has a handler on its legs");
        FluidStack drained = Transfer.drain(pipe, 1000, false);
        helper.assertTrue(drained.is(Fluids.WATER) && drained.getAmount() == 1000,
                "the pipe drained 1000 mB of water");
        helper.assertTrue(Transfer.fill(pipe, new FluidStack(Fluids.WATER, 1000), false) == 0,
                "an Export gantry takes nothing");
        // 3000 stocked minus 1000 drained leaves 2000; the refused fill added nothing.
        helper.assertTrue(gantry.tank(0).getFluidAmount() == 2000,
                "2000 mB are left, got " + gantry.tank(0).getFluidAmount());
        helper.succeed();
    }

    /// A water bucket goes into the tank locked to water, even when the
    /// other tank already holds water.
    @ServusGameTest
    public static void bucketFillsStorageGantryByLock(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        gantry.setLock(0, Fluids.WATER);
        // Tank 1 already holds water but has no lock. The bucket must still pick tank 0, which is
        // locked and empty.
        gantry.tank(1).fill(new FluidStack(Fluids.WATER, 500), false);
        ItemStack after = useOnBeam(helper, holding(helper, new ItemStack(Items.WATER_BUCKET)));
        // One bucket is 1000 mB.
        helper.assertTrue(gantry.tank(0).getFluidAmount() == 1000,
                "the left tank holds 1000 mB, got " + gantry.tank(0).getFluidAmount());
        helper.assertTrue(gantry.tank(1).getFluidAmount() == 500, "the right tank is unchanged");
        helper.assertTrue(after.is(Items.BUCKET), "the player holds an empty bucket");
        helper.succeed();
    }

    /// The lock in both tanks refuses the bucket cleanly: nothing went in,
    /// the bucket stays in the hand.
    @ServusGameTest
    public static void bucketRefusedByLock(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        gantry.setLock(0, Fluids.WATER);
        // With both tanks locked to water, no tank can take lava.
        gantry.setLock(1, Fluids.WATER);
        ItemStack after = useOnBeam(helper, holding(helper, new ItemStack(Items.LAVA_BUCKET)));
        helper.assertTrue(gantry.tank(0).isEmpty() && gantry.tank(1).isEmpty(), "nothing went in");
        helper.assertTrue(after.is(Items.LAVA_BUCKET), "the player keeps the lava bucket");
        helper.succeed();
    }

    /// An empty bucket collects from the beam; only the amount the full
    /// bucket holds comes out.
    @ServusGameTest
    public static void emptyBucketFillsFromGantry(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        // 2000 stocked minus the 1000 one bucket takes leaves 1000.
        gantry.tank(1).fill(new FluidStack(Fluids.WATER, 2000), false);
        ItemStack after = useOnBeam(helper, holding(helper, new ItemStack(Items.BUCKET)));
        helper.assertTrue(after.is(Items.WATER_BUCKET), "the player holds a water bucket");
        helper.assertTrue(gantry.tank(1).getFluidAmount() == 1000,
                "1000 mB are left, got " + gantry.tank(1).getFluidAmount());
        helper.succeed();
    }

    /// Capacity upgrades grow both tanks at once.
    @ServusGameTest
    public static void capacityUpgradeGrowsBothTanks(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        // The base capacity is 16000 mB per tank.
        helper.assertTrue(gantry.tank(0).getCapacity() == 16000, "16000 mB without upgrades");
        gantry.upgrades().setStackInSlot(0, new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()));
        // Two upgrades give 48000, three times the base of 16000.
        gantry.upgrades().setStackInSlot(3, new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()));
        helper.assertTrue(gantry.tank(0).getCapacity() == 48000 && gantry.tank(1).getCapacity() == 48000,
                "both tanks hold 48000 mB, got " + gantry.tank(0).getCapacity() + " and "
                        + gantry.tank(1).getCapacity());
        // the grown capacity is usable: the right tank takes 48000 mB
        int filled = gantry.tank(1).fill(new FluidStack(Fluids.WATER, 50000), false);
        // 50000 is offered, so a fill capped at 48000 shows that the limit is real.
        helper.assertTrue(filled == 48000, "the right tank takes 48000 mB, took " + filled);
        helper.succeed();
    }

    /// Removing an upgrade is refused while a tank holds more than the
    /// capacity without it can take.
    @ServusGameTest
    public static void upgradeRemovalRefusedWhenFull(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        gantry.upgrades().setStackInSlot(0, new ItemStack(ServusFoundationItems.CAPACITY_UPGRADE.get()));
        // 20000 mB fits only because the upgrade raised the capacity above 16000.
        gantry.tank(0).fill(new FluidStack(Fluids.WATER, 20000), false);
        helper.assertTrue(!gantry.canRemoveUpgrade(), "20000 mB would not fit into 16000");
        gantry.tank(0).drain(4000, false);
        // 20000 minus 4000 leaves exactly 16000, so an amount equal to the base capacity still
        // allows removal.
        helper.assertTrue(gantry.canRemoveUpgrade(), "16000 mB fit exactly");
        helper.succeed();
    }

    /// Water in one tank, lock on the other: no tank takes lava, neither
    /// directly nor through the manual handler.
    @ServusGameTest
    public static void lavaRefusedByWaterTank(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        gantry.tank(0).fill(new FluidStack(Fluids.WATER, 1000), false);
        // Tank 0 has no lock; the water in it is enough to make it refuse lava.
        helper.assertTrue(gantry.tank(0).fill(new FluidStack(Fluids.LAVA, 1000), false) == 0,
                "the water tank takes no lava");
        gantry.setLock(1, Fluids.WATER);
        // The manual handler reaches both tanks, so both must refuse for the result to be 0.
        helper.assertTrue(Transfer.fill(gantry.manualHandler(), new FluidStack(Fluids.LAVA, 1000), false) == 0,
                "no tank takes lava: one holds water, the other is locked to water");
        helper.succeed();
    }

    /// A fluid duct beside the east leg connects toward the gantry exactly
    /// while the gantry imports.
    @ServusGameTest(timeoutTicks = 60)
    public static void ductArmFollowsTheMode(GameTestHelper helper) {
        FluidGantryBlockEntity gantry = gantry(helper);
        // Two blocks east of the rail and one up puts the duct next to the upper east leg, with
        // its west side facing that leg.
        BlockPos duct = RAIL.east(2).above();
        GameTestSteps.duct(helper, duct, new Line[] {Line.FLUID});
        // Two ticks pass between each change and its check, giving the duct time to update its
        // connections. The 60-tick timeout covers the three waits.
        helper.runAfterDelay(2, () -> {
            // A freshly placed gantry gives the duct nothing to connect to.
            helper.assertBlockProperty(duct, ConnectableBlock.WEST, false);
            gantry.setMode(GantryMode.IMPORT);
            helper.runAfterDelay(2, () -> {
                helper.assertBlockProperty(duct, ConnectableBlock.WEST, true);
                // Switching back to Storage must remove the arm again.
                gantry.setMode(GantryMode.STORAGE);
                helper.runAfterDelay(2, () -> {
                    helper.assertBlockProperty(duct, ConnectableBlock.WEST, false);
                    helper.succeed();
                });
            });
        });
    }
}
