/*
 * Registers the mod's particle types, all of which carry a `ColorParticleOption`. The helper `de`
 * packs an RGB colour and a size into the option that gets spawned, with the size stored in the
 * alpha byte. `registrar` must attach the register to the mod bus before any holder is resolved.
 */
package com.velnevex.celestech.registro;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tipos de partícula propios, todos parametrizados por color (ARGB).
 */
public final class ModParticulas {

    private ModParticulas() {}

    public static final DeferredRegister<ParticleType<?>> PARTICULAS =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "celestech");

    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> VIENTO = color("viento");
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> CHISPA = color("chispa");
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> LLAMARADA = color("llamarada");
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> MATERIA = color("materia");
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> CHORRO = color("chorro");
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> FULGOR = color("fulgor");
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> VAPOR = color("vapor");
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> PIXEL = color("pixel");

    /**
     * Every type goes through this helper, so all of them share the same codecs and encode only
     * the packed colour.
     */
    private static DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> color(String id) {
        // The `false` argument leaves the vanilla override-limiter flag off. Each anonymous
        // subclass binds its codecs to itself through `this`.
        return PARTICULAS.register(id, () -> new ParticleType<ColorParticleOption>(false) {
            @Override
            public MapCodec<ColorParticleOption> codec() {
                return ColorParticleOption.codec(this);
            }

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, ColorParticleOption> streamCodec() {
                return ColorParticleOption.streamCodec(this);
            }
        });
    }

    /**
     * Opción con color {@code rgb} (24 bits) y alfa derivado del tamaño (tamaño × 64, entre 1 y 255).
     */
    public static ColorParticleOption de(
            DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> tipo, int rgb, float tamano) {
        // Size maps to alpha as size × 64, rounded and clamped to the range 1–255. Example: size
        // 0.5 gives 32, size 2.0 gives 128, size 4.0 gives 256, which clamps to 255, and size 0
        // gives 1.
        int alfa = Mth.clamp(Math.round(tamano * 64f), 1, 255);
        // Alpha fills the top byte, and `rgb` is masked to 24 bits so its high bits cannot corrupt
        // the alpha. Example: alpha 32 (0x20) with rgb 0xFF8800 gives 0x20FF8800.
        return ColorParticleOption.create(tipo.get(), (alfa << 24) | (rgb & 0xFFFFFF));
    }

    public static void registrar(IEventBus bus) {
        PARTICULAS.register(bus);
    }
}
