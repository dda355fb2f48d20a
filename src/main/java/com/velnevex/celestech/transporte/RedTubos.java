package com.velnevex.celestech.transporte;

import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.energia.GestorRedes;
import com.velnevex.celestech.energia.RedCables;
import com.velnevex.celestech.energia.RedConducto;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Ruteo por capacidad.
 *
 * De cada destino se sabe la distancia a cada tubo por el grafo de tubos (BFS desde la
 * boca), teniendo en cuenta el color y los clasificadores.
 *
 * Antes de meter una pila, el emisor pide al inventario cuánto le cabe y resta lo que
 * ya viene en camino.
 */
public final class RedTubos implements RedConducto {

    private static final int MAX_TUBOS = 8192;

    private final ServerLevel level;
    private final Set<BlockPos> tubos = new LinkedHashSet<>();
    private final Map<BlockPos, TuboItemsBE> bes = new HashMap<>();
    private final LongOpenHashSet chunks = new LongOpenHashSet();
    private boolean valida = true;
    private boolean adoptada;

    private boolean extremosSucios = true;
    /** Bocas de tubo que dan a una maquina, con su capability en cache. */
    private Extremo[] extremos = new Extremo[0];
    private final Map<Viaje.Boca, Extremo> porBoca = new HashMap<>();
    /** Distancia de cada tuberia al destino escogido, por ruta. Se vacia al rehacer los extremos. */
    private final Map<Ruta, Object2IntOpenHashMap<BlockPos>> distancias = new HashMap<>();
    /** Cuanto ha mandado ya el reparto en cada boca y va sin llegar. */
    private final Object2IntOpenHashMap<Viaje.Boca> enCamino = new Object2IntOpenHashMap<>();
    /** Por donde empieza a mirar el reparto; rota en cada eleccion. */
    private int turno;
    /** Sin clasificadores, el id no aporta nada: no se calcula. */
    private boolean hayClasificador;
    private long ahora;

    /** Tope al preguntar cuanto cabe de una pila. */
    private static final int TOPE_SITIO = 1 << 20;

    private RedTubos(ServerLevel level) {
        this.level = level;
    }

