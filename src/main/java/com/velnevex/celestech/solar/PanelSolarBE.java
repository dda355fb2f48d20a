package com.velnevex.celestech.solar;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.TierMaquina;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Controlador del multibloque del panel solar: despliega el panel cuando hay
 * sol, lo sigue y produce energía; lo recoge de noche, con tormenta, si no ve
 * el cielo, si lo recogen a mano o si el SO lo tiene parado.
 */
public class PanelSolarBE extends ControladorBE implements GeoBlockEntity, MenuProvider,
        ConAcciones, Mejorable, TierMaquina.ConTier {

    /**
     * Action id for the menu button. The OS gets the first chance to handle any id, so this one is
     * reached only when the OS declines it.
     */
    public static final int ACCION_RECOGER = 0;

    /**
     * La estructura por capas: {@code C} son piezas y {@code M} el maestro.
     */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[] {
                    "CCC",
                    "CMC",
                    "CCC"
            },
            new String[] {
                    ".C.",
                    ".C.",
                    ".C."
            },
            new String[] {
                    "...",
                    "...",
                    "..."
            },
            new String[] {
                    "...",
                    "...",
                    "..."
            },
            new String[] {
                    "...",
                    "...",
                    "..."
            },
            new String[] {
                    "...",
                    "...",
                    "..."
            });

    /** Sin motivo para pararse: está produciendo. */
    public static final int MOTIVO_NINGUNO = 0;
    /** De noche. */
    public static final int MOTIVO_NOCHE = 1;
    /** Hay tormenta encima. */
    public static final int MOTIVO_TORMENTA = 2;
    /** No ve el cielo. */
    public static final int MOTIVO_TAPADO = 3;
    /** Lo recogieron a propósito. */
    public static final int MOTIVO_RECOGIDO = 4;
    /** El SO de la máquina está parado. */
    public static final int MOTIVO_APAGADO = 5;

    /** El dato {@link PanelSolarBE#clima} que manda al estar despejado. */
    public static final int CLIMA_DESPEJADO = 0;
    /** Llueve: la luz baja a {@link Sol#LUZ_CON_LLUVIA}, o menos con seguidor. */
    public static final int CLIMA_LLUVIA = 1;
    /** Hay tormenta con rayos: no produce y se retrae. */
    public static final int CLIMA_TORMENTA = 2;

    /** Capacidad base de la batería, que multiplican los kits y las mejoras. */
    public static final int CAPACIDAD = 960_000;

    // ─── Animaciones ──────────────────────────────────────────────────────────

    private static final RawAnimation ANIM_GUARDADA = RawAnimation.begin()
            .thenLoop("animation.panel_solar.guardada");
    /**
     * Loops while the panel is SIGUIENDO or NIVELANDO.
     */
    private static final RawAnimation ANIM_ABIERTA = RawAnimation.begin()
            .thenLoop("animation.panel_solar.abierta");
    /**
     * Plays the unfolding once and then holds the open loop, so a late end of SALIENDO on the
     * server causes no visible jump.
     */
    private static final RawAnimation ANIM_SALIENDO = RawAnimation.begin()
            .then("animation.panel_solar.saliendo", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.panel_solar.abierta");
    /**
     * Plays the folding once and then holds the closed loop until the state becomes GUARDADO.
     */
    private static final RawAnimation ANIM_GUARDANDOSE = RawAnimation.begin()
            .then("animation.panel_solar.guardandose", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.panel_solar.guardada");

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    // ──────────────────────────────────────────────────────────────────────────
    // Componentes
    // ──────────────────────────────────────────────────────────────────────────

    /** La batería. La producción del panel entra por {@code producir(...)}. */
    private final AlmacenEnergia energia = new AlmacenEnergia(CAPACIDAD, 0, CAPACIDAD, this::marcarSucio);

    /** Tres zócalos para mejoras. */
    public static final int ZOCALOS = 3;

    /**
     * Only performance, capacity and tracker upgrades are accepted. Any change recalculates the
     * battery cap and pushes the result to the client.
     */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS,
            t -> t == TipoMejora.RENDIMIENTO || t == TipoMejora.CAPACIDAD
                    || t == TipoMejora.SEGUIDOR,
            () -> {
                setChanged();
                aplicarCapacidad();
                sincronizar();
            });

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    /**
     * Los <em>kits de expansión</em>: al cambiar recalculan la capacidad y
     * suena el montaje, más agudo cuantos más kits lleva.
     */
    private final TierMaquina kits = new TierMaquina(() -> {
        aplicarCapacidad();
        // Pitch rises by 0.1 per kit. For example, with 3 kits it is 0.8 + 0.3 = 1.1.
        sonido(com.velnevex.celestech.registro.ModSonidos.COHETE_MONTAJE_TRAMO.get(), 0.8f + 0.1f * kitsNivel());
        setChanged();
        sincronizar();
    });

    @Override
    public TierMaquina tierMaquina() {
        return kits;
    }

    /** Cuántos kits lleva. */
    private int kitsNivel() {
        return kits.nivel();
    }

    /** Ajusta el tope de la batería a los kits y a las mejoras. */
    private void aplicarCapacidad() {
        // Kits scale the base capacity first, then upgrades act on that result. The second
        // argument passes 0 as extra.
        energia.fijarCapacidad(mejoras.capacidad(CAPACIDAD * kits.bufer()), 0);
    }

    /**
     * Lo que se suelta al romperlo.
     * @return siempre el inventario de las mejoras.
     */
    @Override
    public net.neoforged.neoforge.items.IItemHandler inventarioParaSoltar() {
        return mejoras;
    }

    /** Los kits siguen al tier de la formación, como mínimo 1. */
    @Override
    protected void alCambiarTier() {
        // A formation with tier 0 still counts as one kit, so capacity never drops to zero.
        kits.fijar(Math.max(1, tier));
        aplicarCapacidad();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Estado tal cual se guarda
    // ──────────────────────────────────────────────────────────────────────────

    /** En lo que anda el panel (y lo que dibuja el modelo). */
    private EstadoPanel estado = EstadoPanel.GUARDADO;
    /** Los ticks que lleva en el estado actual. */
    private int ticksEstado;
    /** Por qué está parado. {@link #MOTIVO_NINGUNO} = está produciendo. */
    private int motivo = MOTIVO_NOCHE;
    /** El clima encima del panel. */
    private boolean recogidoSinUso;
    private int clima = CLIMA_DESPEJADO;
    /** Lo recogieron a mano con el botón del menú. */
    private boolean recogido;
    /** Si el bloque seis por encima ve el cielo; se mira una vez por segundo. */
    private boolean veCielo = true;
    /** Lo que está entregando ahora mismo. */
    private int produccion;
    /**
     * Lo que ha sacado desde que salió por última vez: suma {@link #produccion}
     * a cada tick y vuelve a {@code 0} cuando el panel sale.
     */
    private long hoy;
    /**
     * La última producción y energía que mandó al cliente, para volver a hablar
     * solo cuando haya algo nuevo.
     */
    private int produccionEnviada;
    /**
     * Compared against current values once per second, so an unchanged panel sends no updates.
     */
    private int energiaEnviada;

    /** El estado visual del panel en el cliente. */
    public final VisualPanel visual = new VisualPanel();

    // ──────────────────────────────────────────────────────────────────────────
    // Datos del menú
    // ──────────────────────────────────────────────────────────────────────────
    // La batería va en milésimas; los números grandes, partidos en dos mitades.

    /** Lo que enseña {@link PanelSolarMenu}. */
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> estado.ordinal(),
            () -> motivo,
            () -> produccion,
            this::pico,
            // La altura del sol en décimas.
            () -> level == null
                    ? 0
                    : java.lang.Math.round(
                            com.velnevex.celestech.cielo.Cielo.altura(Sol.direccion(hora(1f))) * 10f),
            () -> clima,
            () -> tier,
            () -> DatosMenu.bajo(energia.getEnergyStored()),
            () -> DatosMenu.alto(energia.getEnergyStored()),
            () -> recogido ? 1 : 0,
            () -> DatosMenu.bajo((int) java.lang.Math.min(Integer.MAX_VALUE, hoy)),
            () -> DatosMenu.alto((int) java.lang.Math.min(Integer.MAX_VALUE, hoy)),
            () -> this.estadoOs.packEstado()
                    );

    /** Cuántos números lleva el menú. */
    public static final int DATOS = 14;

    /** El estado del SO de la máquina. */
    private final com.velnevex.celestech.maquina.os.EstadoOs estadoOs =
            new com.velnevex.celestech.maquina.os.EstadoOs();

    /**
     * The OS state is saved with the panel and drives pauses, volume and menu actions.
     */
    public EstadoOs estadoOs() {
        return estadoOs;
    }

    /** La escala de volumen que marca el SO; los sonidos del panel la respetan. */
    public float volumenOs() {
        return estadoOs.escalaVolumen();
    }

    /** Si el SO tiene la máquina parada. */
    public boolean parada() {
        // Without a level the machine counts as not stopped.
        return level != null && estadoOs.parada(level, worldPosition);
    }

    public PanelSolarBE(BlockPos pos, BlockState estadoBloque) {
        super(ModBlockEntities.PANEL_SOLAR.get(), pos, estadoBloque);
    }

    @Override
    protected Multibloque estructura() {
        return ESTRUCTURA;
    }

    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    /** Al deshacerse el cuadro deja de producir y vuelve a guardar el panel dentro del bloque. */
    @Override
    protected void alDeshacer() {
        // Output drops at once. The panel snaps to GUARDADO with no folding movement, which also
        // resets the tick counter.
        produccion = 0;
        if (estado != EstadoPanel.GUARDADO) {
            cambiarEstado(EstadoPanel.GUARDADO);
        }
    }

    /** La batería del panel. */
    @Override
    public net.neoforged.neoforge.energy.IEnergyStorage energia() {
        return energia;
    }

    /** La energía sale también por las paredes del multibloque. */
    @Override
    public boolean energiaSaleDeLasParedes() {
        return true;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Interactuar
    // ──────────────────────────────────────────────────────────────────────────

    @Override
    protected void usarSinItem(Player jugador) {
        // Without a formed structure the player only gets a red notice and no menu opens.
        if (!formado) {
            AvisoError.enviar(jugador,
                    net.minecraft.network.chat.Component.translatable("mensaje.celestech.panel_solar.sin_estructura")
                            .withStyle(net.minecraft.ChatFormatting.RED));
        } else if (jugador instanceof ServerPlayer sp
                && !abrirPantallaHermanaDelOs(sp, estadoOs, PanelSolarMenu.X_INVENTARIO, PanelSolarMenu.Y_INVENTARIO)) {
            sp.openMenu(this, b -> b.writeBlockPos(worldPosition));
        }
    }

    /**
     * Las acciones del menú: primero las del SO, y si no,
     * {@link #ACCION_RECOGER}, que recoge o suelta el panel a mano.
     */
    @Override
    public void accion(@Nullable ServerPlayer jugador, int id, int valor) {
        // The OS runs first and consumes its own ids. A null player skips the OS and goes straight
        // to the recall toggle.
        if (jugador != null && estadoOs.manejarAccion(jugador, id, valor)) {
            setChanged();
            sincronizar();
            return;
        }
        if (id == ACCION_RECOGER) {
            // Each press flips the state. While it is set, the reason is MOTIVO_RECOGIDO whatever
            // the sun or weather.
            recogido = !recogido;
            sincronizar();
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // La hora
    // ──────────────────────────────────────────────────────────────────────────

    /** Hora fija para pruebas; con {@code NaN} manda la del mundo. */
    private float horaDePrueba = Float.NaN;

    /**
     * Cuenta con esa hora del día en vez de la que manda el reloj del juego.
     * @param horaDelDia la hora del día, como la da {@code getTimeOfDay}.
     */
    public void fijarHoraParaPruebas(float horaDelDia) {
        horaDePrueba = horaDelDia;
    }

    /** La hora que manda: la de prueba si la hay, si no la del juego. */
    private float hora(float partialTick) {
        // A set test hour overrides the world clock even when a level exists.
        if (!Float.isNaN(horaDePrueba)) return horaDePrueba;
        // With no level and no test hour this returns NaN.
        return level != null ? level.getTimeOfDay(partialTick) : horaDePrueba;
    }

    /** La producción de referencia del tier. */
    public int pico() {
        // A tier of 0 is read as tier 1, so the peak is never looked up for tier 0.
        return Configuracion.panelSolarProduccion(Math.max(1, tier));
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Los 20 ticks por segundo, en el servidor
    // ──────────────────────────────────────────────────────────────────────────

    @Override
    public void tickServidor() {
        // The parent tick runs before the early returns, so it keeps working even when the panel
        // is unformed.
        super.tickServidor();
        if (level == null) {
            return;
        }
        if (!formado) {
            produccion = 0;
            return;
        }
        // Incremented before the switch, so the first tick in a new state sees 1. NIVELANDO relies
        // on this to play its sound at tick 1.
        ticksEstado++;
        // Lo del SO se vigila aunque el panel esté parado.
        if (estadoOs.vigilarPulso(level, worldPosition)) setChanged();

        int motivoAntes = motivo;
        int climaAntes = clima;
        // Sun height is computed once per tick from the test hour or the world clock.
        float altura = Cielo.altura(Sol.direccion(hora(1f)));

        // Checking the sky is costlier, so it runs once every 20 ticks. Between checks the last
        // value holds.
        if (level.getGameTime() % 20L == 0L) {
            veCielo = level.canSeeSky(worldPosition.above(6));
        }

        // Thunder counts as a storm only if it is also raining above the panel. Otherwise rain
        // gives CLIMA_LLUVIA, and no precipitation gives clear weather.
        clima = !level.isThundering() || !Sol.lloviendo(level, worldPosition.above(6))
                ? (Sol.lloviendo(level, worldPosition.above(6)) ? CLIMA_LLUVIA : CLIMA_DESPEJADO)
                : CLIMA_TORMENTA;

        // Histéresis: sale con el sol algo más alto que al que se guarda.
        boolean noche = altura < (estado == EstadoPanel.GUARDADO ? Sol.ALTURA_SALIR : Sol.ALTURA_GUARDAR);
        // El recogido a mano manda sobre todo lo demás.
        motivo = recogido
                ? MOTIVO_RECOGIDO
                : parada()
                ? MOTIVO_APAGADO
                : noche
                ? MOTIVO_NOCHE
                : (clima == CLIMA_TORMENTA ? MOTIVO_TORMENTA : (!veCielo ? MOTIVO_TAPADO : MOTIVO_NINGUNO));

        // Output resets every tick. Only SIGUIENDO with no reason to stop sets it again through
        // producir().
        produccion = 0;
        switch (estado) {
            case GUARDADO -> {
                // Sale en cuanto no hay motivo para estar parado.
                if (motivo == MOTIVO_NINGUNO)
                    cambiarEstado(EstadoPanel.SALIENDO);
            }
            case SALIENDO -> {
                // Sound cues are tied to tick counts inside the unfolding movement, so they must
                // stay below TICKS_SALIR.
                if (ticksEstado == 3) sonido(com.velnevex.celestech.registro.ModSonidos.SOLAR_COMPUERTAS_ABREN.get(), 1f);
                if (ticksEstado == 30) sonido(com.velnevex.celestech.registro.ModSonidos.SOLAR_MASTIL_SUBE.get(), 1f);
                if (ticksEstado == 111) sonido(com.velnevex.celestech.registro.ModSonidos.SOLAR_ALAS_ABREN.get(), 1f);
                // SALIENDO always runs to the end, even if a reason to stop appears meanwhile.
                // NIVELANDO then handles that reason.
                if (ticksEstado >= EstadoPanel.TICKS_SALIR)
                    cambiarEstado(EstadoPanel.SIGUIENDO);
            }
            case SIGUIENDO -> {
                if (motivo == MOTIVO_NINGUNO)
                    producir();
                else
                    cambiarEstado(EstadoPanel.NIVELANDO);
            }
            case NIVELANDO -> {
                // Tick 1 is the first tick after entering this state, because ticksEstado is reset
                // to 0 and incremented before the switch.
                if (ticksEstado == 1) sonido(com.velnevex.celestech.registro.ModSonidos.SOLAR_NIVELA.get(), 1f);
                // If the reason clears before TICKS_NIVELAR, the panel goes back to tracking
                // without folding.
                if (motivo == MOTIVO_NINGUNO)
                    cambiarEstado(EstadoPanel.SIGUIENDO);
                // Sigue sin poder producir: se guarda.
                else if (ticksEstado >= EstadoPanel.TICKS_NIVELAR)
                    cambiarEstado(EstadoPanel.GUARDANDOSE);
            }
            case GUARDANDOSE -> {
                if (ticksEstado == 4) sonido(com.velnevex.celestech.registro.ModSonidos.SOLAR_ALAS_PLIEGAN.get(), 1f);
                if (ticksEstado == 48) sonido(com.velnevex.celestech.registro.ModSonidos.SOLAR_MASTIL_BAJA.get(), 1f);
                if (ticksEstado == 131) sonido(com.velnevex.celestech.registro.ModSonidos.SOLAR_COMPUERTAS_CIERRAN.get(), 1f);
                if (ticksEstado >= EstadoPanel.TICKS_GUARDAR)
                    cambiarEstado(EstadoPanel.GUARDADO);
            }
        }

        // Avisa al cliente si cambia el motivo o el clima, y una vez por segundo
        // si cambió la producción o la energía.
        if (motivo != motivoAntes || clima != climaAntes || level.getGameTime() % 20L == 0L
                && (produccion != produccionEnviada || energia.getEnergyStored() != energiaEnviada)) {
            // The `&&` binds tighter than `||`. Reason or weather changes sync at once, while
            // output and energy sync only on whole seconds.
            sincronizar();
        }
    }

    /** Guarda lo último enviado al cliente y sincroniza. */
    @Override
    protected void sincronizar() {
        // Records what was sent, so the once-per-second comparison has a reference even after
        // syncs from other paths.
        produccionEnviada = produccion;
        energiaEnviada = energia.getEnergyStored();
        super.sincronizar();
    }

    private void producir() {
        if (level == null)
            return;
        // Light is in the range 0..1 from Sol.luz, then reduced by rain.
        float luz = Sol.luz(Sol.direccion(hora(1f)));
        // Las mejoras de rendimiento y de seguimiento.
        boolean sigue = mejoras.efectos().seguidor();
        if (clima == CLIMA_LLUVIA)
            luz *= sigue ? 0.675f : Sol.LUZ_CON_LLUVIA; // con seguidor pierde menos
        // The upgrade bonus is capped at +30%. For example, a peak of 1000 with light 0.8 and
        // extra 0.5 gives 1000 × 0.8 × 1.3 = 1040.
        int fe = Math.round((float) (pico() * luz
                * (1 + java.lang.Math.min(0.3, mejoras.efectos().extra()))));
        // Only what the battery accepts counts as output, so a full battery yields 0.
        produccion = energia.producir(fe);
        // Kept as a long so the running total does not overflow. The menu clamps it to
        // Integer.MAX_VALUE.
        hoy += produccion;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Y lo demás
    // ──────────────────────────────────────────────────────────────────────────

    private void cambiarEstado(EstadoPanel nuevo) {
        // El contador de hoy empieza de cero cada vez que sale.
        if (nuevo == EstadoPanel.SALIENDO) {
            // Only a transition into SALIENDO clears the day's total. Returning from NIVELANDO
            // keeps it.
            hoy = 0;
        }
        estado = nuevo;
        // Every state change restarts the tick counter that the durations and sound cues depend
        // on.
        ticksEstado = 0;
        sincronizar();
    }

    /** Un sonido del panel, a la escala de volumen del SO. */
    private void sonido(net.minecraft.sounds.SoundEvent sonido, float tono) {
        // With OS volume at 0 no sound plays. Otherwise the base volume of 0.7 is scaled by the OS
        // volume.
        if (level != null && volumenOs() > 0f)
            level.playSound(null, worldPosition.above(2), sonido, net.minecraft.sounds.SoundSource.BLOCKS,
                    0.7f * volumenOs(), tono);
    }

    private static final com.velnevex.celestech.maquina.Monitor MONITOR = new com.velnevex.celestech.maquina.Monitor(-13f, 13f,
            2.65f, 16.55f, -26.4f);

    @Override
    public com.velnevex.celestech.maquina.Monitor monitor() {
        return MONITOR;
    }

    /** Lo que hace el cliente con el panel en cada tick; por defecto nada. */
    public static Consumer<PanelSolarBE> alTickEnCliente = p -> {
    };

    @Override
    public void tickCliente() {
        // Client hook only; the default does nothing. It is skipped while unformed.
        if (level == null || !formado)
            return;
        alTickEnCliente.accept(this);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Lo que se lee desde fuera
    // ──────────────────────────────────────────────────────────────────────────

    public EstadoPanel estado() {
        return estado;
    }

    public int motivo() {
        return motivo;
    }

    public int clima() {
        return clima;
    }

    public int produccion() {
        return produccion;
    }

    /**
     * @return si lo han recogido a mano.
     */
    public boolean recogido() {
        return recogido;
    }

    /** Los datos sincronizados con el menú. */
    public ContainerData datos() {
        return datos;
    }

    /**
     * La producción actual respecto al pico.
     * @return de {@code 0} a {@code 1}.
     */
    public float rendimiento() {
        // A minimum divisor of 1 avoids division by zero. For example, 500 out of a peak of 1000
        // gives 0.5.
        return Mth.clamp((float) produccion / Math.max(1, pico()), 0f, 1f);
    }

    /**
     * El giro y el hundimiento del panel hacia el sol, en el espacio del modelo.
     * @param partialTick la fracción del tick, para interpolar el sol.
     * @return {giro, hundimiento}, en radianes; el hundimiento, limitado a
     *         ±{@link Sol#INCLINACION_MAXIMA} grados.
     */
    public float[] seguimientoEnModelo(float partialTick) {
        if (level == null)
            return new float[] { 0f, 0f };
        // Del mundo al modelo.
        float giro = -giroFrente() * Mth.DEG_TO_RAD;
        Vec3 s = Sol.direccion(hora(partialTick));
        org.joml.Vector3f sol = new org.joml.Vector3f((float) s.x, (float) s.y, (float) s.z).rotateY(giro);
        org.joml.Vector3f eje = new org.joml.Vector3f(0f, 0f, 1f).rotateY(giro);
        // Yaw comes from the rotated model axis, not from the sun, so it depends only on the
        // facing.
        float a = (float) Math.atan2(-eje.z, eje.x);
        // El giro se queda dentro de media vuelta.
        if (a > 1.5807964f) {
            a -= Mth.PI;
        } else if (a < -1.5807964f) {
            a += Mth.PI;
        }
        // El hundimiento hacia el sol.
        float hx = Mth.sin(a);
        float hz = Mth.cos(a);
        // Tilt is measured from vertical toward the sun along the yaw direction, then capped at
        // ±INCLINACION_MAXIMA.
        float b = (float) Math.atan2(sol.x * hx + sol.z * hz, sol.y);
        return new float[] { a, Mth.clamp(b, -Sol.INCLINACION_MAXIMA * Mth.DEG_TO_RAD,
                Sol.INCLINACION_MAXIMA * Mth.DEG_TO_RAD) };
    }

    // ──────────────────────────────────────────────────────────────────────────
    // El menú
    // ──────────────────────────────────────────────────────────────────────────

    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.panel_solar");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new PanelSolarMenu(id, inventarioJugador, this, datos);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // GeckoLib
    // ──────────────────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // SIGUIENDO y NIVELANDO usan la misma animación.
        controladores.add(new AnimationController<>(this, "panel", 4, e -> e.setAndContinue(switch (estado) {
            case GUARDADO -> ANIM_GUARDADA;
            case SALIENDO -> ANIM_SALIENDO;
            case SIGUIENDO, NIVELANDO -> ANIM_ABIERTA;
            case GUARDANDOSE -> ANIM_GUARDANDOSE;
        })));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // El disco duro
    // ──────────────────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag,
            net.minecraft.core.HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.putString("estado", estado.name());
        tag.putInt("ticksEstado", ticksEstado);
        tag.putInt("motivo", motivo);
        tag.putInt("clima", clima);
        tag.putBoolean("recogido", recogido);
        tag.putInt("produccion", produccion);
        tag.putLong("hoy", hoy);
        kits.guardar(tag);
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag,
            net.minecraft.core.HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Los kits antes que la capacidad: aplicarCapacidad() los lee.
        kits.cargar(tag, level);
        if (tag.contains("mejoras"))
            mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        // Energy is loaded after this, so a stored charge above the base capacity is not cut down
        // by a smaller cap.
        aplicarCapacidad(); // Y antes que la energía, para que la carga quepa
        if (tag.contains("energia"))
            energia.deserializeNBT(registros, tag.get("energia"));
        try {
            // An unknown or empty name falls back to GUARDADO.
            estado = EstadoPanel.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException ignorado) {
            estado = EstadoPanel.GUARDADO;
        }
        ticksEstado = tag.getInt("ticksEstado");
        motivo = tag.getInt("motivo");
        clima = tag.getInt("clima");
        recogido = tag.getBoolean("recogido");
        produccion = tag.getInt("produccion");
        hoy = tag.getLong("hoy");
        estadoOs.cargar(tag);
    }

    @Override
    protected String tablaHitbox() {
        return "panel_solar";
    }
}
