package com.velnevex.celestech.fluidos;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBE;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.energia.GestorRedes;
import com.velnevex.celestech.energia.ParteJusta;
import com.velnevex.celestech.energia.RedCables;
import com.velnevex.celestech.energia.RedConducto;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.transporte.Clasificador;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Una red de tubería de fluido: conjunto de {@link TuberiaBE} conectados. Cada tick saca fluido de las
 * máquinas hacia una reserva compartida y lo reparte a las que lo reciben, con un caudal total igual a
 * la suma del caudal de sus tubos. Un solo fluido a la vez. Con clasificadores en la red, el fluido solo
 * llega a las máquinas a las que lo dejan pasar. Las redes son recorridas por el {@link GestorRedes}.
 */
public final class RedTuberias implements RedConducto {
    private static final int MAX_TUBERIAS = 8192;
    private static final Direction[] LADOS = Direction.values();
    /** Ticks sin mover tras los que el flujo visual se apaga. */
    private static final int RECIENTE = 30;
    /** Ticks atascada con fluido que nadie recibe antes de soltarlo. */
    static final int TICKS_ATASCO = 40;

    private static final TagKey<Fluid> CRIOGENICO = TagKey.create(Registries.FLUID, CelesTech.id("criogenico"));

    /** Una cara de tubo que toca una máquina con manejador de fluido. */
    private static final class Extremo {
        final BlockPos pos;      // máquina
        final BlockPos tuberia;  // tubo que la toca
        final BlockPos dueno;    // núcleo del multibloque (para no repartir a dos caras de la misma pieza)
        final int capTubo;
        final CableBE.Modo modo;
        @Nullable final Fluid filtro; // filtro de la cara, o null
        final boolean tanque;    // es un TanqueBE
        final BlockCapabilityCache<IFluidHandler, @Nullable Direction> cache;
        IFluidHandler manejador; // resuelto cada tick desde la caché
        boolean origen;          // sacó fluido hacia la red este tick
        int usado;               // lo movido por esta cara este tick

        /** Caudal que le queda a esta cara este tick. */
        int queda() { return Math.max(0, capTubo - usado); }

        Extremo(BlockPos pos, BlockPos tuberia, BlockPos dueno, int capTubo, CableBE.Modo modo,
                @Nullable Fluid filtro, boolean tanque,
                BlockCapabilityCache<IFluidHandler, @Nullable Direction> cache) {
            this.pos = pos;
            this.tuberia = tuberia;
            this.dueno = dueno;
            this.capTubo = capTubo;
            this.modo = modo;
            this.filtro = filtro;
            this.tanque = tanque;
            this.cache = cache;
        }

        /** Si la cara deja circular este fluido (filtro). */
        boolean dejaPasar(Fluid f) {
            // A face with no filter lets every fluid through.
            return filtro == null || f.isSame(filtro);
        }

        /** Cara del tubo que mira a la máquina. */
        Direction lado() {
            // Converts the offset from the tube to the machine into the face that joins them.
            return Direction.getNearest(pos.getX() - tuberia.getX(), pos.getY() - tuberia.getY(),
                    pos.getZ() - tuberia.getZ());
        }
    }

    /** Identifica una máquina para que varias caras de la misma pieza (multibloque) cuenten como una. */
    private static BlockPos dueno(Level level, BlockPos p) {
        BlockPos c = RegistroMultibloques.duenoDe(level, p);
        // A block that is not part of a multibloque is its own owner.
        return c != null ? c : p;
    }

    private final ServerLevel level;

    private final Set<BlockPos> tuberias = new LinkedHashSet<>();
    /** Aporte de capacidad de cada tubo, para restarlo si se quita sin recorrerlo. */
    private final Object2IntOpenHashMap<BlockPos> aporte = new Object2IntOpenHashMap<>();
    /** Chunks por los que pasa la red, para marcarlos como pendientes de guardar. */
    private final LongOpenHashSet chunks = new LongOpenHashSet();
    private long capacidad;
    /** Cuántos tubos NO son aislados: si es 0, la red está aislada. */
    private int noAisladas;
    /** Reserva de fluido en la red, en mB; se guarda repartida como parte de cada tubo. */
    private long deposito;
    /** Última reserva repartida a los tubos: si {@link #deposito} ya no coincide, hay que volver a repartir. */
    private long depositoRepartido = -1L;
    /** Fluido de la reserva. */
    private Fluid fluidoDeposito = Fluids.EMPTY;
    private boolean valida = true;
    private boolean extremosSucios = true;
    /** Absorbida al fusionarse con otra. */
    private boolean adoptada;
    /** Este tick se frenó un fluido criogénico por pasar por una red no aislada. */
    private boolean frioBloqueado;
    private long ultimoTick = -1;
    private long ultimoAviso; // último tick en que se marcaron los chunks de la red para guardar
    /** Último tick en que movió fluido (muy negativo = nunca). */
    private long ultimoMovimiento = -(1L << 62);
    /** Tick en que se atascó con fluido retenido (-1 = no atascada). */
    private long atascadaDesde = -1;

    /** Cursor de rotación: qué extremo se sirve primero. */
    private int inicio;

    /** Extremos de la red, cacheados; se recalculan al cambiar. */
    private Extremo[] extremos = new Extremo[0];
    private final List<Extremo> receptores = new ArrayList<>();
    private final List<Extremo> maquinas = new ArrayList<>();
    private final List<Extremo> unicos = new ArrayList<>();        // buffer de piezas ya contadas
    private final Set<BlockPos> duenos = new HashSet<>();          // núcleos ya contados (dedupe multibloque)

    // Buffers reutilizados del reparto.
    private long[] pide = new long[16];
    private long[] toca = new long[16];

    /** Lo movido vs. capacidad (0..1), suavizado. */
    private float flujo;
    /** Extremos con manejador que pueden sacar. */
    private int numFuentes;
    /** Extremos con manejador que pueden recibir. */
    private int numDestinos;
    /** Último nivel mostrado en los tubos, para repintar solo si cambia. */
    private int nivelMostrado = -1;
    /** Último relleno en quieto mostrado, para repintar solo si cambia. */
    private int llenoMostrado = -1;
    /** Último fluido movido por la red. */
    private Fluid fluidoMovido = Fluids.EMPTY;
    /** Fluido con el que se está mostrando la red. */
    @Nullable private Fluid fluidoMostrado = null;
    /** Posiciones de las máquinas de las que la red está sacando. */
    private Set<BlockPos> fuentesActivas = Set.of();
    @Nullable private Set<BlockPos> fuentesMostradas = null;
    /** Fuentes del tick actual. */
    private final Set<BlockPos> activasTic = new HashSet<>();
    /** Fluido movido este tick, en mB. */
    private long movidoTotal;

    /** Si la red es de tubos de gas. */
    private boolean gas;
    /** Tubos {@code antigua} pendientes de decidir si se convierten a tubo de gas. */
    private int antiguas;
    private boolean vioSuTipo;      // este tick circuló un fluido del tipo de los tubos
    private boolean vioOtroTipo;    // ...y/o del tipo contrario
    /** Algún tubo de la red tiene clasificador. */
    private boolean hayClasificador;
    /** Memo del alcance del flujo por fluido y origen (se vacía al cambiar la red). */
    private final Map<String, Set<BlockPos>> alcanceCache = new HashMap<>();

