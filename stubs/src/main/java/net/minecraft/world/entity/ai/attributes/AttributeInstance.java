// Stand-in for Minecraft's AttributeInstance (the game cannot be had here): base value plus modifiers, summed as the game does.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new HashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;
    private double cachedValue;
    private boolean dirty = true;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double v) {
        if (v == baseValue) return;
        baseValue = v;
        setDirty();
    }

    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }
    @Nullable public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }
    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(id); }

    private void add(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        setDirty();
    }

    public void addTransientModifier(AttributeModifier m) { add(m); }

    public void addOrUpdateTransientModifier(AttributeModifier m) {
        modifiers.put(m.id(), m);
        permanent.remove(m.id());
        setDirty();
    }

    public void addPermanentModifier(AttributeModifier m) {
        add(m);
        permanent.add(m.id());
    }

    public void addOrReplacePermanentModifier(AttributeModifier m) {
        modifiers.put(m.id(), m);
        permanent.add(m.id());
        setDirty();
    }

    public void removeModifier(AttributeModifier m) { removeModifier(m.id()); }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        if (modifiers.remove(id) == null) return false;
        setDirty();
        return true;
    }

    public void removeModifiers() {
        modifiers.clear();
        permanent.clear();
        setDirty();
    }

    public Collection<AttributeModifier> getModifiersOrEmpty(AttributeModifier.Operation op) {
        return modifiers.values().stream().filter(m -> m.operation() == op).toList();
    }

    protected void setDirty() {
        dirty = true;
        onDirty.accept(this);
    }

    public double getValue() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double base = baseValue;
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_VALUE)) base += m.amount();
        double v = base;
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_MULTIPLIED_BASE)) v += base * m.amount();
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) v *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(v);
    }

    /** Copia base y modificadores permanentes (así pasan a un jugador reaparecido). */
    public void replaceFrom(AttributeInstance otra) {
        baseValue = otra.baseValue;
        modifiers.clear();
        permanent.clear();
        for (ResourceLocation id : otra.permanent) {
            modifiers.put(id, otra.modifiers.get(id));
            permanent.add(id);
        }
        setDirty();
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", attribute.unwrapKey().map(k -> k.location().toString()).orElse(""));
        t.putDouble("base", baseValue);
        ListTag l = new ListTag();
        for (ResourceLocation id : permanent) l.add(modifiers.get(id).save());
        if (!l.isEmpty()) t.put("modifiers", l);
        return t;
    }

    public void load(CompoundTag t) {
        baseValue = t.getDouble("base");
        ListTag l = t.getList("modifiers", 10);
        for (int i = 0; i < l.size(); i++) {
            AttributeModifier m = AttributeModifier.load(l.getCompound(i));
            modifiers.put(m.id(), m);
            permanent.add(m.id());
        }
        setDirty();
    }
}
