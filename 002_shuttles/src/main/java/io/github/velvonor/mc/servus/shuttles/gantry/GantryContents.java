/*
 * Bundles both tanks' fluids, their optional locks, the mode, the upgrade count and each tank's
 * keep amount into one value, with a codec for saved data and a stream codec for the network.
 * Per-tank accessors turn an index into the left or right field. Equality and hashing compare the
 * fluid stacks by fluid, components and amount, and isEmpty relies on that equality against EMPTY.
 */
package io.github.velvonor.mc.servus.shuttles.gantry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * What a gantry holds, as stored on its item and handed to the block entity on placement.
 */
public record GantryContents(FluidStack left, FluidStack right, Optional<Identifier> leftLock,
	Optional<Identifier> rightLock, GantryMode mode, int upgrades, int leftKeep, int rightKeep) {
	/**
	 * Holds the same fallback values the codec uses for missing fields, so saved data with no
	 * fields decodes to a value equal to EMPTY.
	 */
	public static final GantryContents EMPTY = new GantryContents(FluidStack.EMPTY, FluidStack.EMPTY, Optional.empty(),
		Optional.empty(), GantryMode.STORAGE, 0, 0, 0);

	/**
	 * Every field is optional, and the lock fields stay Optional.empty when absent, so older or
	 * partial data still decodes.
	 */
	public static final Codec<GantryContents> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		FluidStack.OPTIONAL_CODEC.optionalFieldOf("left", FluidStack.EMPTY).forGetter(GantryContents::left),
		FluidStack.OPTIONAL_CODEC.optionalFieldOf("right", FluidStack.EMPTY).forGetter(GantryContents::right),
		Identifier.CODEC.optionalFieldOf("left_lock").forGetter(GantryContents::leftLock),
		Identifier.CODEC.optionalFieldOf("right_lock").forGetter(GantryContents::rightLock),
		GantryMode.CODEC.optionalFieldOf("mode", GantryMode.STORAGE).forGetter(GantryContents::mode),
		Codec.INT.optionalFieldOf("upgrades", 0).forGetter(GantryContents::upgrades),
		Codec.INT.optionalFieldOf("left_keep", 0).forGetter(GantryContents::leftKeep),
		Codec.INT.optionalFieldOf("right_keep", 0).forGetter(GantryContents::rightKeep))
		.apply(instance, GantryContents::new));

	/**
	 * The pairs must stay in the constructor's parameter order, because composite passes the
	 * decoded values to GantryContents::new by position.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, GantryContents> STREAM_CODEC = StreamCodec.composite(
		FluidStack.OPTIONAL_STREAM_CODEC, GantryContents::left,
		FluidStack.OPTIONAL_STREAM_CODEC, GantryContents::right,
		ByteBufCodecs.optional(Identifier.STREAM_CODEC), GantryContents::leftLock,
		ByteBufCodecs.optional(Identifier.STREAM_CODEC), GantryContents::rightLock,
		GantryMode.STREAM_CODEC, GantryContents::mode,
		ByteBufCodecs.VAR_INT, GantryContents::upgrades,
		ByteBufCodecs.VAR_INT, GantryContents::leftKeep,
		ByteBufCodecs.VAR_INT, GantryContents::rightKeep,
		GantryContents::new);

	/**
	 * Only index 0 gives the left tank; any other index, such as 1 or -1, reads the right one.
	 */
	public FluidStack tank(int tank) {
		return tank == 0 ? left : right;
	}

	public Optional<Identifier> lock(int tank) {
		return tank == 0 ? leftLock : rightLock;
	}

	public int keep(int tank) {
		return tank == 0 ? leftKeep : rightKeep;
	}

	/**
	 * True only when every field matches EMPTY, so a gantry with no fluid but one upgrade or a
	 * lock is not empty.
	 */
	public boolean isEmpty() {
		return equals(EMPTY);
	}

	/**
	 * Stacks are compared with FluidStack.matches, which checks fluid, components and amount
	 * together.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof GantryContents that && FluidStack.matches(left, that.left)
			&& FluidStack.matches(right, that.right) && leftLock.equals(that.leftLock)
			&& rightLock.equals(that.rightLock) && mode == that.mode && upgrades == that.upgrades
			&& leftKeep == that.leftKeep && rightKeep == that.rightKeep;
	}

	/**
	 * Hashes exactly what equals compares, so the two must be changed together.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(FluidStack.hashFluidAndComponents(left), left.getAmount(),
			FluidStack.hashFluidAndComponents(right), right.getAmount(),
			leftLock, rightLock, mode, upgrades, leftKeep, rightKeep);
	}
}
