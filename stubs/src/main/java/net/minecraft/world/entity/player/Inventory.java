// Stand-in for Minecraft's player Inventory (the game cannot be had here): 36 main slots, 4 armour, 1 off hand; stacks merge and move for real.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    public static final int[] ALL_ARMOR_SLOTS = {0, 1, 2, 3};
    public static final int[] HELMET_SLOT_ONLY = {3};

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public static boolean isHotbarSlot(int i) { return i >= 0 && i < SELECTION_SIZE; }
    public static int getSelectionSize() { return SELECTION_SIZE; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public ItemStack getArmor(int i) { return armor.get(i); }

    // ─── índices: 0-35 principal, 36-39 armadura, 40 mano izquierda ───
    private NonNullList<ItemStack> lista(int slot) {
        if (slot < INVENTORY_SIZE) return items;
        return slot < SLOT_OFFHAND ? armor : offhand;
    }

    private int indice(int slot) {
        if (slot < INVENTORY_SIZE) return slot;
        return slot < SLOT_OFFHAND ? slot - INVENTORY_SIZE : slot - SLOT_OFFHAND;
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : lista(slot).get(indice(slot)); }

    @Override
    public void setItem(int slot, ItemStack pila) {
        lista(slot).set(indice(slot), pila);
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int cantidad) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        ItemStack s = getItem(slot);
        if (s.isEmpty() || cantidad <= 0) return ItemStack.EMPTY;
        ItemStack sacado = s.split(cantidad);
        if (s.isEmpty()) lista(slot).set(indice(slot), ItemStack.EMPTY);
        setChanged();
        return sacado;
    }

    /** Quita esta misma pila (por identidad) de donde esté. */
    public void removeItem(ItemStack pila) {
        for (NonNullList<ItemStack> l : compartments)
            for (int i = 0; i < l.size(); i++)
                if (l.get(i) == pila) {
                    l.set(i, ItemStack.EMPTY);
                    setChanged();
                    return;
                }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        lista(slot).set(indice(slot), ItemStack.EMPTY);
        return s;
    }

    @Override public void setChanged() { timesChanged++; }
    public int getTimesChanged() { return timesChanged; }
    @Override public boolean stillValid(Player p) { return player.isAlive() && p.distanceToSqr(player) <= 64.0; }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> l : compartments) l.clear();
        setChanged();
    }

    public Component getName() { return Component.translatable("container.inventory"); }

    // ─── búsqueda ───
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    public int findSlotMatchingItem(ItemStack pila) {
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(pila, items.get(i))) return i;
        return NOT_FOUND_INDEX;
    }

    private boolean cabeEn(ItemStack hay, ItemStack pila) {
        return !hay.isEmpty() && ItemStack.isSameItemSameComponents(hay, pila) && hay.isStackable()
                && hay.getCount() < getMaxStackSize(hay);
    }

    public int getSlotWithRemainingSpace(ItemStack pila) {
        if (cabeEn(getItem(selected), pila)) return selected;
        if (cabeEn(getItem(SLOT_OFFHAND), pila)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (cabeEn(items.get(i), pila)) return i;
        return NOT_FOUND_INDEX;
    }

    public boolean contains(ItemStack pila) {
        for (NonNullList<ItemStack> l : compartments)
            for (ItemStack s : l) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, pila)) return true;
        return false;
    }

    public boolean contains(TagKey<Item> tag) {
        for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty() && s.is(tag)) return true;
        return false;
    }

    public boolean contains(Predicate<ItemStack> filtro) {
        for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (filtro.test(s)) return true;
        return false;
    }

    /** Cuenta (max 0) o quita hasta {@code max} objetos que pasen el filtro; devuelve cuántos. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> filtro, int max, Container crafteo) {
        // The crafting container argument is ignored and the stack held on the cursor is not
        // counted, whereas Minecraft includes both.
        int n = 0;
        boolean contar = max == 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack s = getItem(slot);
            if (s.isEmpty() || !filtro.test(s)) continue;
            int k = contar ? s.getCount() : Math.min(max - n, s.getCount());
            n += k;
            if (!contar) {
                s.shrink(k);
                if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
                if (n >= max) break;
            }
        }
        if (n > 0 && !contar) setChanged();
        return n;
    }

    // ─── meter objetos ───
    /** Mete la pila (que encoge en su sitio); true si entró entera. */
    public boolean add(ItemStack pila) { return add(-1, pila); }

    public boolean add(int slot, ItemStack pila) {
        if (pila.isEmpty()) return false;
        if (pila.isDamaged()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) {
                // Sets no pop animation time on the placed stack, unlike Minecraft, which also
                // sets it when a stack grows in addResource.
                items.set(slot, pila.copyAndClear());
                setChanged();
                return true;
            }
            if (player.hasInfiniteMaterials()) {
                pila.setCount(0);
                return true;
            }
            return false;
        }
        int antes;
        do {
            antes = pila.getCount();
            pila.setCount(slot == -1 ? addResource(pila) : addResource(slot, pila));
        } while (!pila.isEmpty() && pila.getCount() < antes);
        if (!pila.isEmpty() && player.hasInfiniteMaterials()) pila.setCount(0);
        return pila.isEmpty();
    }

    private int addResource(ItemStack pila) {
        int slot = getSlotWithRemainingSpace(pila);
        if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
        return slot == NOT_FOUND_INDEX ? pila.getCount() : addResource(slot, pila);
    }

    /** Mete en un hueco lo que quepa; devuelve lo que sobra. */
    private int addResource(int slot, ItemStack pila) {
        ItemStack hay = getItem(slot);
        if (hay.isEmpty()) {
            int n = Math.min(pila.getCount(), getMaxStackSize(pila));
            setItem(slot, pila.copyWithCount(n));
            return pila.getCount() - n;
        }
        if (!ItemStack.isSameItemSameComponents(hay, pila)) return pila.getCount();
        int n = Math.min(pila.getCount(), getMaxStackSize(hay) - hay.getCount());
        if (n <= 0) return pila.getCount();
        hay.grow(n);
        setChanged();
        return pila.getCount() - n;
    }

    public void placeItemBackInInventory(ItemStack pila) { placeItemBackInInventory(pila, true); }

    /** Devuelve la pila al inventario; lo que no quepa se tira al suelo delante del jugador. */
    public void placeItemBackInInventory(ItemStack pila, boolean enviar) {
        // The send flag is ignored, so no slot update goes to a client, while Minecraft sends one
        // to a server player when the flag is true.
        while (!pila.isEmpty()) {
            int slot = getSlotWithRemainingSpace(pila);
            if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
            if (slot == NOT_FOUND_INDEX) {
                player.drop(pila, false);
                break;
            }
            int sobra = addResource(slot, pila);
            pila.setCount(sobra);
        }
    }

    public void setPickedItem(ItemStack pila) {
        int i = findSlotMatchingItem(pila);
        if (isHotbarSlot(i)) {
            selected = i;
            return;
        }
        if (i == NOT_FOUND_INDEX) {
            // Takes the first empty hotbar slot, else keeps the selected one; Minecraft starts its
            // search at the selected slot and, with none empty, prefers one without enchantments.
            int libre = getFreeSlot();
            selected = isHotbarSlot(libre) ? libre : selected;
            if (!items.get(selected).isEmpty()) {
                int otro = getFreeSlot();
                if (otro != NOT_FOUND_INDEX) items.set(otro, items.get(selected));
            }
            items.set(selected, pila);
        } else {
            ItemStack s = items.get(selected);
            items.set(selected, items.get(i));
            items.set(i, s);
        }
        setChanged();
    }

    public void dropAll() {
        for (NonNullList<ItemStack> l : compartments)
            for (int i = 0; i < l.size(); i++) {
                ItemStack s = l.get(i);
                if (!s.isEmpty()) {
                    player.drop(s, true, false);
                    l.set(i, ItemStack.EMPTY);
                }
            }
    }

    public void replaceWith(Inventory otro) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, otro.getItem(i));
        selected = otro.selected;
    }

    /** Cada tick: los objetos reciben su inventoryTick. */
    public void tick() {
        for (NonNullList<ItemStack> l : compartments)
            for (int i = 0; i < l.size(); i++)
                if (!l.get(i).isEmpty()) l.get(i).inventoryTick(player.level(), player, i, selected == i);
    }

    // ─── guardado ───
    public ListTag save(ListTag lista) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack s = getItem(slot);
            if (s.isEmpty()) continue;
            int byteSlot = slot < INVENTORY_SIZE ? slot : slot < SLOT_OFFHAND ? 100 + slot - INVENTORY_SIZE : 150;
            CompoundTag t = new CompoundTag();
            t.putByte("Slot", (byte) byteSlot);
            lista.add(s.save(player.registryAccess(), t));
        }
        return lista;
    }

    public void load(ListTag lista) {
        for (NonNullList<ItemStack> l : compartments) l.clear();
        for (int i = 0; i < lista.size(); i++) {
            CompoundTag t = lista.getCompound(i);
            int b = t.getByte("Slot") & 255;
            ItemStack s = ItemStack.parse(player.registryAccess(), t).orElse(ItemStack.EMPTY);
            if (b < INVENTORY_SIZE) items.set(b, s);
            else if (b >= 100 && b < 104) armor.set(b - 100, s);
            else if (b == 150) offhand.set(0, s);
        }
    }
}
