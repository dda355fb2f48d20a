/*
 * Runs the tracking antenna's controller block entity. While a meteor shower is active in the
 * Overworld, each server tick advances the scan of the selected bolide. The menu's actions pick a
 * target, release it or fix its impact, which uses up a cartridge, places a site along the
 * bolide's horizontal heading and registers it. The target, the per-bolide progress array and the
 * shower start tick are shared state, and a change of shower start wipes the progress. The
 * internal OS state is checked first and can stop all work, while upgrades and tier kits scale the
 * scan rate and set the highest bolide tier that can be fixed.
 */
package com.velnevex.celestech.meteorito;

import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.TierMaquina;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.radar.VisualRadar;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Control de la antena de rastreo. Mientras haya una lluvia de meteoritos en la
 * Overworld, escanea el bólido elegido como objetivo; con el escaneo completo, el
 * bólido por encima de la elevación mínima y un cartucho de telemetría en su slot,
 * fija el punto de impacto y lo registra como {@link ImpactoRegistrado}.
 */
public class AntenaRastreoBE extends ControladorBE implements MenuProvider, ConAcciones, GeoBlockEntity, Mejorable, TierMaquina.ConTier {

    /**
     * Action codes that arrive as `accion` in accion(). The OS handler sees each code first and
     * can consume it before these are checked.
     */
    public static final int ACCION_TRIANGULAR = 1;
    public static final int ACCION_OBJETIVO = 2;
    public static final int ACCION_LIBERAR = 3;

    /** Motivos por los que el escaneo no avanza. */
    public static final int MOTIVO_NINGUNO = 0;
    /**
     * Reported through data index 5. In tickServidor the missing-sky check comes before the
     * elevation check, so a covered antenna reports MOTIVO_SIN_CIELO even when the bolide is also
     * below the horizon.
     */
    public static final int MOTIVO_SIN_CIELO = 1;
    public static final int MOTIVO_HORIZONTE = 2;

