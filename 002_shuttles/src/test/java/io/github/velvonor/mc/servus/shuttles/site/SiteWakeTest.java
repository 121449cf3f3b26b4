/*
 * Checks how a warehouse controller acts as a named site that can keep its chunk loaded. A
 * controller placed by a player is recorded in SiteRegistry with that player as its team. A wake
 * request then succeeds with one forced chunk, and the wake ends once the grace period runs out;
 * the controller's ACTIVITY lamp follows the wake. Without an owner or without the anchor upgrade,
 * the request returns a reason instead of waking. Stopping the server clears both the wake status
 * and the player's registration in EnderAnchorData.
 */
package io.github.velvonor.mc.servus.shuttles.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.anchor.EnderAnchorData;
import io.github.velvonor.mc.servus.shuttles.ShuttlesWorld;
import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.gametest.WarehouseFixtures;
import io.github.velvonor.mc.servus.shuttles.network.StorageNodeBlocks;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesItems;
import io.github.velvonor.mc.servus.shuttles.stats.ShuttlesStatsManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SiteWakeTest {
    /**
     * All three tests put the controller at this position and look it up here in the registry, the
     * wake status and the lamp.
     */
    private static final BlockPos AT = new BlockPos(4, 1, 4);

    /**
     * Reads the controller's ACTIVITY property, which is WORKING while the site is awake and IDLE
     * after the wake ends.
     */
    private static StorageNodeBlocks.Activity lamp(ShuttlesWorld world) {
        return world.level.getBlockState(AT).getValue(StorageNodeBlocks.ACTIVITY);
    }

    @Test
    void placedControllerIsASiteOfItsPlacerThatWakesItsChunkUntilTheGraceRunsOut() {
        ShuttlesWorld world = new ShuttlesWorld();
        ShuttlesWorld.TestPlayer player = world.player(AT);
        WarehouseControllerBlockEntity controller = WarehouseFixtures.placeController(world.helper, AT, player,
                new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()));
        // Energy and the anchor upgrade in slot 0 are both set before the wake request, which must
        // succeed here.
        controller.setEnergy(100_000);
        controller.upgrades().insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        controller.setSiteName("Outpost");
        SiteRecord site = SiteRegistry.of(world.level).site(world.level.dimension(), AT).orElseThrow();
        assertEquals("Outpost", site.name());
        // The site's team is the UUID of the player who placed the controller, wrapped in an
        // Optional.
        assertEquals(Optional.of(player.getUUID()), site.team());

        SiteWakes.Status woken = SiteWakes.request(world.level, AT).orElseThrow();
        assertTrue(woken.awake());
        // forced is 1 because the wake keeps the controller's own chunk loaded.
        assertEquals(1, woken.forced());
        assertEquals(StorageNodeBlocks.Activity.WORKING, lamp(world));
        // Forty ticks past the grace period give the wake time to expire, after which status
        // returns empty and the lamp is back to IDLE.
        world.tick(ShuttlesStatsManager.INSTANCE.wakeGraceTicks() + 40);
        assertTrue(SiteWakes.status(world.level.dimension(), AT).isEmpty());
        assertEquals(StorageNodeBlocks.Activity.IDLE, lamp(world));
    }

    @Test
    void siteWithoutAnOwnerOrWithoutAnUpgradeStaysAsleep() {
        ShuttlesWorld world = new ShuttlesWorld();
        // WarehouseFixtures.controller places a controller without a player, so it has no team and
        // the request reports NO_OWNER even though the upgrade is present.
        WarehouseControllerBlockEntity controller = WarehouseFixtures.controller(world.helper, AT);
        controller.upgrades().insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        SiteWakes.Status ownerless = SiteWakes.request(world.level, AT).orElseThrow();
        assertFalse(ownerless.awake());
        assertEquals(WakeAllowance.Reason.NO_OWNER, ownerless.reason());

        controller.setTeam(java.util.UUID.randomUUID());
        // Setting a team and then taking all the upgrades turns the refusal from NO_OWNER into
        // NO_UPGRADE. forced stays 0 because the site never woke.
        controller.upgrades().takeAll();
        assertEquals(WakeAllowance.Reason.NO_UPGRADE, SiteWakes.request(world.level, AT).orElseThrow().reason());
        assertEquals(0, SiteWakes.request(world.level, AT).orElseThrow().forced());
    }

    @Test
    void stoppingTheServerReleasesAnAwakeSite() {
        // This test builds the world on its own MinecraftServer, so the server can be stopped here
        // without affecting other tests.
        ShuttlesWorld world = new ShuttlesWorld(new MinecraftServer());
        ShuttlesWorld.TestPlayer player = world.player(AT);
        WarehouseControllerBlockEntity controller = WarehouseFixtures.placeController(world.helper, AT, player,
                new ItemStack(ServusShuttlesItems.WAREHOUSE_CONTROLLER.get()));
        controller.setEnergy(100_000);
        controller.upgrades().insertItem(0, new ItemStack(MachineContent.ANCHOR_UPGRADE.get()), false);
        assertTrue(SiteWakes.request(world.level, AT).orElseThrow().awake());
        EnderAnchorData anchors = EnderAnchorData.get(world.level.getServer());
        // While the site is awake, EnderAnchorData holds a registration for the placer at this
        // position.
        assertTrue(anchors.isRegistered(player.getUUID(), world.level, AT));

        // Stopping the server must release the wake and remove the anchor registration that was
        // checked just above.
        world.level.getServer().stopServer();

        assertTrue(SiteWakes.status(world.level.dimension(), AT).isEmpty());
        assertFalse(anchors.isRegistered(player.getUUID(), world.level, AT));
    }
}
