package com.velnevex.celestech.seguridad;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Contenido de un chip de seguridad: de qué red es y qué puede hacer quien lo porte.
 *
 * @param red la red a la que pertenece el chip.
 * @param nombrePropietario el nombre del jugador dueño de la red.
 * @param permisos máscara de bits de {@link PermisoSeguridad}.
 * @param epoca época de la red con la que se emitió el chip.
 */
public record DatosChipSeguridad(UUID red, String nombrePropietario, int permisos, int epoca) {

    /** Chip de la época inicial (0). */
    public DatosChipSeguridad(UUID red, String nombrePropietario, int permisos) {
        // A chip with epoch 0 only matches networks whose epoch was never raised.
        this(red, nombrePropietario, permisos, 0);
    }

    /**
     * Both optional fields let older chips saved without name or epoch load as an empty name and
     * epoch 0.
     */
    public static final Codec<DatosChipSeguridad> CODEC = RecordCodecBuilder.create(instancia ->
            instancia.group(
                    UUIDUtil.CODEC.fieldOf("red").forGetter(DatosChipSeguridad::red),
                    // Opcional: si falta, se lee como cadena vacía.
                    Codec.STRING.optionalFieldOf("nombrePropietario", "").forGetter(DatosChipSeguridad::nombrePropietario),
                    Codec.INT.fieldOf("permisos").forGetter(DatosChipSeguridad::permisos),
                    // También opcional: sin época, vale la inicial (0).
                    Codec.INT.optionalFieldOf("epoca", 0).forGetter(DatosChipSeguridad::epoca)
            ).apply(instancia, DatosChipSeguridad::new));

    /**
     * The field order in the network stream must match the constructor's; changing it breaks
     * client/server compatibility.
     */
    public static final StreamCodec<ByteBuf, DatosChipSeguridad> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, DatosChipSeguridad::red,
            ByteBufCodecs.STRING_UTF8, DatosChipSeguridad::nombrePropietario,
            ByteBufCodecs.VAR_INT, DatosChipSeguridad::permisos,
            ByteBufCodecs.VAR_INT, DatosChipSeguridad::epoca,
            DatosChipSeguridad::new
    );

    public boolean tienePermiso(PermisoSeguridad permiso) {
        return PermisoSeguridad.tiene(permisos, permiso);
    }
}
