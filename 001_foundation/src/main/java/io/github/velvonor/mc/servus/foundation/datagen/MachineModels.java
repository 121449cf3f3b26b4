package io.github.velvonor.mc.servus.foundation.datagen;

import io.github.velvonor.mc.servus.foundation.datagen.model.BlockModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.BlockStateProvider;
import io.github.velvonor.mc.servus.foundation.datagen.model.ConfiguredModel;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelBuilder;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelFile;
import io.github.velvonor.mc.servus.foundation.datagen.model.ModelRotations;
import io.github.velvonor.mc.servus.foundation.datagen.model.MultiPartBlockStateBuilder;
import io.github.velvonor.mc.servus.foundation.machine.MachineBlock;
import io.github.velvonor.mc.servus.foundation.machine.MachineContent;
import io.github.velvonor.mc.servus.foundation.machine.pump.BeamPumpBlock;
import io.github.velvonor.mc.servus.foundation.machine.pump.PumpBlock;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class MachineModels {

	private MachineModels() {
	}

	// ---------------------------------------------------------------- shared model plumbing

	/** A named `minecraft:block/block` parent: the base every hand-rolled element model starts from. */
	static BlockModelBuilder blockModel(BlockStateProvider provider, String name) {
		// Every hand-built element model here starts from this parent.
		return provider.models().withExistingParent(name, provider.mcLoc("block/block"));
	}

	/** A box with all six faces drawn: {@code sides} on the four sides, {@code ends} on the ±Y pair. */
	static ModelBuilder<BlockModelBuilder>.ElementBuilder box(BlockModelBuilder model, float[] b, float dy,
			String sides, String ends) {
		return box(model, b, dy, sides, ends, Set.of());
	}

	/**
	 * A box: {@code sides} on the four side faces, {@code ends} on the ±Y pair, and the faces in
	 * {@code skip} left out. Each face's UVs follow the box's footprint, so the texture lines up
	 * with where the face sits in the block.
	 */
	static ModelBuilder<BlockModelBuilder>.ElementBuilder box(BlockModelBuilder model, float[] b,
			float dy, String sides, String ends, Set<Direction> skip) {
		// dy moves only the geometry. The UVs below come from the unshifted b, so a raised box
		// shows the same part of the texture as it would at its base height.
		ModelBuilder<BlockModelBuilder>.ElementBuilder element = model.element()
				.from(b[0], b[1] + dy, b[2]).to(b[3], b[4] + dy, b[5]);
		// Shift each axis's range back into the 0..16 tile so no UV falls outside it.
		float[] x = fitted(b[0], b[3]);
		float[] y = fitted(b[1], b[4]);
		float[] z = fitted(b[2], b[5]);
		// NORTH and EAST run u from 16 down, and DOWN runs v from 16 down. This mirrors the
		// footprint so each face reads the right way from outside. For example, a box spanning x
		// 2..6 gets u 2..6 on SOUTH but u 10..14 on NORTH.
		Map<Direction, float[]> uvs = Map.of(
				Direction.DOWN,  new float[] { x[0], 16 - z[1], x[1], 16 - z[0] },
				Direction.UP,    new float[] { x[0], z[0], x[1], z[1] },
				Direction.NORTH, new float[] { 16 - x[1], 16 - y[1], 16 - x[0], 16 - y[0] },
				Direction.SOUTH, new float[] { x[0], 16 - y[1], x[1], 16 - y[0] },
				Direction.WEST,  new float[] { z[0], 16 - y[1], z[1], 16 - y[0] },
				Direction.EAST,  new float[] { 16 - z[1], 16 - y[1], 16 - z[0], 16 - y[0] });
		// A fixed face order keeps the generated model files identical from run to run. Map.of
		// iterates in no guaranteed order.
		for (Direction direction : FACE_ORDER) {
			if (skip.contains(direction)) {
				continue;
			}
			float[] uv = uvs.get(direction);
			// Only the two Y-axis faces take the ends texture; the four sides take the sides
			// texture.
			String texture = direction.getAxis() == Direction.Axis.Y ? ends : sides;
			element.face(direction).texture(texture).uvs(uv[0], uv[1], uv[2], uv[3]).end();
		}
		return element;
	}

	/** The order faces are added in, fixed rather than left to the map's iteration order. */
	private static final List<Direction> FACE_ORDER = List.of(
			Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

	/** Shifts {@code from..to} so it starts no lower than 0, or else ends no higher than 16. */
	private static float[] fitted(float from, float to) {
		// Only one shift is applied, chosen from the low end first. For example, -2..4 becomes
		// 0..6 and 12..20 becomes 8..16. A range longer than 16 cannot fit, so after lifting its
		// start to 0 its end stays above 16.
		float shift = from < 0 ? -from : to > 16 ? 16 - to : 0;
		return new float[] { from + shift, to + shift };
	}

	/** A thin rod along {@code rod}: a one-pixel strip of the texture on its sides and ends. */
	static void rod(BlockModelBuilder model, float[] rod, float dy, String texture) {
		// The sides sample a one-pixel-wide column and the ends sample a single pixel, so a thin
		// rod shows no stretched detail.
		model.element().from(rod[0], rod[1] + dy, rod[2]).to(rod[3], rod[4] + dy, rod[5])
				.allFaces((direction, face) -> face.texture(texture).uvs(7, 0, 8, 16))
				.face(Direction.UP).uvs(7, 7, 8, 8).end()
				.face(Direction.DOWN).uvs(7, 7, 8, 8).end();
	}

	static void twoBlockDisplay(BlockModelBuilder model) {
		// The GUI turns the model to show its front corner. The left hand in first person uses 225
		// so it mirrors the right hand's 45.
		display(model, ItemDisplayContext.GUI, 30, 225, 0.4f);
		display(model, ItemDisplayContext.GROUND, 0, 0, 0.2f);
		display(model, ItemDisplayContext.FIXED, 0, 0, 0.4f);
		display(model, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, 75, 45, 0.3f);
		display(model, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, 75, 45, 0.3f);
		display(model, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, 0, 45, 0.3f);
		display(model, ItemDisplayContext.FIRST_PERSON_LEFT_HAND, 0, 225, 0.3f);
	}

	private static void display(BlockModelBuilder model, ItemDisplayContext context, float rotX,
			float rotY, float scale) {
		// The model is lowered by 8 pixels times its scale, so the offset grows and shrinks with
		// the scale. For example, GUI at 0.4 moves it down 3.2 and the hands at 0.3 move it down
		// 2.4.
		model.transforms().transform(context).rotation(rotX, rotY, 0).translation(0, -8 * scale, 0)
				.scale(scale).end();
	}

	/** One multipart entry per stub side and size, shown on the lower half only. */
	static void pumpStubParts(BlockStateProvider provider, MultiPartBlockStateBuilder builder) {
		for (var entry : PumpBlock.STUBS.entrySet()) {
			// Sizes 1 and 2 must be values the stub property can hold, or the condition matches
			// nothing. Only the LOWER half shows stubs, so the upper half of the pump never draws
			// them.
			for (int size = 1; size <= 2; size++) {
				builder.part().modelFile(pumpStub(provider, entry.getKey(), size)).addModel()
						.condition(entry.getValue(), size)
						.condition(BeamPumpBlock.HALF, DoubleBlockHalf.LOWER)
						.end();
			}
		}
	}

	/** A stub box: the side texture around it, the top texture on the two faces along
	 * {@code direction}, and the face toward {@code direction} culled by its neighbour. */
	private static ModelFile pumpStub(BlockStateProvider provider, Direction direction, int size) {
		var model = blockModel(provider, "pump_stub_" + direction.getSerializedName() + "_" + size)
				.texture("particle", provider.modLoc("block/machine_side"))
				.texture("side", provider.modLoc("block/machine_side"))
				.texture("top", provider.modLoc("block/machine_top"));
		int[] box = PumpBlock.stubBox(direction, size);
		// UVs take the tile's centre, as wide as the stub.
		int lo = 8 - PumpBlock.stubRadius(size);
		int hi = 8 + PumpBlock.stubRadius(size);
		model.element().from(box[0], box[1], box[2]).to(box[3], box[4], box[5])
				.allFaces((face, faceBuilder) -> faceBuilder
						.texture(face != direction && face != direction.getOpposite() ? "#side" : "#top")
						.uvs(lo, lo, hi, hi))
				.face(direction).cullface(direction).end();
		return model;
	}

	// ---------------------------------------------------------------- crafted devices

	static void enderAnchor(BlockStateProvider provider) {
		Block block = MachineContent.ENDER_ANCHOR.get();
		Identifier side = provider.modLoc("block/ender_anchor_side");
		Identifier front = provider.modLoc("block/ender_anchor_front");
		var unlit = provider.models().orientable("ender_anchor", side, front,
				provider.modLoc("block/ender_anchor_top"));
		var lit = provider.models().orientable("ender_anchor_lit", side, front,
				provider.modLoc("block/ender_anchor_top_lit"));
		// LIT picks between the two models and FACING sets the Y rotation. Every state is covered.
		provider.getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder()
				.modelFile(state.getValue(MachineBlock.LIT) ? lit : unlit)
				.rotationY(ModelRotations.rotationY(state.getValue(MachineBlock.FACING))).build());
		// The item always uses the unlit model.
		provider.simpleBlockItem(block, unlit);
	}
}
