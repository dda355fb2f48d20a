// Stand-in for Curios' CuriosApi (Curios cannot be had here): an in-memory curios inventory per entity, only what CelesTech calls.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
  public static final String MODID = "curios";
  /** Slots each entity's curios inventory has in this stand-in. */
  public static final int SLOTS = 8;
  private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

  private CuriosApi() {}

  /** The entity's curios inventory (made on first use). */
  public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
    // This stub always gives SLOTS slots, where Curios gives empty when the entity lacks the
    // capability.
    return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new ICuriosItemHandler.Simple(e, SLOTS)));
  }
}
