// Stand-in for NeoForge's FluidUtil (the game cannot be had here): only what CelesTech calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
  private FluidUtil() {}

  public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos, Direction side) {
    return interactWithFluidHandler(player, hand, level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side));
  }

  /**
   * The held fluid container first tries to take fluid from the handler, then to pour its own
   * fluid in. One item of the held stack is used; the changed container goes back to the hand
   * (or the inventory). Creative players keep their item unchanged.
   */
  public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
    ItemStack held = player.getItemInHand(hand);
    if (held.isEmpty() || handler == null) return false;
    ItemStack result = move(held.copyWithCount(1), handler, true);
    if (result == null) result = move(held.copyWithCount(1), handler, false);
    if (result == null) return false;
    // No fill or empty sound plays in this stub; NeoForge plays the fluid type's bucket sound when
    // fluid moves.
    if (player.getAbilities().instabuild) return true;
    if (held.getCount() == 1) {
      player.setItemInHand(hand, result);
    } else {
      held.shrink(1);
      if (!player.getInventory().add(result)) player.drop(result, false);
    }
    return true;
  }

  /** Moves fluid between the item and the handler (into the item when {@code intoItem}); null if nothing moved. */
  private static ItemStack move(ItemStack one, IFluidHandler handler, boolean intoItem) {
    IFluidHandlerItem item = one.getCapability(Capabilities.FluidHandler.ITEM);
    if (item == null) return null;
    IFluidHandler from = intoItem ? handler : item;
    IFluidHandler to = intoItem ? item : handler;
    FluidStack offered = from.drain(Integer.MAX_VALUE, FluidAction.SIMULATE);
    if (offered.isEmpty()) return null;
    int accepted = to.fill(offered, FluidAction.SIMULATE);
    if (accepted <= 0) return null;
    FluidStack taken = from.drain(offered.copyWithAmount(accepted), FluidAction.SIMULATE);
    if (taken.getAmount() != accepted) return null;
    to.fill(from.drain(offered.copyWithAmount(accepted), FluidAction.EXECUTE), FluidAction.EXECUTE);
    return item.getContainer();
  }

  public static java.util.Optional<FluidStack> getFluidContained(ItemStack container) {
    if (container.isEmpty()) return java.util.Optional.empty();
    IFluidHandlerItem h = container.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM);
    if (h == null) return java.util.Optional.empty();
    FluidStack s = h.drain(Integer.MAX_VALUE, FluidAction.SIMULATE);
    return s.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(s);
  }
}
