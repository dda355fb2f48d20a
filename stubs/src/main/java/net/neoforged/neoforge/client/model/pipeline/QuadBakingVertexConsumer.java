// Stand-in for NeoForge's QuadBakingVertexConsumer (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * Collects the four vertices of one quad and packs them (block format: position, colour, uv,
 * light, normal; 8 ints each) into a {@link BakedQuad}.
 */
public class QuadBakingVertexConsumer implements VertexConsumer {
  private static final int INTS_PER_VERTEX = 8;

  private final int[] data = new int[4 * INTS_PER_VERTEX];
  private int vertex = -1;
  private int tintIndex = -1;
  private Direction direction = Direction.DOWN;
  private TextureAtlasSprite sprite;
  private boolean shade;
  private boolean hasAmbientOcclusion;

  private int at(int field) { return vertex * INTS_PER_VERTEX + field; }

  @Override public VertexConsumer addVertex(float x, float y, float z) {
    vertex++;
    data[at(0)] = Float.floatToRawIntBits(x);
    data[at(1)] = Float.floatToRawIntBits(y);
    data[at(2)] = Float.floatToRawIntBits(z);
    return this;
  }

  @Override public VertexConsumer setColor(int r, int g, int b, int a) {
    data[at(3)] = (a & 255) << 24 | (b & 255) << 16 | (g & 255) << 8 | r & 255;
    return this;
  }

  @Override public VertexConsumer setUv(float u, float v) {
    data[at(4)] = Float.floatToRawIntBits(u);
    data[at(5)] = Float.floatToRawIntBits(v);
    return this;
  }

  @Override public VertexConsumer setUv1(int u, int v) { return this; }

  @Override public VertexConsumer setUv2(int u, int v) {
    data[at(6)] = (v & 0xFFFF) << 16 | u & 0xFFFF;
    return this;
  }

  @Override public VertexConsumer setNormal(float x, float y, float z) {
    data[at(7)] = ((int) (z * 127) & 255) << 16 | ((int) (y * 127) & 255) << 8 | (int) (x * 127) & 255;
    return this;
  }

  public void setTintIndex(int tintIndex) { this.tintIndex = tintIndex; }
  public void setDirection(Direction direction) { this.direction = direction; }
  public void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }
  public void setShade(boolean shade) { this.shade = shade; }
  public void setHasAmbientOcclusion(boolean hasAmbientOcclusion) { this.hasAmbientOcclusion = hasAmbientOcclusion; }

  /** The quad of the four vertices given since the last bake; starts a new one. */
  public BakedQuad bakeQuad() {
    if (vertex != 3) throw new IllegalStateException("A quad needs 4 vertices, got " + (vertex + 1));
    BakedQuad quad = new BakedQuad(data.clone(), tintIndex, direction, sprite, shade, hasAmbientOcclusion);
    vertex = -1;
    java.util.Arrays.fill(data, 0);
    return quad;
  }
}
