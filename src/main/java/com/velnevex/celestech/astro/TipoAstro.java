package com.velnevex.celestech.astro;

import com.velnevex.celestech.CelesTech;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * Los tipos de astro. Del tipo cuelgan su nombre traducible, su tier, su
 * color, su energía por tick, el modelo que usa y sus radios.
 */
public enum TipoAstro implements StringRepresentable {

    ENANA_MARRON("enana_marron", 1, 0x8A4B2A, 50_000, "enana_marron", 3.5f, 2.5f, 5.0f),
    ENANA_ROJA("enana_roja", 1, 0xFF5A3C, 100_000, "enana_roja", 4.5f, 3.0f, 5.0f),
    ESTRELLA_FULGURANTE("estrella_fulgurante", 1, 0xFF7A50, 75_000, "estrella_fulgurante", 4.0f, 2.8f, 5.0f),
    ENANA_NARANJA("enana_naranja", 2, 0xFFA040, 1_000_000, "enana_naranja", 5.5f, 3.5f, 6.0f),
    ENANA_AMARILLA("enana_amarilla", 2, 0xFFFFFF, 2_000_000, "enana_amarilla", 6.5f, 4.0f, 6.0f),
    ENANA_BLANCA("enana_blanca", 2, 0xC0ECFF, 1_500_000, "enana_blanca", 3.0f, 2.2f, 3.0f),
    ESTRELLA_AZUL("estrella_azul", 3, 0x4FA8FF, 30_000_000, "estrella_azul", 9.0f, 4.5f, 7.0f),
    GIGANTE_ROJA("gigante_roja", 3, 0xFF4422, 20_000_000, "gigante_roja", 12.0f, 5.5f, 9.0f),
    VARIABLE_CEFEIDA("variable_cefeida", 3, 0xFFE38A, 25_000_000, "variable_cefeida", 10.5f, 5.0f, 6.0f),
    SUPERGIGANTE_ROJA("supergigante_roja", 4, 0xFF3010, 150_000_000, "supergigante_roja", 14.0f, 6.0f, 11.0f),
    HIPERGIGANTE("hipergigante", 4, 0x7FD0FF, 300_000_000, "hipergigante", 15.5f, 6.5f, 10.0f),
    PULSAR("pulsar", 4, 0xB8F4FF, 250_000_000, "pulsar", 2.5f, 2.0f, 2.0f),
    MAGNETAR("magnetar", 4, 0xD08CFF, 250_000_000, "magnetar", 3.0f, 2.3f, 3.0f),
    AGUJERO_NEGRO_ESTELAR("agujero_negro_estelar", 5, 0x40306A, 500_000_000,
            "agujero_negro_estelar", 4.0f, 1.6f, 3.0f),
    AGUJERO_NEGRO_SUPERMASIVO("agujero_negro_supermasivo", 5, 0xF5B84A, 750_000_000,
            "agujero_negro_supermasivo", 5.5f, 2.0f, 4.0f),
    CUASAR("cuasar", 5, 0x7FD4FF, 1_000_000_000, "cuasar", 6.5f, 2.3f, 4.0f);

    /**
     * Saved by id, so renaming an id breaks existing data.
     */
    public static final Codec<TipoAstro> CODEC = StringRepresentable.fromEnum(TipoAstro::values);
    public static final StreamCodec<ByteBuf, TipoAstro> STREAM_CODEC =
            ByteBufCodecs.idMapper(i -> TipoAstro.values()[i], Enum::ordinal);

    private final String id;
    private final int tier;
    private final int color;
    private final int fePorTick;
    private final String modelo;
    /** Radio del astro dentro del generador. */
    private final float radio;
    /** Radio del astro en la forja. */
    private final float radioForja;
    /** Radio propio del modelo; los demás radios se dividen por él para obtener escalas. */
    private final float cuerpo;

    TipoAstro(String id, int tier, int color, int fePorTick, String modelo,
              float radio, float radioForja, float cuerpo) {
        this.id = id;
        this.tier = tier;
        this.color = color;
        this.fePorTick = fePorTick;
        this.modelo = modelo;
        this.radio = radio;
        this.radioForja = radioForja;
        this.cuerpo = cuerpo;
    }

    /** La vida del astro en minutos, según su tipo. */
    public int vidaMinutos() {
        return switch (this) {
            case ENANA_MARRON -> 600;
            case ENANA_ROJA -> 1200;
            case ESTRELLA_FULGURANTE -> 900;
            case ENANA_NARANJA -> 360;
            case ENANA_AMARILLA -> 240;
            case ENANA_BLANCA -> 480;
            case ESTRELLA_AZUL -> 60;
            case GIGANTE_ROJA -> 120;
            case VARIABLE_CEFEIDA -> 120;
            case SUPERGIGANTE_ROJA -> 45;
            case HIPERGIGANTE -> 20;
            case PULSAR -> 180;
            case MAGNETAR -> 90;
            case AGUJERO_NEGRO_ESTELAR -> 240;
            case AGUJERO_NEGRO_SUPERMASIVO -> 360;
            case CUASAR -> 120;
        };
    }

    /**
     * Looks up by serialized id; an unknown or null id is logged and falls back to ENANA_ROJA
     * instead of failing.
     */
    public static TipoAstro porId(String id) {
        for (TipoAstro t : values()) {
            if (t.id.equals(id)) return t;
        }
        CelesTech.LOGGER.warn("Tipo de astro desconocido «{}»: se usa enana roja", id);
        return ENANA_ROJA;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    public int tier() {
        return tier;
    }

    /** Color dominante del astro, como RGB empaquetado. */
    public int color() {
        return color;
    }

    public int fePorTick() {
        return fePorTick;
    }

    /** Nombre del modelo del astro. */
    public String modelo() {
        return modelo;
    }

    public float radio() {
        return radio;
    }

    public float radioForja() {
        return radioForja;
    }

    /** Factor por el que el modelo se escala a su radio de forja. */
    public float escala() {
        // For example ENANA_ROJA: 3.0 / 5.0 = 0.6.
        return radioForja / cuerpo;
    }

    /** Igual que {@link #escala} pero al radio del generador. */
    public float escalaGenerador() {
        return radio / cuerpo;
    }

    /**
     * Escala del icono en el inventario: interpolación lineal según el radio
     * de forja, entre 1,6 y 6,5.
     */
    public float escalaIcono() {
        // t is the position of radioForja between 1.6 and 6.5 (6.5 − 1.6 = 4.9), clamped to [0,1];
        // outside that range the scale does not grow.
        float t = Math.max(0f, Math.min(1f, (radioForja - 1.6f) / 4.9f));
        // The target size goes from 4.8 to 7.0 in model units; dividing by cuerpo turns it into
        // the model's scale factor.
        float diana = 4.8f + 2.2f * t;
        return diana / cuerpo;
    }

    /** Si el modelo es distinto del id del astro. */
    public boolean tenir() {
        // Only true when the constant's modelo differs from its id; in all the constants listed
        // they are equal.
        return !modelo.equals(id);
    }

    public Component nombre() {
        // The translation key is built from the id, so changing an id also requires updating the
        // language files.
        return Component.translatable("astro.celestech." + id);
    }
}
