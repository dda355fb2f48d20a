package com.velnevex.celestech.seguridad;

import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Alarma de intrusión de la red: avisa al dueño de una máquina cuando <b>otro</b> jugador da con
 * ella, pero solo si la máquina lleva el chip de red, el dueño está conectado y ha pasado al menos
 * {@link #ENTRE_AVISOS} ticks desde el último aviso de esa máquina.
 */
public final class AlarmaRed {

    /** Mínimo de 10 segundos entre un aviso y el siguiente, por máquina. */
    private static final int ENTRE_AVISOS = 10 * 20;

    /** "dimensión@posición" de la máquina → último tick en que se le avisó a su dueño. */
    private static final Map<String, Long> ULTIMA = new HashMap<>();

    private AlarmaRed() {
    }

    /**
     * La decisión pura: solo se avisa si hay un chip de red puesto, <b>no es el propio dueño</b>
     * el intruso, el dueño está conectado para recibirlo, y ya pasó el tiempo mínimo desde el
     * último aviso para esta máquina (o el reloj retrocedió).
     */
    public static boolean debeAvisar(boolean llevaChip, UUID propietario, UUID intruso,
                                     boolean propietarioConectado, Long ultimoAviso, long ahora) {
        // Owner null means the machine has no owner, so nobody is warned; an owner hitting their
        // own machine never triggers the alarm.
        if (!llevaChip || propietario == null || propietario.equals(intruso)
                || !propietarioConectado) {
            return false;
        }
        // A clock that moved backwards (now below the stored tick) counts as expired. Example:
        // last warning at tick 1000, now 1150 gives 150 < 200, no warning; at tick 1200 it fires
        // again.
        return ultimoAviso == null || ahora < ultimoAviso || ahora - ultimoAviso >= ENTRE_AVISOS;
    }

    /** Comprueba la regla y, si corresponde, le manda el aviso al dueño y registra cuándo fue. */
    public static void avisar(Player intruso, ControladorBE maquina, PermisoSeguridad requerido) {
        // Only server levels warn, and only machines implementing Mejorable can carry the network
        // chip.
        if (!(intruso.level() instanceof ServerLevel nivel) || !(maquina instanceof Mejorable m)) {
            return;
        }
        UUID propietario = maquina.propietario();
        ServerPlayer dueno = propietario == null ? null
                : nivel.getServer().getPlayerList().getPlayer(propietario);
        long ahora = nivel.getGameTime();
        // The key includes the dimension because the same packed position can exist in several
        // dimensions.
        String clave = nivel.dimension().location() + "@" + maquina.getBlockPos().asLong();
        // A null owner or an offline owner yields false here, so dueno is non-null from this point
        // on.
        if (!debeAvisar(m.efectos().red(), propietario, intruso.getUUID(),
                dueno != null, ULTIMA.get(clave), ahora)) {
            return;
        }
        // Limpieza ocasional de entradas de más de cinco minutos.
        if (ULTIMA.size() > 64) {
            // Purging only runs above 64 entries; entries older than 6000 ticks (5 minutes) are
            // dropped, which is far past the 200-tick spacing, so no pending throttle is lost.
            ULTIMA.values().removeIf(t -> ahora - t > 20L * 60 * 5);
        }
        // The timestamp is recorded before sending, so a failure while building the message still
        // counts as a warning.
        ULTIMA.put(clave, ahora);

        BlockPos pos = maquina.getBlockPos();
        Component aviso = Component.translatable("seguridad.celestech.alarma",
                intruso.getGameProfile().getName(),
                Component.translatable(maquina.getBlockState().getBlock().getDescriptionId()),
                pos.getX(), pos.getY(), pos.getZ())
                .withStyle(ChatFormatting.RED);
        dueno.sendSystemMessage(aviso);
        dueno.displayClientMessage(aviso, true); // y también en la barra de acción
        dueno.playNotifySound(ModSonidos.SEGURIDAD_ALARMA.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
    }
}
