// Stand-in for Curios' CuriosRendererRegistry (Curios cannot be had here): only what CelesTech calls.
package top.theillusivec4.curios.api.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

/** Curio renderers by item; each is made on first use. */
public final class CuriosRendererRegistry {
  private static final Map<Item, Supplier<ICurioRenderer>> SUPPLIERS = new ConcurrentHashMap<>();
  private static final Map<Item, ICurioRenderer> RENDERERS = new ConcurrentHashMap<>();

  private CuriosRendererRegistry() {}

  public static void register(Item item, Supplier<ICurioRenderer> renderer) { SUPPLIERS.put(item, renderer); }

  public static Optional<ICurioRenderer> getRenderer(Item item) {
    Supplier<ICurioRenderer> s = SUPPLIERS.get(item);
    return s == null ? Optional.empty() : Optional.of(RENDERERS.computeIfAbsent(item, i -> s.get()));
  }
}
