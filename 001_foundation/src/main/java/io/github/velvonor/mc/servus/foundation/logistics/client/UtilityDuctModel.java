package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctModelData;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctParts;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctShapes;
import io.github.velvonor.mc.servus.foundation.logistics.duct.Line;
import io.github.velvonor.mc.servus.foundation.logistics.duct.PanelSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.DynamicBlockStateModel;
import net.neoforged.neoforge.client.model.quad.MutableQuad;
import net.neoforged.neoforge.model.data.ModelData;

/**
 * The duct's model, built per block from its model data.
 *
 * The {@link DuctModelData} lines mask selects the centre and arm pieces from {@link DuctParts};
 * endpoints add a ring to their arm.
 * When a data skin is set, data-line quads are moved to the skinned sibling texture.
 * Placed panels are added per face, see-through while panels are being revealed.
 * The particle icon is the centre piece's when the duct is more than an item line, else the base model's.
 */
public final class UtilityDuctModel implements DynamicBlockStateModel {
	/** Matches the data-line textures that can be reskinned. */
	private static final Pattern DATA_TEXTURE = Pattern.compile("block/duct_(?:[a-z]+_)*data(?:_[68])?");

	private final BlockStateModel base;
	/** Named duct pieces, keyed by their {@link DuctParts} names. */
	private final Map<String, BlockStateModelPart> parts;

	/** Reskinned quads per skin, keyed by the original quad. */
	private final Map<String, Map<BakedQuad, BakedQuad>> skinned = new ConcurrentHashMap<>();

	private final PanelQuads panelQuads = new PanelQuads();
	/** Builds the centre and arm quads from the named pieces. */
	private final DuctPoseQuads poseQuads;

	public UtilityDuctModel(BlockStateModel base, Map<String, BlockStateModelPart> parts) {
		this.base = base;
		this.parts = parts;
		this.poseQuads = new DuctPoseQuads(this::partQuads);
	}

	/**
	 * A named piece's own quads; when the piece is missing, every quad of the base model is used
	 * instead. The fixed seed makes that fallback pick the same base parts on every rebuild.
	 */
	private List<BakedQuad> partQuads(String name) {
		BlockStateModelPart part = parts.get(name);
		if (part != null)
			return part.getQuads(null);
		List<BlockStateModelPart> baseParts = new ArrayList<>();
		base.collectParts(RandomSource.create(42), baseParts);
		List<BakedQuad> quads = new ArrayList<>();
		baseParts.forEach(basePart -> quads.addAll(basePart.getQuads(null)));
		return quads;
	}

