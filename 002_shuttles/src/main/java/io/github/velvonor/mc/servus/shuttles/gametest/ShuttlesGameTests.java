/*
 * Keeps a single constant that gathers the game test classes into one fixed list; the class holds
 * no other state and cannot be instantiated from outside.
 */
package io.github.velvonor.mc.servus.shuttles.gametest;

import java.util.List;

/** Every Shuttles test class. */
public final class ShuttlesGameTests {

    /**
     * List.of builds an unmodifiable list that keeps the order written here and throws if any
     * element is null, so a test class is added only by editing this literal. The order is not
     * strictly alphabetical: FleetPersistenceGameTests sits before FieldLookGameTests, and the
     * Field supply, lock and level classes come after SpreaderGameTests.
     */
    public static final List<Class<?>> CLASSES = List.of(
            AdapterOrderGameTests.class,
            AdjacentDataGameTests.class,
            BlockStyleGameTests.class,
            ChainHandoffGameTests.class,
            ControllerSiteGameTests.class,
            ControllerWirelessGameTests.class,
            CpuBufferGameTests.class,
            CraftingCpuGameTests.class,
            CraftingStationGameTests.class,
            DataBandwidthGameTests.class,
            DataCableGameTests.class,
            DataPacketGameTests.class,
            ElevatorGameTests.class,
            FieldGameTests.class,
            FleetPersistenceGameTests.class,
            FieldLookGameTests.class,
            FluidGantryGameTests.class,
            GantryTankGameTests.class,
            GantryNetworkGameTests.class,
            GantryMenuGameTests.class,
            GarageDoorwayGameTests.class,
            GaragePlacementGameTests.class,
            HarvesterGameTests.class,
            HeavyRackGameTests.class,
            LeftoverGameTests.class,
            MiniWarehouseGameTests.class,
            OrderGridGameTests.class,
            PotatoStorageGameTests.class,
            PacketInletGameTests.class,
            PackingStationGameTests.class,
            PutAwayRankGameTests.class,
            PatternGameTests.class,
            PatternResultGameTests.class,
            PersistGameTests.class,
            PipeAccessGameTests.class,
            ProductionTerminalGameTests.class,
            RackDockGameTests.class,
            RailCorrosionGameTests.class,
            RailLookGameTests.class,
            RailPlacementGameTests.class,
            ShuttleCornerGameTests.class,
            ShuttleGameTests.class,
            ShuttleModuleGameTests.class,
            ShuttleNumberGameTests.class,
            ShuttleTrafficGameTests.class,
            SiteWakeGameTests.class,
            SlotLockGameTests.class,
            SpreaderGameTests.class,
            FieldSupplyGameTests.class,
            FieldLockGameTests.class,
            FieldLevelGameTests.class,
            StationGameTests.class,
            StationHandsGameTests.class,
            StationRailGameTests.class,
            StorageFillGameTests.class,
            StorageTerminalRowsGameTests.class,
            TankerGameTests.class,
            TankerRunGameTests.class,
            TankerLampGameTests.class,
            TankerRestockGameTests.class,
            TerminalCableGameTests.class,
            TerminalCraftGameTests.class,
            TerminalRequestGameTests.class,
            TerminalSpeedGameTests.class,
            WarehouseLinkGameTests.class,
            WarehousePowerGameTests.class,
            ZoneGameTests.class);

    /**
     * Private and empty, so no code outside the class can create an instance; only the static list
     * is meant to be used.
     */
    private ShuttlesGameTests() {
    }
}
