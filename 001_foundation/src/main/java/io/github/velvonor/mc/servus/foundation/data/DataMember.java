package io.github.velvonor.mc.servus.foundation.data;

import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A block that touches data cables, with the roles it holds there.
 *
 * @param pos   the touching block
 * @param roles the roles the block holds
 */
public record DataMember(BlockPos pos, Set<DataRole> roles) {

	/**
	 * Checks the roles set exactly as it was passed to the record.
	 */
	public boolean has(DataRole role) {
		return roles.contains(role);
	}
}
