package com.velnevex.celestech.multibloque;

import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Impide romper a mano las piezas de una máquina que exige agacharse para romperla
 * (el controlador, su carcasa o sus fantasmas). En creativo, con permiso de
 * construcción, romper una pieza desmonta la máquina entera.
 */
@EventBusSubscriber(modid = "celestech")
public final class RomperMaquinas {

    /** Mientras sea true, {@link #alRomper} ignora los {@code BreakEvent}. */
    public static boolean soloConsulta;
    private RomperMaquinas() {
    }

    /** La máquina que exige agacharse para romperla en {@code pos}, o {@code null}. */
    @Nullable
    public static ControladorBE maquinaEn(Level level, BlockPos pos) {
        // The controller is settled by its own flag and never looked up in the piece indexes.
        if (level.getBlockEntity(pos) instanceof ControladorBE c) {
            return c.exigeAgacharseParaRomper() ? c : null;
        }
        // Los conductos no pertenecen a la máquina.
        if (BloqueFantasma.esConducto(level.getBlockState(pos))) return null;
        ControladorBE c = RegistroMultibloques.controladorDe(level, pos);
        // A position that is not carcass may still be a ghost in the hollow.
        if (c == null) c = RegistroMultibloques.controladorDeFantasma(level, pos);
        return c != null && c.exigeAgacharseParaRomper() ? c : null;
    }

    /** Avisa al jugador de que no puede romper la máquina, como mucho una vez cada 30 ticks. */
    private static void avisar(Player jugador) {
        // Only fires on game ticks that are a multiple of 30, so holding the click does not flood
        // the player with messages.
        if (jugador.level().getGameTime() % 30 == 0) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.ensamblador.no_romper"));
        }
    }

    /** Fuera del modo creativo, las piezas de una máquina no se pueden picar. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    static void alPicar(PlayerEvent.BreakSpeed e) {
        Optional<BlockPos> pos = e.getPosition();
        if (pos.isEmpty()) return;
        Player jugador = e.getEntity();
        if (jugador.isCreative() || maquinaEn(jugador.level(), pos.get()) == null) return;
        // Zero speed alone may still let the block crack; cancelling the event stops the dig
        // outright.
        e.setNewSpeed(0f);
        e.setCanceled(true);
    }

    /** En el cliente, avisa al jugador que intenta picar una máquina fuera del modo creativo. */
    @SubscribeEvent
    static void alIntentarPicar(PlayerInteractEvent.LeftClickBlock e) {
        Player jugador = e.getEntity();
        if (!jugador.level().isClientSide || jugador.isCreative()) return;
        if (maquinaEn(jugador.level(), e.getPos()) == null) return;
        avisar(jugador);
    }

    /** Si la rotura viene de un jugador del servidor ({@code ServerPlayerGameMode} en la pila). */
    private static boolean esRoturaDeVerdad() {
        // Walks the call stack on each break of a machine piece; it is only reached in creative,
        // after the event has already been cancelled.
        return StackWalker.getInstance()
                .walk(marcos -> marcos.anyMatch(m -> m.getClassName()
                        .equals("net.minecraft.server.level.ServerPlayerGameMode")));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    static void alRomper(BlockEvent.BreakEvent e) {
        // Lets other code fire BreakEvent just to ask whether a break would be allowed, without
        // taking the machine apart.
        if (soloConsulta) return;
        if (!(e.getLevel() instanceof Level level) || level.isClientSide) return;
        ControladorBE c = maquinaEn(level, e.getPos());
        if (c == null) return;

        Player jugador = e.getPlayer();
        // El bloque nunca se rompe suelto: o no se rompe, o se desmonta la máquina entera.
        e.setCanceled(true);
        if (!jugador.isCreative()) {
            avisar(jugador);
            return;
        }
        // Breaks that do not come from a player's server game mode are cancelled without
        // dismantling anything.
        if (!esRoturaDeVerdad()) return;

        if (!SeguridadRed.tienePermiso(jugador, c, PermisoSeguridad.CONSTRUCCION)) {
            SeguridadRed.notificarAccesoDenegado(jugador, c, PermisoSeguridad.CONSTRUCCION);
            return;
        }
        // The permission check comes before this, so a player with no build permission only gets
        // the notice.
        c.desmontarEntera(jugador);
    }
}