    private RedTuberias(ServerLevel level) {
        this.level = level;
    }

    public int tamano() {
        return tuberias.size();
    }

    public int caudal() {
        // Capacity is a long. It is clamped to the int range for anyone reading it.
        return (int) Math.min(Integer.MAX_VALUE, capacidad);
    }

    /** Flujo suavizado en mB por tick. */
    public float flujoMB() {
        return flujo * caudal();
    }

    /** Fluido que circula (el de la reserva, o el último movido). */
    public Fluid fluido() {
        return fluidoDeposito != Fluids.EMPTY ? fluidoDeposito : fluidoMovido;
    }

    /** ¿Son aislados todos los tubos? */
    public boolean aislada() {
        return noAisladas == 0;
    }

    public int fuentes() {
        return numFuentes;
    }

    public int destinos() {
        return numDestinos;
    }

    /** Activa si este tick se frenó un criogénico por ir por tubos no aislados. */
    public boolean frioBloqueado() {
        return frioBloqueado;
    }

    /** Reserva acumulada en la red, en mB. */
    public long deposito() {
        return deposito;
    }

    @Override
    public boolean esValida() {
        return valida;
    }

    @Override
    public void invalidar() {
        valida = false;
    }

    @Override
    public boolean adoptada() {
        return adoptada;
    }

    /** Que se recalculen los extremos en el siguiente tick. */
    public void extremosCambian() {
        extremosSucios = true;
    }

    // ---- conectividad ---------------------------------------------------------------------------

    /** Conexión del tubo {@code p} hacia {@code d}; nada si el tubo no está activo en {@link RedCables}. */
    private static TuberiaBlock.Union conexion(Level level, BlockPos p, Direction d) {
        // An inactive tube is treated as having no joints.
        if (!RedCables.activo(level, p)) return TuberiaBlock.Union.NADA;
        BlockState s = level.getBlockState(p);
        return s.getBlock() instanceof TuberiaBlock
                ? s.getValue(TuberiaBlock.LADOS.get(d))
                : TuberiaBlock.Union.NADA;
    }

    /** Dos fluidos caben en la misma red si alguno está vacío o son iguales. */
    private static boolean compatibles(Fluid a, Fluid b) {
        // Empty goes with anything, so a tube with no fluid can join any network.
        return a == Fluids.EMPTY || b == Fluids.EMPTY || a.isSame(b);
    }

    /** Fluido de un tubo: el de su red, o el de su parte guardada (vacío si no es tubo). */
    private static Fluid fluidoDe(Level level, BlockPos p) {
        if (level.getBlockEntity(p) instanceof TuberiaBE be) {
            // A valid network takes priority over the tube's stored share.
            if (be.red() != null && be.red().esValida()) return be.red().fluidoDeposito;
            return be.parte() > 0 ? be.fluidoParte() : Fluids.EMPTY;
        }
        return Fluids.EMPTY;
    }

    // ---- construcción ---------------------------------------------------------------------------

    /** Suma un tubo a la red y absorbe su parte de la reserva. */
    private void agregar(BlockPos p) {
        if (!tuberias.add(p)) return;
        BlockState s = level.getBlockState(p);
        int cap = s.getBlock() instanceof TuberiaBlock t ? t.caudal() : 0;
        // The first tube added decides whether the network is gas.
        if (tuberias.size() == 1 && s.getBlock() instanceof TuberiaBlock t0) gas = t0.esDeGas();
        if (level.getBlockEntity(p) instanceof TuberiaBE vieja && vieja.antigua()) antiguas++;
        // A block that is not a TuberiaBlock counts as not isolated.
        if (!(s.getBlock() instanceof TuberiaBlock t2) || !t2.aislada()) noAisladas++;
        aporte.put(p, cap);
        capacidad += cap;
        chunks.add(ChunkPos.asLong(p));
        if (level.getBlockEntity(p) instanceof TuberiaBE be) {
            long parte = be.parte();
            Fluid f = be.fluidoParte();
            // The tube's stored share is cleared even when its fluid does not match the reserve,
            // and in that case the fluid is dropped.
            be.tomarParte();
            if (parte > 0 && compatibles(fluidoDeposito, f)) {
                if (fluidoDeposito == Fluids.EMPTY) fluidoDeposito = f;
                deposito += parte;
            }
            be.setRed(this);
        }
        cambio();
    }

    /** La red ha cambiado: extremos a recalcular, aspecto y reserva a repartir de nuevo. */
    private void cambio() {
        extremosSucios = true;
        fuentesMostradas = null;
        depositoRepartido = -1;
    }

    /** Absorbe otra red. Solo si es compatible (mismo tipo de tubo y fluido). */
    boolean adoptar(RedTuberias otra) {
        // Refuses itself, networks of the other pipe type (gas or liquid), and reserves of a
        // different fluid. A refused network stays valid and separate.
        if (otra == this || otra.gas != gas || !compatibles(fluidoDeposito, otra.fluidoDeposito)) return false;
        antiguas += otra.antiguas;
        for (BlockPos p : otra.tuberias) {
            // Tubes already in this network are skipped, so their contribution is not counted
            // twice.
            if (!tuberias.add(p)) continue;
            aporte.put(p, otra.aporte.getInt(p));
            if (RedCables.activo(level, p)) {
                if (level.getBlockEntity(p) instanceof TuberiaBE be) be.setRed(this);
            }
        }
        // Capacity and noAisladas are added as totals. This assumes the two sets of tubes do not
        // overlap.
        capacidad += otra.capacidad;
        noAisladas += otra.noAisladas;
        if (fluidoDeposito == Fluids.EMPTY) fluidoDeposito = otra.fluidoDeposito;
        deposito += otra.deposito;
        chunks.addAll(otra.chunks);
        // The absorbed network's reserve is set to zero, so if it later hands out its reserve, the
        // fluid is not duplicated.
        otra.deposito = 0; // absorbida: la reserva ya está en esta
        otra.valida = false;
        otra.adoptada = true;
        cambio();
        return true;
    }

