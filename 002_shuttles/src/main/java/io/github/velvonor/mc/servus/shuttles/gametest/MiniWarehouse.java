package io.github.velvonor.mc.servus.shuttles.gametest;

import io.github.velvonor.mc.servus.shuttles.controller.WarehouseControllerBlockEntity;
import io.github.velvonor.mc.servus.shuttles.garage.ShuttleGarageBlockEntity;
import io.github.velvonor.mc.servus.shuttles.network.WarehouseNetwork;
import io.github.velvonor.mc.servus.shuttles.rack.HeavyRackBlockEntity;
import io.github.velvonor.mc.servus.shuttles.registry.ServusShuttlesBlocks;
import io.github.velvonor.mc.servus.shuttles.station.InboundStationBlockEntity;
import io.github.velvonor.mc.servus.shuttles.terminal.StorageTerminalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A small warehouse to hang live tests off: three rails, a rack, a controller and a garage with
 * one shuttle, plus an optional terminal, packing station or inbound station. North is up:
 * <pre>
 *   R G C      rack, garage, controller
 *   = = =      rails, west to east from the origin
 *   . P I      packing station or terminal, inbound station
 * </pre>
 */
public final class MiniWarehouse {

    /** Ticks for one shuttle trip in the mini warehouse. */
    public static final int TRIP_TICKS = 120;

    /**
     * Rails sit at origin.east(0) to origin.east(2), under rack, garage and controller.
     */
    private static final int RAILS = 3;

    private final GameTestHelper helper;
    private final BlockPos origin;

    /**
     * Holds only the helper and the origin. Block entities are looked up again on every call, so
     * rack() finds a rack placed after the old one was removed.
     */
    private MiniWarehouse(GameTestHelper helper, BlockPos origin) {
        this.helper = helper;
        this.origin = origin;
    }

    /** A warehouse with one garage and no stock yet. */
    public static MiniWarehouse build(GameTestHelper helper, BlockPos origin) {
        // The default build includes the garage.
        return build(helper, origin, true);
    }

    /** Like {@link #build}, optionally without a garage. */
    public static MiniWarehouse build(GameTestHelper helper, BlockPos origin, boolean garage) {
        MiniWarehouse warehouse = new MiniWarehouse(helper, origin);

        // Rails on stone.
        for (int i = 0; i < RAILS; i++) {
            WarehouseFixtures.railOnStone(helper, warehouse.railPos(i));
        }
        // The rack faces south, onto the rails.
        WarehouseFixtures.rack(helper, warehouse.rackPos(), Direction.SOUTH);
        WarehouseFixtures.controller(helper, warehouse.controllerPos());
        if (garage) {
            warehouse.addGarage();
        }
        return warehouse;
    }

    /** Places the garage, facing north, with one shuttle. */
    public ShuttleGarageBlockEntity addGarage() {
        // The doorway is opposite FACING, so a north-facing garage opens south onto rail 1 at
        // origin.east().
        return WarehouseFixtures.garage(helper, garagePos(), Direction.NORTH, 1);
    }

    /** The mini warehouse with a storage terminal wired at the packing position. */
    public MiniWarehouse withTerminal() {
        TerminalWiring.place(helper, packingPos());
        return this;
    }

    /** The mini warehouse with a packing station block. */
    public MiniWarehouse withPackingStation() {
        helper.setBlock(packingPos(), ServusShuttlesBlocks.PACKING_STATION.get().defaultBlockState());
        return this;
    }

    /** The mini warehouse with an inbound station. */
    public InboundStationBlockEntity withInbound() {
        return WarehouseFixtures.inbound(helper, inboundPos(), Direction.SOUTH);
    }

    /**
     * A controller with two rails below it, a rack west of each rail and a garage north of the
     * first rail. Returns the racks' positions.
     */
    public static List<BlockPos> under(GameTestHelper helper, BlockPos controller) {
        WarehouseFixtures.controller(helper, controller);
        // The first rail is one block below the controller, and the second rail is south of the
        // first.
        BlockPos railA = controller.below();
        BlockPos railB = railA.south();
        WarehouseFixtures.rail(helper, railA);
        WarehouseFixtures.rail(helper, railB);
        // Each rack faces east, onto its rail.
        List<BlockPos> racks = List.of(railA.west(), railB.west());
        for (BlockPos rack : racks) {
            WarehouseFixtures.rack(helper, rack, Direction.EAST);
        }
        // Facing north puts the doorway south, onto railA.
        WarehouseFixtures.garage(helper, railA.north(), Direction.NORTH, 1);
        return racks;
    }

    /** Stocks the rack with the given stacks. */
    public MiniWarehouse stock(ItemStack... stacks) {
        WarehouseFixtures.stock(helper, rackPos(), stacks);
        return this;
    }

    /** Items stocked in the rack (not counting the shuttle's buffer or a station's). */
    public int rackCount(Item item) {
        return WarehouseFixtures.count(rack(), item);
    }

    /** A rail cell, west-most first. */
    public BlockPos railPos(int index) {
        // Index 0 is the origin itself. Cells are meant for indexes 0 to RAILS - 1.
        return origin.east(index);
    }

    public BlockPos rackPos() {
        return origin.north();
    }

    public BlockPos garagePos() {
        return origin.east().north();
    }

    public BlockPos controllerPos() {
        return origin.east(2).north();
    }

    public BlockPos packingPos() {
        return origin.east().south();
    }

    public BlockPos terminalPos() {
        // The terminal's position is derived from the packing position by TerminalWiring, not
        // stored here.
        return TerminalWiring.terminalPos(packingPos());
    }

    public BlockPos inboundPos() {
        return origin.east(2).south();
    }

    public HeavyRackBlockEntity rack() {
        return helper.getBlockEntity(rackPos(), HeavyRackBlockEntity.class);
    }

    public ShuttleGarageBlockEntity garage() {
        return helper.getBlockEntity(garagePos(), ShuttleGarageBlockEntity.class);
    }

    public StorageTerminalBlockEntity terminal() {
        return TerminalWiring.at(helper, packingPos());
    }

    public WarehouseControllerBlockEntity controller() {
        return helper.getBlockEntity(controllerPos(), WarehouseControllerBlockEntity.class);
    }

    public WarehouseNetwork network() {
        // Throws if the controller has no network.
        return controller().network().orElseThrow();
    }
}
