// Stand-in for Minecraft's MobEffectInstance (the game cannot be had here): an effect with duration and amplifier that ticks down.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance o) {
        this(o.effect, o.duration, o.amplifier, o.ambient, o.visible, o.showIcon);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }
    public boolean is(Holder<MobEffect> e) { return effect.value() == e.value(); }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Mezcla otra instancia del mismo efecto: gana el amplificador mayor o, a igualdad, la duración mayor. */
    public boolean update(MobEffectInstance o) {
        // A stronger incoming instance simply overwrites this one; the game keeps the weaker one
        // as a hidden effect that resumes when the stronger ends.
        boolean cambio = false;
        if (o.amplifier > amplifier) {
            amplifier = o.amplifier;
            duration = o.duration;
            cambio = true;
        } else if (o.amplifier == amplifier && isShorterDurationThan(o)) {
            duration = o.duration;
            cambio = true;
        }
        if (o.ambient != ambient) { ambient = o.ambient; cambio = true; }
        if (o.visible != visible) { visible = o.visible; cambio = true; }
        if (o.showIcon != showIcon) { showIcon = o.showIcon; cambio = true; }
        return cambio;
    }

    private boolean isShorterDurationThan(MobEffectInstance o) {
        return !isInfiniteDuration() && (duration < o.duration || o.isInfiniteDuration());
    }

    /** Un tick: aplica el efecto cuando toca y resta duración. False = se acabó. */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        // onUpdate is ignored; the game runs it when a hidden effect takes over at the end.
        if (duration == 0) return false;
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) {
            duration = 0;
            return false;
        }
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }

    public void onEffectStarted(LivingEntity entity) { effect.value().onEffectStarted(entity, amplifier); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", BuiltInRegistries.MOB_EFFECT.getKey(effect.value()).toString());
        t.putByte("amplifier", (byte) amplifier);
        t.putInt("duration", duration);
        t.putBoolean("ambient", ambient);
        t.putBoolean("show_particles", visible);
        t.putBoolean("show_icon", showIcon);
        return t;
    }

    public static MobEffectInstance load(CompoundTag t) {
        ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
        if (id == null) return null;
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).map(h -> new MobEffectInstance(h, t.getInt("duration"),
                t.getByte("amplifier"), t.getBoolean("ambient"), t.getBoolean("show_particles"), t.getBoolean("show_icon"))).orElse(null);
    }

    @Override
    public int compareTo(MobEffectInstance o) { return Integer.compare(duration, o.duration); }

    @Override
    public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
