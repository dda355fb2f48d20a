package com.velnevex.celestech.fundicion;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

/**
 * La firma térmica de un astro: la reacción propia que muestra en caliente.
 */
public enum Firma implements StringRepresentable {
        NINGUNA,
        LLAMARADAS,
        PULSOS,
        NEUTRONES,
        CAMPO;

        /** Códec por nombre serializado. */
        public static final Codec<Firma> CODEC = StringRepresentable.fromEnum(Firma::values);

        @Override
        public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
        }

        /** Nombre traducible de la firma. */
        public Component nombre() {
                // The key is "firma.celestech." plus the serialised name, for example
                // firma.celestech.pulsos.
                return Component.translatable("firma.celestech." + getSerializedName());
        }
}
