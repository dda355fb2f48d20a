package com.velnevex.celestech.maquina;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Una máquina con cámara: da su CamaraMaquina y puede fijarse desde ella. */
public interface ConCamara {

    /**
     * The camera this machine owns; its operator and aim.
     */
    CamaraMaquina camara();

    /** Si la máquina sigue la orden de la cámara. */
    boolean sigueLaOrden();

    /**
     * El mensaje que explica por qué no se fijó nada, o nulo si sí.
     *
     * @param jugador el que lo pide, o nulo
     */
    @Nullable
    Component fijarDesdeCamara(@Nullable ServerPlayer jugador);
}