    public int tamano() {
        return tubos.size();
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

    /** Los tubos no guardan deposito. */
    @Override
    public void soltarDeposito() {
    }

    @Override
    public Set<BlockPos> posiciones() {
        return tubos;
    }

    @Override
    public void quitar(BlockPos p) {
        // Any change to a tube of this network invalidates it entirely; there is no partial
        // update.
        if (tubos.contains(p)) {
            valida = false;
        }
    }

    @Override
    public boolean pasaPor(long chunk) {
        return chunks.contains(chunk);
    }

    /** Se ha puesto o quitado una maquina junto a un tubo: los extremos no sirven ya. */
    public void extremosCambian() {
        extremosSucios = true;
    }

    private static TuberiaBlock.Union conexion(Level level, BlockPos p, Direction d) {
        // An inactive position counts as not connected on any side.
        if (!RedCables.activo(level, p)) {
            return TuberiaBlock.Union.NADA;
        }
        BlockState s = level.getBlockState(p);
        return s.getBlock() instanceof TuboItemsBlock
                ? s.getValue(TuboItemsBlock.LADOS.get(d))
                : TuberiaBlock.Union.NADA;
    }

    public static RedTubos construir(ServerLevel level, BlockPos origen) {
        RedTubos r = new RedTubos(level);
        ArrayDeque<BlockPos> cola = new ArrayDeque<>();
        cola.add(origen);
        r.tubos.add(origen);
        // The BFS stops at MAX_TUBOS. Tubes already added to the set are kept even if they are
        // left unvisited in the queue, so they are not given this network.
        while (!cola.isEmpty() && r.tubos.size() < MAX_TUBOS) {
            BlockPos p = cola.poll();
            if (level.getBlockEntity(p) instanceof TuboItemsBE be) {
                RedTubos vieja = be.red();
                // A different, still valid network that owned this tube is invalidated and marked
                // as adopted.
                if (vieja != null && vieja != r && vieja.valida) {
                    vieja.valida = false;
                    vieja.adoptada = true;
                }
                be.setRed(r);
                r.bes.put(p, be);
                r.chunks.add(ChunkPos.asLong(p));
            }
            for (Direction d : Direction.values()) {
                BlockPos v = p.relative(d);
                // Requires a TUBERIA connection from p and that the neighbour is a tube; the set's
                // add prevents queueing it twice.
                if (conexion(level, p, d) == TuberiaBlock.Union.TUBERIA
                        && level.getBlockState(v).getBlock() instanceof TuboItemsBlock
                        && r.tubos.add(v)) {
                    cola.add(v);
                }
            }
        }
        GestorRedes.apuntar(level, r);
        return r;
    }

    public static void darRed(ServerLevel level, BlockPos p) {
        construir(level, p);
    }

    private void rehacerExtremos() {
        extremosSucios = false;
        List<Extremo> l = new ArrayList<>();
        porBoca.clear();
        for (Map.Entry<BlockPos, TuboItemsBE> en : bes.entrySet()) {
            BlockPos p = en.getKey();
            if (!(level.getBlockState(p).getBlock() instanceof TuboItemsBlock t)) {
                continue;
            }
            for (Direction d : Direction.values()) {
                if (conexion(level, p, d) != TuberiaBlock.Union.MAQUINA) {
                    continue;
                }
                Viaje.Boca b = new Viaje.Boca(p, d);
                Extremo e = new Extremo(b, BlockCapabilityCache.create(Capabilities.ItemHandler.BLOCK,
                        level, p.relative(d), d.getOpposite()), t.cantidad());
                // repartidos: que no salten todos en el mismo tic
                e.espera = l.size() % 10;
                l.add(e);
                porBoca.put(b, e);
            }
        }
        this.extremos = l.toArray(new Extremo[0]);
        this.hayClasificador = false;
        for (TuboItemsBE be : bes.values()) {
            // If no tube has a classifier, routes ignore the id and fewer tables are computed.
            this.hayClasificador |= be.clasificador() != null;
        }
        // Las distancias y las cuentas en camino se rehacen con los extremos nuevos.
        distancias.clear();
        enCamino.clear();
        // Rebuilt from the trips currently in the tubes, because the cleared counters would
        // otherwise forget items already in transit.
        for (TuboItemsBE be : bes.values()) {
            for (Viaje v : be.viajes) {
                if (v.destino != null) {
                    enCamino.addTo(v.destino, v.pila.getCount());
                }
            }
        }
    }

    @Nullable
    private ResourceLocation idParaRutas(ItemStack pila) {
        // Without classifiers every stack shares the route with id null.
        return hayClasificador ? Clasificador.idDe(pila) : null;
    }

    /**
     * Si el clasificador de este tubo, si lo hay, deja salir el objeto por ese lado.
     */
    private boolean dejaSalir(BlockPos p, Direction d, @Nullable ResourceLocation id) {
        TuboItemsBE be = bes.get(p);
        Clasificador c = be == null ? null : be.clasificador();
        // Tubes without a classifier, or outside this network, always let the item out.
        return c == null || c.deja(id, d, Clasificador.unidos(be.getBlockState()));
    }

    /** Distancia de cada tubo al destino, sumando un tubo cada salto. -1: no llega. */
    private Object2IntOpenHashMap<BlockPos> tabla(Viaje.Boca destino, @Nullable DyeColor color,
            @Nullable ResourceLocation id) {
        // When it goes past 2048 routes the whole cache is emptied, not just one entry; later
        // calls recompute with BFS.
        if (distancias.size() > 2048) { // que la cache no crezca sin tope
            distancias.clear();
        }
        return distancias.computeIfAbsent(new Ruta(destino, color, id), k -> {
            Object2IntOpenHashMap<BlockPos> dist = new Object2IntOpenHashMap<>();
            dist.defaultReturnValue(-1);
            TuboItemsBE inicio = bes.get(destino.tubo());
            // If the destination tube does not let the colour through or its classifier blocks the
            // exit side, the table stays empty and every tube reads -1 (no path).
            if (inicio == null || !inicio.dejaPasarColor(color)
                    || !dejaSalir(destino.tubo(), destino.lado(), id)) {
                return dist;
            }
            ArrayDeque<BlockPos> cola = new ArrayDeque<>();
            // The destination tube is at distance 0; each tube hop adds 1.
            dist.put(destino.tubo(), 0);
            cola.add(destino.tubo());
            while (!cola.isEmpty()) {
                BlockPos p = cola.poll();
                int dp = dist.getInt(p);
                for (Direction d : Direction.values()) {
                    BlockPos v = p.relative(d);
                    TuboItemsBE bv = bes.get(v);
                    // The BFS starts from the destination and goes backwards, so it asks the
                    // neighbour's classifier whether it lets out toward p. The direction seen from
                    // v is d.getOpposite().
                    if (bv != null && !dist.containsKey(v) && bv.dejaPasarColor(color)
                            && conexion(level, p, d) == TuberiaBlock.Union.TUBERIA
                            && dejaSalir(v, d.getOpposite(), id)) {
                        dist.put(v, dp + 1);
                        cola.add(v);
                    }
                }
            }
            return dist;
        });
    }

    @Override
    public void tick(Level mundo) {
        if (!valida) {
            return;
        }
        ahora = level.getGameTime();
        if (extremosSucios) {
            rehacerExtremos();
        }

        for (Extremo e : extremos) {
            // Decrements before comparing: with espera 10 it acts once every 10 ticks; with 0 or 1
            // it acts this same tick.
            if (--e.espera > 0) {
                continue;
            }
            e.espera = 10;
            TuboItemsBE be = bes.get(e.boca.tubo());
            // Only mouths in SACA mode extract. The limit of 32 trips per tube is the same one
            // that blocks passing into the next tube.
            if (be == null || be.modo(e.boca.lado()) != CableBE.Modo.SACA
                    || be.viajes.size() >= 32) {
                continue; // tope de viajes por tubo
            }
            IItemHandler h = e.cache.getCapability();
            if (h == null) {
                continue;
            }
            if (sacar(e, be, h)) {
                e.fallos = 0;
            } else {
                // Backoff by consecutive failures: 20, 30, 40, then stays at 40 ticks.
                e.espera = Math.min(40, 10 + 10 * ++e.fallos);
            }
        }

        for (TuboItemsBE be : bes.values()) {
            if (be.viajes.isEmpty() || be.isRemoved()) {
                continue;
            }
            int velocidad = be.getBlockState().getBlock() instanceof TuboItemsBlock t
                    ? t.velocidad() : 20;
            // i only advances when avanzar keeps the trip in this tube. If the trip is removed,
            // the next element shifts into slot i.
            for (int i = 0; i < be.viajes.size(); ) {
                Viaje v = be.viajes.get(i);
                // A trip moved into a tube that comes later in this same pass already has tic ==
                // ahora. Skipping it keeps it to one step per tick; the index still advances
                // because the trip stays in this list.
                if (v.tic == ahora) {
                    i++;
                    continue; // recien llegada de otro tubo: que no salte dos veces
                }
                v.tic = ahora;
                if (avanzar(be, v, velocidad)) {
                    i++;
                }
            }
        }
        // Flushes the changes from this tick at the end, once per tube, instead of on every move.
        for (TuboItemsBE be : bes.values()) {
            if (be.sucio) {
                be.sucio = false;
                be.setChanged();
                level.sendBlockUpdated(be.getBlockPos(), be.getBlockState(), be.getBlockState(), 2);
            }
        }
    }

    private boolean sacar(Extremo e, TuboItemsBE be, IItemHandler h) {
        for (int slot = 0; slot < h.getSlots(); slot++) {
            ItemStack hay = h.getStackInSlot(slot);
            if (hay.isEmpty() || !be.dejaPasar(e.boca.lado(), hay)) {
                continue;
            }
            ItemStack prueba = h.extractItem(slot, e.cantidad, true);
            if (prueba.isEmpty()) {
                continue;
            }
            Viaje.Boca destino = elegirDestino(prueba, null, e.boca.tubo(), e.boca.inventario());
            if (destino == null) {
                continue;
            }
            // Extracts only what the destination can take after subtracting what is already on its
            // way, so several emitters do not overfill the same inventory.
            int cabe = Math.min(prueba.getCount(), sitio(porBoca.get(destino), prueba));
            if (cabe <= 0) {
                continue;
            }
            ItemStack sale = h.extractItem(slot, cabe, false);
            if (sale.isEmpty()) {
                continue;
            }
            Viaje v = new Viaje(sale, e.boca.lado(), destino, e.boca, null);
            v.tic = ahora;
            be.viajes.add(v);
            be.sucio = true;
            // Counted at extraction time. quitarDeCamino takes it off again on delivery or when
            // the destination changes; without this, sitio would overestimate the room.
            enCamino.addTo(destino, sale.getCount());
            decidir(be, v);
            return true;
        }
        return false;
    }

    /** Lo que el inventario del extremo acepta ahora mismo menos lo que ya viene. */
    private int sitio(@Nullable Extremo e, ItemStack pila) {
        if (e == null) {
            return 0;
        }
        IItemHandler h = e.cache.getCapability();
        if (h == null) {
            return 0;
        }
        // Asks with an oversized copy (TOPE_SITIO units) and takes what would be left over to
        // learn the real room. Example: if 1048000 of 1048576 would remain, it accepts 576. Items
        // already in transit to this mouth are then subtracted, so the result can be zero or
        // negative.
        int acepta = TOPE_SITIO
                - ItemHandlerHelper.insertItem(h, pila.copyWithCount(TOPE_SITIO), true).getCount();
        return acepta - Math.max(0, enCamino.getInt(e.boca));
    }

    /**
     * El extremo mas cercano que puede con la pila; a igual distancia, el primero segun
     * el turno, que rota en cada eleccion.
     */
    @Nullable
    private Viaje.Boca elegirDestino(ItemStack pila, @Nullable DyeColor color, BlockPos desde,
            @Nullable BlockPos excluir) {
        Viaje.Boca mejor = null;
        int mejorDist = Integer.MAX_VALUE;
        int n = extremos.length;
        for (int k = 0; k < n; k++) {
            Extremo e = extremos[(turno + k) % n];
            TuboItemsBE be = bes.get(e.boca.tubo());
            if (be == null) {
                continue;
            }
            CableBE.Modo m = be.modo(e.boca.lado());
            if (m == CableBE.Modo.SACA || m == CableBE.Modo.QUITADO
                    || e.boca.inventario().equals(excluir) || !be.dejaPasar(e.boca.lado(), pila)) {
                continue;
            }
            // color is null when extracting, so the table is shared with every coloured trip that
            // calls with null. The id only varies if a classifier exists.
            int dist = tabla(e.boca, color, idParaRutas(pila)).getInt(desde);
            // dist >= mejorDist keeps the first one at equal distance; since the start rotates
            // with turno, ties are spread out between calls.
            if (dist < 0 || dist >= mejorDist || sitio(e, pila) <= 0) {
                continue;
            }
            mejor = e.boca;
            mejorDist = dist;
        }
        // turno rotates on every call, even if nothing is found; with no ends it does not change,
        // avoiding the modulo by zero.
        if (n > 0) {
            turno = (turno + 1) % n;
        }
        return mejor;
    }

    /** Devuelve si el viaje sigue en este tubo (si paso al siguiente o se entrego, no). */
    private boolean avanzar(TuboItemsBE be, Viaje v, int velocidad) {
        // A waiting trip stays at the midpoint; when the count reaches zero it looks for a
        // destination again.
        if (v.espera > 0) {
            if (--v.espera == 0) {
                volverAElegir(be, v);
            }
            v.progreso = 50;
            return true;
        }
        v.progreso += velocidad;
        // Routing is decided at the midpoint (50). With no way out it stays at 50 instead of
        // reaching the end of the tube.
        if (v.sale == null && v.progreso >= 50) {
            decidir(be, v);
            if (v.sale == null) {
                v.progreso = 50; // sin ruta: no se pasa de la mitad hasta volver a mirar
                return true;
            }
        }
        if (v.progreso < 100 || v.sale == null) {
            return true;
        }

        Direction sale = v.sale;
        if (v.destino != null && be.getBlockPos().equals(v.destino.tubo()) && sale == v.destino.lado()) {
            Extremo e = porBoca.get(v.destino);
            IItemHandler h = e == null ? null : e.cache.getCapability();
            quitarDeCamino(v);
            // Removes this trip's count from enCamino before inserting, so whatever is left over
            // can be re-counted toward its new destination without being counted twice.
            ItemStack resto = h == null ? v.pila : ItemHandlerHelper.insertItem(h, v.pila, false);
            if (resto.isEmpty()) {
                be.viajes.remove(v);
                be.sucio = true;
                return false;
            }
            v.pila = resto; // no cupo todo: la sobra busca otro destino
            v.destino = null;
            v.progreso = 50;
            v.sale = null;
            volverAElegir(be, v);
            be.sucio = true;
            return true;
        }

        BlockPos np = be.getBlockPos().relative(sale);
        TuboItemsBE nb = bes.get(np);
        if (nb != null && !nb.isRemoved()
                && conexion(level, be.getBlockPos(), sale) == TuberiaBlock.Union.TUBERIA
                && nb.dejaPasarColor(v.color) && nb.viajes.size() < 32) {
            be.viajes.remove(v);
            // Keeps the overshoot beyond 100 but caps it at 49, below the 50 where decidir runs.
            // Example: progreso 130 enters the next tube at 30, progreso 180 enters at 49, so one
            // tick never crosses two tubes.
            v.progreso = Math.min(v.progreso - 100, 49); // el sobrante sigue, pero no cruza dos tubos de un salto
            v.entra = sale.getOpposite();
            v.sale = null;
            nb.viajes.add(v);
            decidir(nb, v);
            nb.sucio = true;
            be.sucio = true;
            return false;
        }
        // Next tube missing, not connected, wrong colour or full: the trip halts for 10 ticks at
        // the midpoint.
        v.progreso = 50; // no hay por donde: espera parada a que cambie algo
        v.sale = null;
        v.espera = 10;
        be.sucio = true;
        return true;
    }

    private void decidir(TuboItemsBE be, Viaje v) {
        BlockPos p = be.getBlockPos();
        // Also checks porBoca: a destination that disappeared when the ends were rebuilt goes
        // straight to re-choosing.
        if (v.destino != null && porBoca.containsKey(v.destino)) {
            if (p.equals(v.destino.tubo())) {
                v.sale = v.destino.lado();
                be.sucio = true;
                return;
            }
            ResourceLocation id = idParaRutas(v.pila);
            Object2IntOpenHashMap<BlockPos> t = tabla(v.destino, v.color, id);
            int aqui = t.getInt(p);
            int mejor = aqui;
            Direction por = null;
            for (Direction d : Direction.values()) {
                int dv = t.getInt(p.relative(d));
                // Accepts only a strictly closer neighbour. If this tube is at -1 (unreachable),
                // any reachable neighbour is better.
                if (dv < 0 || mejor >= 0 && dv >= mejor) {
                    continue;
                }
                if (conexion(level, p, d) != TuberiaBlock.Union.TUBERIA || !dejaSalir(p, d, id)) {
                    continue; // sin tuberia, o el clasificador no deja salir por ahi
                }
                mejor = dv;
                por = d;
            }
            if (por != null) {
                v.sale = por;
                be.sucio = true;
                return;
            }
        }
        volverAElegir(be, v);
    }

    /** El destino se perdio o ya no cabe: reparte con el mismo criterio otra vez. */
    private void volverAElegir(TuboItemsBE be, Viaje v) {
        quitarDeCamino(v);
        v.sale = null;
        Viaje.Boca nuevo = elegirDestino(v.pila, v.color, be.getBlockPos(), null);
        if (nuevo != null) {
            v.destino = nuevo;
            v.volviendo = false;
            enCamino.addTo(nuevo, v.pila.getCount());
            return;
        }
        // Si nadie mas la quiere, vuelve a la boca de la que salio, si aun se alcanza
        // por tubos y tiene sitio.
        Extremo casa = porBoca.get(v.casa);
        // Returning home requires that the source mouth still exists, is reachable from here with
        // this colour and id, and has room.
        if (casa != null
                && tabla(v.casa, v.color, idParaRutas(v.pila)).getInt(be.getBlockPos()) >= 0
                && sitio(casa, v.pila) > 0) {
            v.destino = v.casa;
            v.volviendo = true;
            enCamino.addTo(v.casa, v.pila.getCount());
            return;
        }
        // With no destination and no way back, the trip is held for 20 ticks before choosing
        // again.
        v.destino = null; // nadie la quiere: se queda parada y vuelve a mirar en 20 tics
        v.espera = 20;
        be.sucio = true;
    }

    private void quitarDeCamino(Viaje v) {
        if (v.destino == null) {
            return;
        }
        // If the count drops to zero or below, the key is removed instead of stored, so the map
        // does not keep entries at zero or negative.
        int n = enCamino.getInt(v.destino) - v.pila.getCount();
        if (n <= 0) {
            enCamino.removeInt(v.destino);
        } else {
            enCamino.put(v.destino, n);
        }
    }

    /** Cuanto viene ya en camino a esta boca. */
    public int enCaminoA(BlockPos tubo, Direction lado) {
        return enCamino.getInt(new Viaje.Boca(tubo, lado));
    }

    /**
     * Una boca de tubo que da a una maquina, con su inventario en cache y su espera
     * hasta volver a sacar.
     */
    private static final class Extremo {
        final Viaje.Boca boca;
        final BlockCapabilityCache<IItemHandler, Direction> cache;
        final int cantidad;
        int espera;
        int fallos;

        Extremo(Viaje.Boca boca, BlockCapabilityCache<IItemHandler, Direction> cache, int cantidad) {
            this.boca = boca;
            this.cache = cache;
            this.cantidad = cantidad;
        }
    }

    private record Ruta(Viaje.Boca destino, @Nullable DyeColor color, @Nullable ResourceLocation id) {
    }
}
