// Stand-in for Minecraft's AttributeSupplier (the game cannot be had here): the attributes an entity type has, with base values.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    AttributeSupplier(Map<Attribute, AttributeInstance> instances) { this.instances = Map.copyOf(instances); }

    private AttributeInstance getAttributeInstance(Holder<Attribute> a) {
        AttributeInstance i = instances.get(a.value());
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + a.getRegisteredName());
        return i;
    }

    public double getValue(Holder<Attribute> a) { return getAttributeInstance(a).getValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getAttributeInstance(a).getBaseValue(); }
    public boolean hasAttribute(Holder<Attribute> a) { return instances.containsKey(a.value()); }

    @Nullable
    public AttributeInstance createInstance(Consumer<AttributeInstance> onDirty, Holder<Attribute> a) {
        AttributeInstance base = instances.get(a.value());
        if (base == null) return null;
        AttributeInstance nueva = new AttributeInstance(a, onDirty);
        nueva.replaceFrom(base);
        return nueva;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new LinkedHashMap<>();
        private boolean instanceFrozen;

        public Builder() {}

        /** NeoForge: copia los atributos de otro proveedor. */
        public Builder(AttributeSupplier base) { builder.putAll(base.instances); }

        private AttributeInstance create(Holder<Attribute> a) {
            AttributeInstance i = new AttributeInstance(a, x -> {
                if (instanceFrozen) throw new UnsupportedOperationException("Tried to change value for default attribute instance: " + a.getRegisteredName());
            });
            builder.put(a.value(), i);
            return i;
        }

        public Builder add(Holder<Attribute> a) { create(a); return this; }

        public Builder add(Holder<Attribute> a, double valor) {
            create(a).setBaseValue(valor);
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> a) { return builder.containsKey(a.value()); }

        public AttributeSupplier build() {
            instanceFrozen = true;
            return new AttributeSupplier(builder);
        }
    }
}
