package com.velnevex.celestech.energia;

import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.CableBlock;
import com.velnevex.celestech.multibloque.RegistroMultibloques;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * La red de cables: todos los cables conectados entre sí forman un conductor.
 *
 * Cada tick, como mucho la capacidad de la red:
 *  1. Los productores llenan el depósito, cada uno hasta la capacidad de su cable.
 *  2. El depósito se reparte a partes justas entre consumidores y almacenes.
 *  3. Si el depósito quedó vacío y aún hay consumidores, los almacenes se descargan hacia ellos.
 *  4. Con el presupuesto sobrante, los almacenes se nivelan entre sí (vasos comunicantes).
 */
public final class RedCables implements RedConducto {

    private static final int MAX_CABLES = 8192;
    private static final Direction[] LADOS = Direction.values();

    private static final class Extremo {
        final BlockPos pos;                //el bloque vecino (máquina o almacén)
        final BlockPos cable;              //el cable por el que se le conecta
        final BlockPos dueno;              //posición de la máquina/controladora dueña (dedup.)
        final int capCable;
        final CableBE.Modo modo;
        final BlockCapabilityCache<IEnergyStorage, @Nullable Direction> cache;
        IEnergyStorage almacen;            //la capability viva de este ciclo (o nula)
        boolean origen;                    //este ciclo ya soltó energía por aquí

        Extremo(BlockPos pos, BlockPos cable, BlockPos dueno, int capCable, CableBE.Modo modo,
                BlockCapabilityCache<IEnergyStorage, @Nullable Direction> cache) {
            this.pos = pos;
            this.cable = cable;
            this.dueno = dueno;
            this.capCable = capCable;
            this.modo = modo;
            this.cache = cache;
        }
    }

    private final ServerLevel level;
    private final Set<BlockPos> cables;
    private final Object2IntOpenHashMap<BlockPos> aporte = new Object2IntOpenHashMap<>(); //capacidad por cable
    private final LongOpenHashSet chunks = new LongOpenHashSet();
    private long capacidad;                     //suma de capacidades (FE/tick) = capacidad de la red

    private long deposito;                      //energía que está circulando (FE)
    private long depositoRepartido = -1;
    private boolean valida = true;

    private boolean extremosSucios = true;
    private long ultimoTick = -1;
    private long ultimoAviso;
    private int inicio;                         //desempate rotativo (round-robin) de todas las listas

    private Extremo[] extremos = new Extremo[0];
    private final List<Extremo> productores = new ArrayList<>();  //solo suministran
    private final List<Extremo> consumidores = new ArrayList<>(); //solo reciben
    private final List<Extremo> almacenes = new ArrayList<>();    //reciben y suministran
    private final List<Extremo> receptores = new ArrayList<>();   //buffer de reparto del tick
    private final List<Extremo> unicos = new ArrayList<>();
    private final Set<BlockPos> duenos = new HashSet<>();

    private float flujo;                        //fracción de la capacidad usada, suavizada
    private int numFuentes, numConsumidores;
    private int nivelMostrado = -1;
    private Set<BlockPos> fuentesActivas = Set.of();
    private Set<BlockPos> fuentesMostradas = null;
    private final Set<BlockPos> activasTic = new HashSet<>();  //fuentes que han movido energía este tick
    private long movidoTotal;
    private boolean adoptada;                 //otra red la ha absorbido al fusionarse

    private RedCables(ServerLevel level) {
        this.level = level;
        this.cables = new LinkedHashSet<>();
    }

    //La clave con la que se agrupa una máquina multibloque: cualquiera de sus bloques se resuelve a
    //su dueño. Un bloque suelto es su propia clave.
    private static BlockPos dueno(Level level, BlockPos v) {
        BlockPos c = RegistroMultibloques.duenoDe(level, v);
        return c != null ? c : v;
    }

    // ====================== construcción y mantenimiento ======================

