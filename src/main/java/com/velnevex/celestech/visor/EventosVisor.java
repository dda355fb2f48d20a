package com.velnevex.celestech.visor;

import com.velnevex.celestech.energia.EnergiaItem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Así vive el visor: gasta energía cada segundo mientras está encendido
 * y cobra por el pulso de prospección.
 */
@EventBusSubscriber(modid = "celestech")
public final class EventosVisor {

    /** Energía que cuesta un pulso de prospección. */
    public static final int COSTE_PULSO = 500;
    /** Enfriamiento en tics tras un pulso. */
    public static final int RECARGA_PULSO = 60;

    private EventosVisor() {}

    /** Cada segundo, no cada tic. */
    @SubscribeEvent
    static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer jugador)) return;
        // Uses the player's own tickCount, so each player drains at a different phase of the
        // second.
        if (jugador.tickCount % 20 != 0) return;
        gastarUnPaso(jugador);
    }

    /** Encendido y con energía, este jugador mantiene su display un segundo más. */
    public static void gastarUnPaso(Player jugador) {
        ItemStack visor = VisorDatos.puesto(jugador);
        if (visor.isEmpty() || !VisorDatos.encendido(visor)) return;
        // An empty visor skips the drain entirely, so the out-of-energy message is sent once when
        // it reaches 0, not every second.
        if (EnergiaItem.energia(visor) <= 0) return;
        EnergiaItem.gastarComoMucho(visor, VisorDatos.gasto(visor));
        // Avisa al quedarse sin energía.
        if (EnergiaItem.energia(visor) <= 0)
            com.velnevex.celestech.maquina.AvisoError.enviar(jugador,
                    Component.translatable("visor.celestech.sin_energia")
                            .withStyle(net.minecraft.ChatFormatting.RED));
    }

    /** El pulso activo: marca las menas del alcance y gasta energía por hacerlo.
     *  Devuelve las que marcó, -1 si no pudo pulsar. */
    public static int prospectar(Player jugador) {
        ItemStack visor = VisorDatos.puesto(jugador);
        // The cooldown and chip checks come before the charge, so a refused pulse costs nothing.
        if (visor.isEmpty() || !VisorDatos.chipActivo(jugador, "prospeccion")) return -1;
        if (jugador.getCooldowns().isOnCooldown(visor.getItem())) return -1;
        // Sin energía no pulsa.
        if (!EnergiaItem.gastar(visor, COSTE_PULSO)) {
            com.velnevex.celestech.maquina.AvisoError.enviar(jugador,
                    Component.translatable("visor.celestech.pulso_sin_energia", COSTE_PULSO)
                            .withStyle(net.minecraft.ChatFormatting.RED));
            return -1;
        }
        // The cooldown is only set after a successful payment, so a pulse without energy can be
        // retried at once.
        jugador.getCooldowns().addCooldown(visor.getItem(), RECARGA_PULSO);

        var marcas = Prospeccion.buscar(jugador.level(), jugador.blockPosition(),
                Prospeccion.ALCANCE);
        // The ore scan runs even for non-server players; only the markers packet needs a
        // ServerPlayer.
        if (jugador instanceof ServerPlayer sp)
            com.velnevex.celestech.red.ProspeccionPayload.enviarA(sp, marcas);

        jugador.level().playSound(null, jugador.blockPosition(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.8f);
        if (marcas.isEmpty())
            jugador.displayClientMessage(Component.translatable(
                            "visor.celestech.pulso_nada", Prospeccion.ALCANCE)
                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        return marcas.size();
    }

    /** Sin visor no hay interfaz. */
    public static boolean abrir(ServerPlayer jugador) {
        if (VisorDatos.buscar(jugador).isEmpty()) return false;
        jugador.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (id, inv, p) -> new VisorMenu(id, inv),
                Component.translatable("gui.celestech.visor.titulo")));
        return true;
    }

    /** Enciende o apaga el visor. Devuelve false si no hay visor. */
    public static boolean alternar(Player jugador) {
        ItemStack visor = VisorDatos.buscar(jugador);
        if (visor.isEmpty()) return false;
        // It toggles even with no energy; turning on an empty visor shows the out-of-energy
        // message instead of "on".
        boolean nuevo = !VisorDatos.encendido(visor);
        VisorDatos.fijarEncendido(visor, nuevo);

        if (nuevo && EnergiaItem.energia(visor) <= 0)
            jugador.displayClientMessage(Component.translatable(
                            "visor.celestech.sin_energia")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
        else
            jugador.displayClientMessage(Component.translatable(nuevo
                            ? "visor.celestech.encendido" : "visor.celestech.apagado")
                    .withStyle(nuevo ? net.minecraft.ChatFormatting.AQUA
                            : net.minecraft.ChatFormatting.GRAY), true);
        return true;
    }
}
