package com.velnevex.celestech.multibloque;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.automatizacion.Automatizable;
import com.velnevex.celestech.automatizacion.Automatizacion;
import com.velnevex.celestech.automatizacion.Conexiones;
import com.velnevex.celestech.automatizacion.Puerto;
import com.velnevex.celestech.automatizacion.TipoPuerto;
import com.velnevex.celestech.energia.EnergiaEnUnSentido;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.fluidos.FluidosPosibles;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.RegistroTelemetria;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;
import com.velnevex.celestech.visor.AlertasMaquinas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Base del <b>bloque controlador</b> de una máquina multibloque.
 *
 * <p>Cada pocos ticks el controlador valida la estructura a su alrededor. Si coincide, apunta
 * sus piezas en {@link RegistroMultibloques} y la máquina funciona como una sola; si deja de
 * valer, se deshace.
 */
public abstract class ControladorBE extends BlockEntity implements Automatizable {

    /** Cada cuántos ticks el controlador vuelve a comprobar la estructura (2 veces por segundo). */
    private static final int INTERVALO_COMPROBACION = 10;

    /** Duración, en ticks, de la animación de construcción al formarse (~7,7 s a 20/s). */
    public static final int TICKS_CONSTRUCCION = 154;
    /** Duración de la animación al desmontarse. */
    public static final int TICKS_DESMONTAJE = 134;
    /** Duración de la animación de mejora de tier (~8,5 s a 20/s). */
    public static final int TICKS_MEJORA_TIER = 170;

    /** El dueño del controlador; {@code null} hasta que lo coloca un jugador. */
    @Nullable
    protected UUID propietario;

    @Override
    public boolean onlyOpCanSetNbt() {
        return true;
    }

    /** Cuando es {@code true}, la máquina está <b>bloqueada</b>. */
    protected boolean bloqueada;
    /** Nombre con el que se conoce al dueño (para verlo en la GUI sin preguntar el perfil). */
    protected String nombrePropietario = "";
    protected boolean formado;
    /** {@code level.getGameTime()} al montarse; {@code -1} si no hay animación en curso. */
    private long construccionDesde = -1;
    /** {@code level.getGameTime()} al desmontarse; {@code -1} si no hay animación en curso. */
    private long desmontajeDesde = -1;
    private boolean sucio;
    protected int tier;
    /** {@code level.getGameTime()} al mejorarse el tier; {@code -1} si no hay animación en curso. */
    private long mejoraTierDesde = -1;
    /** Tier que tenía la máquina antes de la última mejora. */
    private int tierAnterior;
    /** Si los fantasmas de la estructura están completos. */
    private boolean fantasmas;
    /** Si estos fantasmas están apuntados en el registro del mundo. */
    private boolean fantasmasApuntados;
    /** Siguiente celda de la estructura a rellenar de fantasmas; {@code -1} si ya no hay. */
    private int colaFantasmas = -1;
    /** Celdas de la estructura que no pudieron ser fantasma este intento. */
    private int omitidosCola;
    /** Si ya se intentó reponer los fantasmas. */
    private boolean migracionIntentada;
    /** Último aviso de volumen dado en chat; {@code null} si está todo bien. Sirve para avisar
     * UNA vez por problema y no repetir en cada vuelta de comprobación. */
    @Nullable
    private String diagnosticoAvisado;
    /** Avisos de volumen dados desde que cargó la máquina. */
    private int avisosVolumen;

    /** Presupuesto por tick para el relleno diferido de fantasmas, en nanosegundos (por defecto 40 ms). */
    public static volatile long presupuestoFantasmasNs = 40_000_000L;
    private final List<BlockPos> paredes = new ArrayList<>();
    /** Sitios donde reparte luz la máquina formada; {@code null} se recalcula. */
    @Nullable
    private BlockPos[] puntosLuz;
    /** Caja que abarca todas las piezas del montaje; {@code null} se recalcula. */
    @Nullable
    private AABB cajaDibujo;

    /** Se llama en el cliente cada vez que llegan datos nuevos de una máquina. Vacía por defecto. */
    public static Consumer<ControladorBE> alCambiarMaquinaEnCliente = controlador -> { };
    /** Se llama en el cliente cuando la máquina de este controlador se quita. */
    public static Consumer<ControladorBE> alQuitarMaquinaEnCliente = controlador -> { };

    protected ControladorBE(BlockEntityType<?> tipo, BlockPos pos, BlockState estado) {
        super(tipo, pos, estado);
    }

    // ================================================================== //
    // QUÉ CONFIGURA CADA MÁQUINA
    // ================================================================== //

    /** El patrón de piezas que debe cumplirse alrededor de la máquina. */
    protected abstract Multibloque estructura();

    /** Ídem desde fuera del paquete. */
    public final Multibloque formaDeEstructura() {
        return estructura();
    }

    /**
     * Si las piezas con {@link #ocultaPieza} se vuelven <b>invisibles</b> al formarse.
     * <b>Por defecto, NO.</b>
     */
    protected boolean ocultaPiezas() {
        return false;
    }

    /**
     * Si una pieza en concreto queda invisible cuando {@link #ocultaPiezas} es {@code true}, dada
     * su posición relativa al controlador. Por defecto <b>todas</b>.
     */
    protected boolean ocultaPieza(BlockPos relativa) {
        return true;
    }

    /**
     * El nombre de la tabla de hitboxes ({@link TablaHitbox}) que describe el volumen de esta
     * máquina, o {@code null} si no tiene.
     */
    @Nullable
    protected String tablaHitbox() {
        return null;
    }

    /** Al formarse la estructura. Opcional. */
    protected void alFormar() {}

    /** Al cambiar el tier de la máquina (por estructura o por {@link #subidaDeTier}). Opcional. */
    protected void alCambiarTier() {}

    /** Al desensamblarse la estructura. Opcional. */
    protected void alDeshacer() {}

    // ================================================================== //
    // LOS RECURSOS QUE CADA MÁQUINA ENTREGA (null = no tiene ese recurso)
    // ================================================================== //

    /** La caja de energía de la máquina, o {@code null} si no trabaja con ella. */
    @Nullable
    public IEnergyStorage energia() {
        return null;
    }

    /** Si esta máquina <b>entrega</b> energía por las paredes del multibloque en vez de consumirla. */
    public boolean energiaSaleDeLasParedes() {
        return false;
    }

    /** Si esta máquina puede <b>dar y recibir</b> energía por las paredes a la vez. */
    public boolean energiaEnAmbosSentidos() {
        return false;
    }

    /** La caja de fluidos de la máquina, o {@code null} si no trabaja con ellos. */
    @Nullable
    public IFluidHandler fluidos() {
        return null;
    }

    /** El inventario de la máquina, o {@code null} si no trabaja con items. */
    @Nullable
    public IItemHandler items() {
        return null;
    }