    /** Quita un tubo; si eso parte la red, la invalida. */
    @Override
    public void quitar(BlockPos p) {
        if (!tuberias.remove(p)) return;
        capacidad -= aporte.removeInt(p);
        // Isolation and the count of old tubes are recounted from the remaining tubes, because the
        // removed tube's share is not stored.
        noAisladas = 0;
        antiguas = 0;
        for (BlockPos q : tuberias) {
            if (!(level.getBlockState(q).getBlock() instanceof TuberiaBlock t) || !t.aislada()) noAisladas++;
            if (level.getBlockEntity(q) instanceof TuberiaBE be && be.antigua()) antiguas++;
        }
        cambio();
        // With no tubes left, the reserve is lost and the network is invalidated.
        if (tuberias.isEmpty()) {
            deposito = 0;
            fluidoDeposito = Fluids.EMPTY;
            valida = false;
            return;
        }
        // ¿Sigue conectada? Comprueba desde un vecino del hueco que todos sigan alcanzables.
        BlockPos primero = null;
        int vecinos = 0;
        for (Direction d : LADOS) {
            BlockPos v = p.relative(d);
            if (tuberias.contains(v)) {
                vecinos++;
                if (primero == null) primero = v;
            }
        }
        // With zero or one neighbouring tube in the network, removing the tube cannot split it, so
        // the search is skipped.
        if (vecinos <= 1) return; // extremo o aislado: no parte nada
        Set<BlockPos> vistos = new HashSet<>();
        ArrayDeque<BlockPos> cola = new ArrayDeque<>();
        vistos.add(primero);
        cola.add(primero);
        while (!cola.isEmpty()) {
            BlockPos q = cola.poll();
            for (Direction d : LADOS) {
                BlockPos v = q.relative(d);
                if (tuberias.contains(v) && !vistos.contains(v)
                        && conexion(level, q, d) == TuberiaBlock.Union.TUBERIA) {
                    vistos.add(v);
                    cola.add(v);
                }
            }
        }
        // If any tube is unreachable from the first neighbour, the network is marked invalid so it
        // gets rebuilt, instead of being split here.
        if (vistos.size() != tuberias.size()) valida = false;
    }

    /** Si esta red pasa por un chunk. */
    @Override
    public boolean pasaPor(long chunk) {
        return chunks.contains(chunk);
    }

    @Override
    public Set<BlockPos> posiciones() {
        return tuberias;
    }

    // ---- construcción fusionada (absorbe las redes de los tubos a los que toca) -----------------

    /** Recorre desde {@code origen} y funde las redes existentes de los tubos que encuentre. */
    public static RedTuberias construir(ServerLevel level, BlockPos origen) {
        Set<BlockPos> visitadas = new LinkedHashSet<>();
        ArrayDeque<BlockPos> pendientes = new ArrayDeque<>();
        pendientes.add(origen);
        visitadas.add(origen);
        Fluid fluido = fluidoDe(level, origen);
        // The walk stops at MAX_TUBERIAS tubes. Tubes beyond that limit are left out of this
        // network.
        while (!pendientes.isEmpty() && visitadas.size() < MAX_TUBERIAS) {
            BlockPos p = pendientes.poll();
            for (Direction d : LADOS) {
                BlockPos v = p.relative(d);
                if (!visitadas.contains(v) && RedCables.activo(level, v)
                        && conexion(level, p, d) == TuberiaBlock.Union.TUBERIA) {
                    Fluid fv = fluidoDe(level, v);
                    // A tube whose fluid does not match the walk's fluid is not crossed, so two
                    // fluids never end up merged.
                    if (compatibles(fluido, fv)) {
                        if (fluido == Fluids.EMPTY) fluido = fv;
                        visitadas.add(v);
                        pendientes.add(v);
                    }
                }
            }
        }
        RedTuberias red = new RedTuberias(level);
        // Si toca redes vivas, las absorbe; luego añade los tubos recorridos.
        java.util.Set<RedTuberias> otras = null;
        for (BlockPos p : visitadas) {
            if (level.getBlockEntity(p) instanceof TuberiaBE be
                    && be.red() != null && be.red() != red && be.red().esValida()) {
                if (otras == null) otras = new java.util.HashSet<>();
                otras.add(be.red());
            }
        }
        // Live networks are absorbed before tubes are added. agregar then skips tubes that came in
        // with them and only takes the share of new ones.
        if (otras != null) for (RedTuberias otra : otras) red.adoptar(otra);
        for (BlockPos p : visitadas) red.agregar(p);
        GestorRedes.apuntar(level, red);
        return red;
    }

    /** Red del tubo {@code p} ({@code null} si no es tubo activo o no tiene red válida). */
    @Nullable
    private static RedTuberias redDe(ServerLevel level, BlockPos p) {
        return RedCables.activo(level, p) && level.getBlockEntity(p) instanceof TuberiaBE be
                && be.red() != null && be.red().esValida() ? be.red() : null;
    }

    /**
     * Da red al tubo recién puesto en {@code p}: si un vecino tiene una compatible, lo añade a la mayor
     * (fusionando el resto); si no hay ninguna, recorre y crea una nueva.
     */
    public static void darRed(ServerLevel level, BlockPos p) {
        Fluid propio = fluidoDe(level, p);
        RedTuberias mayor = null;
        for (Direction d : LADOS) {
            if (conexion(level, p, d) == TuberiaBlock.Union.TUBERIA) {
                RedTuberias r = redDe(level, p.relative(d));
                // Picks the largest compatible neighbour network, so merging moves as few tubes as
                // possible.
                if (r != null && compatibles(propio, r.fluidoDeposito) && (mayor == null || r.tamano() > mayor.tamano())) mayor = r;
            }
        }
        if (mayor == null) { construir(level, p); return; } // sin vecino con red: una nueva
        for (Direction d : LADOS) { // funde las demás redes vecinas en la más grande
            if (conexion(level, p, d) == TuberiaBlock.Union.TUBERIA) {
                RedTuberias r = redDe(level, p.relative(d));
                if (r != null && r != mayor) mayor.adoptar(r);
            }
        }
        mayor.agregar(p);
    }

    // ---- tick del reparto -----------------------------------------------------------------------

    /** Recalcula la caché de extremos y si hay clasificadores. */
    private void rehacerExtremos() {
        extremosSucios = false;
        List<Extremo> lista = new ArrayList<>();
        for (BlockPos p : tuberias) {
            if (!RedCables.activo(level, p)) continue;
            BlockState estado = level.getBlockState(p);
            if (!(estado.getBlock() instanceof TuberiaBlock bloque)) continue;
            TuberiaBE be = level.getBlockEntity(p) instanceof TuberiaBE b ? b : null;
            for (Direction d : LADOS) {
                BlockPos v = p.relative(d);
                // Faces toward another tube of the network, or faces not joined to a machine, are
                // not ends.
                if (tuberias.contains(v) || estado.getValue(TuberiaBlock.LADOS.get(d)) != TuberiaBlock.Union.MAQUINA) continue;
                if (!RedCables.activo(level, v)) continue;
                CableBE.Modo modo = be == null ? CableBE.Modo.NORMAL : be.modo(d);
                Fluid filtro = be == null ? null : be.filtro(d);
                boolean tanque = level.getBlockEntity(v) instanceof TanqueBE;
                BlockCapabilityCache<IFluidHandler, Direction> cache = BlockCapabilityCache.create(
                        Capabilities.FluidHandler.BLOCK, level, v, d.getOpposite(),
                        () -> valida, () -> extremosSucios = true);
                lista.add(new Extremo(v.immutable(), p, dueno(level, v), bloque.caudal(), modo, filtro, tanque, cache));
            }
        }
        extremos = lista.toArray(Extremo[]::new);
        hayClasificador = false;
        for (BlockPos p : tuberias) {
            if (RedCables.activo(level, p) && level.getBlockEntity(p) instanceof TuberiaBE be
                    && be.clasificador() != null) { hayClasificador = true; }
        }
        alcanceCache.clear();
    }