    private void agregar(BlockPos p) {
        if (!cables.add(p)) return;
        // A block that is not a CableBlock adds 0 to the capacity but is still counted as a cable.
        int cap = level.getBlockState(p).getBlock() instanceof CableBlock b ? b.capacidad() : 0;
        aporte.put(p, cap);
        capacidad += cap;
        chunks.add(ChunkPos.asLong(p));
        // la red toma la parte de energía que guardaba el cable
        if (level.getBlockEntity(p) instanceof CableBE be) {
            // The cable's stored share of energy moves into the network deposit, so nothing is
            // lost when cables join.
            deposito += be.tomarParte();
            be.setRed(this);
        }
        cambio();
    }

    private void cambio() {
        extremosSucios = true;
        fuentesMostradas = null; //forzar redibujo al cambiar la red
        depositoRepartido = -1;  //hay reparto pendiente
    }

    /**
     * Un extremo cambió de estado (máquina, modo, conexión): los extremos se releen en el próximo
     * tick. Solo marca una bandera.
     */
    public void extremosCambian() { extremosSucios = true; }

    //añade un cable a esta red
    void unir(BlockPos p) { agregar(p); }

    /** Absorbe otra red: sus cables, capacidad y depósito pasan a esta, y la otra queda inválida. */
    void adoptar(RedCables otra) {
        if (otra == this) return;
        for (BlockPos p : otra.cables) {
            // Cables already in this network are skipped so their capacity is not counted twice.
            if (!cables.add(p)) continue;
            aporte.put(p, otra.aporte.getInt(p));
            if (activo(level, p) && level.getBlockEntity(p) instanceof CableBE be) be.setRed(this);
        }
        capacidad += otra.capacidad;
        deposito += otra.deposito;
        chunks.addAll(otra.chunks);
        otra.deposito = 0;
        otra.valida = false;
        otra.adoptada = true;
        cambio();
    }

    /** Si otra red la ha absorbido. */
    @Override
    public boolean adoptada() { return adoptada; }

    @Override
    public void quitar(BlockPos p) {
        if (!cables.remove(p)) return;
        capacidad -= aporte.removeInt(p);
        cambio();
        // With no cables left the stored energy is dropped along with the network.
        if (cables.isEmpty()) { deposito = 0; valida = false; return; }
        // ¿quedó partida la red?
        BlockPos primero = null;
        int vecinos = 0;
        for (Direction d : LADOS) {
            BlockPos v = p.relative(d);
            if (cables.contains(v)) { vecinos++; if (primero == null) primero = v; }
        }
        // With zero or one neighbouring cable, removing this one cannot split the rest.
        if (vecinos <= 1) return; //extremo: imposible que partiera nada
        Set<BlockPos> vistos = new HashSet<>();
        ArrayDeque<BlockPos> cola = new ArrayDeque<>();
        vistos.add(primero); cola.add(primero);
        while (!cola.isEmpty()) {
            BlockPos q = cola.poll();
            for (Direction d : LADOS) {
                BlockPos v = q.relative(d);
                if (cables.contains(v) && !vistos.contains(v)
                        && conexion(level, q, d) == CableBlock.Conexion.CABLE) {
                    vistos.add(v);
                    cola.add(v);
                }
            }
        }
        // If the flood fill from one neighbour does not reach every remaining cable, the network
        // was split and is marked invalid so it gets rebuilt.
        if (vistos.size() != cables.size()) valida = false;
    }

    public int cables() { return cables.size(); }
    public int capacidad() { return (int) Math.min(Integer.MAX_VALUE, capacidad); }
    public float flujoFE() { return flujo * capacidad(); }
    public int fuentes() { return numFuentes; }
    public int consumidores() { return numConsumidores; }
    public long deposito() { return deposito; }
    @Override public boolean esValida() { return valida; }
    @Override public void invalidar() { valida = false; }

    /** Si la posición está cargada y recibe ticks. */
    public static boolean activo(Level level, BlockPos p) {
        return level.shouldTickBlocksAt(p) && level.isLoaded(p);
    }

