package io.github.velvonor.mc.servus.foundation.logistics.tank;

import io.github.velvonor.mc.servus.foundation.graph.NodePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * An axis-aligned box of tank blocks, corners inclusive. Boxes are values: two boxes with the same
 * corners are equal, so a box can key a map.
 */
public record TankShape(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

	/** The box of one block. */
	public static TankShape single(NodePos pos) {
		return new TankShape(pos.x(), pos.y(), pos.z(), pos.x(), pos.y(), pos.z());
	}

	public static TankShape box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		return new TankShape(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/** Blocks along x. */
	public int width() {
		return maxX - minX + 1;
	}

	/** Blocks along y, that is the number of layers. */
	public int height() {
		return maxY - minY + 1;
	}

	/** Blocks along z. */
	public int depth() {
		return maxZ - minZ + 1;
	}

	public int blocksPerLayer() {
		return width() * depth();
	}

	public long volume() {
		return (long) blocksPerLayer() * height();
	}

	public boolean contains(NodePos pos) {
		return pos.x() >= minX && pos.x() <= maxX && pos.y() >= minY && pos.y() <= maxY
			&& pos.z() >= minZ && pos.z() <= maxZ;
	}

	/** The layer of {@code pos}, counted from 0 at the bottom. */
	public int layer(NodePos pos) {
		return pos.y() - minY;
	}

	/** The index of {@code pos} within its layer, x-major then z. */
	public int indexInLayer(NodePos pos) {
		return (pos.x() - minX) * depth() + (pos.z() - minZ);
	}

	/** Every block of the box, bottom layer first, each layer in indexInLayer order. */
	public Iterable<NodePos> positions() {
		List<NodePos> positions = new ArrayList<>((int) volume());
		for (int y = minY; y <= maxY; y++)
			for (int x = minX; x <= maxX; x++)
				for (int z = minZ; z <= maxZ; z++)
					positions.add(new NodePos(x, y, z));
		return positions;
	}

	/** The union of the two boxes, present only when they do not overlap and together fill a box. */
	public Optional<TankShape> mergeWith(TankShape other) {
		boolean overlap = minX <= other.maxX && other.minX <= maxX && minY <= other.maxY
			&& other.minY <= maxY && minZ <= other.maxZ && other.minZ <= maxZ;
		TankShape union = new TankShape(Math.min(minX, other.minX), Math.min(minY, other.minY),
			Math.min(minZ, other.minZ), Math.max(maxX, other.maxX), Math.max(maxY, other.maxY),
			Math.max(maxZ, other.maxZ));
		return !overlap && union.volume() == volume() + other.volume() ? Optional.of(union) : Optional.empty();
	}
}
