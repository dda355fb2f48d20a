// Stand-in for Minecraft's AbstractContainerMenu (the game cannot be had here): only what CelesTech calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu: slots over containers, synced integers, and the stack the player carries on the cursor.
 * On the server, {@link #broadcastChanges()} sends what changed since the last call through the
 * synchronizer; the client copy takes them with setItem, setCarried and setData.
 */
public abstract class AbstractContainerMenu {
  /** Slot id of a click outside the window. */
  public static final int SLOT_CLICKED_OUTSIDE = -999;

  public final NonNullList<Slot> slots = NonNullList.create();
  public final int containerId;
  @Nullable private final MenuType<?> menuType;
  private final List<DataSlot> dataSlots = new ArrayList<>();
  private final List<ItemStack> lastSlots = new ArrayList<>();
  private final List<ItemStack> remoteSlots = new ArrayList<>();
  private final List<Integer> remoteDataSlots = new ArrayList<>();
  private final List<ContainerListener> containerListeners = new ArrayList<>();
  private ItemStack carried = ItemStack.EMPTY;
  private ItemStack remoteCarried = ItemStack.EMPTY;
  private int stateId;
  @Nullable private ContainerSynchronizer synchronizer;

  protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
    this.menuType = menuType;
    this.containerId = containerId;
  }

  public MenuType<?> getType() {
    if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
    return menuType;
  }

  protected Slot addSlot(Slot slot) {
    slot.index = slots.size();
    slots.add(slot);
    lastSlots.add(ItemStack.EMPTY);
    remoteSlots.add(ItemStack.EMPTY);
    return slot;
  }

  protected DataSlot addDataSlot(DataSlot slot) {
    dataSlots.add(slot);
    remoteDataSlots.add(0);
    return slot;
  }

  protected void addDataSlots(ContainerData data) {
    for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
  }

  public void addSlotListener(ContainerListener listener) {
    if (!containerListeners.contains(listener)) {
      containerListeners.add(listener);
      broadcastChanges();
    }
  }

  public void removeSlotListener(ContainerListener listener) { containerListeners.remove(listener); }

  public void setSynchronizer(ContainerSynchronizer synchronizer) {
    this.synchronizer = synchronizer;
    sendAllDataToRemote();
  }

  /** Sends everything as it is now and remembers it as sent. */
  public void sendAllDataToRemote() {
    NonNullList<ItemStack> items = NonNullList.create();
    for (int i = 0; i < slots.size(); i++) {
      ItemStack s = slots.get(i).getItem().copy();
      remoteSlots.set(i, s);
      items.add(s.copy());
    }
    remoteCarried = carried.copy();
    int[] data = new int[dataSlots.size()];
    for (int i = 0; i < data.length; i++) {
      data[i] = dataSlots.get(i).get();
      remoteDataSlots.set(i, data[i]);
    }
    if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy(), data);
  }

  public NonNullList<ItemStack> getItems() {
    NonNullList<ItemStack> items = NonNullList.create();
    for (Slot s : slots) items.add(s.getItem());
    return items;
  }

  /** Tells the listeners and the client what changed since the last call. */
  public void broadcastChanges() {
    for (int i = 0; i < slots.size(); i++) {
      ItemStack now = slots.get(i).getItem();
      if (!ItemStack.matches(lastSlots.get(i), now)) {
        ItemStack copy = now.copy();
        lastSlots.set(i, copy);
        for (ContainerListener l : containerListeners) l.slotChanged(this, i, copy);
      }
      if (!ItemStack.matches(remoteSlots.get(i), now)) {
        remoteSlots.set(i, now.copy());
        if (synchronizer != null) synchronizer.sendSlotChange(this, i, now.copy());
      }
    }
    if (!ItemStack.matches(remoteCarried, carried)) {
      remoteCarried = carried.copy();
      if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
    }
    for (int i = 0; i < dataSlots.size(); i++) {
      DataSlot d = dataSlots.get(i);
      int value = d.get();
      if (d.checkAndClearUpdateFlag()) for (ContainerListener l : containerListeners) l.dataChanged(this, i, value);
      if (remoteDataSlots.get(i) != value) {
        remoteDataSlots.set(i, value);
        if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
      }
    }
  }

  public void broadcastFullState() {
    for (int i = 0; i < slots.size(); i++) lastSlots.set(i, slots.get(i).getItem().copy());
    sendAllDataToRemote();
  }

  public void setRemoteSlot(int slot, ItemStack stack) { remoteSlots.set(slot, stack.copy()); }

  public void setRemoteCarried(ItemStack stack) { remoteCarried = stack.copy(); }

  public boolean clickMenuButton(Player player, int id) { return false; }

  public Slot getSlot(int index) { return slots.get(index); }

  public boolean isValidSlotIndex(int index) {
    return index == -1 || index == SLOT_CLICKED_OUTSIDE || index >= 0 && index < slots.size();
  }

  /** Shift-click: moves the slot's stack elsewhere; returns what was moved, EMPTY when nothing was. */
  public abstract ItemStack quickMoveStack(Player player, int index);

  public abstract boolean stillValid(Player player);

  /** A click in the window, as the client sends it. */
  public void clicked(int slotId, int button, ClickType type, Player player) {
    // Unlike Minecraft, which wraps the click in a crash report, any exception from doClick
    // propagates unchanged.
    doClick(slotId, button, type, player);
  }

  private void doClick(int slotId, int button, ClickType type, Player player) {
    Inventory inv = player.getInventory();
    switch (type) {
      // Any button but 0 acts as secondary here; Minecraft handles PICKUP only for buttons 0 and
      // 1.
      case PICKUP -> {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
          if (!carried.isEmpty()) player.drop(button == 0 ? carried.copyAndClear() : carried.split(1), true);
          return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
        ItemStack here = slot.getItem();
        if (carried.overrideStackedOnOther(slot, action, player)
            || here.overrideOtherStackedOnMe(carried, slot, action, player, carriedAccess())) {
          return;
        }
        if (here.isEmpty()) {
          if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, action == ClickAction.PRIMARY ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
          if (carried.isEmpty()) {
            int n = action == ClickAction.PRIMARY ? here.getCount() : (here.getCount() + 1) / 2;
            slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(s -> {
              setCarried(s);
              slot.onTake(player, s);
            });
          } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(here, carried)) {
              setCarried(slot.safeInsert(carried, action == ClickAction.PRIMARY ? carried.getCount() : 1));
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
              ItemStack old = here;
              slot.setByPlayer(carried);
              setCarried(old);
            }
          } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            slot.tryRemove(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(s -> {
              carried.grow(s.getCount());
              slot.onTake(player, s);
            });
          }
        }
        slot.setChanged();
      }
      case QUICK_MOVE -> {
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotId);
        while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
      }
      case SWAP -> {
        if (slotId < 0 || (button < 0 || button >= 9) && button != 40) return;
        Slot slot = slots.get(slotId);
        ItemStack other = inv.getItem(button);
        ItemStack here = slot.getItem();
        if (here.isEmpty() && other.isEmpty()) return;
        if (here.isEmpty()) {
          // A stack over the slot's limit goes in whole here; Minecraft places only what fits and
          // leaves the rest in the inventory.
          if (slot.mayPlace(other)) {
            inv.setItem(button, ItemStack.EMPTY);
            slot.setByPlayer(other);
          }
        } else if (slot.mayPickup(player)) {
          if (other.isEmpty()) {
            inv.setItem(button, here);
            slot.setByPlayer(ItemStack.EMPTY);
            slot.onTake(player, here);
          } else if (slot.mayPlace(other) && other.getCount() <= slot.getMaxStackSize(other)) {
            inv.setItem(button, here);
            slot.setByPlayer(other);
            slot.onTake(player, here);
          }
        }
      }
      case CLONE -> {
        if (slotId < 0 || !player.hasInfiniteMaterials() || !carried.isEmpty()) return;
        Slot slot = slots.get(slotId);
        if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
      }
      case THROW -> {
        if (slotId < 0 || !carried.isEmpty()) return;
        Slot slot = slots.get(slotId);
        int n = button == 0 ? 1 : slot.getItem().getCount();
        ItemStack thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
        if (!thrown.isEmpty()) player.drop(thrown, true);
      }
      case PICKUP_ALL -> {
        if (slotId < 0 || carried.isEmpty()) return;
        Slot clickedSlot = slots.get(slotId);
        if (clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
        // One forward pass that also takes full stacks and ignores each slot's mayPickup;
        // Minecraft makes two passes, skipping full stacks on the first, and scans from the last
        // slot when the button is not 0.
        for (Slot s : slots) {
          if (carried.getCount() >= carried.getMaxStackSize()) break;
          if (s.hasItem() && ItemStack.isSameItemSameComponents(s.getItem(), carried) && canTakeItemForPickAll(carried, s)) {
            ItemStack taken = s.safeTake(s.getItem().getCount(), carried.getMaxStackSize() - carried.getCount(), player);
            carried.grow(taken.getCount());
          }
        }
      }
      case QUICK_CRAFT -> {
        // Dragging a stack over several slots is not modelled.
      }
    }
  }

  private SlotAccess carriedAccess() {
    return new SlotAccess() {
      @Override
      public ItemStack get() { return getCarried(); }

      @Override
      public boolean set(ItemStack stack) {
        setCarried(stack);
        return true;
      }
    };
  }

  public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

  public boolean canDragTo(Slot slot) { return true; }

  /** The menu closes: what the cursor holds goes back to the player. */
  public void removed(Player player) {
    // This runs for any player; Minecraft acts only for a server player and drops the cursor
    // stack, rather than returning it, when that player is dead or disconnected.
    if (!carried.isEmpty()) {
      giveBack(player, carried);
      setCarried(ItemStack.EMPTY);
    }
  }

  /** Gives everything left in the container back to the player (dropped when it does not fit). */
  protected void clearContainer(Player player, Container container) {
    // Items always go to the inventory first here; Minecraft drops them all when the player is
    // dead or disconnected.
    for (int i = 0; i < container.getContainerSize(); i++) giveBack(player, container.removeItemNoUpdate(i));
  }

  private static void giveBack(Player player, ItemStack stack) {
    if (stack.isEmpty()) return;
    if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
  }

  public void slotsChanged(Container container) { broadcastChanges(); }

  /** Client side: one slot as the server says it is. */
  public void setItem(int slot, int stateId, ItemStack stack) {
    getSlot(slot).set(stack);
    this.stateId = stateId;
  }

  /** Client side: every slot and the cursor, when the menu opens. */
  public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
    for (int i = 0; i < items.size(); i++) getSlot(i).set(items.get(i));
    this.carried = carried;
    this.stateId = stateId;
  }

  public void setData(int index, int value) { dataSlots.get(index).set(value); }

  public void setCarried(ItemStack stack) { this.carried = stack; }

  public ItemStack getCarried() { return carried; }

  public int getStateId() { return stateId; }

  public int incrementStateId() {
    stateId = stateId + 1 & 32767;
    return stateId;
  }

  /**
   * Moves the stack into the slots [start, end): first onto equal stacks, then what is left into
   * the first empty slot that takes it (from the end when {@code reverse}). Returns whether any of
   * it moved.
   */
  protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
    boolean moved = false;
    if (stack.isStackable()) {
      for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
        Slot slot = slots.get(reverse ? end - 1 - k : start + k);
        ItemStack here = slot.getItem();
        if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
          int room = slot.getMaxStackSize(here) - here.getCount();
          if (room > 0) {
            int n = Math.min(room, stack.getCount());
            stack.shrink(n);
            here.grow(n);
            slot.setChanged();
            moved = true;
          }
        }
      }
    }
    for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
      Slot slot = slots.get(reverse ? end - 1 - k : start + k);
      if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
        int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
        slot.setByPlayer(stack.split(n));
        slot.setChanged();
        return true;
      }
    }
    return moved;
  }
}
