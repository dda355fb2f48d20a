// Stand-in for Minecraft's AttributeModifier (the game cannot be had here): an id, an amount and how it applies.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation otro) { return otro.equals(id); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", id.toString());
        t.putDouble("amount", amount);
        t.putString("operation", operation.name().toLowerCase(java.util.Locale.ROOT));
        return t;
    }

    /**
     * Throws on a bad id or operation name, while the game's load returns null for an unreadable
     * tag.
     */
    public static AttributeModifier load(CompoundTag t) {
        return new AttributeModifier(ResourceLocation.parse(t.getString("id")), t.getDouble("amount"),
                Operation.valueOf(t.getString("operation").toUpperCase(java.util.Locale.ROOT)));
    }

    public enum Operation {
        ADD_VALUE(0), ADD_MULTIPLIED_BASE(1), ADD_MULTIPLIED_TOTAL(2);

        private final int id;

        Operation(int id) { this.id = id; }

        public int id() { return id; }
    }
}
