package io.github.velvonor.mc.servus.shuttles.shuttle;

import io.github.velvonor.mc.servus.shuttles.shuttle.module.JobNeeds;

import net.minecraft.core.BlockPos;

/** Work at a field, for a shuttle with a harvester. */
public record FieldJob(int id, BlockPos head) implements ShuttleJob {
	@Override
	public JobNeeds needs() {
		// Only shuttles meeting the harvester need can take this job.
		return JobNeeds.HARVESTER;
	}
}