    /** ¿Deja el clasificador del tubo {@code p} salir este fluido por la cara {@code d}? (sin clasificador: sí) */
    private boolean dejaSalir(BlockPos p, Direction d, Fluid f) {
        if (!hayClasificador) return true;
        if (!(level.getBlockEntity(p) instanceof TuberiaBE be) || be.clasificador() == null) return true;
        return be.clasificador().deja(Clasificador.idDe(f), d, Clasificador.unidos(be.getBlockState()));
    }

    /** Tubos a los que llega {@code f} desde {@code desde}, memoizado. */
    private Set<BlockPos> alcance(Fluid f, Set<BlockPos> desde) {
        // The key combines fluid, hash and size of the origin set. Two different sets with the
        // same hash and size would share an entry.
        String clave = String.valueOf(BuiltInRegistries.FLUID.getKey(f)) + "|" + desde.hashCode() + "|" + desde.size();
        // Past 256 entries the whole memo is cleared rather than evicted one by one.
        if (alcanceCache.size() > 256) alcanceCache.clear(); // acota la memoria de la caché
        return alcanceCache.computeIfAbsent(clave, k -> {
            Set<BlockPos> vistos = new HashSet<>(desde);
            ArrayDeque<BlockPos> cola = new ArrayDeque<>(desde);
            while (!cola.isEmpty()) {
                BlockPos p = cola.poll();
                for (Direction d : LADOS) {
                    BlockPos v = p.relative(d);
                    if (tuberias.contains(v) && !vistos.contains(v)
                            && conexion(level, p, d) == TuberiaBlock.Union.TUBERIA && dejaSalir(p, d, f)) {
                        vistos.add(v);
                        cola.add(v);
                    }
                }
            }
            return vistos;
        });
    }

    /** Tubos que tocan a las máquinas de las que se saca fluido. */
    private Set<BlockPos> tuberiasFuente() {
        Set<BlockPos> s = new HashSet<>();
        for (Extremo e : extremos) {
            if (e.origen || fuentesActivas.contains(e.pos)) s.add(e.tuberia);
        }
        return s;
    }

    /**
     * ¿Le puede llegar este fluido a este extremo? Sin clasificador en la red o sin alcance calculado:
     * siempre. Con él, solo si su tubo está en el alcance y su clasificador lo deja salir hacia la máquina.
     */
    private boolean llega(Extremo e, Fluid f, @Nullable Set<BlockPos> alc) {
        // With no clasificador, or no origins from which to compute reach, every end receives.
        if (!hayClasificador || alc == null) return true;
        return alc.contains(e.tuberia) && dejaSalir(e.tuberia, e.lado(), f);
    }

    /**
     * Almacén (tanque, o manejador cuyo primer tanque tiene fluido que se puede meter y sacar) frente a
     * máquina de proceso.
     */
    private static boolean esAlmacen(Extremo e, Fluid f) {
        if (e.tanque) return true;
        IFluidHandler h = e.manejador;
        // A handler with no tanks, or with an empty first tank, counts as a process machine.
        if (h.getTanks() < 1) return false;
        FluidStack c = h.getFluidInTank(0);
        if (c.isEmpty()) return false;
        // Simulating one unit in both directions checks that the first tank can both take and give
        // its own fluid.
        FluidStack uno = c.copyWithAmount(1);
        return h.fill(uno, IFluidHandler.FluidAction.SIMULATE) > 0
                && !h.drain(uno, IFluidHandler.FluidAction.SIMULATE).isEmpty();
    }

    /** Dueños de extremos (no tanques) que ya recibieron fluido: no se les vuelve a sacar. */
    private final Set<BlockPos> recibieron = new HashSet<>();
    /** Fluido que recibieron los de {@link #recibieron}; al cambiar el de la reserva se olvidan. */
    private Fluid fluidoRecibido = Fluids.EMPTY;
    /** Ticks sin mover tras los que se olvida {@link #recibieron}. */
    private static final int OLVIDO = 40;

