// Stand-in for NeoForge's MutableQuad: only what Servus calls.
// A reusable quad builder over four vertices.
package net.neoforged.neoforge.client.model.quad;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

public class MutableQuad {
  private final float[] positions = new float[12];
  private final float[] uvs = new float[8];
  private int color = 0xFFFFFFFF;
  private Direction direction = Direction.DOWN;
  private TextureAtlasSprite sprite;
  private ChunkSectionLayer layer = ChunkSectionLayer.SOLID;
  private RenderType itemRenderType;
  private int tintIndex = -1;
  private boolean shade = true;

  public MutableQuad setFrom(BakedQuad quad) {
    for (int vertex = 0; vertex < 4; vertex++) {
      for (int axis = 0; axis < 3; axis++) positions[vertex * 3 + axis] = quad.positionComponent(vertex, axis);
      uvs[vertex * 2] = quad.u(vertex);
      uvs[vertex * 2 + 1] = quad.v(vertex);
    }
    BakedQuad.MaterialInfo info = quad.materialInfo();
    color = quad.color();
    direction = quad.direction();
    sprite = info.sprite();
    layer = info.layer();
    itemRenderType = info.itemRenderType();
    tintIndex = info.tintIndex();
    shade = info.shade();
    return this;
  }

  public float positionComponent(int vertex, int axis) {
    return positions[vertex * 3 + axis];
  }

  public MutableQuad setPositionComponent(int vertex, int axis, float value) {
    positions[vertex * 3 + axis] = value;
    return this;
  }

  public Direction direction() {
    return direction;
  }

  public MutableQuad setColor(int color) {
    this.color = color;
    return this;
  }

  public MutableQuad setTintIndex(int tintIndex) {
    this.tintIndex = tintIndex;
    return this;
  }

  public MutableQuad setShade(boolean shade) {
    this.shade = shade;
    return this;
  }

  public MutableQuad setSprite(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType) {
    this.sprite = sprite;
    this.layer = layer;
    this.itemRenderType = itemRenderType;
    return this;
  }

  public MutableQuad setSprite(Material.Baked material) {
    this.sprite = material.sprite();
    if (material.forceTranslucent()) layer = ChunkSectionLayer.TRANSLUCENT;
    return this;
  }

  /** Moves each UV from its place in the old sprite to the same place in the new one. */
  public MutableQuad setSpriteAndMoveUv(TextureAtlasSprite to, ChunkSectionLayer layer, RenderType itemRenderType) {
    TextureAtlasSprite from = sprite;
    for (int vertex = 0; vertex < 4; vertex++) {
      float u = from == null ? uvs[vertex * 2] : from.getUOffset(uvs[vertex * 2]);
      float v = from == null ? uvs[vertex * 2 + 1] : from.getVOffset(uvs[vertex * 2 + 1]);
      uvs[vertex * 2] = to.getU(u);
      uvs[vertex * 2 + 1] = to.getV(v);
    }
    return setSprite(to, layer, itemRenderType);
  }

  /** u and v run 0..1 across the current sprite. */
  public MutableQuad setUvFromSprite(int vertex, float u, float v) {
    uvs[vertex * 2] = sprite == null ? u : sprite.getU(u);
    uvs[vertex * 2 + 1] = sprite == null ? v : sprite.getV(v);
    return this;
  }

  /** The face of the box (block units) facing {@code face}, corners counter-clockwise seen from outside. */
  public MutableQuad setCubeFace(Direction face, float x0, float y0, float z0, float x1, float y1, float z1) {
    float[][] corners = switch (face) {
      case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
      case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
      case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
      case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
      case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
      case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
    };
    for (int vertex = 0; vertex < 4; vertex++) {
      System.arraycopy(corners[vertex], 0, positions, vertex * 3, 3);
    }
    direction = face;
    return this;
  }

  /** UVs projected from the vertex positions onto the face, as a full block face would map them. */
  public MutableQuad bakeUvsFromPosition() {
    for (int vertex = 0; vertex < 4; vertex++) {
      float x = positionComponent(vertex, 0);
      float y = positionComponent(vertex, 1);
      float z = positionComponent(vertex, 2);
      switch (direction) {
        case DOWN -> setUvFromSprite(vertex, x, 1 - z);
        case UP -> setUvFromSprite(vertex, x, z);
        case NORTH -> setUvFromSprite(vertex, 1 - x, 1 - y);
        case SOUTH -> setUvFromSprite(vertex, x, 1 - y);
        case WEST -> setUvFromSprite(vertex, z, 1 - y);
        case EAST -> setUvFromSprite(vertex, 1 - z, 1 - y);
      }
    }
    return this;
  }

  public BakedQuad toBakedQuad() {
    return new BakedQuad(positions, uvs, color, direction,
        new BakedQuad.MaterialInfo(sprite, layer, itemRenderType, tintIndex, shade));
  }
}
