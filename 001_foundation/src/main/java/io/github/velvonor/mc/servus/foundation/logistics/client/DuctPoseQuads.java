package io.github.velvonor.mc.servus.foundation.logistics.client;

import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctPose;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctShapes;
import io.github.velvonor.mc.servus.foundation.logistics.duct.DuctUv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.MutableQuad;

/**
 * Caches the duct&#x2019;s part quads refitted to a seat&#x2019;s boxes: centre parts and
 * fittings keyed by part, radius, height span and run axis; arms keyed by part,
 * side, radius, inner face and face height. Body quads get box UVs recomputed
 * on the fitted geometry; the tinted ring quads of an arm are only shifted in y.
 */
final class DuctPoseQuads {

	/** Run axis marking a fitting, which gets fitting UVs instead of side UVs. */
	private static final int FITTING = -1;

	/**
	 * Apart from part, radius and run axis, only the y span of the centre box enters the key. Two
	 * centre boxes with equal radius and y span therefore share the cached quads.
	 */
	private record CenterKey(String part, int radius, float y0, float y1, int runAxis) {}

	/**
	 * The arm box is built from the centre and the faces, but only the inner face coordinate and
	 * the face height enter the key.
	 */
	private record ArmKey(String part, int side, int armRadius, float inner, DuctPose.Height face) {}

	private final Function<String, List<BakedQuad>> partQuads;
	/**
	 * ConcurrentHashMap.computeIfAbsent bakes each key at most once, even under concurrent
	 * requests.
	 */
	private final Map<CenterKey, List<BakedQuad>> centers = new ConcurrentHashMap<>();
	private final Map<ArmKey, ArmQuads> arms = new ConcurrentHashMap<>();

	/** An arm&#x2019;s body quads and ring quads. */
	record ArmQuads(List<BakedQuad> body, List<BakedQuad> ring) {}

	DuctPoseQuads(Function<String, List<BakedQuad>> partQuads) {
		this.partQuads = partQuads;
	}

	/**
	 * A part baked around the centre box of {@code radius}, fitted into
	 * {@code centre}, with side UVs along the {@code run} axis.
	 */
	List<BakedQuad> center(String part, int radius, DuctShapes.Box centre, Direction.Axis run) {
		// run.ordinal() is 0..2, so it never collides with FITTING (-1) in the shared centre map.
		CenterKey key = new CenterKey(part, radius, centre.y0(), centre.y1(), run.ordinal());
		return centers.computeIfAbsent(key, k -> fitted(part, radius, centre, run.ordinal()));
	}

	/** The same fit, with fitting UVs over each quad&#x2019;s own pixel bounds. */
	List<BakedQuad> fitting(String part, int radius, DuctShapes.Box centre) {
		CenterKey key = new CenterKey(part, radius, centre.y0(), centre.y1(), FITTING);
		return centers.computeIfAbsent(key, k -> fitted(part, radius, centre, FITTING));
	}

	private List<BakedQuad> fitted(String part, int radius, DuctShapes.Box centre, int runAxis) {
		DuctShapes.Box baked = DuctShapes.center(radius);
		List<BakedQuad> out = new ArrayList<>();
		for (BakedQuad quad : partQuads.apply(part)) {
			MutableQuad fitted = fit(quad, baked, centre, 1);
			if (runAxis == FITTING) fittingUvs(fitted, radius);
			else sideUvs(fitted, runAxis, middle(centre));
			out.add(fitted.toBakedQuad());
		}
		// The cached lists are handed to every caller, so they are stored as unmodifiable copies.
		return List.copyOf(out);
	}

	/**
	 * The arm part on {@code side}: untinted body quads fitted into the arm
	 * segment against {@code centre}, tinted ring quads shifted to the face height.
	 */
	ArmQuads arm(String part, Direction side, int armRadius, DuctShapes.Box centre, int faces) {
		int face = side.ordinal();
		int axis = DuctPose.axisOf(face);
		// inner is the centre-box face the arm meets: its max on a positive side, its min on a
		// negative one.
		float inner = DuctPose.isPositive(face) ? DuctShapes.max(centre, axis) : DuctShapes.min(centre, axis);
		ArmKey key = new ArmKey(part, face, armRadius, inner,
				DuctPose.faceHeight(faces, face));
		return arms.computeIfAbsent(key, k -> bakeArm(k,
				DuctShapes.arm(face, armRadius, centre, faces)));
	}