    /** Construye la red que cuelga del cable {@code origen}. */
    public static RedCables construir(ServerLevel level, BlockPos origen) {
        Set<BlockPos> visitados = new LinkedHashSet<>();
        ArrayDeque<BlockPos> pendientes = new ArrayDeque<>();
        pendientes.add(origen);
        visitados.add(origen);
        // The flood fill stops at MAX_CABLES visited positions, so one network never grows past
        // 8192 cables.
        while (!pendientes.isEmpty() && visitados.size() < MAX_CABLES) {
            BlockPos p = pendientes.poll();
            for (Direction d : LADOS) {
                BlockPos v = p.relative(d);
                if (visitados.contains(v) || !activo(level, v)) continue;
                if (conexion(level, p, d) == CableBlock.Conexion.CABLE) {
                    visitados.add(v);
                    pendientes.add(v);
                }
            }
        }

        RedCables red = new RedCables(level);
        // heredar lo ya almacenado (puede ser de varias redes si este cable las une)
        Set<RedCables> otras = null;
        for (BlockPos p : visitados) {
            if (level.getBlockEntity(p) instanceof CableBE be && be.red() != null
                    && be.red() != red && be.red().esValida()) {
                if (otras == null) otras = new HashSet<>();
                otras.add(be.red());
            }
        }
        // Existing networks are absorbed first so their deposits carry over; their cables are then
        // re-added, and agregar skips ones already present.
        if (otras != null) for (RedCables otra : otras) red.adoptar(otra);
        for (BlockPos p : visitados) red.agregar(p);
        GestorRedes.apuntar(level, red);
        return red;
    }

    /** La red válida del cable en {@code p}, o null. */
    @Nullable
    static RedCables redDe(ServerLevel level, BlockPos p) {
        return activo(level, p) && level.getBlockEntity(p) instanceof CableBE be
                && be.red() != null && be.red().esValida() ? be.red() : null;
    }

    /**
     * Une el cable {@code p} a la red vecina más grande, que absorbe a las demás vecinas; si no hay
     * ninguna, construye una red nueva.
     */
    public static void darRed(ServerLevel level, BlockPos p) {
        RedCables mayor = null;
        for (Direction d : LADOS) {
            if (!unidoACable(level, p, d)) continue;
            RedCables r = redDe(level, p.relative(d));
            if (r != null && (mayor == null || r.cables() > mayor.cables())) mayor = r;
        }
        // With no valid neighbour network, the cable starts a new one by flood filling from
        // itself.
        if (mayor == null) { construir(level, p); return; }
        for (Direction d : LADOS) {
            if (!unidoACable(level, p, d)) continue;
            RedCables r = redDe(level, p.relative(d));
            // Merging into the largest network moves the fewest cables.
            if (r != null && r != mayor) mayor.adoptar(r); //absorber al resto antes de entrar ella
        }
        mayor.unir(p);
    }

    static boolean unidoACable(ServerLevel level, BlockPos p, Direction d) {
        return conexion(level, p, d) == CableBlock.Conexion.CABLE;
    }

    private static CableBlock.Conexion conexion(Level level, BlockPos p, Direction d) {
        if (!activo(level, p)) return CableBlock.Conexion.NADA;
        BlockState s = level.getBlockState(p);
        return s.getBlock() instanceof CableBlock
                ? s.getValue(CableBlock.LADOS.get(d)) : CableBlock.Conexion.NADA;
    }

    // ====================== el tick ======================

