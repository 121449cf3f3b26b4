package io.github.velvonor.mc.servus.shuttles.shuttle;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * A shuttle's state as synced to clients: its planned path, the position as a
 * fractional index into it ({@code segment + progress}), the driving state, cargo,
 * lift, shuttle item, sight glass and lead.
 */
public record ShuttleView(
    List<BlockPos> path, int segment, float progress, Drive drive, ItemStack cargo,
    Optional<BlockPos> lift, ItemStack shuttle, Optional<SightGlass> glass,
    Optional<Lead> lead) {

    /** The sight glass contents: the fluid and its fill share. */
    public record SightGlass(FluidStack fluid, float share) {
        public static final StreamCodec<RegistryFriendlyByteBuf, SightGlass> STREAM_CODEC = StreamCodec.composite(
            FluidStack.STREAM_CODEC, SightGlass::fluid,
            ByteBufCodecs.FLOAT, SightGlass::share,
            SightGlass::new);
    }

    /**
     * The driving state. {@link #STILL} means all zero.
     *
     * @param speed   the current speed
     * @param top     the planned top speed
     * @param accel   the acceleration
     * @param corner  the corner value
     */
    public record Drive(float speed, float top, float accel, float corner) {
        public static final Drive STILL = new Drive(0, 0, 0, 0);

        public static final StreamCodec<RegistryFriendlyByteBuf, Drive> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, Drive::speed,
            ByteBufCodecs.FLOAT, Drive::top,
            ByteBufCodecs.FLOAT, Drive::accel,
            ByteBufCodecs.FLOAT, Drive::corner,
            Drive::new);
    }

    /** The lead: a position along it and a speed. */
    public record Lead(float at, float speed) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Lead> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, Lead::at,
            ByteBufCodecs.FLOAT, Lead::speed,
            Lead::new);
    }

    /**
     * Field order here is the wire order; reordering changes the encoding. The optional item codec
     * lets cargo and shuttle be empty.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShuttleView> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), ShuttleView::path,
        ByteBufCodecs.VAR_INT, ShuttleView::segment,
        ByteBufCodecs.FLOAT, ShuttleView::progress,
        Drive.STREAM_CODEC, ShuttleView::drive,
        ItemStack.OPTIONAL_STREAM_CODEC, ShuttleView::cargo,
        ByteBufCodecs.optional(BlockPos.STREAM_CODEC), ShuttleView::lift,
        ItemStack.OPTIONAL_STREAM_CODEC, ShuttleView::shuttle,
        ByteBufCodecs.optional(SightGlass.STREAM_CODEC), ShuttleView::glass,
        ByteBufCodecs.optional(Lead.STREAM_CODEC), ShuttleView::lead,
        ShuttleView::new);

    /**
     * Judged from the path alone, not from drive: a single-node path, or a 3-node path at segment
     * 2, is not moving.
     */
    public boolean moving() {
        return path.size() > 1 && segment < path.size() - 1;
    }
}
