package com.velnevex.celestech.cielo;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.red.FirmamentoPayload;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * El firmamento: el cielo nocturno procedural, ligado a la partida.
 *
 * <p>Se genera del lado del servidor y se guarda en el overworld, para que todos vean la misma
 * esfera. Las estrellas nacen, se reemplazan y rotan con el tiempo, y la mezcla de tiers sigue el
 * tier del radar. También guarda los tipos descubiertos y los remanentes de las explosiones. Las
 * coordenadas son ecuatoriales.
 */
public class Firmamento extends SavedData {

    private static final String NOMBRE = "celestech_firmamento";

    /** Las estrellas con las que arranca, y el máximo. */
    public static final int ESTRELLAS = 28;

    /** Cada cuánto nace una estrella si hay al menos {@link #MIN_ANALIZABLES}. Un día de juego. */
    private static final int TICKS_NACIMIENTO = 24_000;

    /** Más rápido si hay pocas estrellas analizables. */
    private static final int TICKS_NACIMIENTO_APURADO = 6_000;

    /** Por debajo de esto las estrellas nacen más rápido. */
    public static final int MIN_ANALIZABLES = 10;

    /**
     * Cantidad objetivo de estrellas por tier de estrella, según el tier del radar.
     */
    private static final int[][] OBJETIVO = {
            {16, 7, 3, 2},
            {9, 10, 6, 3},
            {6, 8, 10, 4},
            {4, 6, 8, 10},
    };

    /** Cambios máximos por cada ajuste, para que subir el tier no cambie el cielo de golpe. */
    private static final int CAMBIOS_POR_AJUSTE = 12;

    /** Versión actual de la composición del cielo. */
    private static final int COMPOSICION = 1;

    /** Cada cuánto rotan algunas estrellas del cielo. Una hora. */
    public static final long TICKS_ROTACION = 72_000L;
    private static final int ROTACION_POR_CICLO = 3;

    /** Seno de la declinación máxima con la que nacen las estrellas. */
    private static final float MAX_SEN_DEC = 0.866F; // hasta 60°

    /**
     * The client receives this list in this order. The index scans below depend on that order for
     * their tie-breaks.
     */
    private final List<EstrellaCielo> estrellas = new ArrayList<>();
    private int tierRadar = 1;
    /** Composición ya aplicada. Arranca en 1 con el cielo nuevo, 0 en un mapa viejo. */
    private int composicion;
    /** Lo que queda de las estrellas que se explotaron, a la vista un rato. */
    private final List<Remanente> remanentes = new ArrayList<>();
    /**
     * Discovered types are kept across rotations and are never removed.
     */
    private final Set<TipoAstro> descubiertos = EnumSet.noneOf(TipoAstro.class);
    /** Hasta qué tick está en uso cada estrella. No se guarda. */
    private final Map<Integer, Long> enUsoHasta = new HashMap<>();
    /**
     * Stars and remnants share this counter, so an id is never reused while the counter is saved.
     */
    private int siguienteId;
    private long ultimoNacimiento;
    private long ultimaRotacion;