    private void rehacerExtremos() {
        extremosSucios = false;
        List<Extremo> lista = new ArrayList<>();
        for (BlockPos p : cables) {
            if (!activo(level, p)) continue;
            BlockState estado = level.getBlockState(p);
            if (!(estado.getBlock() instanceof CableBlock bloque)) continue;
            CableBE be = level.getBlockEntity(p) instanceof CableBE b ? b : null;
            for (Direction d : LADOS) {
                BlockPos v = p.relative(d);
                if (cables.contains(v)) continue;
                // Neighbours that are cables of this same network are not endpoints, and only
                // faces whose connection is a machine are taken.
                if (!estado.getValue(CableBlock.LADOS.get(d)).maquina()) continue;
                if (!activo(level, v)) continue;
                CableBE.Modo modo = be == null ? CableBE.Modo.NORMAL : be.modo(d);
                // The cache invalidation callback marks endpoints dirty, so a neighbour that loses
                // or gains its capability is reread next tick; the cache stays valid only while
                // the network is.
                var cache = BlockCapabilityCache.create(Capabilities.EnergyStorage.BLOCK, level, v,
                        d.getOpposite(), () -> valida, () -> extremosSucios = true);
                lista.add(new Extremo(v.immutable(), p, dueno(level, v), bloque.capacidad(), modo, cache));
            }
        }
        extremos = lista.toArray(Extremo[]::new);
    }

    private void clasificar() {
        productores.clear(); consumidores.clear(); almacenes.clear();
        for (Extremo e : extremos) {
            e.origen = false;
            e.almacen = e.cache.getCapability();
            if (e.almacen == null) continue;
            boolean da = e.modo != CableBE.Modo.METE && e.almacen.canExtract();
            boolean recibe = e.modo != CableBE.Modo.SACA && e.almacen.canReceive();
            // A side that can both give and receive is a store; the cable mode can demote it to
            // producer (SACA) or consumer (METE).
            if (da && recibe) almacenes.add(e);
            else if (da) productores.add(e);
            else if (recibe) consumidores.add(e);
        }
        // Stores count both as sources and consumers in the displayed totals.
        numFuentes = productores.size() + almacenes.size();
        numConsumidores = consumidores.size() + almacenes.size();
    }

