/*
 * Declares the block capabilities this layer looks up per side: each pairs a payload interface
 * with a Direction context and an identifier in the servus_foundation namespace. One private
 * helper builds all of them. As static finals, each capability is created once when the class
 * initializes, and every caller shares that instance.
 */
package io.github.velvonor.mc.servus.foundation.production;

import io.github.velvonor.mc.servus.foundation.drive.Drivable;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class ServusFoundationCapabilities {
    /**
     * Callers query with the side they approach from as the Direction context.
     */
    public static final BlockCapability<ProductionProvider, Direction> PRODUCTION =
            sided("production", ProductionProvider.class);

    public static final BlockCapability<StockProvider, Direction> STOCK_PROVIDER =
            sided("stock_provider", StockProvider.class);
    public static final BlockCapability<StockSink, Direction> STOCK_SINK =
            sided("stock_sink", StockSink.class);

    public static final BlockCapability<DataLink, Direction> DATA_LINK =
            sided("data_link", DataLink.class);
    public static final BlockCapability<ItemSupplier, Direction> SUPPLIER =
            sided("supplier", ItemSupplier.class);
    public static final BlockCapability<UpkeepHolder, Direction> UPKEEP =
            sided("upkeep", UpkeepHolder.class);
    public static final BlockCapability<TransferGate, Direction> TRANSFER_GATE =
            sided("transfer_gate", TransferGate.class);
    public static final BlockCapability<Drivable, Direction> DRIVE =
            sided("drive", Drivable.class);

    // Packet inlet: the per-side item handler a block exposes for incoming packets.
    public static final BlockCapability<ResourceHandler<ItemResource>, Direction> PACKET_INLET =
            sided("packet_inlet", ResourceHandler.asClass());

    /**
     * Holds only constants, so it is never instantiated.
     */
    private ServusFoundationCapabilities() {
    }

    /**
     * The name string becomes the identifier's path, so renaming one changes the identifier the
     * capability is known by.
     */
    private static <T> BlockCapability<T, Direction> sided(String name, Class<T> type) {
        return BlockCapability.createSided(Identifier.fromNamespaceAndPath("servus_foundation", name), type);
    }
}
