// Stand-in for Minecraft's AttributeMap (the game cannot be had here): an entity's live attribute instances.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> a) {
        // Instances get a no-op dirty callback, so changed attributes are never queued for client
        // sync as they are in the game's AttributeMap.
        return attributes.computeIfAbsent(a.value(), k -> supplier.createInstance(i -> {}, a));
    }

    public boolean hasAttribute(Holder<Attribute> a) { return attributes.get(a.value()) != null || supplier.hasAttribute(a); }

    public double getValue(Holder<Attribute> a) {
        AttributeInstance i = attributes.get(a.value());
        return i != null ? i.getValue() : supplier.getValue(a);
    }

    public double getBaseValue(Holder<Attribute> a) {
        AttributeInstance i = attributes.get(a.value());
        return i != null ? i.getBaseValue() : supplier.getBaseValue(a);
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }

    /** Copia valores base y modificadores permanentes de otro mapa. */
    public void assignAllValues(AttributeMap otro) {
        otro.attributes.values().forEach(i -> {
            AttributeInstance mia = getInstance(i.getAttribute());
            if (mia != null) mia.replaceFrom(i);
        });
    }

    public ListTag save() {
        ListTag l = new ListTag();
        for (AttributeInstance i : attributes.values()) l.add(i.save());
        return l;
    }

    public void load(ListTag l) {
        for (int n = 0; n < l.size(); n++) {
            var t = l.getCompound(n);
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(t.getString("id"));
            if (id == null) continue;
            net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(h -> {
                AttributeInstance i = getInstance(h);
                if (i != null) i.load(t);
            });
        }
    }
}