    @Override
    public void tick(Level mundo) {
        long ahora = level.getGameTime();
        // Runs at most once per game tick, even if GestorRedes reaches this network more than
        // once.
        if (ultimoTick == ahora) return;
        ultimoTick = ahora;
        if (extremosSucios) rehacerExtremos();

        numDestinos = 0;
        numFuentes = 0;
        for (Extremo e : extremos) {
            e.origen = false;
            e.usado = 0;
            // The handler is resolved again each tick from the cache, because the one from last
            // tick may have been invalidated.
            e.manejador = e.cache.getCapability();
            if (e.manejador != null) {
                if (e.modo != CableBE.Modo.METE) numFuentes++;
                if (e.modo != CableBE.Modo.SACA) numDestinos++;
            }
        }
        movidoTotal = 0;
        activasTic.clear();
        frioBloqueado = false;

        // El presupuesto del tick es la capacidad de la red.
        final long presupuesto = capacidad;
        long restante = presupuesto;
        // Machines that received fluid are forgotten after OLVIDO ticks without movement, or when
        // the reserve fluid is different from what they received. That way they can act as sources
        // again.
        if (ahora - ultimoMovimiento > OLVIDO || (fluidoDeposito != Fluids.EMPTY && !fluidoDeposito.isSame(fluidoRecibido))) {
            recibieron.clear();
        }

        vioOtroTipo = false;
        vioSuTipo = false;

        // Saca de las máquinas de proceso (no almacenes ni las que ya recibieron) hasta llenar el hueco de la red.
        long hueco = capacidad - deposito;
        int n = extremos.length;
        for (int i = 0; i < n && hueco > 0; i++) {
            // Starting the loop at the rotating cursor inicio means a different end is served
            // first each tick, so no face always drains first.
            Extremo e = extremos[(i + inicio) % n];
            if (e.manejador == null || e.modo == CableBE.Modo.METE) continue;
            // Storage and machines that just received fluid are skipped, so fluid is not pulled
            // back out of a place it was just put.
            if (esAlmacen(e, fluidoDeposito) || recibieron.contains(e.dueno)) continue;
            // Each face draws at most its tube's flow rate, and never more than the remaining gap.
            long saca = sacar(e, (int) Math.min(hueco, e.capTubo));
            hueco -= saca;
        }

        // Reparte la reserva entre los destinos.
        restante -= repartir(false, Math.min(deposito, restante));

        // Con la reserva vacía, los almacenes dan a las máquinas de proceso lo que les falte.
        if (deposito == 0 && restante > 0) {
            int n1 = extremos.length;
            for (int i = 0; i < n1 && restante > 0; i++) {
                Extremo e = extremos[(i + inicio) % n1];
                if (e.manejador == null || e.modo == CableBE.Modo.METE) continue;
                if (!esAlmacen(e, fluidoDeposito)) continue;
                for (int t = 0; t < e.manejador.getTanks(); t++) {
                    FluidStack c = e.manejador.getFluidInTank(t);
                    if (c.isEmpty() || !e.dejaPasar(c.getFluid())
                            || !compatibles(fluidoDeposito, c.getFluid())
                            || !TuberiaBlock.encaja(gas, c.getFluid())) continue;
                    // The storage only draws what the machines are missing, up to the remaining
                    // budget, and stops at the first tank that qualifies.
                    long falta = faltaEnMaquinas(c.getFluid(), restante);
                    if (falta > 0) { sacar(e, (int) Math.min(falta, e.capTubo)); break; }
                }
                // Whatever this storage draws is handed out right away to the machines alone, so
                // storage never refills other storage here.
                if (deposito > 0) restante -= repartir(true, Math.min(deposito, restante));
            }
        }

        // An empty or negative reserve also clears the fluid and the clog watch, so the next fluid
        // can take over the network.
        if (deposito <= 0) {
            deposito = 0;
            fluidoDeposito = Fluids.EMPTY;
            atascadaDesde = -1;
        } else if (ahora % 10L == 0L) {
            vigilarAtasco(ahora);
        }

        // Lo que sobre del presupuesto iguala los almacenes entre sí.
        if (restante > 0) equilibrar(restante);

        if (antiguas > 0) decidirAntiguas();

        if (movidoTotal > 0) ultimoMovimiento = ahora;
        inicio++;

        // Flujo suavizado hacia la fracción movida este tick.
        flujo += ((capacidad <= 0 ? 0f : Math.min(1f, (float) movidoTotal / capacidad)) - flujo) * 0.25f;

        if (!activasTic.isEmpty()) {
            if (!activasTic.equals(fuentesActivas)) fuentesActivas = new HashSet<>(activasTic);
        } else if (ahora - ultimoMovimiento > RECIENTE) {
            fuentesActivas = Set.of();
        }
        if (ahora % 10L == 0L) mostrar();

        // Si la reserva cambió desde el último reparto, marca los chunks de la red para guardar.
        if (deposito != depositoRepartido && ahora - ultimoAviso >= 100L) {
            ultimoAviso = ahora;
            LongIterator it = chunks.iterator();
            while (it.hasNext()) {
                long c = it.nextLong();
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(c), ChunkPos.getZ(c));
                if (chunk != null) chunk.setUnsaved(true);
            }
        }
    }

    /**
     * Decide los tubos {@code antigua} según lo visto este tick ({@link #vioSuTipo}/{@link #vioOtroTipo})
     * o el fluido de la reserva: los marca como nuevos y, si la red es de líquido y solo circuló del otro
     * tipo, los convierte a tubos de gas en el siguiente paso del servidor.
     */
    private void decidirAntiguas() {
        // Without movement this tick, the reserve's fluid decides whether fluid of the tubes' own
        // type or of the other type was seen.
        boolean propio = vioSuTipo || (deposito > 0 && TuberiaBlock.encaja(gas, fluidoDeposito));
        boolean otro = vioOtroTipo || (deposito > 0 && !TuberiaBlock.encaja(gas, fluidoDeposito));
        if (!propio && !otro) return; // sin fluido: se sigue vigilando
        List<BlockPos> viejas = new ArrayList<>();
        for (BlockPos p : tuberias) {
            if (RedCables.activo(level, p) && level.getBlockEntity(p) instanceof TuberiaBE be && be.antigua()) {
                be.marcarNueva();
                viejas.add(p);
            }
        }
        antiguas = 0;
        // Only liquid networks that saw fluid of the other type only are converted. The change
        // waits for the next server step so the world is not modified in the middle of the tick.
        if (!propio && !gas && !viejas.isEmpty()) {
            level.getServer().execute(() -> convertirAGas(level, viejas));
            return;
        }
    }

    /**
     * Cambia las {@code viejas} por su tubo de gas, conservando los datos del BlockEntity y las uniones;
     * si tenían cristal lo suelta. Después recalcula las uniones de las cambiadas.
     */
    static void convertirAGas(ServerLevel level, List<BlockPos> viejas) {
        List<BlockPos> hechas = new ArrayList<>();
        for (BlockPos p : viejas) {
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof TuberiaBlock t) || t.esDeGas()) continue;
            if (!(level.getBlockEntity(p) instanceof TuberiaBE be)) continue;
            TuberiaBlock nueva = ModBloques.tuberiaDeGasPara(t);
            if (nueva == null) continue;
            // The block entity data is saved before setBlock replaces it, then loaded into the new
            // tube.
            CompoundTag datos = be.saveWithoutMetadata(level.registryAccess());
            if (((Boolean) s.getValue(TuberiaBlock.CRISTAL)).booleanValue())
                Block.popResource(level, p, new ItemStack(ModItems.VIDRIO_CONTENCION.get()));
            BlockState ns = nueva.defaultBlockState();
            for (Direction d : LADOS)
                ns = ns.setValue(TuberiaBlock.LADOS.get(d), s.getValue(TuberiaBlock.LADOS.get(d)));
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(p, ns, 3);
            if (level.getBlockEntity(p) instanceof TuberiaBE nbe) {
                nbe.loadWithComponents(datos, level.registryAccess()); // su config al tipo nuevo
                nbe.marcarNueva();
            }
            hechas.add(p);
        }
        // Con todos los bloques ya cambiados, recalcula sus uniones.
        for (BlockPos p : hechas) {
            BlockState s = level.getBlockState(p);
            BlockState ns = s;
            for (Direction d : LADOS)
                ns = ns.setValue(TuberiaBlock.LADOS.get(d), TuberiaBlock.conexion(level, p, d));
            if (ns != s) level.setBlock(p, ns, 3);
        }
        if (!hechas.isEmpty()) {
            CelesTech.LOGGER.info("Tuberías antiguas con gas: {} pasan a tuberías de gas (desde {})",
                    hechas.size(), hechas.get(0));
        }
    }

    /**
     * Saca hasta {@code max} mB de la máquina hacia la reserva. Con la reserva vacía toma el primer
     * fluido que deje pasar la cara, que encaje con el tipo de tubo y que algún otro destino acepte (si
     * hay destinos); con reserva, solo ese fluido. Un criogénico en red no aislada no se saca.
     */
    private long sacar(Extremo e, int max) {
        if (max <= 0) return 0;
        IFluidHandler h = e.manejador;
        if (fluidoDeposito == Fluids.EMPTY) {
            boolean conDestinos = hayDestinos(e);
            for (int t = 0; t < h.getTanks(); t++) {
                FluidStack c = h.getFluidInTank(t);
                if (c.isEmpty() || !e.dejaPasar(c.getFluid())) continue;
                // When other destinations exist, fluids none of them accept are skipped, so
                // nothing is drawn that would get stuck.
                if (conDestinos && !algunDestinoAcepta(c.getFluid(), e)) continue;
                // A fluid that does not fit the tube type is noted as the other type and skipped.
                if (!TuberiaBlock.encaja(gas, c.getFluid())) { vioOtroTipo = true; continue; }
                vioSuTipo = true;
                // A criogenico fluid is not drawn through a network that is not isolated, and the
                // block is reported to frioBloqueado.
                if (!aislada() && c.is(CRIOGENICO)) { frioBloqueado = true; continue; }
                FluidStack sale = h.drain(c.copyWithAmount(Math.min(max, c.getAmount())),
                        IFluidHandler.FluidAction.EXECUTE);
                if (!sale.isEmpty()) {
                    fluidoDeposito = sale.getFluid();
                    return anotarEntrada(e, sale.getAmount());
                }
            }
            return 0;
        }
        if (!e.dejaPasar(fluidoDeposito) || !TuberiaBlock.encaja(gas, fluidoDeposito)) return 0;
        if (!aislada() && new FluidStack(fluidoDeposito, 1).is(CRIOGENICO)) {
            frioBloqueado = true;
            return 0;
        }
        FluidStack sale = h.drain(new FluidStack(fluidoDeposito, max), IFluidHandler.FluidAction.EXECUTE);
        return sale.isEmpty() ? 0 : anotarEntrada(e, sale.getAmount());
    }

    /** ¿Hay algún destino que no sea la propia máquina (ni su multibloque)? */
    private boolean hayDestinos(Extremo origen) {
        for (Extremo x : extremos) {
            if (x.manejador == null || x.modo == CableBE.Modo.SACA) continue;
            // Faces of the same owner do not count, so a multibloque does not feed itself.
            if (x.dueno.equals(origen.dueno)) continue;
            return true;
        }
        return false;
    }

    /** ¿Algún destino distinto del dueño acepta este fluido (y lo deja pasar)? */
    private boolean algunDestinoAcepta(Fluid f, Extremo origen) {
        for (Extremo x : extremos) {
            if (x.manejador == null || x.modo == CableBE.Modo.SACA) continue;
            if (x.dueno.equals(origen.dueno)) continue;
            if (!x.dejaPasar(f)) continue;
            if (!aceptaPorTipo(x.manejador, f)) continue;
            return true;
        }
        return false;
    }

    /**
     * ¿El manejador acepta este fluido? Se prueba la validez por tanque en vez del espacio libre, así
     * un tanque lleno del mismo fluido sigue contando; si ninguno es válido, se simula un llenado.
     */
    private static boolean aceptaPorTipo(IFluidHandler h, Fluid f) {
        FluidStack muestra = new FluidStack(f, 1);
        for (int t = 0; t < h.getTanks(); t++) {
            // Validity is tested per tank, so a full tank of the same fluid still counts as
            // accepting it.
            if (h.isFluidValid(t, muestra)) return true;
        }
        return h.fill(muestra, IFluidHandler.FluidAction.SIMULATE) > 0;
    }

    /**
     * Si hay destinos pero ninguno acepta el fluido de la reserva durante {@link #TICKS_ATASCO} ticks,
     * la reserva se descarta.
     */
    private void vigilarAtasco(long ahora) {
        boolean hayDestino = false;
        boolean acepta = false;
        for (Extremo x : extremos) {
            if (x.manejador == null || x.modo == CableBE.Modo.SACA) continue;
            hayDestino = true;
            if (!x.dejaPasar(fluidoDeposito) || !aceptaPorTipo(x.manejador, fluidoDeposito)) continue;
            acepta = true;
            break;
        }
        if (!hayDestino || acepta) { // alguien lo recibe, o no hay destinos: no vigilar
            atascadaDesde = -1;
            return;
        }
        // The first check only records the tick. The reserve is released after TICKS_ATASCO ticks
        // without any receiver.
        if (atascadaDesde < 0) { atascadaDesde = ahora; return; } // empieza a vigilar
        if (ahora - atascadaDesde < TICKS_ATASCO) return;
        CelesTech.LOGGER.info("Red de tuberías atascada con {} (nadie lo recibe): se suelta",
                fluidoDeposito.getFluidType().getDescription().getString());
        deposito = 0;
        fluidoDeposito = Fluids.EMPTY;
        atascadaDesde = -1;
    }

    /**
     * Anota fluido que entra a la red desde un extremo: sube la reserva, marca al extremo como origen
     * (para no devolvérselo) y lo apunta como fuente del tick.
     */
    private long anotarEntrada(Extremo e, int cantidad) {
        deposito += cantidad;
        e.origen = true;
        e.usado += cantidad;
        activasTic.add(e.pos);
        fluidoMovido = fluidoDeposito;
        return cantidad;
    }

    /** Cuánto cabe de {@code f} en las máquinas de la red que no son almacén, con tope {@code tope}. */
    private long faltaEnMaquinas(Fluid f, long tope) {
        long falta = 0;
        // The cap limits the simulated fill to an int. It returns early once the cap is reached.
        int max = (int) Math.min(tope, 2147483647);
        for (Extremo e : extremos) {
            if (e.manejador == null || e.modo == CableBE.Modo.SACA || !e.dejaPasar(f)) continue;
            if (esAlmacen(e, f)) continue;
            falta += e.manejador.fill(new FluidStack(f, max), IFluidHandler.FluidAction.SIMULATE);
            if (falta >= tope) return tope;
        }
        return falta;
    }

    /** ¿Sacó fluido este tick algún extremo de este dueño? */
    private boolean esOrigen(BlockPos dueno) {
        for (Extremo e : extremos) if (e.origen && e.dueno.equals(dueno)) return true;
        return false;
    }

    /**
     * Reparte hasta {@code cantidad} de la reserva entre los destinos (una vez por dueño, sin devolver a
     * los que sacaron este tick), en partes justas según lo que cada uno acepta. {@code soloMaquinas}:
     * salta los almacenes. Devuelve lo entregado.
     */
    private long repartir(boolean soloMaquinas, long cantidad) {
        if (cantidad <= 0 || fluidoDeposito == Fluids.EMPTY) return 0;
        unicos.clear();
        duenos.clear();
        int n = extremos.length;
        // Con clasificador en la red, solo cuentan los extremos a los que llega este fluido.
        Set<BlockPos> fuentes = hayClasificador ? tuberiasFuente() : Set.of();
        Set<BlockPos> alc = hayClasificador && !fuentes.isEmpty() ? alcance(fluidoDeposito, fuentes) : null;
        for (int i = 0; i < n; i++) {
            Extremo e = extremos[(i + inicio) % n];
            // Faces that drew fluid this tick are left out, and so is their whole owner on the
            // next line, so no fluid goes back where it came from.
            if (e.manejador == null || e.origen || e.modo == CableBE.Modo.SACA || !e.dejaPasar(fluidoDeposito)) continue;
            if (esOrigen(e.dueno)) continue;
            if (!llega(e, fluidoDeposito, alc)) continue;
            if (soloMaquinas && esAlmacen(e, fluidoDeposito)) continue;
            // Only one face per owner, so a multibloque gets a single share.
            if (!duenos.add(e.dueno)) continue;
            unicos.add(e);
        }
        int k = unicos.size();
        if (k == 0) return 0;
        if (pide.length < k) {
            // The buffers double in size or grow to k, and are reused between ticks.
            pide = new long[Math.max(k, pide.length * 2)];
            toca = new long[pide.length];
        }
        // Cuánto acepta cada uno.
        int tope = (int) Math.min(cantidad, Integer.MAX_VALUE);
        for (int i = 0; i < k; i++)
            pide[i] = unicos.get(i).manejador.fill(new FluidStack(fluidoDeposito, tope), IFluidHandler.FluidAction.SIMULATE);
        ParteJusta.repartir(pide, k, cantidad, toca);
        long mandado = 0;
        for (int i = 0; i < k; i++) {
            if (toca[i] <= 0) continue;
            Extremo e = unicos.get(i);
            // The share is filled for real. A machine may take less than it asked for in the
            // simulation, and only what actually went in is subtracted.
            int entra = e.manejador.fill(new FluidStack(fluidoDeposito, (int) toca[i]), IFluidHandler.FluidAction.EXECUTE);
            mandado += entra;
            // Las máquinas que recibieron de verdad (no los tanques) no se vaciarán hacia la red.
            if (entra > 0 && !e.tanque) { recibieron.add(e.dueno); fluidoRecibido = fluidoDeposito; }
        }
        deposito -= mandado;
        movidoTotal += mandado;
        if (mandado > 0) fluidoMovido = fluidoDeposito;
        return mandado;
    }

    /**
     * Iguala el nivel (respecto a la capacidad del primer tanque) entre los almacenes en modo normal,
     * moviendo del más lleno al más vacío dentro del presupuesto, hasta 8 pasos por tick.
     */
    private void equilibrar(long presupuesto) {
        unicos.clear();
        duenos.clear();
        for (Extremo e : extremos) {
            // Only storage in NORMAL mode is balanced. Faces that only insert or only extract are
            // left out.
            if (e.manejador == null || e.modo != CableBE.Modo.NORMAL) continue;
            if (!esAlmacen(e, fluidoDeposito)) continue;
            if (duenos.add(e.dueno)) unicos.add(e);
        }
        // At least two different owners are needed to balance.
        if (unicos.size() < 2) return;

        Fluid f = fluidoDeposito;
        if (f == Fluids.EMPTY) { // sin fluido en la red: manda el del almacén más lleno
            double mayor = 0;
            for (Extremo e : unicos) {
                FluidStack c = e.manejador.getFluidInTank(0);
                int cap = e.manejador.getTankCapacity(0);
                if (!c.isEmpty() && cap > 0 && (double) c.getAmount() / cap > mayor) {
                    mayor = (double) c.getAmount() / cap;
                    f = c.getFluid();
                }
            }
            if (f == Fluids.EMPTY) return;
        }
        if (!TuberiaBlock.encaja(gas, f)) { vioOtroTipo = true; return; }
        vioSuTipo = true;
        if (!aislada() && new FluidStack(f, 1).is(CRIOGENICO)) { frioBloqueado = true; return; }

        long restante = presupuesto;
        for (int vuelta = 0; vuelta < 8 && restante > 0; vuelta++) {
            Extremo alto = null, bajo = null;
            double fAlto = -1, fBajo = 2;
            for (Extremo e : unicos) {
                if (!e.dejaPasar(f)) continue;
                FluidStack c = e.manejador.getFluidInTank(0);
                int cap = e.manejador.getTankCapacity(0);
                // Tanks with no capacity, or holding another fluid, are excluded from both roles.
                if (cap <= 0 || (!c.isEmpty() && !c.getFluid().isSame(f))) continue;
                double frac = c.isEmpty() ? 0 : (double) c.getAmount() / cap;
                // Donante: el más lleno con fluido. Receptor: el más vacío que acepte el fluido.
                if (!c.isEmpty() && frac > fAlto) { alto = e; fAlto = frac; }
                // The receiver must accept at least one unit in a simulated fill.
                if (frac < fBajo && e.manejador.fill(new FluidStack(f, 1), IFluidHandler.FluidAction.SIMULATE) > 0) {
                    bajo = e;
                    fBajo = frac;
                }
            }
            // Stops once the difference falls below 0.2%, or when donor and receiver belong to the
            // same owner.
            if (alto == null || bajo == null || alto.dueno.equals(bajo.dueno) || fAlto - fBajo < 0.002) break; // en equilibrio o sin par válido

            // Cantidad que deja a los dos al mismo nivel relativo.
            long cAlto = alto.manejador.getTankCapacity(0);
            long cBajo = bajo.manejador.getTankCapacity(0);
            FluidStack cb = bajo.manejador.getFluidInTank(0);
            long aBajo = cb.isEmpty() ? 0L : cb.getAmount();
            // Share that levels both tanks at the same fill fraction: (aAlto·cBajo −
            // aBajo·cAlto)/(cAlto + cBajo). Example: 900 of 1000 against 100 of 4000 gives
            // (900·4000 − 100·1000)/5000 = 700, leaving 200/1000 and 800/4000, both at 0.2.
            // Integer division rounds down, so the donor never ends up below the receiver.
            long x = (alto.manejador.getFluidInTank(0).getAmount() * cBajo - aBajo * cAlto) / (cAlto + cBajo);
            if (x <= 0) break;
            // The amount is limited by the level difference, the budget, and what each face can
            // still move this tick.
            int cantidad = (int) Math.min(Math.min(x, restante), Math.min(alto.queda(), bajo.queda()));
            if (cantidad <= 0) break;
            // The drain is simulated first, so only what the receiver actually accepts is removed
            // from the donor.
            FluidStack sale = alto.manejador.drain(new FluidStack(f, cantidad), IFluidHandler.FluidAction.SIMULATE);
            if (sale.isEmpty()) break;

            int entra = bajo.manejador.fill(sale, IFluidHandler.FluidAction.EXECUTE);
            if (entra <= 0) break;
            alto.manejador.drain(new FluidStack(f, entra), IFluidHandler.FluidAction.EXECUTE);
            alto.usado += entra;
            bajo.usado += entra;
            restante -= entra;
            movidoTotal += entra;
            activasTic.add(alto.pos);
            fluidoMovido = f;
        }
    }

    /** Reparte la reserva entre los tubos si cambió desde el último reparto. */
    public void partesAlDia() {
        // The reserve is only split again when it has changed since the last split.
        if (deposito == depositoRepartido) return;
        depositoRepartido = deposito;
        repartirPartes();
    }

    /** Al descargar la red: devuelve la reserva a sus tubos y la vacía. */
    @Override
    public void soltarDeposito() {
        // Unloading hands the reserve back to the tubes before it is emptied, so the fluid stays
        // in their shares.
        repartirPartes();
        deposito = 0;
        fluidoDeposito = Fluids.EMPTY;
    }

    /**
     * Reparte la reserva entre los tubos activos de esta red en proporción a su aporte; el resto de la
     * división va al primero, así la suma es exacta.
     */
    private void repartirPartes() {
        long resto = deposito;
        long suma = 0;
        TuberiaBE primera = null;
        for (BlockPos p : tuberias) {
            if (!RedCables.activo(level, p)) continue;
            // Only tubes that are active and point to this network count, so shares are never
            // written to tubes of another network.
            if (level.getBlockEntity(p) instanceof TuberiaBE be && be.red() == this) suma += aporte.getInt(p);
        }
        for (BlockPos p : tuberias) {
            if (!RedCables.activo(level, p)) continue;
            if (level.getBlockEntity(p) instanceof TuberiaBE be && be.red() == this) {
                // Share in proportion to the tube's contribution, rounded down. Example: 1000 mB
                // over contributions 100, 100 and 100 gives 333 each, and the leftover 1 goes to
                // the first tube afterwards.
                long parte = suma <= 0 ? 0 : deposito * aporte.getInt(p) / suma;
                resto -= parte;
                be.ponerParte(parte, fluidoDeposito);
                if (primera == null) primera = be;
            }
        }
        // Only the first active tube of this network takes the division remainder, so the stored
        // shares always add up to exactly deposito.
        if (primera != null && resto > 0) { long acc = primera.parte() + resto; primera.ponerParte(acc, fluidoDeposito); }
    }

    /** Resta {@code parte} (mB) de la reserva, sin bajar de cero. */
    public void retirar(long parte) {
        deposito = Math.max(0, deposito - parte);
    }

    /**
     * Actualiza el aspecto de los tubos: en movimiento, el nivel de flujo y las caras por las que sale
     * el fluido desde las fuentes activas; en quieto, el relleno de cada tubo según la reserva.
     */
    private void mostrar() {
        boolean reciente = level.getGameTime() - ultimoMovimiento <= RECIENTE;
        // Any recent movement shows at least level 1, so a faint flow never looks stopped. Full
        // flow shows 7.
        int nivel = !reciente ? 0 : Math.max(1, Math.round(flujo * 7.0F));
        // Fill is computed in 28 steps so that still-fluid changes finer than the 7 drawn levels
        // can still trigger a repaint.
        int lleno = capacidad <= 0 ? 0 : (int) Math.round(Math.min(1.0, deposito / (double) capacidad)
                * 7.0 * 4.0);
        // En movimiento, el fluido movido; en quieto, el de la reserva (o ninguno).
        Fluid visto = reciente ? fluidoMovido : (deposito > 0 ? fluidoDeposito : Fluids.EMPTY);
        // Tubes are repainted only when the level, sources, fluid or fill change.
        if (nivel == nivelMostrado && fuentesActivas.equals(fuentesMostradas)
                && visto == fluidoMostrado && lleno == llenoMostrado) return;
        nivelMostrado = nivel;
        fuentesMostradas = fuentesActivas;
        fluidoMostrado = visto;
        llenoMostrado = lleno;
        java.util.Map<BlockPos, Integer> relleno = nivel <= 0 && visto != Fluids.EMPTY
                ? rellenoQuieta(lleno / 28.0) : java.util.Map.of();
        // Distancia de cada tubo a las fuentes activas, por tubos vecinos que el clasificador deje.
        Map<BlockPos, Integer> distancia = new HashMap<>();
        java.util.ArrayDeque<BlockPos> cola = new java.util.ArrayDeque<>();
        for (BlockPos p : tuberias) for (Direction d : LADOS)
            if (fuentesActivas.contains(p.relative(d)) && distancia.putIfAbsent(p, 0) == null) cola.add(p);
        while (!cola.isEmpty()) {
            BlockPos p = cola.poll();
            int dp = distancia.get(p);
            for (Direction d : LADOS) {
                BlockPos v = p.relative(d);
                // The distance only spreads through joints the clasificador lets the fluid out of.
                if (tuberias.contains(v) && (visto == Fluids.EMPTY || dejaSalir(p, d, visto))
                        && distancia.putIfAbsent(v, dp + 1) == null) cola.add(v);
            }
        }
        for (BlockPos p : tuberias) {
            if (!RedCables.activo(level, p)) continue;
            if (level.getBlockEntity(p) instanceof TuberiaBE be) {
                int salida = 0;
                Integer dp = distancia.get(p);
                if (nivel > 0 && dp != null) for (Direction d : LADOS) {
                    BlockPos v = p.relative(d);
                    TuberiaBlock.Union c = conexion(level, p, d);
                    // Sale hacia un tubo más lejos de la fuente, o hacia una máquina que no saca ni es
                    // fuente activa, si el clasificador lo deja.
                    boolean sale = c == TuberiaBlock.Union.TUBERIA
                            ? distancia.getOrDefault(v, -1) > dp && dejaSalir(p, d, visto)
                            : c == TuberiaBlock.Union.MAQUINA && be.modo(d) != CableBE.Modo.SACA
                                    && !fuentesActivas.contains(v) && dejaSalir(p, d, visto);
                    // Bit d.get3DDataValue() marks the outlet face in the mask.
                    if (sale) salida |= 1 << d.get3DDataValue();
                }
                if (nivel > 0)
                    be.mostrar(dp == null ? 0 : nivel, salida, dp == null ? Fluids.EMPTY : visto, 0);
                else
                    be.mostrar(0, 0, visto, relleno.getOrDefault(p, 0));
            }
        }
    }

    /**
     * Relleno en quieto (0..7) de cada tubo para una fracción global {@code fraccion}. Para líquido, se
     * busca la altura del plano que llena esa fracción del volumen de los tubos (vasos comunicantes) y
     * cada tubo se llena hasta él; para gas, todos igual.
     */
    private java.util.Map<BlockPos, Integer> rellenoQuieta(double fraccion) {
        java.util.Map<BlockPos, Integer> r = new java.util.HashMap<>();
        // Gas, or a network with no tubes, fills every tube to the same level.
        if (gas || tuberias.isEmpty()) {
            int n = (int) Math.round(fraccion * 7.0);
            for (BlockPos p : tuberias) r.put(p, n);
            return r;
        }
        // Tramo vertical que ocupa cada tubo: el bloque entero si conecta arriba o abajo, la mitad
        // central si es horizontal.
        int k = 0;
        double[] y0 = new double[tuberias.size()];
        double[] y1 = new double[tuberias.size()];
        double bajo = Double.MAX_VALUE;
        double alto = -Double.MAX_VALUE;
        for (BlockPos p : tuberias) {
            boolean vertical = conexion(level, p, Direction.UP) != TuberiaBlock.Union.NADA
                    || conexion(level, p, Direction.DOWN) != TuberiaBlock.Union.NADA;
            // A vertical tube takes up the whole block, while a horizontal one only spans
            // y+0.25..y+0.75.
            y0[k] = p.getY() + (vertical ? 0.0 : 0.25);
            y1[k] = p.getY() + (vertical ? 1.0 : 0.75);
            bajo = Math.min(bajo, y0[k]);
            alto = Math.max(alto, y1[k]);
            k++;
        }
        // Bisección de la altura del plano de líquido.
        double objetivo = fraccion * y0.length;
        double lo = bajo;
        double hi = alto;
        // Thirty halvings shrink the search interval by about 2^30, far below a tenth of a block
        // for any network of at most MAX_TUBERIAS tubes.
        for (int it = 0; it < 30; it++) {
            double m = (lo + hi) / 2.0;
            double suma = 0.0;
            for (int i = 0; i < y0.length; i++) {
                // A tube's fill is how far the plane sits between its bottom and top, clamped to
                // 0..1. Example: a horizontal tube at y=10 spans 10.25..10.75, so a plane at 10.5
                // fills it halfway.
                suma += Math.max(0.0, Math.min(1.0, (m - y0[i]) / (y1[i] - y0[i])));
            }
            if (suma < objetivo) {
                lo = m;
            } else {
                hi = m;
            }
        }
        k = 0;
        for (BlockPos p : tuberias) {
            double f = Math.max(0.0, Math.min(1.0, (lo - y0[k]) / (y1[k] - y0[k])));
            r.put(p, (int) Math.round(f * 7.0));
            k++;
        }
        return r;
    }
}
