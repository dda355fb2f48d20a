package com.velnevex.celestech.implantes;

import com.velnevex.celestech.registro.ModImplantes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * La batería del cuerpo. El implante {@code nucleo_energetico} es el
 * depósito; su capacidad sale del parámetro {@code capacidad_k} de su nivel.
 *
 * <p>Lo que consume o genera cada implante es un <b>parámetro</b> de su
 * mejora: {@code _gasto} (consumo por tick), {@code _agua} (si no es cero,
 * solo consume bajo el agua), {@code genera} (energía generada por tick) y
 * {@code hambre_extra} (%, hambre que cuesta generar). Poner a cero
 * {@code _gasto} y {@code _uso} basta para que un implante sea gratis.
 *
 * <p>Contabilidad: un mapa acumula el neto de los implantes activos en cada
 * tick y lo liquida cada 10 ticks. Sin energía, los efectos se reescriben y
 * los implantes que la necesitan se apagan.
 */
@EventBusSubscriber(modid = "celestech")
public final class EnergiaCuerpo {

    private EnergiaCuerpo() {}

    /** Jugador → energía pendiente de liquidar (positivo: gasto). */
    private static final Map<UUID, Double> PENDIENTE = new HashMap<>();
    /** Jugador → estaba encendido (con energía) en el último liquidado. */
    private static final Map<UUID, Boolean> ENCENDIDO = new HashMap<>();
    /** Jugador → ya se le avisó de poca energía en este tramo. */
    private static final Set<UUID> AVISADO = new HashSet<>();

    /**
     * <b>Solo para pruebas.</b> Si vale {@code true}, todos los implantes se
     * consideran funcionando y {@link #gastar} no descuenta nada.
     */
    public static boolean ENERGIA_LIBRE_PARA_PRUEBAS = false;

    // ------------------------------------------------------------------ //
    // Capacidad y carga
    // ------------------------------------------------------------------ //

    /** Capacidad del núcleo: {@code capacidad_k} × 1000 del nivel instalado. */
    public static double capacidad(Player p) {
        DatosImplantes.Instalado i = UtilImplantes.datos(p)
                .instaladoDe(FamiliaImplante.NUCLEO_ENERGETICO.id());
        if (i == null) {
            return 0; // sin núcleo, no hay bolsillo
        }
        Mejora m = CatalogoImplantes.actual().de(i.familia(), i.nivel());
        // For example, a capacidad_k of 5 gives a capacity of 5000. If the level is missing from
        // the catalogue, the capacity is 0.
        return m == null ? 0 : m.param("capacidad_k") * 1000.0;
    }

    /** La energía que queda, acotada a la capacidad vigente (un nivel nuevo
     *  más pequeño no esconde reservas). */
    public static double energia(Player p) {
        // The stored value may exceed the current capacity. It is clamped on read, not rewritten.
        return Math.min(p.getData(ModImplantes.NUCLEO), capacidad(p));
    }

    public static boolean hayEnergia(Player p) {
        // Anything at or below half a unit counts as empty, so fractional leftovers don't keep
        // implants powered.
        return energia(p) > 0.5;
    }

    /** Carga 0..1 para el HUD. */
    public static float carga(Player p) {
        double cap = capacidad(p);
        return cap <= 0 ? 0 : (float) Math.min(1, energia(p) / cap);
    }

    /** Fija la energía del núcleo, acotada entre cero y la capacidad. */
    private static void fijar(Player p, double fe) {
        // Every write passes through here, so the stored value always stays within zero and the
        // capacity that applies at the time of the write.
        p.setData(ModImplantes.NUCLEO, Math.max(0, Math.min(fe, capacidad(p))));
    }

    // ------------------------------------------------------------------ //
    // Quién enciende qué
    // ------------------------------------------------------------------ //

    /**
     * ¿Funciona este implante sin energía? Sí si no tiene gasto continuo
     * ({@code _gasto}) ni cobro por uso ({@code _uso}).
     */
    public static boolean gratis(Mejora m) {
        return m.param("_gasto") <= 0 && m.param("_uso") <= 0;
    }

    /** ¿Funciona este implante ya mismo? Con energía, o por ser gratis. */
    public static boolean funciona(Player p, Mejora m) {
        return ENERGIA_LIBRE_PARA_PRUEBAS || gratis(m) || hayEnergia(p);
    }

    /**
     * Intenta gastar energía de un golpe (acción puntual). {@code true} si
     * hubo con qué; si no alcanza, no se descuenta nada.
     */
    public static boolean gastar(Player p, double fe) {
        if (fe <= 0 || ENERGIA_LIBRE_PARA_PRUEBAS) {
            return true;
        }
        double e = energia(p);
        if (e < fe) {
            // This is all-or-nothing: a partial amount is never taken.
            return false;
        }
        fijar(p, e - fe);
        return true;
    }

    /** Cobro por consumo continuo: descuenta lo que haya, sin bajar de cero. */
    public static void cobrar(Player p, double fe) {
        if (fe <= 0) {
            return;
        }
        double e = energia(p);
        if (e <= 0) {
            return;
        }
        // Unlike gastar, this takes whatever is available and leaves the core at zero when it
        // can't cover the full amount.
        fijar(p, Math.max(0, e - fe));
    }