	@Override
	public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
			List<BlockStateModelPart> output) {
		ModelData data = level.getModelData(pos);
		Integer lines = data.get(DuctModelData.LINES);
		// Without any known line bit the duct adds no part at all, not even the base model.
		if (lines == null || (lines & DuctParts.ALL) == 0)
			return;

		List<BakedQuad> quads = ductQuads(data, lines);

		PanelSet panels = data.get(DuctModelData.PANELS);
		if (panels != null) {
			// While panels are being revealed, they are drawn see-through.
			boolean seeThrough = PanelReveal.revealing();
			for (Direction face : Direction.values()) {
				BlockState panel = panels.state(face);
				if (panel != null)
					quads.addAll(seeThrough ? panelQuads.seeThroughQuads(panel, face, panels.isHollow(face))
							: panelQuads.quads(panel, face, panels.isHollow(face)));
			}
		}

		QuadCollection.Builder builder = new QuadCollection.Builder();
		quads.forEach(builder::addUnculledFace);
		output.add(new SimpleModelWrapper(builder.build(), true, particleMaterial(level, pos, state)));
	}

	/** The duct's own quads: centre, arms and endpoint rings. */
	private List<BakedQuad> ductQuads(ModelData data, int lines) {
		int[] arms = data.get(DuctModelData.ARMS);
		Integer endpoints = data.get(DuctModelData.ENDPOINTS);
		// Unset pose and faces count as 0. Unset arms stay null and count as no arms everywhere
		// below.
		int pose = valueOrZero(data.get(DuctModelData.POSE));
		int faces = valueOrZero(data.get(DuctModelData.FACES));
		int linesMask = DuctParts.normalize(lines);
		int lineCount = Integer.bitCount(linesMask);
		int centerRadius = DuctShapes.centerRadius(lineCount, union(arms));
		DuctShapes.Box centre = DuctShapes.center(centerRadius, pose, faces, DuctShapes.armRadii(arms));
		Direction.Axis run = runAxis(arms);
		// A centre taller than its radius allows gets a fitting instead of a straight run piece.
		boolean bends = centre.y1() - centre.y0() > 2 * centerRadius;

		// The straight run piece is used only when all arms share one axis (Z if there are none)
		// and the centre is not stretched; otherwise the fitting, whose name carries no axis. For
		// example, radius 3 with a centre 8 tall bends, since 8 > 6.
		List<BakedQuad> quads = new ArrayList<>(run != null && !bends
				? poseQuads.center(DuctParts.centerName(linesMask, run), centerRadius, centre, run)
				: poseQuads.fitting(DuctParts.centerName(linesMask, null), DuctShapes.fittingRadius(lineCount), centre));
		for (Direction direction : Direction.values()) {
			int armLines = 0;
			// Bit n of armLines is set when line n's arm mask holds this direction. Lines past the
			// end of a short arms array count as absent.
			for (Line line : Line.VALUES)
				if (arms != null && line.ordinal() < arms.length && (arms[line.ordinal()] & DuctModelData.bit(direction)) != 0)
					armLines |= 1 << line.ordinal();
			if (armLines == 0)
				continue;
			boolean endpoint = endpoints != null && (endpoints & DuctModelData.bit(direction)) != 0;
			// The arm's thickness follows how many lines share it, not the whole duct's line
			// count.
			int armRadius = DuctShapes.radius(Integer.bitCount(armLines));
			String armPart = DuctParts.armName(direction, armLines);
			DuctPoseQuads.ArmQuads arm = poseQuads.arm(armPart, direction, armRadius, centre, faces);
			quads.addAll(arm.body());
			if (endpoint)
				quads.addAll(arm.ring());
		}

		String skin = data.get(DuctModelData.DATA_SKIN);
		// A null or empty skin, or a duct without the data line, keeps the original textures.
		if (skin != null && !skin.isEmpty() && (linesMask & (1 << Line.DATA.ordinal())) != 0) {
			// Memoised: the same base quads map to the same reskinned quads.
			Map<BakedQuad, BakedQuad> cache = skinned.computeIfAbsent(skin, key -> new ConcurrentHashMap<>());
			// Quads that are not data quads come back from reskin unchanged and are cached as
			// themselves. The caches are never cleared, so they grow with each new skin and quad.
			quads.replaceAll(quad -> cache.computeIfAbsent(quad, original -> reskin(original, skin)));
		}
		return quads;
	}

	/** Move a data quad's sprite to the skinned sibling texture. */
	private static BakedQuad reskin(BakedQuad quad, String skin) {
		TextureAtlasSprite from = quad.materialInfo().sprite();
		Identifier name = from.contents().name();
		// The whole sprite path must match, e.g. block/duct_data or block/duct_item_data_6. Any
		// other sprite passes through untouched.
		if (!DATA_TEXTURE.matcher(name.getPath()).matches())
			return quad;
		TextureAtlasSprite to = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS)
				.getSprite(name.withSuffix("_" + skin));
		// Keep the original when the skinned texture is missing.
		if (to.contents().name().equals(MissingTextureAtlasSprite.getLocation()))
			return quad;
		BakedQuad.MaterialInfo info = quad.materialInfo();
		return new MutableQuad().setFrom(quad).setSpriteAndMoveUv(to, info.layer(), info.itemRenderType()).toBakedQuad();
	}

	private static int valueOrZero(Integer value) {
		return value == null ? 0 : value;
	}

	private static int union(int[] arms) {
		int all = 0;
		if (arms != null)
			for (int mask : arms)
				all |= mask;
		return all;
	}

	/** The axis the arms run along: null if more than one axis is used, Z if there are no arms. */
	private static Direction.Axis runAxis(int[] arms) {
		int all = union(arms);
		Direction.Axis found = null;
		for (Direction direction : Direction.values()) {
			if ((all & DuctModelData.bit(direction)) == 0)
				continue;
			if (found == null)
				found = direction.getAxis();
			else if (found != direction.getAxis())
				return null;
		}
		return found == null ? Direction.Axis.Z : found;
	}

	@Override
	public Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) {
		Integer lines = level.getModelData(pos).get(DuctModelData.LINES);
		// Falls back to the base particle when lines are unset, when they are item-only, or when
		// there is no centre piece.
		if (lines != null && DuctParts.normalize(lines) != DuctParts.ITEM) {
			BlockStateModelPart part = parts.get(DuctParts.centerName(lines));
			if (part != null)
				return part.particleMaterial();
		}
		return base.particleMaterial();
	}

	@Override
	public Material.Baked particleMaterial() {
		return base.particleMaterial();
	}

	@Override
	@BakedQuad.MaterialFlags
	public int materialFlags() {
		return base.materialFlags();
	}

	@Override
	@BakedQuad.MaterialFlags
	public int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state) {
		// The flags do not depend on position; they are always the base model's.
		return materialFlags();
	}
}
