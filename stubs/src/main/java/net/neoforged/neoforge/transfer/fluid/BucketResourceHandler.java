// Stand-in for the bucket fluid handler NeoForge gives vanilla buckets: only what Servus calls.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

// One bucket holds exactly 1000 mB of water or lava; it is filled or emptied whole.
public final class BucketResourceHandler implements ResourceHandler<FluidResource> {
    public static final int BUCKET_VOLUME = 1000;

    private final ItemAccess access;

    private BucketResourceHandler(ItemAccess access) {
        this.access = access;
    }

    public static @Nullable BucketResourceHandler of(ItemAccess access) {
        Item item = access.getResource().getItem();
        boolean bucket = item == Items.BUCKET || item == Items.WATER_BUCKET || item == Items.LAVA_BUCKET;
        return bucket && access.getAmount() > 0 ? new BucketResourceHandler(access) : null;
    }

    private static Fluid fluidIn(Item item) {
        return item == Items.WATER_BUCKET ? Fluids.WATER : item == Items.LAVA_BUCKET ? Fluids.LAVA : Fluids.EMPTY;
    }

    /**
     * Only water and lava map to a filled bucket here; NeoForge gets a fluid's bucket from the
     * fluid itself, so it fills buckets with other fluids that have one, which this stub refuses.
     */
    private static @Nullable Item bucketFor(Fluid fluid) {
        return fluid == Fluids.WATER ? Items.WATER_BUCKET : fluid == Fluids.LAVA ? Items.LAVA_BUCKET : null;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public FluidResource getResource(int index) {
        Fluid fluid = fluidIn(access.getResource().getItem());
        return fluid == Fluids.EMPTY ? FluidResource.EMPTY : FluidResource.of(fluid);
    }

    @Override
    public long getAmountAsLong(int index) {
        return getResource(index).isEmpty() ? 0 : BUCKET_VOLUME;
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return BUCKET_VOLUME;
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        return resource.isEmpty() || bucketFor(resource.getFluid()) != null;
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (amount < BUCKET_VOLUME || resource.isEmpty() || access.getResource().getItem() != Items.BUCKET) return 0;
        Item filled = bucketFor(resource.getFluid());
        if (filled == null || !resource.equals(FluidResource.of(resource.getFluid()))) return 0;
        return access.exchange(ItemResource.of(filled), 1, transaction) == 1 ? BUCKET_VOLUME : 0;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (amount < BUCKET_VOLUME || resource.isEmpty() || !resource.equals(getResource(index))) return 0;
        return access.exchange(ItemResource.of(Items.BUCKET), 1, transaction) == 1 ? BUCKET_VOLUME : 0;
    }
}
