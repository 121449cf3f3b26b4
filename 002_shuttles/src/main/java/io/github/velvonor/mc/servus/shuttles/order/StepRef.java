/*
 * Writes a step reference to NBT and reads it back. A tag without a readable Cpu position loads as
 * empty, while a missing Order or Step defaults to 0.
 */
package io.github.velvonor.mc.servus.shuttles.order;

import io.github.velvonor.mc.servus.foundation.save.ValueIo;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** A step's identity: its CPU position, order index and step index. */
public record StepRef(BlockPos cpu, int order, int step) {
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.put("Cpu", ValueIo.posTag(cpu));
		tag.putInt("Order", order);
		tag.putInt("Step", step);
		return tag;
	}

	public static Optional<StepRef> load(CompoundTag tag) {
		return ValueIo.readPos(tag, "Cpu").map(cpu -> new StepRef(cpu,
				tag.getIntOr("Order", 0), tag.getIntOr("Step", 0)));
	}
}
