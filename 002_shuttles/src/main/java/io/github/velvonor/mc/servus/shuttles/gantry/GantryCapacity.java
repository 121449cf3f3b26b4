package io.github.velvonor.mc.servus.shuttles.gantry;

/**
 * Tank capacity of a gantry: a base amount plus a fixed amount per upgrade.
 */
public final class GantryCapacity {
	private GantryCapacity() {
	}

	public static int capacity(int base, int perUpgrade, int upgrades) {
		// Negative inputs count as zero and the sum is taken in long. With base 1000, perUpgrade
		// 2000 and 3 upgrades, the capacity is 7000. Oversized results clamp to Integer.MAX_VALUE.
		long capacity = (long) Math.max(0, base) + (long) Math.max(0, perUpgrade) * Math.max(0, upgrades);
		return (int) Math.min(Integer.MAX_VALUE, capacity);
	}

	/**
	 * An upgrade can only come out when the fullest tank still fits into the capacity left
	 * without it.
	 */
	public static boolean canRemoveUpgrade(int base, int perUpgrade, int upgrades, int largestAmount) {
		// With no upgrades this is always false. With base 1000, perUpgrade 2000, 2 upgrades and a
		// fullest tank of 3000, it is true.
		return upgrades > 0 && largestAmount <= capacity(base, perUpgrade, upgrades - 1);
	}
}