    public static Firmamento de(MinecraftServer servidor) {
        return servidor.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Firmamento::new, Firmamento::cargar), NOMBRE);
    }

    public List<EstrellaCielo> estrellas() {
        return estrellas;
    }

    public List<Remanente> remanentes() {
        return remanentes;
    }

    @Nullable
    public EstrellaCielo porId(int id) {
        for (EstrellaCielo e : estrellas) {
            if (e.id() == id) {
                return e;
            }
        }
        return null;
    }

    public boolean descubierto(TipoAstro tipo) {
        return descubiertos.contains(tipo);
    }

    /** El tier del radar, de 1 a 4. */
    public int tierRadar() {
        return tierRadar;
    }

    /** Las estrellas de cada tier, en la posición 1-4. */
    public int[] contarPorTier() {
        int[] n = new int[5];
        for (EstrellaCielo e : estrellas) {
            int t = e.tipo().tier();
            if (t >= 1 && t <= 4) {
                n[t]++;
            }
        }
        return n;
    }

    /** Cuántas estrellas son de un tier que el radar ya mide. */
    public int analizables() {
        int n = 0;
        for (EstrellaCielo e : estrellas) {
            if (e.tipo().tier() <= tierRadar) {
                n++;
            }
        }
        return n;
    }

    /** Cuántas estrellas de cada tier se buscan con el radar actual, en la posición 1-4. */
    public int[] objetivo() {
        // tierRadar must be 1..4; the setter and load both clamp it to that range.
        int[] fila = OBJETIVO[tierRadar - 1];
        int[] o = new int[5];
        // The row is copied into slots 1..4 so the index matches the tier; slot 0 stays 0.
        System.arraycopy(fila, 0, o, 1, 4);
        return o;
    }

    public void subirTierRadar(MinecraftServer servidor, int tier) {
        int t = Mth.clamp(tier, 1, 4);
        // The tier only rises; a lower or equal value does nothing.
        if (t <= tierRadar) {
            return;
        }
        tierRadar = t;
        // El cielo se acomoda al radar nuevo de a poco.
        long ahora = servidor.overworld().getGameTime();
        ajustar(servidor.overworld().getRandom(), ahora, CAMBIOS_POR_AJUSTE);
        asegurarFulgurantes(servidor.overworld().getRandom(), 2);
        cambiado(servidor);
    }

    /** Los tipos ya descubiertos alguna vez. */
    public Set<TipoAstro> descubiertos() {
        return descubiertos;
    }

    /** La estrella está en uso hasta ese tick: mientras tanto no se quita del cielo. */
    public void marcarEnUso(int id, long hastaTick) {
        // Only the later deadline is kept, so a shorter mark never cuts an existing one short.
        enUsoHasta.merge(id, hastaTick, Math::max);
    }

    private boolean enUso(int id, long ahora) {
        Long hasta = enUsoHasta.get(id);
        if (hasta == null) {
            return false;
        }
        // The deadline tick itself still counts as in use. Expired entries are cleared lazily
        // here.
        if (hasta < ahora) {
            enUsoHasta.remove(id);
            return false;
        }
        return true;
    }

    /** Avanza el cielo: remanentes, nacimientos, reemplazos y rotación. */
    public void tick(MinecraftServer servidor) {
        long ahora = servidor.overworld().getGameTime();
        RandomSource r = servidor.overworld().getRandom();

        // Los remanentes caducados se quitan.
        if (ahora % 20L == 0L && remanentes.removeIf(x -> x.caducado(ahora))) {
            cambiado(servidor);
        }

        // Primera vez: se siembra el cielo inicial.
        if (estrellas.isEmpty() && siguienteId == 0) {
            for (int i = 0; i < ESTRELLAS; i++) {
                nacer(r);
            }
            asegurarFulgurantes(r, 2);
            composicion = COMPOSICION;
            ultimoNacimiento = ahora;
            ultimaRotacion = ahora;
            cambiado(servidor);
            return;
        }

        boolean cambio = false;

        // Un cielo con composición vieja se reacomoda una vez.
        if (composicion < COMPOSICION) {
            composicion = COMPOSICION;
            ajustar(r, ahora, CAMBIOS_POR_AJUSTE);
            asegurarFulgurantes(r, 2);
            cambio = true;
        }

        // Nace una nueva si hay lugar.
        if (estrellas.size() < ESTRELLAS) {
            long intervalo = analizables() < MIN_ANALIZABLES ? TICKS_NACIMIENTO_APURADO : TICKS_NACIMIENTO;
            if (ahora - ultimoNacimiento >= intervalo) {
                nacer(r);
                ultimoNacimiento = ahora;
                cambio = true;
            }
        }

        // Las que están cerca de los polos se reemplazan, salvo las que están en uso.
        if (ahora % 200L == 0L) {
            int quitadas = 0;
            // The scan runs backwards so a removal does not shift indices that are still to be
            // visited.
            for (int i = estrellas.size() - 1; i >= 0; i--) {
                EstrellaCielo e = estrellas.get(i);
                // This is a declination above 63°. New stars are born only up to 60°, and
                // fulgurant conversions skip those above 60°.
                if (Math.abs(e.declinacion()) > 90.0F - 27.0F && !enUso(e.id(), ahora)) {
                    estrellas.remove(i);
                    quitadas++;
                }
            }
            if (quitadas > 0) {
                for (int i = 0; i < quitadas; i++) {
                    nacer(r);
                }
                asegurarFulgurantes(r, 2);
                cambio = true;
            }
        }

        // Cada tanto rotan algunas estrellas.
        if (ultimaRotacion == 0L) {
            // A saved value of 0 is read as "never rotated". Without this, an old map would rotate
            // on its first tick.
            ultimaRotacion = ahora; // mapa viejo: el ciclo empieza ahora
        }
        if (ahora - ultimaRotacion >= TICKS_ROTACION) {
            if (rotarAntiguas(r, ahora)) {
                cambio = true;
            }
            ultimaRotacion = ahora;
        }

        if (cambio) {
            cambiado(servidor);
        }
    }

    /** Quita hasta {@link #ROTACION_POR_CICLO} estrellas y nacen otras tantas. Las que están en uso se quedan. */
    private boolean rotarAntiguas(RandomSource r, long ahora) {
        int rotadas = 0;
        for (int i = 0; i < ROTACION_POR_CICLO; i++) {
            int idx = candidataASalir(ahora, false);
            if (idx < 0) {
                break;
            }
            estrellas.remove(idx);
            rotadas++;
        }
        if (rotadas == 0) {
            return false;
        }
        for (int i = 0; i < rotadas; i++) {
            nacer(r);
        }
        asegurarFulgurantes(r, 2);
        return true;
    }

    /**
     * Garantiza un mínimo de estrellas fulgurantes convirtiendo otras. Primero prueba con las de
     * tier 1 y después con cualquiera; nunca con las de más de 60° de declinación.
     */
    private void asegurarFulgurantes(RandomSource r, int minimo) {
        int hay = (int) estrellas.stream().filter(e -> e.tipo() == TipoAstro.ESTRELLA_FULGURANTE).count();
        // Pass 0 converts only tier-1 stars; pass 1 takes any tier. Both stop as soon as the
        // minimum is reached.
        for (int pasada = 0; pasada < 2 && hay < minimo; pasada++) {
            for (int i = 0; i < estrellas.size() && hay < minimo; i++) {
                EstrellaCielo vieja = estrellas.get(i);
                if (vieja.tipo() == TipoAstro.ESTRELLA_FULGURANTE
                        || pasada == 0 && vieja.tipo().tier() != 1
                        || Math.abs(vieja.declinacion()) > 60.0F) {
                    continue;
                }
                // El id se conserva.
                estrellas.set(i, new EstrellaCielo(vieja.id(),
                        TipoAstro.ESTRELLA_FULGURANTE, vieja.ascension(), vieja.declinacion()));
                hay++;
            }
        }
    }

    /**
     * Elige un tier al azar, con peso según lo que falta para el objetivo. Si no falta nada, el
     * peso es el objetivo mismo.
     */
    private int elegirTier(RandomSource r) {
        int[] hay = contarPorTier();
        int[] meta = objetivo();
        int[] pesos = new int[5];
        int suma = 0;
        for (int t = 1; t <= 4; t++) {
            pesos[t] = Math.max(0, meta[t] - hay[t]);
            suma += pesos[t];
        }
        // Without this fallback, nextInt(0) would throw once every target is met.
        if (suma == 0) { // ya está cumplido el objetivo entero: sigue rotando igual
            for (int t = 1; t <= 4; t++) {
                pesos[t] = meta[t];
                suma += pesos[t];
            }
        }
        // Each tier wins with probability weight/sum. For example, weights {3, 0, 1, 0} give tier
        // 1 a 3/4 chance.
        int x = r.nextInt(suma);
        for (int t = 1; t <= 4; t++) {
            if (x < pesos[t]) {
                return t;
            }
            x -= pesos[t];
        }
        // This is reached only if the weights are inconsistent; every draw below the sum returns
        // inside the loop.
        return 1;
    }

    /**
     * Elige un tipo del tier al azar. Pesan más los tipos que hay pocos en el cielo, y un poco más
     * los que todavía no se descubrieron.
     */
    private TipoAstro elegirTipo(RandomSource r, int tier) {
        List<TipoAstro> delTier = new ArrayList<>();
        for (TipoAstro t : TipoAstro.values()) {
            if (t.tier() == tier) {
                delTier.add(t);
            }
        }
        int[] pesos = new int[delTier.size()];
        int sumaPesos = 0;
        for (int i = 0; i < delTier.size(); i++) {
            TipoAstro cand = delTier.get(i);
            int conteo = 0;
            for (EstrellaCielo e : estrellas) {
                if (e.tipo() == cand) {
                    conteo++;
                }
            }
            // A type absent from the sky weighs 3, one present once weighs 2, and more weighs 1.
            // An undiscovered type gets +1, so the range is 1..4. A tier with no types would make
            // nextInt fail.
            int w = (conteo == 0 ? 3 : conteo == 1 ? 2 : 1) + (!descubiertos.contains(cand) ? 1 : 0);
            pesos[i] = w;
            sumaPesos += w;
        }
        int pick = r.nextInt(sumaPesos);
        int idx = 0;
        for (int w : pesos) {
            if (pick < w) {
                break;
            }
            pick -= w;
            idx++;
        }
        return delTier.get(idx);
    }

    /**
     * Si no hay ninguna fulgurante en el cielo, nace una; si no, nace una del tier elegido.
     */
    private void nacer(RandomSource r) {
        boolean hayFulgurante = estrellas.stream().anyMatch(e -> e.tipo() == TipoAstro.ESTRELLA_FULGURANTE);
        // Tier 0 is the signal to nacerDeTier for a fulgurant star.
        nacerDeTier(r, hayFulgurante ? elegirTier(r) : 0);
    }

    private void nacerDeTier(RandomSource r, int tier) {
        TipoAstro tipo = tier == 0 ? TipoAstro.ESTRELLA_FULGURANTE : elegirTipo(r, tier);
        // Declinación hasta ±60°, repartida de forma pareja sobre la esfera.
        float dec = (float) Math.toDegrees(Math.asin(
                Mth.lerp(r.nextFloat(), -MAX_SEN_DEC, MAX_SEN_DEC)));
        estrellas.add(new EstrellaCielo(siguienteId++, tipo, r.nextFloat() * 360F, dec));
    }

    /**
     * La estrella a quitar, o -1 si no hay. Nunca una en uso, ni una fulgurante si quedan dos o
     * menos. Con {@code soloSobrantes} solo cuentan las de tiers que se pasan del objetivo, y sale
     * la del tier que más sobra.
     */
    private int candidataASalir(long ahora, boolean soloSobrantes) {
        int[] hay = contarPorTier();
        int[] meta = objetivo();
        int mejor = -1;
        int mejorExceso = Integer.MIN_VALUE;
        long fulgurantes = estrellas.stream()
                .filter(e -> e.tipo() == TipoAstro.ESTRELLA_FULGURANTE).count();
        for (int i = 0; i < estrellas.size(); i++) {
            EstrellaCielo e = estrellas.get(i);
            // At two or fewer fulgurants none are removed, so rotation cannot drop below the
            // minimum that asegurarFulgurantes restores.
            if (enUso(e.id(), ahora) || e.tipo() == TipoAstro.ESTRELLA_FULGURANTE && fulgurantes <= 2) {
                continue;
            }
            int t = e.tipo().tier();
            int exceso = t >= 1 && t <= 4 ? hay[t] - meta[t] : 0;
            if (soloSobrantes && exceso <= 0) {
                continue;
            }
            // Gana la primera con la clave más alta.
            int clave = soloSobrantes ? exceso : exceso > 0 ? 1 : 0;
            if (clave > mejorExceso) {
                mejorExceso = clave;
                mejor = i;
            }
        }
        return mejor;
    }

    /**
     * Intercambia estrellas hacia el objetivo del radar: sale una del tier que más sobra y nace
     * una de un tier que falta, hasta {@code maximo} veces.
     */
    private void ajustar(RandomSource r, long ahora, int maximo) {
        // Counts are recomputed each pass because each swap changes them.
        for (int i = 0; i < maximo; i++) {
            int[] hay = contarPorTier();
            int[] meta = objetivo();
            int falta = 0;
            for (int t = 1; t <= 4; t++) {
                if (meta[t] > hay[t]) {
                    falta += meta[t] - hay[t];
                }
            }
            if (falta == 0) {
                return; // ya está el objetivo entero
            }
            int idx = candidataASalir(ahora, true);
            if (idx < 0) {
                return;
            }
            estrellas.remove(idx);
            // The replacement is weighted toward missing tiers, so each swap moves the mix toward
            // the target.
            nacerDeTier(r, elegirTier(r));
        }
    }

    /** Agrega una estrella con un id nuevo y la devuelve. */
    public EstrellaCielo anadir(MinecraftServer servidor, TipoAstro tipo, float ascension, float declinacion) {
        // The caller's coordinates are not limited to ±60°.
        EstrellaCielo e = new EstrellaCielo(siguienteId++, tipo, ascension, declinacion);
        estrellas.add(e);
        cambiado(servidor);
        return e;
    }

    /** Marca un tipo como descubierto. Idempotente. */
    public void descubrir(MinecraftServer servidor, TipoAstro tipo) {
        if (descubiertos.add(tipo)) {
            cambiado(servidor);
        }
    }

    /** Quita una estrella por id y deja su remanente (si no existe, no hace nada). */
    public void deshacer(MinecraftServer servidor, int id) {
        EstrellaCielo e = porId(id);
        if (e == null) {
            return;
        }
        estrellas.remove(e);
        // The remnant keeps the star's id and position. Its time is the current game tick.
        remanentes.add(new Remanente(e.id(), e.tipo(), e.ascension(), e.declinacion(),
                servidor.overworld().getGameTime()));
        cambiado(servidor);
    }

    public void limpiarRemanentes(MinecraftServer servidor) {
        remanentes.clear();
        cambiado(servidor);
    }

    /** Crea un remanente nuevo en esas coordenadas. */
    public Remanente explotar(MinecraftServer servidor, TipoAstro tipo, float ascension, float declinacion) {
        // The remnant takes a new id from the shared counter.
        Remanente x = new Remanente(siguienteId++, tipo, ascension, declinacion, servidor.overworld().getGameTime());
        remanentes.add(x);
        cambiado(servidor);
        return x;
    }

    private void cambiado(MinecraftServer servidor) {
        setDirty();
        // Every change resends the whole sky to all players, not only the difference.
        PacketDistributor.sendToAllPlayers(paquete());
    }

    public void enviarA(ServerPlayer jugador) {
        PacketDistributor.sendToPlayer(jugador, paquete());
    }

    private FirmamentoPayload paquete() {
        // The copies decouple the packet from later changes to these lists.
        return new FirmamentoPayload(
                List.copyOf(estrellas), List.copyOf(descubiertos), List.copyOf(remanentes));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registros) {
        ListTag lista = new ListTag();
        for (EstrellaCielo e : estrellas) {
            // An entry that fails to encode is dropped from the save without error.
            EstrellaCielo.CODEC.encodeStart(NbtOps.INSTANCE, e).result().ifPresent(lista::add);
        }
        tag.put("estrellas", lista);

        ListTag atlas = new ListTag();
        for (TipoAstro t : descubiertos) {
            atlas.add(StringTag.valueOf(t.getSerializedName()));
        }
        tag.put("descubiertos", atlas);

        ListTag restos = new ListTag();
        for (Remanente x : remanentes) {
            Remanente.CODEC.encodeStart(NbtOps.INSTANCE, x).result().ifPresent(restos::add);
        }
        tag.put("remanentes", restos);

        tag.putInt("siguienteId", siguienteId);
        tag.putLong("ultimoNacimiento", ultimoNacimiento);
        tag.putLong("ultimaRotacion", ultimaRotacion);
        tag.putInt("tierRadar", tierRadar);
        tag.putInt("composicion", composicion);
        return tag;
    }

    private static Firmamento cargar(CompoundTag tag, HolderLookup.Provider registros) {
        Firmamento f = new Firmamento();
        for (Tag t : tag.getList("estrellas", Tag.TAG_COMPOUND)) {
            EstrellaCielo.CODEC.parse(NbtOps.INSTANCE, t).result().ifPresent(f.estrellas::add);
        }
        for (Tag t : tag.getList("descubiertos", Tag.TAG_STRING)) {
            // Types are stored by their serialized name and read back through TipoAstro.porId.
            f.descubiertos.add(TipoAstro.porId(t.getAsString()));
        }
        for (Tag t : tag.getList("remanentes", Tag.TAG_COMPOUND)) {
            Remanente.CODEC.parse(NbtOps.INSTANCE, t).result().ifPresent(f.remanentes::add);
        }
        f.siguienteId = tag.getInt("siguienteId");
        f.ultimoNacimiento = tag.getLong("ultimoNacimiento");
        f.ultimaRotacion = tag.getLong("ultimaRotacion");
        // The clamp also turns a missing key, read as 0, into tier 1.
        f.tierRadar = Mth.clamp(tag.getInt("tierRadar"), 1, 4);
        // A missing key reads as 0, which makes tick reapply the composition once.
        f.composicion = tag.getInt("composicion");
        return f;
    }
}
