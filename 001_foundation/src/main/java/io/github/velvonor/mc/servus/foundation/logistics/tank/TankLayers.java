package io.github.velvonor.mc.servus.foundation.logistics.tank;

/**
 * Spreads a box's fluid over its layers: lower layers fill first, and in a partly filled
 * layer the remainder goes to the lowest indices.
 */
public record TankLayers(int blocksPerLayer, int layers, int capacityPerBlock, long total) {

	public TankLayers {
		if (blocksPerLayer < 1 || layers < 1 || capacityPerBlock < 0)
			throw new IllegalArgumentException(
				"Invalid tank layout " + blocksPerLayer + "x" + layers + " at " + capacityPerBlock);
		// Total is clamped to 0 through full capacity.
		total = Math.max(0, Math.min(total, (long) blocksPerLayer * layers * capacityPerBlock));
	}

	public static TankLayers of(int blocksPerLayer, int layers, int capacityPerBlock, long total) {
		return new TankLayers(blocksPerLayer, layers, capacityPerBlock, total);
	}

	private long layerCapacity() {
		return (long) blocksPerLayer * capacityPerBlock;
	}

	public int fullLayers() {
		long perLayer = layerCapacity();
		// With zero capacity per block there are no full layers, and no division by zero.
		return perLayer == 0 ? 0 : (int) (total / perLayer);
	}

	/** The amount held by block {@code index} of {@code layer}. */
	public int amount(int layer, int index) {
		int full = fullLayers();
		if (layer < full)
			return capacityPerBlock;
		// Layers above the partly filled one hold nothing.
		if (layer > full)
			return 0;
		// Example: 4 blocks per layer at 1000, total 5002. One full layer, partial 1002, even 250,
		// remainder 2, so indices 0 and 1 hold 251 and indices 2 and 3 hold 250.
		long partial = total - full * layerCapacity();
		int even = (int) (partial / blocksPerLayer);
		int remainder = (int) (partial % blocksPerLayer);
		return even + (index < remainder ? 1 : 0);
	}
}