    @Override
    public void tick(Level mundo) {
        long ahora = level.getGameTime();
        // The network can be reached from several cables in the same tick; the game time check
        // makes it move energy only once.
        if (ultimoTick == ahora) return; //una sola vez por tick
        ultimoTick = ahora;
        // Endpoints are rebuilt only when marked dirty, but capabilities are reread every tick
        // because a machine may change what it accepts.
        if (extremosSucios) rehacerExtremos();
        clasificar();

        movidoTotal = 0;
        activasTic.clear();
        long presupuesto = capacidad; //lo que la red puede mover este tick

        // 1) llenar el depósito desde los productores, hasta la capacidad de la red
        long hueco = capacidad - deposito;
        int n = productores.size();
        for (int i = 0; i < n && hueco > 0; i++) {
            // Starting at inicio rotates who goes first each tick, so with little free space the
            // same producer is not always the one served.
            Extremo e = productores.get((i + inicio) % n);
            // A producer gives at most what its own cable carries and at most the free space left
            // in the deposit.
            int lo = (int) Math.min(hueco, e.capCable);
            int saca = e.almacen.extractEnergy(lo, false);
            if (saca > 0) {
                deposito += saca;
                hueco -= saca;
                e.origen = true;
                activasTic.add(e.pos);
            }
        }

        // 2) descargar el depósito en TODOS los destinos (consumidores y almacenes), a partes iguales
        receptores.clear();
        receptores.addAll(consumidores);
        receptores.addAll(almacenes);
        // The deposit sent here is capped by this tick's budget, so a deposit above capacity is
        // delivered over several ticks.
        presupuesto -= repartir(receptores, Math.min(deposito, presupuesto));

        // 3) si el depósito quedó vacío y los consumidores aún piden, los almacenes se descargan
        //    hacia ellos
        if (deposito == 0 && presupuesto > 0 && !almacenes.isEmpty() && !consumidores.isEmpty()) {
            long falta = 0;
            // The demand sum stops once it reaches the budget, so it does not query every consumer
            // when the first ones already fill the tick.
            for (int i = 0, n1 = consumidores.size(); i < n1 && falta < presupuesto; i++) {
                falta += consumidores.get(i).almacen.receiveEnergy(Integer.MAX_VALUE, true);
            }
            falta = Math.min(falta, presupuesto);
            int n1 = almacenes.size();
            for (int i = 0; i < n1 && falta > 0; i++) {
                Extremo e = almacenes.get((i + inicio) % n1);
                int lo = (int) Math.min(falta, e.capCable);
                int saca = e.almacen.extractEnergy(lo, false);
                if (saca > 0) {
                    deposito += saca;
                    falta -= saca;
                    e.origen = true;
                    activasTic.add(e.pos);
                }
            }
            presupuesto -= repartir(consumidores, Math.min(deposito, presupuesto));
        }

        // 4) con el presupuesto sobrante, los almacenes se nivelan entre sí
        if (presupuesto > 0) equilibrar(presupuesto);

        inicio++;

        // Exponential smoothing: each tick the displayed flow moves a quarter of the way toward
        // movidoTotal/capacidad, clamped to 1.
        flujo += ((capacidad <= 0 ? 0f : Math.min(1f, (float) movidoTotal / capacidad)) - flujo) * 0.25f;
        if (!activasTic.isEmpty()) {
            if (!activasTic.equals(fuentesActivas)) fuentesActivas = new HashSet<>(activasTic);
        } else if (flujo < 0.01f) {
            fuentesActivas = Set.of();
        }

        if (ahora % 10 == 0) mostrar();

        // si el depósito cambió desde el último reparto, marcar sus chunks para guardar
        // (como mucho cada 100 ticks)
        if (deposito != depositoRepartido && ahora - ultimoAviso >= 100) {
            ultimoAviso = ahora;
            for (LongIterator it = chunks.iterator(); it.hasNext();) {
                long c = it.nextLong();
                LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(c), ChunkPos.getZ(c));
                if (chunk != null) chunk.setUnsaved(true);
            }
        }
    }

    /**
     * Divide {@code cantidad} entre los extremos de {@code destinos} a partes justas con
     * {@link ParteJusta}: una vez por dueño y sin devolver energía a quien la dio este tick.
     * Devuelve lo entregado.
     */
    private long repartir(List<Extremo> destinos, long cantidad) {
        if (cantidad <= 0 || destinos.isEmpty()) return 0;
        unicos.clear();
        duenos.clear();
        int n = destinos.size();
        for (int i = 0; i < n; i++) {
            Extremo e = destinos.get((i + inicio) % n); //rotando el inicio
            if (e.origen) continue; //no devolver energía a quien la dio este tick
            // Also skips any endpoint whose owner gave energy through another endpoint this tick,
            // so a multiblock never gets its own energy back through a different face.
            if (esOrigen(e.dueno)) continue;
            // The first endpoint of each owner in rotated order wins, so a multiblock touched by
            // several cables is offered energy once per call, not once per face.
            if (duenos.add(e.dueno)) unicos.add(e); //a la máquina (multibloque) se le llama UNA vez
        }
        int n1 = unicos.size();
        if (n1 == 0) return 0;
        // Grows both work arrays together to at least n1, doubling so they are not reallocated
        // every tick; they are reused across calls and never shrink.
        if (pide.length < n1) { pide = new long[Math.max(n1, pide.length * 2)]; toca = new long[pide.length]; }

        // cada destino dice cuánto aceptaría y ParteJusta reparte la cantidad
        var tope = (int) Math.min(cantidad, Integer.MAX_VALUE);
        // Every unique destination is asked with the full amount (capped to int), and ParteJusta
        // turns these requests into shares that sum to at most cantidad.
        for (int i = 0; i < n1; i++) pide[i] = unicos.get(i).almacen.receiveEnergy(tope, true);
        ParteJusta.repartir(pide, n1, cantidad, toca);

        long mandado = 0;
        for (int i = 0; i < n1; i++) {
            if (toca[i] <= 0) continue;
            mandado += unicos.get(i).almacen.receiveEnergy((int) toca[i], false);
        }
        deposito -= mandado;
        movidoTotal += mandado;
        return mandado;
    }

    private long[] pide = new long[16], toca = new long[16];

    private boolean esOrigen(BlockPos dueno) {
        for (Extremo e : extremos) if (e.origen && e.dueno.equals(dueno)) return true;
        return false;
    }

    /** Los almacenes se nivelan entre sí gastando el presupuesto sobrante (vasos comunicantes): en
     *  cada vuelta, hasta 8, el más lleno pasa energía al más vacío. */
    private void equilibrar(long presupuesto) {
        if (almacenes.size() < 2) return;
        // uno por controladora: dos bloques del mismo multibloque no se nivelan entre sí
        unicos.clear();
        duenos.clear();
        for (Extremo e : almacenes) if (duenos.add(e.dueno)) unicos.add(e);
        for (int vuelta = 0; vuelta < 8 && presupuesto > 0; vuelta++) {
            Extremo alto = null, bajo = null;
            double fAlto = -1, fBajo = 2;
            for (Extremo e : unicos) {
                long max = e.almacen.getMaxEnergyStored();
                if (max <= 0) continue;
                double f = (double) e.almacen.getEnergyStored() / max;
                // A store only counts as the fullest if it can actually give 1 FE, and as the
                // emptiest if it can actually take 1 FE; otherwise a stuck store would end every
                // round.
                if (f > fAlto && e.almacen.extractEnergy(1, true) > 0) { alto = e; fAlto = f; }
                if (f < fBajo && e.almacen.receiveEnergy(1, true) > 0) { bajo = e; fBajo = f; }
            }
            // Stops when the gap is under 0.2% or both extremes belong to the same owner, so
            // nearly level stores do not trade tiny amounts back and forth.
            if (alto == null || bajo == null || alto.dueno.equals(bajo.dueno) || fAlto - fBajo < 0.002) return;
            long cAlto = alto.almacen.getMaxEnergyStored(), cBajo = bajo.almacen.getMaxEnergyStored();
            // Moves the amount that leaves both stores at the same fill fraction: (Ea*Cb -
            // Eb*Ca)/(Ca+Cb). Example: 800/1000 and 100/500 gives (800*500 - 100*1000)/1500 = 200,
            // leaving 600/1000 and 300/500, both at 0.6.
            long x = (alto.almacen.getEnergyStored() * cBajo - bajo.almacen.getEnergyStored() * cAlto) / (cAlto + cBajo);
            if (x <= 0) return;
            int cantidad = (int) Math.min(Math.min(x, presupuesto), Integer.MAX_VALUE);
            // Simulate the extraction first, then push into the low store, and only really extract
            // what it accepted, so no energy is lost when the receiver takes less.
            int sale = alto.almacen.extractEnergy(cantidad, true);
            if (sale <= 0) return;
            int entra = bajo.almacen.receiveEnergy(sale, false);
            if (entra <= 0) return;
            alto.almacen.extractEnergy(entra, false); //ahora de verdad, solo lo que entró
            presupuesto -= entra;
            movidoTotal += entra;
            activasTic.add(alto.pos);
        }
    }

    // ====================== reparto de la parte acumulada ======================

    public void partesAlDia() {
        if (deposito == depositoRepartido) return;
        depositoRepartido = deposito;
        repartirPartes();
    }

    /** Reparte el depósito entre los cables y lo vacía. */
    @Override
    public void soltarDeposito() { repartirPartes(); deposito = 0; }

    private void repartirPartes() {
        long resto = deposito;
        long suma = 0;
        CableBE primero = null;
        for (BlockPos p : cables) {
            if (!activo(level, p)) continue;
            if (level.getBlockEntity(p) instanceof CableBE be && be.red() == this
                    && level.getBlockState(p).getBlock() instanceof CableBlock b) suma += b.capacidad();
        }
        for (BlockPos p : cables) {
            if (!activo(level, p)) continue;
            if (!(level.getBlockEntity(p) instanceof CableBE be) || be.red() != this) continue;
            if (!(level.getBlockState(p).getBlock() instanceof CableBlock b)) continue;
            // Each cable gets a share proportional to its capacity; integer division rounds down.
            // Example: 10 FE over capacities 1, 1 and 1 gives 3 each, and the leftover 1 goes to
            // the first cable.
            long parte = suma <= 0 ? 0 : deposito * b.capacidad() / suma;
            resto -= parte;
            be.ponerParte(parte);
            if (primero == null) primero = be;
        }
        // el resto del redondeo, al primero
        if (primero != null && resto > 0) primero.ponerParte(primero.parte() + resto);
    }

    // ====================== avisos y dibujo ======================

    @Override
    public boolean pasaPor(long chunk) { return chunks.contains(chunk); }

    /**
     * Never lets the deposit go negative when a cable takes out more than remains.
     */
    public void retirar(long parte) { deposito = Math.max(0, deposito - parte); }

    @Override
    public Set<BlockPos> posiciones() { return cables; }

    private void mostrar() {
        float pasa = flujo * capacidad; //energía/tick real que cruza la red
        // Level 0 below 0.5 FE/tick, otherwise 1 to 7 on a log scale of flow over capacity, so a
        // small flow on a large network is still visible.
        int nivel = pasa < 0.5f ? 0 : Mth.clamp(1 + Math.round(6f * (float) (Math.log1p(pasa) / Math.log1p(Math.max(1, capacidad)))), 1, 7);
        // Redraws only when the level or the set of active sources changes.
        if (nivel == nivelMostrado && fuentesActivas.equals(fuentesMostradas)) return;
        nivelMostrado = nivel;
        fuentesMostradas = fuentesActivas;

        // distancia BFS a las fuentes activas → dirección del flujo en cada cable
        Map<BlockPos, Integer> distancia = new HashMap<>();
        ArrayDeque<BlockPos> cola = new ArrayDeque<>();
        for (BlockPos p : cables) {
            for (Direction d : LADOS) {
                // Cables next to an active source start at distance 0; the breadth-first search
                // then numbers the rest by steps from the nearest source.
                if (fuentesActivas.contains(p.relative(d)) && distancia.putIfAbsent(p, 0) == null) cola.add(p);
            }
        }
        while (!cola.isEmpty()) {
            BlockPos p = cola.poll();
            int dp = distancia.get(p);
            for (Direction d : LADOS) {
                BlockPos v = p.relative(d);
                if (cables.contains(v) && distancia.putIfAbsent(v, dp + 1) == null) cola.add(v);
            }
        }

        for (BlockPos p : cables) {
            if (!activo(level, p)) continue;
            if (!(level.getBlockEntity(p) instanceof CableBE be)) continue;
            int salida = 0;
            Integer dp = distancia.get(p);
            if (nivel > 0 && dp != null) {
                for (Direction d : LADOS) {
                    BlockPos v = p.relative(d);
                    CableBlock.Conexion c = conexion(level, p, d);
                    boolean sale;
                    if (c == CableBlock.Conexion.CABLE) {
                        // Flow is drawn from a cable toward a neighbour that is farther from the
                        // sources.
                        sale = distancia.getOrDefault(v, -1) > dp;
                    } else {
                        // hacia una máquina sale si el lado no es «saca» y no es una fuente activa
                        sale = c.maquina() && be.modo(d) != CableBE.Modo.SACA
                                && !fuentesActivas.contains(v);
                    }
                    if (sale) salida |= 1 << d.get3DDataValue();
                }
            }
            // Cables not reached by the search are drawn idle.
            be.mostrar(dp == null ? 0 : nivel, salida);
        }
    }
}
