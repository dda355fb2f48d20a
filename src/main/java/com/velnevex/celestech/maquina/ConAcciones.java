package com.velnevex.celestech.maquina;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Una máquina que acepta acciones identificadas por un código y un valor. */
public interface ConAcciones {

    /**
     * Ejecuta la acción pedida.
     *
     * @param jugador el que la pide, o nulo
     */
    void accion(@Nullable ServerPlayer jugador, int codigo, int valor);
}