    // ================================================================== //
    // LOS RECURSOS COMO PUERTOS (automatizacion/Automatizable.java)
    //
    // El catálogo se deduce de lo de arriba: si no devuelve nada, la máquina no tiene ese puerto.
    // Los ids ("e", "f", "i") son lo que se guarda en las conexiones.
    // ================================================================== //

    protected final Conexiones conexiones = new Conexiones();

    @Override
    public Conexiones conexiones() {
        return conexiones;
    }

    @Override
    public void conexionesCambian() {
        setChanged();
        sincronizar();
        Automatizacion.avisarConductos(this);
    }

    @Override
    public List<Puerto> puertos() {
        List<Puerto> lista = new ArrayList<>();
        if (energia() != null) {
            // Entra si consume, sale si entrega por las paredes; las dos si va en ambos sentidos.
            boolean ambos       = energiaEnAmbosSentidos();
            boolean saleDePared = energiaSaleDeLasParedes();
            TipoPuerto tipoEnergia = TipoPuerto.ENERGIA;
            // Energy goes in when the machine consumes it and comes out when it supplies it
            // through the walls. When it goes both ways the port allows both directions.
            boolean puedeEntradaEnergia = ambos || !saleDePared;
            boolean puedeSalidaEnergia  = ambos || saleDePared;
            lista.add(new Puerto("e", tipoEnergia, puedeEntradaEnergia,
                    puedeSalidaEnergia, Component.translatable("automatizacion.celestech.puerto.energia"), -1, lista.size()));
        }
        IFluidHandler fluidoHandler = fluidos();
        if (fluidoHandler != null) {
            // Qué fluidos entran y salen: lo dice la máquina si lo declara; si no, se deduce del handler.
            Set<Fluid> entran;
            Set<Fluid> salen;
            if (this instanceof FluidosPosibles.Declara sentidos) {
                entran = sentidos.fluidosQueAcepta();
                salen  = sentidos.fluidosQueOfrece();
            } else {
                FluidosPosibles.Posibles sentido = FluidosPosibles.deducir(fluidoHandler);
                entran = new HashSet<>(sentido.entran());
                salen  = new HashSet<>(sentido.salen());
            }

            Set<Fluid> vaSuyo = new HashSet<>(entran);
            vaSuyo.addAll(salen);
            // Gas si todos son más ligeros que el aire, líquido si ninguno, fluido si hay de ambos.
            boolean enAire       = !vaSuyo.isEmpty() && vaSuyo.stream()
                    .allMatch(f -> f.getFluidType().isLighterThanAir());
            boolean enLiquido    = !vaSuyo.isEmpty() && vaSuyo.stream()
                    .noneMatch(f -> f.getFluidType().isLighterThanAir());
            TipoPuerto tipoFluido = enAire ? TipoPuerto.GAS : enLiquido ? TipoPuerto.LIQUIDO : TipoPuerto.FLUIDO;
            // Sin ningún fluido conocido, el puerto admite los dos sentidos.
            boolean puedeEntradaFluido = !entran.isEmpty() || vaSuyo.isEmpty();
            boolean puedeSalidaFluido = !salen.isEmpty() || vaSuyo.isEmpty();
            // Con un único fluido en un único sentido, el puerto lleva su nombre.
            Component nombre = Component.translatable("automatizacion.celestech.puerto.fluidos");
            // With a single fluid in a single direction the port takes that fluid's name. Any
            // other case uses the generic name.
            if (salen.isEmpty() && entran.size() == 1)
                nombre = Component.translatable("automatizacion.celestech.puerto.entrada_de", entran.iterator().next().getFluidType().getDescription());
            else if (entran.isEmpty() && salen.size() == 1)
                nombre = salen.iterator().next().getFluidType().getDescription();
            lista.add(new Puerto("f", tipoFluido,
                    puedeEntradaFluido, puedeSalidaFluido,
                    nombre, -1, lista.size()));
        }
        if (items() != null)
            lista.add(new Puerto("i", TipoPuerto.ITEM, true, true,
                    Component.translatable("automatizacion.celestech.puerto.items"), -1, lista.size()));
        return lista;
    }

    @Override
    public java.util.Set<Fluid> fluidosDe(Puerto puerto) {
        // The set of fluids is returned only for declaring machines. A deduced handler returns an
        // empty set.
        if (!"f".equals(puerto.id())) return java.util.Set.of();
        if (this instanceof FluidosPosibles.Declara d) {
            java.util.Set<Fluid> vale = new java.util.HashSet<>(d.fluidosQueAcepta());
            vale.addAll(d.fluidosQueOfrece());
            return vale;
        }
        return java.util.Set.of();
    }

    @Override
    @Nullable
    public IFluidHandler fluidosDePuerto(Puerto puerto) {
        return "f".equals(puerto.id()) ? fluidos() : null;
    }

    @Override
    @Nullable
    public IEnergyStorage energiaDePuerto(Puerto puerto) {
        IEnergyStorage almacen = energia();
        if (almacen == null || puerto.tipo() != TipoPuerto.ENERGIA) return null;
        // Salvo en ambos sentidos, el puerto sólo deja pasar la energía en el sentido de la máquina.
        return energiaEnAmbosSentidos() ? almacen
                : new EnergiaEnUnSentido(almacen, !energiaSaleDeLasParedes());
    }

    @Override
    @Nullable
    public IItemHandler itemsDePuerto(Puerto puerto) {
        return "i".equals(puerto.id()) ? items() : null;
    }

    // ================================================================== //
    // LA PANTALLA (Monitor)
    // ================================================================== //

    /** El monitor de la máquina, o {@code null} si se puede usar por cualquier parte. */
    @Nullable
    public Monitor monitor() {
        return null;
    }

    /** Si el clic cae dentro del monitor (o la máquina no tiene monitor). */
    public boolean enMonitor(Player jugador, BlockHitResult golpe) {
        Monitor monitorActivo = monitor();
        return monitorActivo == null || monitorActivo.contiene(
                worldPosition, giroFrente(), jugador.getEyePosition(), golpe.getLocation());
    }

    /**
     * Uso desde un holograma, <b>sin el filtro del monitor</b>. Sólo exige que no se esté
     * construyendo y que el jugador tenga permiso para operar.
     */
    public void usarDesdeHolograma(Player jugador, InteractionHand mano) {
        if (avisarSiConstruye(jugador)) return; // se está construyendo: no se usa todavía
        if (!SeguridadRed.tienePermiso(jugador, this, PermisoSeguridad.OPERAR_MAQUINA)) {
            SeguridadRed.notificarAccesoDenegado(jugador, this, PermisoSeguridad.OPERAR_MAQUINA);
            return;
        }
        usarSinItem(jugador);
    }

    /** El uso por defecto de la máquina (abrir la GUI…). La seguridad ya la comprobó el llamador. */
    protected void usarSinItem(Player jugador) {}