    /**
     * Carga el núcleo. Acota al hueco libre y devuelve la energía que
     * realmente entró.
     */
    public static double cargar(Player p, double fe) {
        double libre = capacidad(p) - energia(p);
        double entra = Math.max(0, Math.min(fe, libre));
        if (entra > 0) {
            // Energy is read again here rather than reusing the value behind libre, but it is
            // clamped by fijar either way.
            fijar(p, energia(p) + entra);
        }
        return entra;
    }

    // ------------------------------------------------------------------ //
    // Contabilidad (acumulado por tick, liquidado cada 10 ticks)
    // ------------------------------------------------------------------ //

    @SubscribeEvent
    static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (UtilImplantes.sinImplantes(p)) {
            // Sin implantes: se olvida el estado guardado del jugador.
            if (ENCENDIDO.remove(p.getUUID()) != null
                    | PENDIENTE.remove(p.getUUID()) != null) {
                AVISADO.remove(p.getUUID());
            }
            return;
        }
        long t = p.level().getGameTime();

        // Sumar gasto, generación y hambre extra de los implantes activos.
        double gasto = 0;
        double genera = 0;
        double hambreExtra = 0;
        for (DatosImplantes.Instalado i : UtilImplantes.datos(p).todoInstalado()) {
            if (!i.activo()) {
                continue;
            }
            Mejora m = CatalogoImplantes.actual().de(i.familia(), i.nivel());
            if (m == null) {
                continue;
            }
            double g = m.param("_gasto");
            // When _agua is non-zero, the cost only applies while the player is in water.
            if (g > 0 && (m.param("_agua") == 0 || p.isInWater())) {
                gasto += g;
            }
            genera += m.param("genera");
            hambreExtra += m.param("hambre_extra");
        }

        // Generar energía da hambre, solo si hay núcleo con hueco libre;
        // si no, no se genera nada.
        if (genera > 0 && capacidad(p) > 0 && energia(p) < capacidad(p)) {
            // A hambre_extra of 100 adds 0.0017 exhaustion per tick. For example, 50 adds 0.00085.
            // When the core is full or there is no core, generation is discarded and no hunger is
            // charged.
            p.getFoodData().addExhaustion((float) (hambreExtra / 100.0 * 0.0017));
        } else {
            genera = 0;
        }

        // Recarga por inducción cada 20 ticks; lo sacado entra en la
        // próxima liquidación.
        double induccion = UtilImplantes.param(p, "recarga");
        if (induccion > 0 && t % 20 == 0 && energia(p) < capacidad(p)) {
            // The rate is per tick, so 20 ticks' worth is requested at once.
            double sacado = Induccion.recargar(p, induccion * 20);
            if (sacado > 0) {
                // A negative pending value means a gain. The energy drawn by induction is added as
                // a charge at the next settlement.
                PENDIENTE.merge(p.getUUID(), -sacado, Double::sum);
            }
        }

        // Acumular el neto de este tick.
        PENDIENTE.merge(p.getUUID(), gasto - genera, Double::sum);

        if (t % 10 != 0) {
            return; // liquidación cada medio segundo
        }
        double neto = PENDIENTE.getOrDefault(p.getUUID(), 0.0);
        // The accumulator is reset before charging or discharging, so the same amount is never
        // settled twice.
        PENDIENTE.put(p.getUUID(), 0.0);
        // The value before settling lets the low-energy warning fire only while energy is
        // dropping, not while it is charging.
        double antes = energia(p);
        if (neto > 0) {
            cobrar(p, neto);
        } else if (neto < 0) {
            cargar(p, -neto);
        }

        // Encendido: hay energía y hay núcleo.
        boolean enciende = hayEnergia(p) && capacidad(p) > 0;
        Boolean estaba = ENCENDIDO.put(p.getUUID(), enciende);
        // estaba is unboxed against the primitive, so the values are compared, not the references.
        // The first settlement after a login or a reset always rewrites the effects.
        if (estaba == null || estaba != enciende) {
            // Cambió el estado: reescribir los efectos. Del apagado solo se
            // avisa si ya había un estado anterior.
            EfectosImplantes.aplicar(p);
            // The shutdown message is skipped on the first settlement and when the player has no
            // core.
            if (estaba != null && !enciende && capacidad(p) > 0) {
                p.displayClientMessage(
                        Component.translatable("mensaje.celestech.implante.apagado"), true);
            }
        }

        float c = carga(p);
        // Without a core there is no charge level to warn about.
        if (capacidad(p) <= 0) {
            return;
        }
        // AVISADO.add returns true only once, so the warning is shown once for each drop below
        // 15%.
        if (c < 0.15f && antes > energia(p) && AVISADO.add(p.getUUID())) {
            p.displayClientMessage(Component.translatable(
                    "mensaje.celestech.implante.poca_energia", Math.round(c * 100)), true);
        } else if (c > 0.25f) {
            // The gap between 15% and 25% stops the warning from repeating when the charge hovers
            // around the threshold.
            AVISADO.remove(p.getUUID()); // recargado: el próximo tramo avisa otra vez
        }
    }

    @SubscribeEvent
    static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // All three maps are keyed by UUID and must be cleared together. A returning player
            // then starts with no previous state.
            ENCENDIDO.remove(p.getUUID());
            PENDIENTE.remove(p.getUUID());
            AVISADO.remove(p.getUUID());
        }
    }
}
