package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;

import net.minecraft.core.BlockPos;

/** Fertilizing a field, for a shuttle with a spreader. */
public record FertilizeJob(int id, BlockPos head) implements ShuttleJob {
	@Override
	public JobNeeds needs() {
		// Only shuttles meeting the spreader need can take this job.
		return JobNeeds.SPREADER;
	}
}
