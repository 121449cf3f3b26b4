/*
 * Renders a shuttle stack by combining separately baked part models chosen from the stack's tier
 * and modules. bake resolves and bakes every name from partNames once. update derives a look key
 * from the stack, builds or reuses the combined quads and bounds for that key, and hands them to a
 * single render layer. partNames feeds both dependency resolution and baking, so a part must
 * appear there to be drawn; a composed name with no baked part adds no quads. Composed looks are
 * cached per baked instance, so a rebake starts with an empty cache.
 */
package io.github.velvonor.mc.servus.shuttles.client;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.velvonor.mc.servus.shuttles.shuttle.module.ModuleSpec;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleLook;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModuleItem;
import io.github.velvonor.mc.servus.shuttles.shuttle.module.ShuttleModules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The shuttle item model. Each part is its own model ({@code body_mk3}, {@code drive_3},
 * {@code tool_...}), and the stack's tier and modules pick which parts to draw.
 */
public final class ShuttleItemModel implements ItemModel {
  public static final Identifier TYPE = Identifier.fromNamespaceAndPath("servus_shuttles", "shuttle");

  /**
   * Drive parts run drive_0 to drive_3; compose caps the speed step at 3 to stay inside this
   * range.
   */
  private static final int DRIVE_STEPS = 4;

  /**
   * Handling parts start at 1, giving handling_1 and handling_2; a step of 0 draws no handling
   * part.
   */
  private static final int HANDLING_STEPS = 3;

  /**
   * Baked quads per part name, filled once in bake and only read afterwards.
   */
  private final Map<String, List<BakedQuad>> parts;

  private final ModelRenderProperties properties;

  private final Matrix4fc transformation;

  private ShuttleItemModel(
      Map<String, List<BakedQuad>> parts, ModelRenderProperties properties, Matrix4fc transformation) {
    this.parts = parts;
    this.properties = properties;
    this.transformation = transformation;
  }

  private static List<String> partNames() {
    List<String> names = new ArrayList<>();
    for (int tier = 1; tier <= 3; tier++) {
      names.add("body_mk" + tier);
    }
    for (int step = 0; step < DRIVE_STEPS; step++) {
      names.add("drive_" + step);
    }
    for (int step = 1; step < HANDLING_STEPS; step++) {
      names.add("handling_" + step);
    }
    // One tool part per registered module item, named from its spec id, the same id update reads
    // from the stack's tool module.
    for (Item item : BuiltInRegistries.ITEM) {
      if (item instanceof ShuttleModuleItem module) {
        names.add("tool_" + module.spec().id());
      }
    }
    return names;
  }

  private static Identifier part(String name) {
    return Identifier.fromNamespaceAndPath("servus_shuttles", "shuttle/" + name);
  }

  /** The composed quads ride with their bounds, computed once when composed, not per frame. */
  private record Look(List<BakedQuad> quads, Vector3fc[] extents) {}

  /**
   * Each key's look is built once by computeIfAbsent, so later frames with equal keys cost only a
   * lookup.
   */
  private final Map<ShuttleLook.Key, Look> composed = new ConcurrentHashMap<>();

  private Look compose(ShuttleLook.Key key) {
    List<String> names = new ArrayList<>();
    // Tier is clamped to 1 through 3, so tier 0 draws body_mk1 and tier 5 draws body_mk3.
    names.add("body_mk" + Math.max(1, Math.min(3, key.tier())));
    // Only the upper end is capped here: a speed step of 7 becomes drive_3.
    names.add("drive_" + Math.min(3, key.speedStep()));
    if (key.handlingStep() > 0) {
      names.add("handling_" + Math.min(2, key.handlingStep()));
    }
    if (!key.tool().isEmpty()) {
      names.add("tool_" + key.tool());
    }
    List<BakedQuad> quads = new ArrayList<>();
    for (String name : names) {
      // A name with no baked part contributes nothing, so an unknown tool id draws the shuttle
      // without a tool.
      quads.addAll(parts.getOrDefault(name, List.of()));
    }
    // The copy keeps the cached look fixed; extents are computed from the same quads.
    return new Look(List.copyOf(quads), CuboidItemModelWrapper.computeExtents(quads));
  }

  @Override
  public void update(
      ItemStackRenderState output,
      ItemStack item,
      ItemModelResolver resolver,
      ItemDisplayContext displayContext,
      @Nullable ClientLevel level,
      @Nullable ItemOwner owner,
      int seed) {
    ShuttleModules modules = ShuttleModules.of(item);
    String tool = modules.toolSpec().map(ModuleSpec::id).orElse("");
    ShuttleLook.Key key =
        ShuttleLook.Key.of(
            ShuttleItem.tier(item), modules.speed(), modules.handling(), tool);
    Look look = composed.computeIfAbsent(key, this::compose);
    output.appendModelIdentityElement(this);
    // The key is part of the identity, so stacks with different parts never share a render.
    output.appendModelIdentityElement(key);

    ItemStackRenderState.LayerRenderState layer = output.newLayer();
    layer.setExtents(look::extents);
    layer.setLocalTransform(transformation);
    // Applies the base model's render properties for this display context before the part quads
    // are added.
    properties.applyToLayer(layer, displayContext);
    layer.prepareQuadList().addAll(look.quads());
  }

  /**
   * The model's JSON form: a single model field naming the base model, whose render properties
   * apply to the whole shuttle.
   */
  public record Unbaked(Identifier model) implements ItemModel.Unbaked {
    public static final MapCodec<Unbaked> MAP_CODEC =
        RecordCodecBuilder.mapCodec(
            i ->
                i.group(Identifier.CODEC.fieldOf("model").forGetter(Unbaked::model))
                    .apply(i, Unbaked::new));

    @Override
    public void resolveDependencies(ResolvableModel.Resolver resolver) {
      // Marks the base model and every part, so each is resolved before bake asks the baker for
      // it.
      resolver.markDependency(model);
      for (String name : partNames()) {
        resolver.markDependency(part(name));
      }
    }

    @Override
    public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
      ModelBaker baker = context.blockModelBaker();
      ResolvedModel base = baker.getModel(model);
      // Render properties come only from the base model; the parts supply quads but no display
      // settings.
      ModelRenderProperties properties =
          ModelRenderProperties.fromResolvedModel(baker, base, base.getTopTextureSlots());
      // Every part is baked once here; compose picks from these per look.
      Map<String, List<BakedQuad>> parts = new HashMap<>();
      for (String name : partNames()) {
        ResolvedModel resolved = baker.getModel(part(name));
        TextureSlots slots =
            resolved.getTopTextureSlots();
        // Each part is baked with its own texture slots and no rotation, and its quad list is
        // copied so the stored map holds fixed lists.
        parts.put(
            name,
            List.copyOf(
                resolved
                    .bakeTopGeometry(slots, baker, BlockModelRotation.IDENTITY)
                    .getAll()));
      }
      return new ShuttleItemModel(parts, properties, transformation);
    }

    @Override
    public MapCodec<Unbaked> type() {
      return MAP_CODEC;
    }
  }
}
