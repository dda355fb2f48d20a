// Stand-in for NeoForge's ChunkRenderTypeSet (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.List;
import net.minecraft.client.renderer.RenderType;

/** The chunk layers a block model draws in. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
  private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(List.of());

  private final List<RenderType> types;

  private ChunkRenderTypeSet(List<RenderType> types) { this.types = types; }

  public static ChunkRenderTypeSet none() { return NONE; }
  /**
   * Types keep the order they are first given in and any RenderType is accepted, unlike NeoForge,
   * whose set orders them by chunk layer and rejects render types that are not chunk layers.
   */
  public static ChunkRenderTypeSet of(RenderType... types) { return new ChunkRenderTypeSet(List.of(types).stream().distinct().toList()); }
  public static ChunkRenderTypeSet of(java.util.Collection<RenderType> types) { return new ChunkRenderTypeSet(types.stream().distinct().toList()); }

  public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
    return of(java.util.Arrays.stream(sets).flatMap(s -> s.types.stream()).toList());
  }

  public boolean isEmpty() { return types.isEmpty(); }
  public boolean contains(RenderType type) { return types.contains(type); }
  public List<RenderType> asList() { return types; }
  @Override public Iterator<RenderType> iterator() { return types.iterator(); }
}
