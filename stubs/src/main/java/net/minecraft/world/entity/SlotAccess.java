// Stand-in for Minecraft's SlotAccess (the game cannot be had here): read/write access to one stack slot.
package net.minecraft.world.entity;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    SlotAccess NULL = new SlotAccess() {
        @Override public ItemStack get() { return ItemStack.EMPTY; }
        @Override public boolean set(ItemStack s) { return false; }
    };

    ItemStack get();

    boolean set(ItemStack stack);

    static SlotAccess of(Supplier<ItemStack> getter, Consumer<ItemStack> setter) {
        return new SlotAccess() {
            @Override public ItemStack get() { return getter.get(); }
            @Override public boolean set(ItemStack s) { setter.accept(s); return true; }
        };
    }
}
