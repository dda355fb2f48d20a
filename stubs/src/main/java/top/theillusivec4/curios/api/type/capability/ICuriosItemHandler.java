// Stand-in for Curios' ICuriosItemHandler (Curios cannot be had here): only what CelesTech calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

/** An entity's curio slots, seen as one item handler. */
public interface ICuriosItemHandler {
  LivingEntity getWearer();
  IItemHandlerModifiable getEquippedCurios();

  default boolean isEquipped(Predicate<ItemStack> filter) {
    IItemHandlerModifiable h = getEquippedCurios();
    for (int i = 0; i < h.getSlots(); i++) if (filter.test(h.getStackInSlot(i))) return true;
    return false;
  }
  default boolean isEquipped(Item item) { return isEquipped(s -> s.is(item)); }

  final class Simple implements ICuriosItemHandler {
    private final LivingEntity wearer;
    private final ItemStackHandler slots;

    /**
     * Unlike Curios, where slot counts come from registered slot types, this stub holds one flat
     * handler of a fixed size.
     */
    public Simple(LivingEntity wearer, int size) { this.wearer = wearer; this.slots = new ItemStackHandler(size); }

    @Override public LivingEntity getWearer() { return wearer; }
    @Override public IItemHandlerModifiable getEquippedCurios() { return slots; }
  }
}