    /**
     * Abre la pantalla hermana de la app activa del SO (3 = Mejoras, si la máquina es
     * {@link Mejorable}; 4 = Tier) y devuelve {@code true}. Si el SO no está iniciado o la app no
     * abre pantalla, {@code false}.
     */
    protected final boolean abrirPantallaHermanaDelOs(ServerPlayer sp, EstadoOs os,
                                                      int invX, int invY) {
        if (!os.osIniciado) return false;
        Component nombre = this instanceof MenuProvider mp
                ? mp.getDisplayName() : Component.empty();
        // The Mejoras screen requires a Mejorable machine. The Tier screen opens for any machine.
        if (os.appActivaId == 3 && this instanceof Mejorable) {
            sp.openMenu(new SimpleMenuProvider(
                            (id, inv, jug) -> new MejorasMenu(id, inv, this, invX, invY),
                            Component.translatable("gui.celestech.mejoras.titulo", nombre)),
                    buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(invX); buf.writeInt(invY); });
            return true;
        }
        if (os.appActivaId == 4) {
            sp.openMenu(new SimpleMenuProvider(
                            (id, inv, jug) -> new TierMenu(id, inv, this, invX, invY),
                            Component.translatable("gui.celestech.tier.titulo", nombre)),
                    buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(invX); buf.writeInt(invY); });
            return true;
        }
        return false;
    }

    /**
     * Por dónde entra un clic CON item, común para todas las máquinas: monitor, montaje animado,
     * seguridad y, sólo entonces, el uso.
     */
    public static ItemInteractionResult clicConItem(@Nullable ControladorBE c, Level level, ItemStack stack,
                                                    Player jugador, BlockHitResult golpe) {
        // An empty hand passes to the default interaction. A click outside the monitor skips it.
        if (c == null || stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!c.enMonitor(jugador, golpe)) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        if (c.avisarSiConstruye(jugador)) return ItemInteractionResult.sidedSuccess(level.isClientSide);
        if (!SeguridadRed.tienePermiso(jugador, c, PermisoSeguridad.OPERAR_MAQUINA)) {
            SeguridadRed.notificarAccesoDenegado(jugador, c, PermisoSeguridad.OPERAR_MAQUINA);
            return ItemInteractionResult.FAIL;
        }
        // The use runs only on the server. The client still returns success so the arm swings.
        if (!level.isClientSide) c.usarSinItem(jugador);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * El clic SIN item por la misma puerta que {@link #clicConItem}: fuera del monitor avisa y deja
     * pasar el clic; dentro, cae en {@link #usarSinItem(Player)}.
     */
    public static InteractionResult clicSinItem(@Nullable ControladorBE c, Level level, Player jugador, BlockHitResult golpe) {
        if (c == null) return InteractionResult.PASS;
        // Fuera del monitor no se usa nada: se avisa (sólo en el servidor) y el clic sigue.
        if (!c.enMonitor(jugador, golpe)) {
            if (!level.isClientSide)
                AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.usa_el_monitor"));
            return InteractionResult.PASS;
        }
        if (c.avisarSiConstruye(jugador)) return InteractionResult.sidedSuccess(level.isClientSide);
        if (!SeguridadRed.tienePermiso(jugador, c, PermisoSeguridad.OPERAR_MAQUINA)) {
            SeguridadRed.notificarAccesoDenegado(jugador, c, PermisoSeguridad.OPERAR_MAQUINA);
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide) c.usarSinItem(jugador);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Avisa al jugador si la máquina se está construyendo; {@code true} = no se usa todavía. */
    private boolean avisarSiConstruye(Player jugador) {
        if (!enConstruccion()) return false;
        if (!jugador.level().isClientSide)
            jugador.displayClientMessage(Component.translatable("mensaje.celestech.construyendo"), true);
        return true;
    }

    /** {@code true} mientras el montaje o el desmontaje está corriendo. */
    public boolean enConstruccion() {
        // Dismantling counts as under construction for its whole duration. Assembly counts only
        // for its first 154 ticks.
        return level != null && formado && (
                (construccionDesde >= 0 && level.getGameTime() - construccionDesde < TICKS_CONSTRUCCION)
                        || desmontajeDesde >= 0);
    }

    /** {@code true} si la animación que corre ahora es la de desmontaje. */
    public boolean enDesmontaje() {
        return level != null && formado && desmontajeDesde >= 0;
    }

    /** Tick en que empezó la animación de desmontaje, si está en curso, o la de construcción. */
    public long inicioAnimacion() {
        return enDesmontaje() ? desmontajeDesde : construccionDesde;
    }

    /**
     * Desmonta la estructura con animación; al acabar se deshace la máquina. Sin animación activa
     * (o en un servidor de GameTest) se deshace al momento.
     */
    public void desmontarAnimado() {
        if (level == null || level.isClientSide) return;
        // With animation turned off, or on a GameTest server, the machine is taken apart at once
        // and without dropping an item.
        if (!Configuracion.construccionActiva()
                || level.getServer() instanceof GameTestServer) {
            desmontarEntera(null, false);
            return;
        }
        desmontajeDesde = level.getGameTime();
        sincronizar();
    }

    /** Acabado el desmontaje, deshace la máquina de verdad. */
    private void acabarDesmontaje() {
        desmontajeDesde = -1;
        desmontarEntera(null, false);
    }

    /**
     * Segundos que lleva la construcción, con {@code partialTick}. Al desmontar, los segundos
     * cuentan hacia atrás hasta 0. Devuelve <b>-1</b> si no hay animación en curso.
     */
    public float segundosDeConstruccion(float partialTick) {
        if (!enConstruccion()) return -1f;
        if (desmontajeDesde >= 0) {
            // Dismantling plays the assembly animation backwards from 154 ticks. For example, 20
            // ticks after starting it gives (154-20)/20 = 6.7 s, and the result is clamped to 0.
            return Math.max(0f, (TICKS_CONSTRUCCION
                    - ((level.getGameTime() - desmontajeDesde) + partialTick)) / 20f);
        }
        return ((level.getGameTime() - construccionDesde) + partialTick) / 20f;
    }

    /** Arranca la animación de construcción desde el tick actual. */
    public void iniciarConstruccion() {
        if (level == null) return;
        construccionDesde = level.getGameTime();
        sincronizar();
    }

    /**
     * Segundos que lleva en curso la mejora de tier, con {@code partialTick}; -1 si no hay
     * animación o ya pasó {@link #TICKS_MEJORA_TIER}.
     */
    public float segundosDeMejoraTier(float partialTick) {
        if (level == null || mejoraTierDesde < 0
                || level.getGameTime() - mejoraTierDesde >= TICKS_MEJORA_TIER) return -1f;
        return Math.max(0f, (level.getGameTime() - mejoraTierDesde) + partialTick) / 20f;
    }

    /** Tier que tenía la máquina antes de la última mejora. */
    public int tierAnterior() { return tierAnterior; }

    /** Sube el tier al {@code nuevo}, arranca la animación de mejora y lo sincroniza. */
    public void subidaDeTier(int nuevo) {
        tierAnterior = tier;
        tier = nuevo;
        alCambiarTier();
        mejoraTierDesde = level == null ? -1 : level.getGameTime();
        sincronizar();
    }

    // ─── La mejora de nivel ───

    /** El nivel de mejora en el que está la máquina. */
    public int nivelMejora() { return tier; }

    /**
     * {@code true} si esta máquina se mejora por la estructura (por defecto); {@code false} si su
     * mejora es propia ({@link #subirNivelPropio}).
     */
    public boolean mejoraPorEstructura() { return true; }

    /**
     * Sube esta máquina al nivel {@code objetivo} por su propia mecánica. Devuelve {@code null} si
     * lo sube, o un motivo si no. Por defecto no lo sube.
     */
    @Nullable
    public String subirNivelPropio(int objetivo) { return "orden"; }

    /** El tier que se guarda en el item: 0 si la mejora es por estructura, el tier actual si no. */
    public int tierParaItem() { return mejoraPorEstructura() ? 0 : getTier(); }

    /**
     * Aplica un item de tier {@code tierDelItem} sobre ESTA máquina: sube el nivel propio de uno en
     * uno hasta ese tier (máximo 5), parando en el primero que no se pueda. No hace nada si la
     * mejora es por estructura.
     */
    public void aplicarTierDeItem(int tierDelItem) {
        if (mejoraPorEstructura()) return;
        // Tiers are climbed one by one up to the smaller of 5 and the item's tier. The loop stops
        // at the first one subirNivelPropio rejects, which is any non-null result.
        for (int destino = nivelMejora() + 1;
             destino <= Math.min(5, tierDelItem) && subirNivelPropio(destino) == null; destino++) {
            // cada nivel subido deja probar el siguiente
        }
    }

    /** La señal del comparador; por defecto 0. */
    public int senalComparador() {
        return 0;
    }

    /** Se relee cuando se marca, y si no cada 40 ticks. */
    private boolean revisarRedstone = true;
    private boolean redstone;

    /** Hay que releer la señal de redstone en la próxima consulta. */
    public void marcarRedstone() {
        revisarRedstone = true;
    }

    /** ¿Hay señal de redstone en el controlador o en cualquiera de sus paredes? */
    public boolean hayRedstone() {
        if (level == null) return false;
        // The signal is read again when it has been marked, or every 40 ticks. In between the
        // cached value is returned.
        if (revisarRedstone || level.getGameTime() % 40 == 0) {
            revisarRedstone = false;
            boolean apagado = level.hasNeighborSignal(worldPosition);
            // The loop stops at the first powered position, whether that is the controller or a
            // wall. The variable called apagado actually holds whether a signal is present.
            for (Iterator<BlockPos> it = paredes.iterator(); !apagado && it.hasNext(); ) {
                BlockPos p = it.next();
                if (level.hasNeighborSignal(p)) apagado = true;
            }
            redstone = apagado;
        }
        return redstone;
    }

    /** Avisa a los comparadores del controlador y de las paredes cargadas. */
    public void avisarComparadores() {
        if (level == null) return;
        level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        for (BlockPos p : paredes) {
            if (level.isLoaded(p)) level.updateNeighbourForOutputSignal(p, level.getBlockState(p).getBlock());
        }
    }

    public List<BlockPos> paredes() {
        return Collections.unmodifiableList(paredes);
    }

    /** La caja de todas las piezas del montaje más el controlador, holgada tres bloques. Se cachea. */
    public AABB cajaDibujo() {
        if (cajaDibujo == null) {
            int x0 = worldPosition.getX(), y0 = worldPosition.getY(), z0 = worldPosition.getZ();
            int x1 = x0, y1 = y0, z1 = z0;
            for (BlockPos p : paredes) {
                x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
                x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
            }
            // The box reaches x1+1 so that it covers the full last block. It then grows by 3 on
            // each side, so a 5-wide machine gives a box 11 wide.
            cajaDibujo = new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1).inflate(3);
        }
        return cajaDibujo;
    }

    public boolean isFormado() {
        return formado;
    }

    public int getTier() {
        return tier;
    }

    public Direction frente() {
        BlockState estado = getBlockState();
        return estado.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? estado.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
    }

    /** Última energía enviada al cliente; evita mandar paquetes si no cambia. */
    private int energiaEnviadaAlCliente = -1;

    /** Sincroniza la energía como mucho una vez por segundo, y sólo si ha cambiado. */
    protected final void sincronizarEnergiaCadaSegundo(int energiaAhora) {
        // Energy is sent only on ticks divisible by 20, and only when it has changed, so at most
        // one packet per second.
        if (level == null || level.getGameTime() % 20 != 0 || energiaAhora == energiaEnviadaAlCliente) return;
        energiaEnviadaAlCliente = energiaAhora;
        sincronizar();
    }

    /** Pide guardar el bloque en el próximo tick de estructura. */
    protected void marcarSucio() {
        sucio = true;
    }

    /**
     * Los sitios donde este multibloque reparte su luz: encima del controlador, sobre el techo y
     * delante, y (si la estructura es grande) una parrilla sobre el techo. Se calcula una vez.
     */
    public BlockPos[] puntosDeLuz() {
        if (puntosLuz == null) {
        int techo = worldPosition.getY();
        int delante = 0;
        Direction f = frente();
        for (BlockPos p : paredes) {
            techo = Math.max(techo, p.getY());
            // delante is the furthest forward reach of the walls along the facing direction. The
            // front light is placed one block beyond it.
            delante = Math.max(delante, (p.getX() - worldPosition.getX()) * f.getStepX()
                    + (p.getZ() - worldPosition.getZ()) * f.getStepZ());
        }
        List<BlockPos> puntos = new ArrayList<>(List.of(
                worldPosition.above(),
                new BlockPos(worldPosition.getX(), techo + 1, worldPosition.getZ()),
                worldPosition.relative(f, delante + 1).above()));
        // Sala grande → parrilla sobre la planta, con paso de al menos 3.
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos p : paredes) {
            x0 = Math.min(x0, p.getX()); x1 = Math.max(x1, p.getX());
            z0 = Math.min(z0, p.getZ()); z1 = Math.max(z1, p.getZ());
        }
        // A grid is added only when the span is 6 or more. The step is max(3, (span+6)/7); for
        // example, a span of 20 gives 26/7 = 3, and a span of 30 gives 36/7 = 5.
        if (x1 - x0 >= 6 || z1 - z0 >= 6) {
            int paso = Math.max(3, (Math.max(x1 - x0, z1 - z0) + 6) / 7);
            for (int x = x0; x <= x1; x += paso)
                for (int z = z0; z <= z1; z += paso)
                    puntos.add(new BlockPos(x, techo + 1, z));
        }
        puntosLuz = puntos.toArray(new BlockPos[0]);
        }
        return puntosLuz;
    }

    /** El tick en el cliente. Por defecto nada. */
    public void tickCliente() {
    }

    /** Se llama al colocarse el bloque controlador: el jugador queda como propietario. */
    public void alColocar(@Nullable LivingEntity quien) {
        if (quien instanceof Player jugador) {
            propietario = jugador.getUUID();
            nombrePropietario = jugador.getGameProfile().getName();
            setChanged();
        }
    }

    @Nullable
    public UUID propietario() {
        return propietario;
    }

    /** Si {@code jugador} está en la lista de confianza de este controlador. Por defecto, nadie. */
    public boolean confiaEn(Player jugador) {
        return false;
    }

    public String nombrePropietario() {
        return nombrePropietario;
    }

    public boolean bloqueada() {
        return bloqueada;
    }

    public void ponerBloqueada(boolean cerrada) {
        if (bloqueada == cerrada) return;
        bloqueada = cerrada;
        sincronizar();
    }

    public void ponerPropietario(@Nullable UUID uuid, String nombre) {
        propietario = uuid;
        nombrePropietario = nombre != null ? nombre : "";
        sincronizar();
    }

    /** Al romperse la máquina. Por defecto nada. */
    protected void alRomper() {
    }

    /** El inventario que la máquina suelta al romperse. Por defecto nada. */
    @Nullable
    public IItemHandler inventarioParaSoltar() {
        return null;
    }

    /** Giro en grados del frente respecto al norte. */
    public float giroFrente() {
        return switch (frente()) {
            case EAST -> 270f; case SOUTH -> 180f; case WEST -> 90f; default -> 0f;
        };
    }

    /**
     * El tick del servidor. Durante una animación sólo corre la parte estructural; con
     * {@link #MEDIR_TICK} se mide el tiempo por clase.
     */
    public final void tickEnServidor() {
        // Mientras se desmonta no corre el tick de la máquina; al acabar se deshace.
        if (desmontajeDesde >= 0) {
            // While dismantling, only the structural part runs; the machine logic does not. After
            // 134 ticks it is removed without dropping an item.
            if (level.getGameTime() - desmontajeDesde >= TICKS_DESMONTAJE) acabarDesmontaje();
            else tickEstructura();
            return;
        }
        if (!MEDIR_TICK) {
            if (enConstruccion()) tickEstructura();
            else tickServidor();
            return;
        }
        // With MEDIR_TICK the time and the tick count are gathered per class. The finally block
        // records them even if the tick throws.
        long t = System.nanoTime();
        try {
            if (enConstruccion()) tickEstructura(); else tickServidor();
        }
        finally {
            // The long[2] array holds accumulated nanoseconds and the tick count. The += on the
            // array is not atomic, which assumes a single server thread.
            long[] par = TIEMPOS_TICK.computeIfAbsent(getClass(), x -> new long[2]);
            par[0] += System.nanoTime() - t;
            ++par[1];
        }
    }

    /** Si se miden los ticks y las sincronizaciones (propiedad del sistema {@code celestech.medir}). */
    public static final boolean MEDIR_TICK = Boolean.getBoolean("celestech.medir");
    /** Por clase: nanosegundos acumulados y número de ticks. */
    public static final Map<Class<?>, long[]> TIEMPOS_TICK = new ConcurrentHashMap<>();
    public static volatile long sincronizaciones;
    public static volatile long actualizacionesCliente;
    /** Vueltas seguidas en que la estructura no ha validado ni sin cargar. */
    private int fallosDeIntegridad;
    private boolean hitoFormadaDado;

    /** El tick de la máquina; por defecto sólo la parte estructural. */
    public void tickServidor() {
        tickEstructura();
    }

    /** La mitad estructural del tick: guardado pendiente, relleno de fantasmas y comprobación. */
    private void tickEstructura() {
        if (level == null) return;
        // The pending save is flushed once per tick through marcarSucio, so a batch of changes
        // produces one setChanged.
        if (sucio) { sucio = false; setChanged(); }   // un lote por tick, no uno por acción
        if (colaFantasmas >= 0) continuarFantasmas();
        // Escalonado por posición para que no todos los controladores comprueben en el mismo tick.
        if ((level.getGameTime() + worldPosition.hashCode()) % INTERVALO_COMPROBACION != 0) return;
        comprobarEstructura();
    }

    /** Valida la estructura y forma, reforma o deshace la máquina según el resultado. */
    public void comprobarEstructura() {
        if (level == null || level.isClientSide) return;
        // An empty pattern counts as always formed. It never registers walls and never places
        // ghosts.
        if (estructura().piezas().isEmpty()) {       // sin piezas: siempre formada
            if (!formado) { formado = true; sincronizar(); }
            // darHitoFormada returns false when awarding failed, so the award is retried on later
            // checks until it succeeds.
            if (!hitoFormadaDado) hitoFormadaDado = darHitoFormada();
            if (ocultaPiezas()) {
                BlockState yo = level.getBlockState(worldPosition);
                if (yo.is(getBlockState().getBlock()) && yo.hasProperty(BloqueMiembro.OCULTO)
                        && !yo.getValue(BloqueMiembro.OCULTO))
                    level.setBlock(worldPosition, yo.setValue(BloqueMiembro.OCULTO, true), Block.UPDATE_ALL);
            }
            return;
        }
        estructura().limpiarNieve(level, worldPosition, frente());
        Multibloque.Resultado r = estructura().validar(level, worldPosition, frente());
        if (r == Multibloque.Resultado.SIN_CARGAR) return;
        // Dos máquinas nunca comparten una pared.
        if (r.valido() && r.paredes().stream().anyMatch(this::esDeOtro)) {
            r = Multibloque.Resultado.INVALIDO;
        }
        // Lo mismo que al formarse: no se toca nada.
        if (r.valido() && formado && r.tier() == tier && r.paredes().equals(paredes)) {
            // Identical structure, tier and walls mean nothing is reapplied. This is the only path
            // where ghosts of an already formed machine get restored.
            fallosDeIntegridad = 0; migrarFantasmas(); return;
        }
        if (!r.valido()) {
            diagnosticoAvisado = null;
            if (formado && !paredes.isEmpty()) {
                // Se vuelve a validar sin exigir carga; sólo si tampoco vale cuenta como fallo.
                Multibloque.Resultado sinMi = estructura().validar(level, worldPosition, frente(), false);
                if (!sinMi.valido()) integridadPerdida();
                else fallosDeIntegridad = 0;
            }
            return;
        }
        fallosDeIntegridad = 0;
        // Ninguna máquina se forma si su volumen está ocupado.
        r = comprobarVolumen(r);
        // An occupied volume stops a new formation. An already formed machine falls through and is
        // undone with walls cleared and tier 0.
        if (!r.valido() && !formado) return;
        // The old walls are unregistered before they are replaced. Without this step the registry
        // keeps stale claims from the previous layout.
        if (formado) aplicar(false);      // el recuento cambió (o ya no era la misma estructura)
        // Light points and the drawing box depend on the walls, so both caches are cleared before
        // the walls change.
        puntosLuz = null; cajaDibujo = null;
        if (r.valido()) {
            paredes.clear();
            paredes.addAll(r.paredes());
            tier = r.tier();
            alCambiarTier();
            aplicar(true);
        } else {
            paredes.clear();
            tier = 0;
        }
        sincronizar();
    }

    /** La estructura ha dejado de validar: con dos vueltas seguidas, y todo cargado, se deshace. */
    private boolean integridadPerdida() {
        // The machine needs two failed passes in a row, with the controller and every wall loaded,
        // before it is taken apart. One bad pass, or a pass at the edge of unloaded chunks, never
        // destroys it.
        if (!level.isLoaded(worldPosition) || ++fallosDeIntegridad < 2) return false;
        for (BlockPos p : paredes) if (!level.isLoaded(p)) return false;
        desmontarEntera(null);            // suelta el ítem y quita las piezas
        return true;
    }

    /** ¿La pared está reclamada por OTRO controlador que sigue existiendo? */
    private boolean esDeOtro(BlockPos pared) {
        BlockPos dueno = RegistroMultibloques.duenoDe(level, pared);
        return dueno != null && !dueno.equals(worldPosition)
                && RegistroMultibloques.controladorDe(level, pared) != null;
    }

    @Nullable
    public Plano planoDeMaquina() {
        return Plano.porControlador(getBlockState().getBlock());
    }

    @Nullable
    public String nombreTablaHitbox() {
        return tablaHitbox();
    }

    /** Una máquina formada con plano sólo se rompe agachándose. */
    public boolean exigeAgacharseParaRomper() {
        return formado && planoDeMaquina() != null;
    }

    public void desmontarEntera(@Nullable Player jugador) {
        desmontarEntera(jugador, true);
    }

    /**
     * Deshace la máquina: borra el controlador y las piezas miembro y, si se pide (y el jugador no
     * está en creativo), suelta el ensamblador del plano con el tier actual, o el bloque si no hay plano.
     */
    public void desmontarEntera(@Nullable Player jugador, boolean soltarItem) {
        if (level == null || level.isClientSide) return;
        // Se toma todo antes de borrar el controlador.
        Level mundo = level;
        BlockPos pos = worldPosition;
        // Positions, the plan and the item are copied before the controller is removed, since
        // removal calls setRemoved and could clear the state.
        List<BlockPos> miembros = new ArrayList<>(paredes);
        Plano plano = planoDeMaquina();
        ItemStack item = plano != null
                ? EnsambladorItem.con(plano, Math.max(1, Math.min(5, tier)))
                : new ItemStack(getBlockState().getBlock());
        mundo.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (BlockPos p : miembros) {
            // Only blocks that are still multiblock members are removed. A wall position that was
            // replaced by something else is left alone.
            if (mundo.getBlockState(p).getBlock() instanceof MiembroMultibloque)
                mundo.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (soltarItem && (jugador == null || !jugador.isCreative())) Block.popResource(mundo, pos, item);
    }

    public void deshacer() {
        if (formado) aplicar(false);
        paredes.clear();
    }

    /** Da el hito de máquina formada; {@code true} si ya no hace falta volver a intentarlo. */
    private boolean darHitoFormada() {
        if (level instanceof ServerLevel sl && planoDeMaquina() instanceof Plano plano) {
            return Hitos.dar(sl, propietario, worldPosition, "formada:" + plano.id());
        }
        return true;
    }

    /** Forma o deshace la máquina: registro, ocultación de piezas, animación y fantasmas. */
    private void aplicar(boolean formar) {
        formado = formar;
        if (formar) darHitoFormada();
        if (formar) RegistroMultibloques.apuntar(level, paredes, worldPosition);
        else RegistroMultibloques.quitar(level, paredes, worldPosition);
        boolean ocultar = formar && ocultaPiezas();
        for (BlockPos p : paredes) {
            // Capabilities are invalidated for every wall and for the controller, because the
            // resources they expose change with formation.
            level.invalidateCapabilities(p);
            BlockState s = level.getBlockState(p);
            // desgirar turns the relative position back to the north orientation, so ocultaPieza
            // always sees coordinates that do not depend on facing.
            boolean ocultaEsta = ocultar && ocultaPieza(Multibloque.desgirar(p.subtract(worldPosition), frente()));
            if (s.hasProperty(BloqueMiembro.OCULTO) && s.getValue(BloqueMiembro.OCULTO) != ocultaEsta)
                level.setBlock(p, s.setValue(BloqueMiembro.OCULTO, ocultaEsta), Block.UPDATE_ALL);
        }
        level.invalidateCapabilities(worldPosition);
        BlockState yo = level.getBlockState(worldPosition);
        if (yo.is(getBlockState().getBlock()) && yo.hasProperty(BloqueMiembro.OCULTO)
                && yo.getValue(BloqueMiembro.OCULTO) != ocultar)
            level.setBlock(worldPosition, yo.setValue(BloqueMiembro.OCULTO, ocultar), Block.UPDATE_ALL);
        // The assembly timestamp is set only when animation is on. A -1 makes enConstruccion false
        // right away.
        construccionDesde = formar && Configuracion.construccionActiva()
                && !(level.getServer() instanceof GameTestServer) ? level.getGameTime() : -1;
        if (formar) colocarFantasmas();
        else retirarFantasmas();
        if (formar) alFormar();
        else alDeshacer();
    }

    @Nullable
    private TablaHitbox.Plan planFantasmas() {
        String nombre = tablaHitbox();
        return nombre == null ? null : TablaHitbox.de(nombre).plan(estructura());
    }

    /** Las celdas del volumen de la máquina según su tabla de hitboxes. */
    public List<BlockPos> volumenModelo() {
        TablaHitbox.Plan plan = planFantasmas();
        if (plan == null) return List.of();
        List<BlockPos> celdas = new ArrayList<>(plan.tamano());
        for (int i = 0; i < plan.tamano(); i++) celdas.add(plan.posicion(i, worldPosition, frente()));
        return celdas;
    }

    @Nullable
    private TablaHitbox.Plan planFantasmasSiActivos() {
        return tablaHitbox() != null && TablaHitbox.activo(level) ? planFantasmas() : null;
    }

    /** Resultado de revisar el volumen: esperar (algo sin cargar) o cuántas celdas estorban. */
    private record Volumen(boolean esperar, int ocupadas, @Nullable BlockPos primera) {
        static final Volumen ESPERAR = new Volumen(true, 0, null);
    }

    /** Cuenta las celdas del volumen que estorban: fuera del mundo, sólidas o fantasmas de otro. */
    private Volumen revisarVolumen(TablaHitbox.Plan plan) {
        Direction f = frente();
        int minY = level.getMinBuildHeight(), maxY = level.getMaxBuildHeight();
        int ocupadas = 0;
        BlockPos primera = null;
        for (int i = 0; i < plan.tamano(); i++) {
            BlockPos p = plan.posicion(i, worldPosition, f);
            boolean estorba;
            if (p.getY() < minY || p.getY() >= maxY) {
                estorba = true;
            } else {
                // A cell in an unloaded chunk stops the whole count with ESPERAR, because
                // otherwise the result would depend on what happens to be loaded. A cell outside
                // the build height always counts as occupied.
                if (!level.isLoaded(p)) return Volumen.ESPERAR;
                BlockState s = level.getBlockState(p);
                // Air, replaceable blocks and conduits do not block. A ghost blocks only when it
                // belongs to a different controller.
                if (s.isAir() || s.canBeReplaced() || BloqueFantasma.esConducto(s)) {
                    estorba = false;
                } else if (s.is(ModBloques.FANTASMA.get())) {
                    RegistroMultibloques.Fantasma otro = RegistroMultibloques.fantasmaDe(level, p);
                    estorba = otro != null && !otro.controlador().equals(worldPosition);
                } else {
                    estorba = true;
                }
            }
            if (estorba) {
                ocupadas++;
                if (primera == null) primera = p;
            }
        }
        return new Volumen(false, ocupadas, primera);
    }

    /** Invalida el resultado si el volumen de la máquina está ocupado (y lo avisa). */
    private Multibloque.Resultado comprobarVolumen(Multibloque.Resultado r) {
        TablaHitbox.Plan plan = planFantasmasSiActivos();
        if (plan == null || plan.tamano() == 0) return r;
        Volumen v = revisarVolumen(plan);
        // Waiting invalidates the result. For a machine that is not yet formed this only delays
        // formation, because comprobarEstructura does nothing further in that case.
        if (v.esperar()) return Multibloque.Resultado.INVALIDO;
        if (v.ocupadas() == 0) {
            diagnosticoAvisado = null;
            return r;
        }
        avisarVolumen("mensaje.celestech.volumen_ocupado", v, false);
        return Multibloque.Resultado.INVALIDO;
    }

    /**
     * Avisa una vez por problema: al dueño si se pide y está conectado; si no, a los jugadores a
     * 16 bloques o menos.
     */
    private void avisarVolumen(String clave, Volumen v, boolean alPropietario) {
        // The key combines the message key, the number of occupied cells and the first cell, so
        // the warning repeats only when one of these changes. The caller guarantees primera is
        // non-null, since ocupadas is greater than 0.
        String diagnostico = clave + v.ocupadas() + "@" + v.primera().asLong();
        if (diagnostico.equals(diagnosticoAvisado)) return;
        diagnosticoAvisado = diagnostico;
        avisosVolumen++;
        BlockPos q = v.primera();
        Component mensaje = Component.translatable(clave,
                v.ocupadas(), q.getX() + " " + q.getY() + " " + q.getZ());
        ServerPlayer dueno = alPropietario && propietario != null && level.getServer() != null
                ? level.getServer().getPlayerList().getPlayer(propietario) : null;
        if (dueno != null) {
            AvisoError.enviar(dueno, mensaje);
            return;
        }
        for (Player p : level.players()) {
            if (p.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 256.0)
                AvisoError.enviar(p, mensaje);
        }
    }

    public int avisosVolumen() {
        return avisosVolumen;
    }

    public int celdasFantasmaPrevistas() {
        TablaHitbox.Plan plan = planFantasmas();
        return plan == null ? 0 : plan.tamano();
    }

    public void construirEstructuraParaPruebas(BlockState carcasa) {
        if (level != null) estructura().construir(level, worldPosition, frente(), carcasa);
    }

    public boolean tieneFantasmas() {
        return fantasmas;
    }

    /** Apunta los fantasmas en el registro y empieza a rellenarlos. */
    private void colocarFantasmas() {
        TablaHitbox.Plan plan = planFantasmasSiActivos();
        if (plan == null || plan.tamano() == 0) return;
        RegistroMultibloques.apuntarFantasmas(level, plan, worldPosition, frente());
        fantasmasApuntados = true;
        fantasmas = false;
        colaFantasmas = 0;
        omitidosCola = 0;
        migracionIntentada = true;
        continuarFantasmas();
    }

    /** Sigue rellenando fantasmas por la cola hasta acabar o agotar el presupuesto del tick. */
    private void continuarFantasmas() {
        TablaHitbox.Plan plan = planFantasmas();
        if (plan == null || level == null) {
            colaFantasmas = -1;
            return;
        }
        long limite = System.nanoTime() + presupuestoFantasmasNs;
        Direction f = frente();
        BlockState fantasma = ModBloques.FANTASMA.get().defaultBlockState();
        while (colaFantasmas < plan.tamano()) {
            // The index advances before the cell is handled. A return on budget therefore resumes
            // at the next cell and never repeats one.
            BlockPos p = plan.posicion(colaFantasmas++, worldPosition, f);
            if (!level.isLoaded(p) || p.getY() < level.getMinBuildHeight() || p.getY() >= level.getMaxBuildHeight()) {
                omitidosCola++;
                continue;
            }
            BlockState actual = level.getBlockState(p);
            boolean esFantasma = actual.is(ModBloques.FANTASMA.get());
            RegistroMultibloques.Fantasma otro = esFantasma ? RegistroMultibloques.fantasmaDe(level, p) : null;
            if (!BloqueFantasma.esConducto(actual)) {
                // A solid block, or a ghost that belongs to another controller, is skipped and
                // counted. Such cells leave fantasmas false at the end of the run.
                if (!actual.isAir() && !actual.canBeReplaced()
                        && (!esFantasma || otro != null && !otro.controlador().equals(worldPosition))) {
                    omitidosCola++;
                } else if (!esFantasma) {
                    // Flag 18 is UPDATE_CLIENTS together with UPDATE_KNOWN_SHAPE. It sends no
                    // neighbour updates, so placing many ghosts does not cascade block updates.
                    level.setBlock(p, fantasma, 18);   // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE
                }
            }
            // Cada 64 celdas se mira el reloj.
            if ((colaFantasmas & 63) == 0 && System.nanoTime() > limite) return;
        }
        colaFantasmas = -1;
        // The ghost set counts as complete only if no cell was skipped. Unloaded or out-of-height
        // cells also count as skipped.
        fantasmas = omitidosCola == 0;
        sincronizar();
    }

    /** Quita los fantasmas propios del mundo y del registro. */
    private void retirarFantasmas() {
        colaFantasmas = -1;
        TablaHitbox.Plan plan = fantasmasApuntados || fantasmas ? planFantasmas() : null;
        if (plan != null) {
            Direction f = frente();
            for (int i = 0; i < plan.tamano(); i++) {
                BlockPos p = plan.posicion(i, worldPosition, f);
                RegistroMultibloques.Fantasma otro = RegistroMultibloques.fantasmaDe(level, p);
                // Only ghost blocks registered to this controller, and still present in loaded
                // chunks, are removed. Ghosts of other machines stay untouched.
                if (otro != null && otro.controlador().equals(worldPosition) && level.isLoaded(p)
                        && level.getBlockState(p).is(ModBloques.FANTASMA.get()))
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 50);   // sin soltar nada
            }
            RegistroMultibloques.quitarFantasmas(level, plan, worldPosition, f);
        }
        fantasmasApuntados = false;
        fantasmas = false;
    }

    /** Repone los fantasmas de una máquina ya formada que no los tiene, una sola vez. */
    private void migrarFantasmas() {
        // The migration runs at most once per load. Once migracionIntentada is set, a failed
        // attempt only warns and does not try again.
        if (fantasmas || colaFantasmas >= 0 || migracionIntentada) return;
        TablaHitbox.Plan plan = planFantasmasSiActivos();
        if (plan == null || plan.tamano() == 0) {
            migracionIntentada = true;
            return;
        }
        Volumen v = revisarVolumen(plan);
        // Unloaded cells leave the attempt pending without using up the single try, so it is
        // retried on a later check.
        if (v.esperar()) return;
        migracionIntentada = true;
        if (v.ocupadas() > 0) avisarVolumen("mensaje.celestech.fantasmas_sin_sitio", v, true);
        else colocarFantasmas();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        RegistroTelemetria.alCargar(this);
        AlertasMaquinas.alCargar(this);
        // The registry is not saved with the machine, so a formed machine registers its walls and
        // its saved ghosts again when it loads.
        if (formado && level != null) {
            RegistroMultibloques.apuntar(level, paredes, worldPosition);
            apuntarFantasmasGuardados();
        }
    }

    private void apuntarFantasmasGuardados() {
        if (!fantasmas || fantasmasApuntados || level == null) return;
        TablaHitbox.Plan plan = planFantasmas();
        if (plan == null) return;
        RegistroMultibloques.apuntarFantasmas(level, plan, worldPosition, frente());
        fantasmasApuntados = true;
    }

    /** Quita los fantasmas del registro sin tocar los bloques. */
    private void olvidarFantasmas() {
        if (!fantasmasApuntados || level == null) return;
        TablaHitbox.Plan plan = planFantasmas();
        if (plan != null) RegistroMultibloques.quitarFantasmas(level, plan, worldPosition, frente());
        fantasmasApuntados = false;
    }

    @Override
    public void setRemoved() {
        RegistroTelemetria.alQuitar(this);
        AlertasMaquinas.alQuitar(this);
        if (level != null && level.isClientSide) alQuitarMaquinaEnCliente.accept(this);
        if (level != null) {
            // Removal unregisters the walls and forgets the ghosts in the registry but leaves the
            // ghost blocks in place. On the server it also invalidates the capabilities of loaded
            // walls, so pipes let go of this machine.
            RegistroMultibloques.quitar(level, paredes, worldPosition);
            olvidarFantasmas();
            if (!level.isClientSide) {
                for (BlockPos p : paredes) {
                    if (level.isLoaded(p)) level.invalidateCapabilities(p);
                }
            }
        }
        super.setRemoved();
    }

    /** Guarda y manda el bloque a los clientes. */
    protected void sincronizar() {
        if (MEDIR_TICK) sincronizaciones++;
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.putBoolean("formado", formado);
        tag.putBoolean("fantasmas", fantasmas);
        tag.putInt("tier", tier);
        tag.putLong("construccionDesde", construccionDesde);
        tag.putLong("desmontajeDesde", desmontajeDesde);
        tag.putLong("mejoraTierDesde", mejoraTierDesde);
        tag.putInt("tierAnterior", tierAnterior);
        tag.putBoolean("bloqueada", bloqueada);
        if (propietario != null) {
            tag.putUUID("propietario", propietario);
            tag.putString("nombrePropietario", nombrePropietario);
        }
        ListTag lista = new ListTag();
        for (BlockPos p : paredes) lista.add(LongTag.valueOf(p.asLong()));
        tag.put("paredes", lista);
        tag.put("automatizacion", conexiones.guardar());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (MEDIR_TICK && level != null && level.isClientSide) actualizacionesCliente++;
        // Las paredes viejas salen del registro antes de leer las nuevas.
        if (level != null) RegistroMultibloques.quitar(level, paredes, worldPosition);
        // Ghosts that the new data marks as unformed or incomplete are forgotten before the flags
        // are overwritten. olvidarFantasmas needs the old state to do this.
        if (fantasmasApuntados && (!tag.getBoolean("formado") || !tag.getBoolean("fantasmas"))) olvidarFantasmas();
        formado = tag.getBoolean("formado");
        fantasmas = tag.getBoolean("fantasmas");
        tier = tag.getInt("tier");
        // A missing timestamp means no animation. The -1 must be kept, since enConstruccion and
        // enDesmontaje test for a value of 0 or more.
        construccionDesde = tag.contains("construccionDesde") ? tag.getLong("construccionDesde") : -1;
        desmontajeDesde = tag.contains("desmontajeDesde") ? tag.getLong("desmontajeDesde") : -1;
        mejoraTierDesde = tag.contains("mejoraTierDesde") ? tag.getLong("mejoraTierDesde") : -1;
        tierAnterior = tag.getInt("tierAnterior");
        propietario = tag.hasUUID("propietario") ? tag.getUUID("propietario") : null;
        nombrePropietario = tag.getString("nombrePropietario");
        // Sin la marca guardada, se da por bloqueada si tiene dueño.
        bloqueada = tag.contains("bloqueada") ? tag.getBoolean("bloqueada") : propietario != null;
        paredes.clear();
        puntosLuz = null;
        cajaDibujo = null;
        for (Tag t : tag.getList("paredes", Tag.TAG_LONG)) paredes.add(BlockPos.of(((LongTag) t).getAsLong()));
        conexiones.leer(tag.getCompound("automatizacion"));
        if (level != null && formado) {
            RegistroMultibloques.apuntar(level, paredes, worldPosition);
            apuntarFantasmasGuardados();
        }
        if (level != null && level.isClientSide) alCambiarMaquinaEnCliente.accept(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registros) {
        // The update tag is the full save, so the client receives walls, ghosts and owner with
        // every sync.
        return saveWithoutMetadata(registros);
    }

    /** Por clase: número de paquetes y bytes de sincronización (sólo con {@link #MEDIR_TICK}). */
    public static final Map<Class<?>, long[]> BYTES_SYNC = new ConcurrentHashMap<>();

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        if (MEDIR_TICK && level != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            try {
                // An IOException only shortens the count of bytes measured. The packet is built
                // regardless.
                NbtIo.write(getUpdateTag(level.registryAccess()), new DataOutputStream(bytes));
            } catch (IOException e) {
                // sólo es una medición: se cuenta lo que se haya escrito
            }
            long[] par = BYTES_SYNC.computeIfAbsent(getClass(), x -> new long[2]);
            par[0]++;
            par[1] += bytes.size();
        }
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
