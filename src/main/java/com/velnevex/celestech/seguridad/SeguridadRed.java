package com.velnevex.celestech.seguridad;

import com.velnevex.celestech.compat.CompatCurios;
import com.velnevex.celestech.item.BancoChipsItem;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Consultas de permisos y notificación de accesos denegados del sistema de seguridad de red.
 *
 * <p>El propietario de la red tiene acceso total; cualquier otro jugador necesita un chip de
 * seguridad vigente (red coincidente, época = {@link EpocasRed#actual actual} y bit del permiso
 * encendido). Las máquinas sin propietario permiten todo a todos.
 */
public final class SeguridadRed {

    /** Ticks mínimos entre dos avisos al mismo jugador. */
    private static final int ENTRE_AVISOS = 10;
    /** Ticks mínimos entre notificaciones visibles (título grande + registro). */
    private static final int ENTRE_TITULOS = 60;
    /**
     * Last notice tick per player. It is a plain HashMap, so it assumes callers on the server
     * thread only.
     */
    private static final Map<UUID, Long> ULTIMO_AVISO = new HashMap<>();

    private SeguridadRed() {}

    /* ============================== Permisos ============================== */

    /** Mirando la red propietaria de una máquina (id de la red, no del dueño del chip). */
    public static boolean tienePermiso(Player jugador, @Nullable UUID redPropietario, PermisoSeguridad permiso) {
        // A null owner means the machine is free and grants every permission.
        if (redPropietario == null) return true;                                     // máquina libre
        if (jugador.getUUID().equals(redPropietario)) return true;                   // dueño
        Level level = jugador.level();
        // The chip must match the machine's network, have the permission bit on, and carry the
        // current epoch; revoking raises the epoch and so voids older chips.
        return algunChip(jugador, datos -> datos.red().equals(redPropietario)
                && datos.tienePermiso(permiso) && vigente(level, datos));
    }

    /** Sobre una máquina concreta. Las máquinas no {@linkplain ControladorBE#bloqueada bloqueadas}
     *  permiten todo salvo {@link PermisoSeguridad#CONSTRUCCION} e
     *  {@link PermisoSeguridad#INMUNIDAD_DRONES}; la lista de confianza de la máquina concede
     *  cualquier permiso menos CONSTRUCCION, que el operador creativo siempre tiene. El resto se
     *  decide por la red propietaria. */
    public static boolean tienePermiso(Player jugador, @Nullable ControladorBE maquina, PermisoSeguridad permiso) {
        if (maquina == null) return true;
        // The creative operator bypass covers CONSTRUCCION only; every other permission goes
        // through the normal rules.
        if (permiso == PermisoSeguridad.CONSTRUCCION && operadorEnCreativo(jugador)) return true;
        // Unlocked machines still enforce CONSTRUCCION and INMUNIDAD_DRONES.
        if (!maquina.bloqueada() && permiso != PermisoSeguridad.CONSTRUCCION
                && permiso != PermisoSeguridad.INMUNIDAD_DRONES) return true;            // máquina sin bloquear
        // The trust list never grants CONSTRUCCION, so that permission always falls through to the
        // network check.
        if (permiso != PermisoSeguridad.CONSTRUCCION && maquina.confiaEn(jugador)) return true;
        return tienePermiso(jugador, maquina.propietario(), permiso);
    }

    /** Operador “superusuario”: modo creativo y nivel de operador 2. */
    public static boolean operadorEnCreativo(Player jugador) {
        return jugador.isCreative() && jugador.hasPermissions(2);
    }

    /** ¿Goza {@code jugador} de inmunidad a los drones de la red? Solo si hay red
     *  ({@code red != null}). */
    public static boolean esInmuneADrones(Player jugador, @Nullable UUID red) {
        return red != null && tienePermiso(jugador, red, PermisoSeguridad.INMUNIDAD_DRONES);
    }

    public static boolean vigente(@Nullable Level level, DatosChipSeguridad datos) {
        // Chips store the epoch they were burned with; any later revocation makes this comparison
        // false.
        return datos.epoca() == EpocasRed.actual(level, datos.red());
    }

    /** ¿Lleva {@code jugador} un chip de la red (vigente o no) en inventario o Curios? Distingue
     *  “chip revocado” de “sin chip”. */
    public static boolean llevaChipDeRed(Player jugador, UUID red) {
        return algunChip(jugador, datos -> datos.red().equals(red));
    }

    /** ¿Lleva {@code jugador} un chip VIGENTE de la red en inventario o Curios? */
    public static boolean llevaChipVigenteDeRed(Player jugador, UUID red) {
        Level level = jugador.level();
        return algunChip(jugador, datos -> datos.red().equals(red) && vigente(level, datos));
    }

    /** ¿Puede {@code jugador} administrar la red? Solo su dueño (cuyo id coincide con
     *  {@code redPropietario}); sin red, cualquiera. */
    public static boolean puedeAdministrar(Player jugador, @Nullable UUID redPropietario) {
        return redPropietario == null || redPropietario.equals(jugador.getUUID());
    }

    /* ============================= Notificación ============================ */

    /**
     * Avisa al jugador del permiso que le faltaba sobre una máquina y hace saltar la alarma de la red.
     */
    public static void notificarAccesoDenegado(Player jugador, ControladorBE maquina, PermisoSeguridad requerido) {
        notificarAccesoDenegado(jugador, maquina.propietario(), maquina.nombrePropietario(), requerido,
                maquina.getBlockPos(), maquina.getBlockState().getBlock().getDescriptionId());
        AlarmaRed.avisar(jugador, maquina, requerido);
    }

    /**
     * Aviso completo a un jugador al que se le deniega un acceso controlado:
     * <ul>
     *   <li>Como mucho un aviso cada {@link #ENTRE_AVISOS} ticks por jugador.</li>
     *   <li>Título y subtítulo con la red y el permiso que falta (una vez cada
     *       {@link #ENTRE_TITULOS} ticks), y barra de acción con la pista.</li>
     *   <li>Sonido de {@link ModSonidos#SEGURIDAD_DENEGADO denegación} en {@code donde} (o sobre el
     *       jugador si no hay) y, si hay posición, chispas junto a ella.</li>
     * </ul>
     *
     * <p>Cuando se muestra el título y hay red, el intento se añade al historial de la red
     * ({@link RegistroIntentos.Intento}). Acepta {@code donde} y {@code maquinaClave} nulos.
     */
    public static void notificarAccesoDenegado(Player jugador, @Nullable UUID red, @Nullable String nombreRed,
                                               PermisoSeguridad requerido, @Nullable BlockPos donde,
                                               @Nullable String maquinaClave) {
        if (!(jugador instanceof ServerPlayer sp)) return;
        long ahora = sp.level().getGameTime();
        Long ultimo = ULTIMO_AVISO.get(sp.getUUID());
        // If time went backwards (ahora < ultimo, such as after a world change), the throttle is
        // skipped instead of blocking forever.
        if (ultimo != null && ahora >= ultimo && ahora - ultimo < ENTRE_AVISOS) return;

        // A title shows on the first notice, after a clock rewind, or 60 or more ticks after the
        // last notice; notices in between get only the action bar and sound.
        boolean titulo = ultimo == null || ahora < ultimo || ahora - ultimo >= ENTRE_TITULOS;
        // Barrido ocasional de entradas antiguas para acotar el mapa.
        if (ULTIMO_AVISO.size() > 64) ULTIMO_AVISO.values().removeIf(t -> ahora - t > 1200L);
        // This is stored before anything is sent, so a second call on the same tick is throttled.
        ULTIMO_AVISO.put(sp.getUUID(), ahora);

        Component pista = pista(sp, red, nombreRed, requerido);
        // Logging is tied to the title cadence, so one denial burst adds at most one history entry
        // every 60 ticks.
        if (titulo && red != null) {
            // Solo se registra al mostrar el título, para acotar las entradas.
            RegistroIntentos.de(sp.server).registrar(sp.server, red,
                    new RegistroIntentos.Intento(sp.getGameProfile().getName(),
                            requerido.ordinal(), maquinaClave == null ? "" : maquinaClave, ahora));
        }
        if (titulo) {
            // Fade in 3, stay 36 and fade out 12 ticks, about 2.5 s, which ends before the next
            // title is allowed at 60 ticks.
            sp.connection.send(new ClientboundSetTitlesAnimationPacket(3, 36, 12));
            sp.connection.send(new ClientboundSetSubtitleTextPacket(
                    subtitulo(nombreRed, requerido)));
            sp.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("seguridad.celestech.titulo." + requerido.claveLang())
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
        }
        sp.displayClientMessage(pista, true);

        ServerLevel nivel = sp.serverLevel();
        BlockPos sitio = donde != null ? donde : sp.blockPosition();
        nivel.playSound(null, sitio, ModSonidos.SEGURIDAD_DENEGADO.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
        if (donde != null) {
            nivel.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    donde.getX() + 0.5, donde.getY() + 0.6, donde.getZ() + 0.5, 10, 0.35, 0.35, 0.35, 0.08);
        }
    }

    /**
     * Aviso de acción reservada al propietario de la red: mensaje de error con el nombre de la red y
     * sonido de denegación en {@code donde} (o sobre el jugador si no hay). No pasa por la cadencia
     * de {@link #notificarAccesoDenegado}.
     */
    public static void notificarSoloPropietario(Player jugador, @Nullable String nombreRed, @Nullable BlockPos donde) {
        if (!(jugador instanceof ServerPlayer sp)) return;
        String nombre = nombreRed != null && !nombreRed.isBlank()
                ? nombreRed : Component.translatable("seguridad.celestech.red_anonima").getString();
        AvisoError.enviar(sp, Component.translatable(
                "seguridad.celestech.solo_propietario",
                Component.literal(nombre).withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.RED));
        BlockPos sitio = donde != null ? donde : sp.blockPosition();
        sp.serverLevel().playSound(null, sitio, ModSonidos.SEGURIDAD_DENEGADO.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
    }

    /** Subtítulo del aviso: nombre de la red y «[SIGLA] permiso» con el color del permiso. */
    private static Component subtitulo(@Nullable String nombreRed, PermisoSeguridad requerido) {
        Component red = nombreRed != null && !nombreRed.isBlank()
                ? Component.literal(nombreRed).withStyle(ChatFormatting.GOLD)
                : Component.translatable("seguridad.celestech.red_anonima").withStyle(ChatFormatting.GOLD);
        // Masks off the alpha byte so only the RGB part is used as the text colour.
        Style color = Style.EMPTY.withColor(requerido.colorIcono() & 0xffffff);
        MutableComponent permiso = Component.literal("[" + requerido.sigla() + "] ").withStyle(color)
                .append(requerido.textoNombre().copy().withStyle(color));
        return Component.translatable("seguridad.celestech.subtitulo", red, permiso)
                .withStyle(ChatFormatting.GRAY);
    }

    /** Barra de acción: qué chip le falta realmente. El permiso que nombra es SIEMPRE el bit que
     *  exigió la máquina (lo pasa quien llama), nunca el del uso genérico del chip. */
    private static Component pista(ServerPlayer jugador, @Nullable UUID red, @Nullable String nombreRed,
                                   PermisoSeguridad requerido) {
        String nombre = nombreRed != null && !nombreRed.isBlank()
                ? nombreRed : Component.translatable("seguridad.celestech.red_anonima").getString();
        // The order matters: a current chip without the bit is checked first, then any chip of the
        // network (revoked), then no chip.
        if (red != null && llevaChipVigenteDeRed(jugador, red)) {
            return Component.translatable("seguridad.celestech.pista.chip_sin_permiso", nombre,
                    requerido.textoNombre()).withStyle(ChatFormatting.YELLOW);
        }
        if (red != null && llevaChipDeRed(jugador, red)) {
            return Component.translatable("seguridad.celestech.pista.chip_revocado", nombre)
                    .withStyle(ChatFormatting.YELLOW);
        }
        return Component.translatable("seguridad.celestech.pista.sin_chip", nombre)
                .withStyle(ChatFormatting.YELLOW);
    }

    /* ============================== Búsqueda ============================== */

    private static boolean algunChip(Player jugador, Predicate<DatosChipSeguridad> filtro) {
        Predicate<ItemStack> pila = stack -> chipCumple(stack, filtro);
        // Searches main inventory and offhand only; armor slots are not searched.
        for (ItemStack stack : jugador.getInventory().items) if (pila.test(stack)) return true;
        for (ItemStack stack : jugador.getInventory().offhand) if (pila.test(stack)) return true;
        // Curios is queried only when the mod is loaded, so its absence never causes a class
        // lookup.
        return CompatCurios.CARGADO && CompatCurios.buscar(jugador, pila);
    }

    private static boolean chipCumple(ItemStack stack, Predicate<DatosChipSeguridad> filtro) {
        if (stack.isEmpty()) return false;
        if (stack.is(ModItems.CHIP_SEGURIDAD.get())) {
            DatosChipSeguridad datos = stack.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
            return datos != null && filtro.test(datos);
        }
        if (stack.is(ModItems.BANCO_CHIPS.get())) {
            // Chip banks are searched one level deep; only security chips inside them count.
            for (ItemStack subChip : BancoChipsItem.leerChips(stack)) {
                if (!subChip.isEmpty() && subChip.is(ModItems.CHIP_SEGURIDAD.get())) {
                    DatosChipSeguridad datos = subChip.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
                    if (datos != null && filtro.test(datos)) return true;
                }
            }
        }
        return false;
    }
}