	private ArmQuads bakeArm(ArmKey key, DuctShapes.Box box) {
		DuctShapes.Box baked = DuctShapes.arm(key.side(), key.armRadius());
		int axis = DuctPose.axisOf(key.side());
		// Rings move from the baked arm's low edge to the face height's low edge.
		float shift = (DuctShapes.low(key.armRadius(), key.face()) - (8 - key.armRadius())) / 16F;
		List<BakedQuad> body = new ArrayList<>();
		List<BakedQuad> ring = new ArrayList<>();
		MutableQuad shifted = new MutableQuad();
		for (BakedQuad quad : partQuads.apply(key.part())) {
			// Tinted quads are the rings. They keep their baked x, z and UVs and only move in y;
			// untinted quads are fitted and get new UVs.
			if (quad.materialInfo().tintIndex() >= 0) {
				shifted.setFrom(quad);
				shiftY(shifted, shift);
				ring.add(shifted.toBakedQuad());
				continue;
			}
			MutableQuad fitted = fit(quad, baked, box, axis);
			sideUvs(fitted, axis, middle(box));
			body.add(fitted.toBakedQuad());
		}
		return new ArmQuads(List.copyOf(body), List.copyOf(ring));
	}

	/** Remap positions from one pixel-space box to another, per axis; UVs carry over. */
	private static MutableQuad fit(BakedQuad quad, DuctShapes.Box from, DuctShapes.Box to, int run) {
		MutableQuad out = new MutableQuad().setFrom(quad);
		for (int vertex = 0; vertex < 4; vertex++) {
			for (int axis = 0; axis <= 2; axis++) {
				out.setPositionComponent(vertex, axis, remap(out.positionComponent(vertex, axis), from, to, axis));
			}
		}
		return out;
	}

	/** Box UVs for a fitted side segment, around the segment&#x2019;s middle. */
	private static void sideUvs(MutableQuad quad, int axis, float[] center) {
		int u = quad.direction().getAxis().ordinal();
		for (int vertex = 0; vertex < 4; vertex++) {
			var uv = DuctUv.side(pixels(quad, vertex), u, axis, center);
			quad.setUvFromSprite(vertex, uv.u() / 16F, uv.v() / 16F);
		}
	}

	/** Box UVs for a fitted item fitting, on the quad&#x2019;s fitted pixel bounds. */
	private static void fittingUvs(MutableQuad quad, int radius) {
		int u = quad.direction().getAxis().ordinal();
		// pixels returns a fresh array on each call, so min and max do not alias.
		var min = pixels(quad, 0);
		var max = pixels(quad, 0);
		for (int vertex = 1; vertex < 4; vertex++) {
			var point = pixels(quad, vertex);
			for (int axis = 0; axis <= 2; axis++) {
				min[axis] = Math.min(min[axis], point[axis]);
				max[axis] = Math.max(max[axis], point[axis]);
			}
		}
		for (int vertex = 0; vertex < 4; vertex++) {
			var uv = DuctUv.fitting(pixels(quad, vertex), u, min, max, radius);
			quad.setUvFromSprite(vertex, uv.u() / 16F, uv.v() / 16F);
		}
	}

	/**
	 * Converts block units to pixels, 16 per block.
	 */
	private static float[] pixels(MutableQuad quad, int vertex) {
		return new float[]{quad.positionComponent(vertex, 0) * 16F,
				quad.positionComponent(vertex, 1) * 16F, quad.positionComponent(vertex, 2) * 16F};
	}

	private static void shiftY(MutableQuad quad, float delta) {
		for (int vertex = 0; vertex < 4; vertex++) {
			quad.setPositionComponent(vertex, 1, quad.positionComponent(vertex, 1) + delta);
		}
	}

	private static float[] middle(DuctShapes.Box box) {
		return new float[]{(box.x0() + box.x1()) / 2F, (box.y0() + box.y1()) / 2F,
				(box.z0() + box.z1()) / 2F};
	}

	private static float remap(float value, DuctShapes.Box from, DuctShapes.Box to, int axis) {
		float fx0 = DuctShapes.min(from, axis) / 16F;
		float fx1 = DuctShapes.max(from, axis) / 16F;
		float tx0 = DuctShapes.min(to, axis) / 16F;
		float tx1 = DuctShapes.max(to, axis) / 16F;
		// This is a linear map per axis. From 6..10 px onto 4..12 px, 7 px (0.4375) maps to 0.25 +
		// 0.0625*2 = 0.375, which is 6 px. The from box must have extent on every axis.
		return tx0 + (value - fx0) * (tx1 - tx0) / (fx1 - fx0);
	}
}