    /** Ticks de un escaneo completo con factor 1. */
    public static final int ESCANEO_TICKS = 400;
    /** Elevación mínima (grados) para escanear y fijar un impacto. */
    public static final float ELEVACION_MINIMA = 5.0F;

    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
        new String[]{"M"},
        new String[]{"C"});

    /** Monitor que aloja la interfaz de la antena. */
    public static final Monitor MONITOR = new Monitor(-6.0F, 6.0F, 3.0F, 12.0F, -8.01F);

    /** Único slot: el cartucho de telemetría. */
    private final ItemStackHandler inventario = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only telemetry cartridges can be inserted. designar still checks the item again
            // before using it.
            return stack.is(ModItems.CARTUCHO_TELEMETRIA.get());
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks the block entity dirty so the cartridge slot is saved with the chunk.
            setChanged();
        }
    };

    /** Bólido que se está escaneando (id de {@link TrayectoriaBolido}), o -1 sin escaneo. */
    private int objetivo = -1;
    /** Progreso de escaneo de cada bólido (índice = id, 0..1). */
    private final float[] progresos = new float[24];
    /** Inicio de la lluvia a la que pertenecen los progresos; si cambia, se reinician. */
    private long lluviaDelEscaneo = -1L;
    /** Último progreso (×1000) enviado al cliente. */
    private int ultimoEnviado = -1;
    /** Calidad de señal del último tick de escaneo. */
    private float calidad = 0.0F;
    /** Motivo por el que el escaneo no avanza (MOTIVO_*). */
    private int motivo = MOTIVO_NINGUNO;

    /**
     * Must equal the number of indices handled in get (0 to 6), because getCount reports this
     * value to the menu.
     */
    public static final int DATOS = 7;

    /** Sistema operativo interno de la máquina. */
    private final EstadoOs estadoOs = new EstadoOs();

    /** 0 lluvia activa, 1 hay cartucho, 2 objetivo, 3 progreso×1000 del objetivo, 4 calidad×1000, 5 motivo, 6 estado del OS. */
    private final ContainerData datos = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // On the server the answer comes from the shower manager. On the client it comes
                // from the client-side flag, because level.getServer() is only available on the
                // logical server.
                case 0 -> (level != null && !level.isClientSide()
                    ? GestorLluviaMeteoritos.de(level.getServer()).estaActiva()
                    : GestorLluviaMeteoritos.esLluviaActivaCliente()) ? 1 : 0;
                case 1 -> inventario.getStackInSlot(0).isEmpty() ? 0 : 1;
                case 2 -> objetivo;
                // Progress is sent in thousandths, for example 0.4567 becomes 457. With no target
                // the value is 0.
                case 3 -> objetivo >= 0 ? Math.round(progresos[objetivo] * 1000) : 0;
                // calidad holds the per-tick advance multiplied by ESCANEO_TICKS, so 0.65 is sent
                // as 650.
                case 4 -> Math.round(calidad * 1000);
                case 5 -> motivo;
                case 6 -> estadoOs.packEstado();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Solo lectura: los valores los calcula el servidor.
        }

        @Override
        public int getCount() {
            return DATOS;
        }
    };

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public final VisualRadar visual = new VisualRadar();

    public AntenaRastreoBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.ANTENA_RASTREO.get(), pos, estado);
    }

    // ── Multibloque ─────────────────────────────────────────────────────────────

    @Override
    protected Multibloque estructura() {
        return ESTRUCTURA;
    }

    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    @Override
    @Nullable
    public Monitor monitor() {
        return MONITOR;
    }

    @Override
    public net.neoforged.neoforge.items.IItemHandler inventarioParaSoltar() {
        // Merges the cartridge slot and the upgrade slots so both are dropped together.
        return new ItemsUnidos(inventario, mejoras);
    }

    public ItemStackHandler inventario() {
        return inventario;
    }

    public ContainerData datos() {
        return datos;
    }

    // ── Lado cliente ────────────────────────────────────────────────────────────

    /** Gancho para el tick de cliente; por defecto no hace nada. */
    public static java.util.function.Consumer<AntenaRastreoBE> alTickEnCliente = a -> { };
    /**
     * Equals the slot count passed to the AlmacenMejoras below.
     */
    public static final int ZOCALOS = 3;

    @Override
    public void tickCliente() {
        // The client hook runs only once the structure is formed.
        if (level != null && formado) {
            alTickEnCliente.accept(this);
        }
    }

    /** ¿Hay un escaneo avanzando? Decide la animación. */
    public boolean escaneando() {
        // After a scan completes, tickServidor sets the quality to 0, so the animation returns to
        // rest even though a target is still selected.
        return objetivo >= 0 && calidad > 0F;
    }

    public int objetivo() {
        return objetivo;
    }

    public float progreso(int slot) {
        // Out-of-range ids return 0 instead of throwing.
        return slot >= 0 && slot < progresos.length ? progresos[slot] : 0F;
    }

    /** Fija el progreso de escaneo de un bólido, acotado a 0..1. */
    public void forzarProgreso(int slot, float progreso) {
        if (slot >= 0 && slot < progresos.length) {
            progresos[slot] = net.minecraft.util.Mth.clamp(progreso, 0F, 1F);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("pantalla.celestech.antena_rastreo");
    }

    public EstadoOs estadoOs() {
        return estadoOs;
    }

    @Override
    protected void usarSinItem(Player jugador) {
        if (jugador instanceof ServerPlayer sp) {
            if (estadoOs.osIniciado) {
                // ix and iy are passed to the menu constructor and also written into the buffer
                // after the block position. Both sides must use the same values in the same order.
                int ix = 69, iy = 176;
                // App 3: mejoras; app 4: tier.
                if (estadoOs.appActivaId == 3) {
                    sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                        (id, inv, jug) -> new com.velnevex.celestech.mejoras.MejorasMenu(id, inv, this, ix, iy),
                        Component.translatable("gui.celestech.mejoras.titulo", getDisplayName())),
                        buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(ix); buf.writeInt(iy); });
                    return;
                }
                if (estadoOs.appActivaId == 4) {
                    sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                        (id, inv, jug) -> new com.velnevex.celestech.mejoras.TierMenu(id, inv, this, ix, iy),
                        Component.translatable("gui.celestech.tier.titulo", getDisplayName())),
                        buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(ix); buf.writeInt(iy); });
                    return;
                }
            }
            // Used when the OS is not booted or the active app is neither 3 nor 4.
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
        // Gives the menu the same read-only data view, so it sees live server values.
        return new AntenaRastreoMenu(id, inv, this, datos);
    }

    // ── Lógica de servidor: el ciclo de escaneo ─────────────────────────────────

    /**
     * Avance de escaneo de un tick: nulo sin cielo abierto o con el bólido bajo la
     * elevación mínima; si no, potencia × factor de elevación × clima, repartido en
     * {@link #ESCANEO_TICKS}.
     */
    public static float avanceEscaneo(float potencia, float elevacion, boolean cieloAbierto, boolean lluvia, boolean tormenta) {
        // Same as the armored variant with armor off.
        return avanceEscaneo(potencia, elevacion, cieloAbierto, lluvia, tormenta, false);
    }

    /** Variante con mejora de blindaje, que suaviza la atenuación del clima. */
    public static float avanceEscaneo(float potencia, float elevacion, boolean cieloAbierto, boolean lluvia, boolean tormenta, boolean blindado) {
        // Zero advance here is what tickServidor turns into MOTIVO_SIN_CIELO or MOTIVO_HORIZONTE.
        if (!cieloAbierto || elevacion < ELEVACION_MINIMA) {
            return 0F;
        }
        // The elevation factor is 1.3·sin(elevation), clamped to 0.3..1. At 5° it gives 0.113,
        // which is raised to 0.3. At 30° it gives 0.65. From about 50.3° upward it is 1.
        float elev = net.minecraft.util.Mth.clamp(1.3F * net.minecraft.util.Mth.sin(elevacion * net.minecraft.util.Mth.DEG_TO_RAD), 0.3F, 1F);
        // Lluvia y tormenta atenúan; el blindaje reduce la atenuación.
        float clima = tormenta ? (blindado ? 0.6F : 0.25F) : (lluvia ? (blindado ? 0.85F : 0.5F) : 1F);
        // Example with power 1, elevation 30° and rain without armor: 1·0.65·0.5/400 = 0.0008125
        // per tick, so about 1231 ticks to finish before the upgrade and tier multipliers.
        return potencia * elev * clima / ESCANEO_TICKS;
    }

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level != null) {
            // When the pulse check reports a change, the OS state is saved and sent to clients.
            if (estadoOs.vigilarPulso(level, worldPosition)) {
                setChanged();
                sincronizar();
            }
            // A stopped OS ends the tick before the shower and target checks, so progress and
            // quality stay frozen.
            if (estadoOs.parada(level, worldPosition)) {
                return; // OS parado: la antena no trabaja
            }
        }
        // With no target, on the client, or outside the Overworld, nothing happens.
        if (objetivo < 0 || !(level instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) {
            return;
        }
        GestorLluviaMeteoritos gestor = GestorLluviaMeteoritos.de(sl.getServer());
        // Sin lluvia o con otra lluvia: los progresos ya no valen.
        if (!gestor.estaActiva() || gestor.inicioTick() != lluviaDelEscaneo) {
            // Resetting also clears the target, so later ticks leave at the early return until a
            // new target is chosen. Progress stays tied to the new shower's start tick.
            reiniciarEscaneo(gestor.inicioTick());
            sincronizar();
            return;
        }
        TrayectoriaBolido b = gestor.bolido(objetivo);
        // Ticks elapsed since the shower started, as a float for the trajectory queries.
        float t = sl.getGameTime() - gestor.inicioTick();
        // The target is dropped when the bolide disappears or leaves orbit. Unlike
        // reiniciarEscaneo, the progress array is kept.
        if (b == null || !b.enOrbita(t)) {
            objetivo = -1;
            calidad = 0F;
            motivo = MOTIVO_NINGUNO;
            ultimoEnviado = -1;
            sincronizar();
            return;
        }
        if (progresos[objetivo] >= 1F) {
            // A quality of 0 stops the scanning animation while the scan waits for
            // ACCION_TRIANGULAR.
            cambiarEstado(0F, MOTIVO_NINGUNO);
            return; // completo: a la espera de fijar el impacto
        }
        BlockPos cielo = worldPosition.above();
        boolean llueve = sl.isRainingAt(cielo);
        boolean abierto = sl.canSeeSky(cielo);
        float elevacion = b.elevacion(t);
        // Thunder counts only where it is also raining at the block above the antenna.
        float avance = avanceEscaneo(b.potencia(), elevacion, abierto, llueve, llueve && sl.isThundering(), mejoras.efectos().blindaje());
        // The quality is recorded before the upgrade and tier multipliers. Without sky the reason
        // is always MOTIVO_SIN_CIELO, and otherwise low elevation gives MOTIVO_HORIZONTE.
        cambiarEstado(avance * ESCANEO_TICKS, !abierto ? MOTIVO_SIN_CIELO : elevacion < ELEVACION_MINIMA ? MOTIVO_HORIZONTE : MOTIVO_NINGUNO);
        if (avance <= 0F) {
            return;
        }
        // Even when upgrades block work, the quality and reason were already updated, so the menu
        // still shows signal conditions.
        if (!mejoras.puedeTrabajar(true)) {
            return;
        }
        // The upgrade rate and the tier rate both scale only the real progress, not the reported
        // quality.
        avance *= (float) mejoras.efectos().ritmo() * kits.ritmo();
        float antes = progresos[objetivo];
        progresos[objetivo] = Math.min(1F, progresos[objetivo] + avance);
        // The completion sound plays only on the tick the scan crosses 1, not on later ticks at 1.
        if (antes < 1F && progresos[objetivo] >= 1F) {
            sl.playSound(null, worldPosition, ModSonidos.ANTENA_COMPLETO.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        }
        int pm = Math.round(progresos[objetivo] * 1000);
        // Sync is throttled to steps of 20 thousandths (2%), plus the first update after a reset
        // and completion. For example, if 400 was last sent, 415 is skipped and 420 is sent.
        if (pm >= 1000 || ultimoEnviado < 0 || pm - ultimoEnviado >= 20) {
            ultimoEnviado = pm;
            sincronizar();
        }
    }

    /** Fija el estado de escaneo y sincroniza solo si cambió de forma apreciable. */
    private void cambiarEstado(float nuevaCalidad, int nuevoMotivo) {
        // Any change of reason syncs, but quality must move by more than 0.04. The fields are
        // updated either way, so small drifts still reach the saved data.
        boolean cambia = nuevoMotivo != motivo || Math.abs(nuevaCalidad - calidad) > 0.04F;
        calidad = nuevaCalidad;
        motivo = nuevoMotivo;
        if (cambia) {
            sincronizar();
        }
    }

    private void reiniciarEscaneo(long lluvia) {
        // Clears the progress of all 24 bolide ids, not only the current target.
        Arrays.fill(progresos, 0F);
        objetivo = -1;
        calidad = 0F;
        motivo = MOTIVO_NINGUNO;
        ultimoEnviado = -1;
        lluviaDelEscaneo = lluvia;
    }

    // ── Lógica de servidor: acciones del visor ──────────────────────────────────

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // Actions are handled only on the server side.
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        // Las acciones del OS se atienden primero.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
            setChanged();
            sincronizar();
            return;
        }
        if (sl.dimension() != Level.OVERWORLD) {
            // With a null player the warning does nothing, and the action is simply ignored.
            avisar(jugador, "mensaje.celestech.antena_rastreo.solo_overworld");
            return;
        }
        GestorLluviaMeteoritos gestor = GestorLluviaMeteoritos.de(sl.getServer());
        if (!gestor.estaActiva()) {
            avisar(jugador, "mensaje.celestech.antena_rastreo.sin_lluvia");
            return;
        }
        float t = sl.getGameTime() - gestor.inicioTick();
        if (accion == ACCION_OBJETIVO) {
            // valor is a bolide id. An unknown id is ignored without a warning.
            TrayectoriaBolido b = gestor.bolido(valor);
            if (b == null) {
                return;
            }
            if (gestor.estaFijado(valor)) {
                avisar(jugador, "mensaje.celestech.antena_rastreo.ya_fijado");
                return;
            }
            if (!b.enOrbita(t)) {
                return; // ya no está en órbita
            }
            // A target picked during a new shower first clears progress from the old one, so stale
            // scans cannot be reused.
            if (lluviaDelEscaneo != gestor.inicioTick()) {
                reiniciarEscaneo(gestor.inicioTick());
            }
            objetivo = valor;
            // Clearing the last sent value makes the next tick always sync the new target's
            // progress.
            ultimoEnviado = -1;
            sincronizar();
            sl.playSound(null, worldPosition, ModSonidos.ANTENA_APUNTA.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        } else if (accion == ACCION_LIBERAR) {
            // Releasing keeps the progress array, so choosing the same bolide again resumes its
            // scan. The sound plays only if a target was actually released.
            boolean tenia = objetivo >= 0;
            objetivo = -1;
            calidad = 0F;
            motivo = MOTIVO_NINGUNO;
            ultimoEnviado = -1;
            sincronizar();
            if (tenia) {
                sl.playSound(null, worldPosition, ModSonidos.ANTENA_LIBERA.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
            }
        } else if (accion == ACCION_TRIANGULAR) {
            designar(sl, gestor, jugador, t);
        }
    }

    /**
     * Fija el impacto del bólido objetivo: exige escaneo completo, tier suficiente,
     * elevación mínima y un cartucho de telemetría; consume el cartucho, calcula el
     * sitio de impacto dentro del borde del mundo y lo registra.
     */
    private void designar(ServerLevel sl, GestorLluviaMeteoritos gestor, @Nullable ServerPlayer jugador, float t) {
        // Checks run in order: valid target, not yet fixed, scan complete, tier, elevation,
        // cartridge. The cartridge is consumed only after every check has passed.
        TrayectoriaBolido b = objetivo >= 0 ? gestor.bolido(objetivo) : null;
        if (b == null || !b.enOrbita(t)) {
            avisar(jugador, "mensaje.celestech.antena_rastreo.sin_objetivo");
            return;
        }
        if (gestor.estaFijado(b.id())) {
            avisar(jugador, "mensaje.celestech.antena_rastreo.ya_fijado");
            return;
        }
        if (progresos[objetivo] < 1F) {
            avisar(jugador, "mensaje.celestech.antena_rastreo.escaneo_incompleto");
            return;
        }
        if (b.tipo().tierMinimo() > kits.nivel()) {
            avisar(jugador, Component.translatable("mensaje.celestech.antena_rastreo.tier",
                b.tipo().componente(), b.tipo().tierMinimo(), kits.nivel()));
            return;
        }
        float elevacion = b.elevacion(t);
        if (elevacion < ELEVACION_MINIMA) {
            avisar(jugador, "mensaje.celestech.antena_rastreo.demasiado_bajo");
            return;
        }
        ItemStack cartucho = inventario.getStackInSlot(0);
        if (cartucho.isEmpty() || !cartucho.is(ModItems.CARTUCHO_TELEMETRIA.get())) {
            avisar(jugador, "mensaje.celestech.antena_rastreo.falta_cartucho");
            return;
        }
        cartucho.shrink(1);

        Vec3 d = b.direccion(t);
        // Drops the vertical part to get a horizontal heading. Vec3.normalize returns zero for a
        // near-zero vector, so a straight-down direction leaves the point at the antenna.
        Vec3 rumbo = new Vec3(d.x, 0, d.z).normalize();
        int distancia = TrayectoriaBolido.distanciaPara(elevacion);
        // Example: heading (0.6, 0, 0.8), distance 200, antenna at x=100 and z=-50 gives x=220 and
        // z=110.
        int x = (int) Math.round(worldPosition.getX() + rumbo.x * distancia);
        int z = (int) Math.round(worldPosition.getZ() + rumbo.z * distancia);
        // El punto se ajusta al borde del mundo antes de elegir el sitio.
        BlockPos dentro = sl.getWorldBorder().clampToBounds(x, worldPosition.getY(), z);
        BlockPos sitio = GeneradorImpactoMeteorito.elegirSitio(sl, dentro.getX(), dentro.getZ(), worldPosition);
        GeneradorImpactoMeteorito.mantenerCargado(sl, sitio);
        // Elapsed time is rounded up to a whole tick for the manager's record.
        int tFijo = (int) Math.ceil(t);
        gestor.designar(sl.getServer(), b.id(), tFijo);
        if (jugador != null) {
            Hitos.dar(jugador, "meteorito_fijado");
        } else {
            Hitos.dar(sl, null, worldPosition, "meteorito_fijado");
        }
        // Tick absoluto de la caída.
        long caida = Math.max(1, gestor.inicioTick() + (long) b.caida());
        // Day number from day time, at 24000 ticks per day.
        long dia = sl.getDayTime() / 24000L;
        RegistroMeteoritos.de(sl.getServer()).registrarImpacto(sl.getServer(),
            new ImpactoRegistrado(UUID.randomUUID(), b.tipo(), sitio, dia, false, caida));

        // Progress stays at 1 after fixing, but estaFijado blocks the same bolide from being fixed
        // again.
        objetivo = -1;
        calidad = 0F;
        motivo = MOTIVO_NINGUNO;
        ultimoEnviado = -1;
        setChanged();
        sincronizar();
        sl.playSound(null, worldPosition, ModSonidos.ANTENA_FIJAR.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        if (jugador != null) {
            com.velnevex.celestech.visor.Notificaciones.enviar(jugador,
                "meteorito", caida,
                com.velnevex.celestech.visor.Notificaciones.rumbo(rumbo), String.valueOf(distancia));
        }
        if (jugador != null) {
            // Seconds until the impact, using 20 ticks per second, floored at 0 if the tick has
            // already passed.
            int segundos = (int) Math.max(0L, (caida - sl.getGameTime()) / 20L);
            jugador.displayClientMessage(Component.translatable("mensaje.celestech.antena_rastreo.impacto_fijado",
                b.tipo().componente(), sitio.getX(), sitio.getZ(), segundos), false);
        }
    }

    /**
     * Both overloads stay silent when there is no player, for example for automated actions.
     */
    private static void avisar(@Nullable ServerPlayer jugador, String clave) {
        avisar(jugador, Component.translatable(clave));
    }

    private static void avisar(@Nullable ServerPlayer jugador, Component texto) {
        if (jugador != null) {
            AvisoError.enviar(jugador, texto);
            jugador.level().playSound(null, jugador.blockPosition(), ModSonidos.ANTENA_ERROR.get(), SoundSource.BLOCKS, 0.7F, 1.0F);
        }
    }

    // ── Mejoras (servidor): zócalos acotados a velocidad, blindaje y refrigeración ──

    /** Tres zócalos: solo velocidad, blindaje y refrigeración. */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(3,
        t -> switch (t) {
            // Only these three upgrade types fit. Any other type is rejected.
            case VELOCIDAD, BLINDAJE, REFRIGERACION -> true;
            default -> false;
        },
        () -> { setChanged(); sincronizar(); });

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    /** Nivel de la máquina (kits de tier). */
    private final TierMaquina kits = new TierMaquina(() -> {
        if (level != null) {
            // The pitch rises by 0.1 per tier level, so level 2 plays at 1.1. The lambda calls
            // kits() because Java does not allow a field to name itself in its own initializer.
            level.playSound(null, worldPosition, ModSonidos.COHETE_MONTAJE_TRAMO.get(), SoundSource.BLOCKS, 0.8F, 0.9F + 0.1F * kits().nivel());
        }
        setChanged();
        sincronizar();
    });

    private TierMaquina kits() {
        return kits;
    }

    @Override
    public TierMaquina tierMaquina() {
        return kits;
    }

    @Override
    public int getTier() {
        return kits.nivel();
    }

    @Override
    public int nivelMejora() {
        return kits.nivel();
    }

    @Override
    public boolean mejoraPorEstructura() {
        return false;
    }

    @Override
    @Nullable
    public String subirNivelPropio(int nuevo) {
        // Returns the result of TierMaquina.mejorarCon unchanged.
        return kits.mejorarCon(nuevo);
    }

    // ── Persistencia ────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        kits.guardar(tag);
        estadoOs.guardar(tag);
        tag.putInt("objetivo", objetivo);
        tag.putFloat("calidad", calidad);
        tag.putInt("motivo", motivo);
        tag.putLong("lluviaEscaneo", lluviaDelEscaneo);
        // Progress is stored as thousandths, so precision beyond 0.001 is lost across a save and
        // reload.
        int[] pm = new int[progresos.length];
        for (int i = 0; i < pm.length; i++) {
            pm[i] = Math.round(progresos[i] * 1000);
        }
        tag.putIntArray("progresos", pm);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("inventario")) {
            inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        }
        if (tag.contains("mejoras")) {
            mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        }
        kits.cargar(tag, level);
        estadoOs.cargar(tag);
        // A missing target loads as -1. Missing quality and reason load as 0 through the NBT
        // getters' defaults.
        objetivo = tag.contains("objetivo") ? tag.getInt("objetivo") : -1;
        calidad = tag.getFloat("calidad");
        motivo = tag.getInt("motivo");
        lluviaDelEscaneo = tag.contains("lluviaEscaneo") ? tag.getLong("lluviaEscaneo") : -1L;
        int[] pm = tag.getIntArray("progresos");
        for (int i = 0; i < progresos.length; i++) {
            // A shorter or missing saved array leaves the remaining bolide slots at 0, and extra
            // entries are ignored.
            progresos[i] = i < pm.length ? pm[i] / 1000F : 0F;
        }
    }

    // ── GeckoLib ────────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The loop is chosen from escaneando() each time the controller runs, with a 5-tick blend
        // between rest and scanning.
        controllers.add(new AnimationController<>(this, "antena", 5,
            state -> state.setAndContinue(RawAnimation.begin().thenLoop(
                escaneando() ? "animation.antena_rastreo.escaneando" : "animation.antena_rastreo.reposo"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
