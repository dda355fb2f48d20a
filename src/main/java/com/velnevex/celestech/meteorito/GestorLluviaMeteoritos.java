package com.velnevex.celestech.meteorito;

import com.velnevex.celestech.red.EstadoLluviaPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Gestor de la lluvia de meteoritos en vigor, guardado en el Overworld. Conserva inicio, duraci\u00f3n, semilla
 * y las rutas fijadas; el calendario de rutas se recalcula desde la semilla con {@link TrayectoriaBolido}.
 */
public class GestorLluviaMeteoritos extends SavedData {
    private static final String NOMBRE = "celestech_lluvia_meteoritos";

    private boolean activa = false;
    /** true si se lanz\u00f3 a mano: no se corta por la hora del d\u00eda, solo al cumplir su duraci\u00f3n o al detenerla. */
    private boolean manual = false;
    private long inicioTick = 0L;
    private long duracion = 0L;
    /** Tick en que termin\u00f3 de verdad la lluvia (0 mientras sigue). */
    private long finReal = 0L;
    private int semilla = 42;
    /** designadoEn[id] = valor con que se fij\u00f3 la ruta, -1 si libre. */
    private int[] designadoEn = vacio();

    /** Estado recibido en el cliente. */
    private static volatile boolean clienteActiva = false;
    private static volatile long clienteInicioTick = 0L;
    private static volatile long clienteDuracion = 0L;
    private static volatile long clienteFinReal = 0L;
    private static volatile int clienteSemilla = 42;
    private static volatile List<TrayectoriaBolido> clienteCalendario = List.of();

    /** \u00daltimo d\u00eda en que se comprob\u00f3 la probabilidad (evita repetir lluvia dentro de la misma franja). */
    private long ultimoDiaComprobado = -1L;

    private List<TrayectoriaBolido> calendario = List.of();

    /**
     * Builds a fresh designation table of 24 slots, all -1, so every route id 0..23 starts out
     * free; ids outside that range can never be fixed.
     */
    private static int[] vacio() {
        int[] v = new int[24];
        Arrays.fill(v, -1);
        return v;
    }

    // --- API est\u00e1tica ---

    /** Carga/crea el gestor en el DataStorage del Overworld. */
    public static GestorLluviaMeteoritos de(MinecraftServer servidor) {
        return servidor.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(GestorLluviaMeteoritos::new, GestorLluviaMeteoritos::cargar),
                NOMBRE
        );
    }

    public static boolean esLluviaActivaCliente() { return clienteActiva; }
    public static int getSemillaCliente() { return clienteSemilla; }
    public static long inicioCliente() { return clienteInicioTick; }
    public static long finRealCliente() { return clienteFinReal; }
    public static List<TrayectoriaBolido> calendarioCliente() { return clienteCalendario; }

    @Nullable
    public static TrayectoriaBolido bolidoCliente(int id) {
        for (TrayectoriaBolido b : clienteCalendario) if (b.id() == id) return b;
        return null;
    }

    /** Actualiza el estado cliente desde el snapshot del payload (recalcula calendario si cambi\u00f3 la
     *  semilla/duraci\u00f3n/inicio) y refleja las designaciones del servidor en las rutas del cliente. */
    public static void actualizarCliente(boolean activa, long inicioTick, long duracion, long finReal, int semilla, List<Integer> designadoEn) {
        // The calendar is rebuilt only when seed, start or duration change, or it is empty;
        // otherwise the existing route objects are kept, with their earlier designations.
        boolean otro = inicioTick != clienteInicioTick || semilla != clienteSemilla || duracion != clienteDuracion || clienteCalendario.isEmpty();
        clienteActiva = activa;
        clienteInicioTick = inicioTick;
        clienteDuracion = duracion;
        clienteFinReal = finReal;
        clienteSemilla = semilla;
        // A zero or negative duration yields an empty calendar instead of asking TrayectoriaBolido
        // for one.
        if (otro) clienteCalendario = (duracion > 0) ? List.copyOf(TrayectoriaBolido.calendario(semilla, duracion)) : List.of();
        for (TrayectoriaBolido b : clienteCalendario) {
            // Guards against a payload shorter than the calendar; negative values mean free and
            // are skipped.
            if (b.id() < designadoEn.size() && designadoEn.get(b.id()) >= 0) b.designar(designadoEn.get(b.id()));
        }
    }

    // --- Consultas ---

    public boolean estaActiva() { return activa; }
    public long inicioTick() { return inicioTick; }
    public long duracion() { return duracion; }

    public List<TrayectoriaBolido> calendario() { return Collections.unmodifiableList(calendario); }

    @Nullable
    public TrayectoriaBolido bolido(int id) {
        for (TrayectoriaBolido b : calendario) if (b.id() == id) return b;
        return null;
    }

    /** Si la ruta est\u00e1 fijada. */
    public boolean estaFijado(int id) { return id >= 0 && id < designadoEn.length && designadoEn[id] >= 0; }

    /** Fija una ruta. No hace nada si la ruta no existe o ya est\u00e1 fijada. */
    public void designar(MinecraftServer servidor, int id, int t) {
        TrayectoriaBolido b = bolido(id);
        // The first designation wins: once a slot holds a value it is never overwritten until a
        // new shower resets the table.
        if (b == null || estaFijado(id)) return;
        designadoEn[id] = t;
        b.designar(t);
        setDirty();
        sincronizar(servidor);
    }

    // --- Ciclo de vida ---

    /** Activa una lluvia autom\u00e1tica (no manual). */
    public void iniciarLluvia(MinecraftServer servidor, long duracionTicks) { iniciarLluvia(servidor, duracionTicks, false); }

    /** Activa una lluvia con semilla aleatoria. */
    public void iniciarLluvia(MinecraftServer servidor, long duracionTicks, boolean manual) {
        iniciarLluvia(servidor, duracionTicks, manual, new Random().nextInt(1_000_000));
    }

    /** Activa una lluvia con la semilla dada, reinicia las rutas fijadas y avisa a los jugadores del Overworld. */
    public void iniciarLluvia(MinecraftServer servidor, long duracionTicks, boolean manual, int semilla) {
        ServerLevel overworld = servidor.overworld();
        this.activa = true;
        this.manual = manual;
        this.inicioTick = overworld.getGameTime();
        this.duracion = duracionTicks;
        this.finReal = 0L;
        // Every new shower clears all designations; the table must be reset before the new
        // calendar is built so no route inherits an old slot.
        this.designadoEn = vacio();
        this.semilla = semilla;
        this.calendario = TrayectoriaBolido.calendario(semilla, duracionTicks);
        setDirty();
        sincronizar(servidor);
        for (ServerPlayer jugador : overworld.players()) {
            jugador.displayClientMessage(Component.translatable("cielo.celestech.meteoritos.iniciada"), true);
        }
    }

    /** Solo para pruebas: adelanta la lluvia restando ticks a su inicio. */
    public void adelantarParaPruebas(MinecraftServer servidor, long ticks) {
        // Moving the start back brings the end nearer too, since the end is inicioTick + duracion.
        this.inicioTick -= ticks;
        setDirty();
        sincronizar(servidor);
    }

    /** Termina la lluvia y vac\u00eda el calendario en vigor. */
    public void detenerLluvia(MinecraftServer servidor) {
        this.activa = false;
        this.manual = false;
        // finReal stays 0 while active; it is stamped only here and cleared on the next start.
        this.finReal = servidor.overworld().getGameTime();
        // The calendar is emptied but semilla, inicioTick and duracion stay and are still sent, so
        // clients keep the values of the last shower.
        this.calendario = List.of();
        setDirty();
        sincronizar(servidor);
    }

    /**
     * Tick autom\u00e1tico (Overworld): entre las horas 13000 y 14000 comprueba UNA vez por d\u00eda si empieza una
     * lluvia y, si toca, la inicia hasta la hora 23000. Termina al cumplir su duraci\u00f3n o, si es autom\u00e1tica,
     * al salir de la franja nocturna (despu\u00e9s de 23200 o antes de 12000).
     */
    public void tick(MinecraftServer servidor) {
        ServerLevel overworld = servidor.overworld();
        long tiempoJuego = overworld.getGameTime();
        long horaDia = overworld.getDayTime() % 24000L;
        long diaActual = overworld.getDayTime() / 24000L;

        // Iniciar autom\u00e1ticamente (una probabilidad diaria; la semilla va derivada del seed del mundo
        // y el d\u00eda => la elecci\u00f3n es determinista)
        if (horaDia >= 13000L && horaDia <= 14000L && diaActual != ultimoDiaComprobado) {
            // Recorded before the roll so the window between hours 13000 and 14000 checks only
            // once per day, even though it spans about 1000 ticks; it is also saved, so a restart
            // does not roll again.
            ultimoDiaComprobado = diaActual;
            setDirty();
            // Seeding from world seed and day makes the roll repeatable: reloading the same day
            // gives the same outcome, so a reload cannot re-roll for a shower.
            java.util.Random rnd = new java.util.Random(mezclar(overworld.getSeed(), diaActual));
            // The 25% roll still consumes the day when a shower is already active; that day does
            // not get a second chance later.
            if (rnd.nextFloat() < 0.25f && !activa) {
                // Duration runs to hour 23000: starting at 13000 gives 10000 ticks, at 14000 gives
                // 9000.
                iniciarLluvia(servidor, 23000L - horaDia);
            }
        }

        // Terminar: duraci\u00f3n cumplida, y (si es autom\u00e1tica) fuera de la franja nocturna.
        // Una lluvia manual (por comando) NO se corta por la hora: solo acaba al cumplir su duraci\u00f3n.
        if (activa && (tiempoJuego >= inicioTick + duracion || (!manual && (horaDia > 23200L || horaDia < 12000L)))) {
            detenerLluvia(servidor);
        }
    }

    /** Mezcla un long con un d\u00eda (splitmix-like) para derivar una semilla determinista por d\u00eda. */
    private static long mezclar(long semillaMundo, long dia) {
        // Spreads the day bits with a multiply, then xor-shift and multiply steps so that
        // consecutive days give unrelated seeds; overflow wraps silently, as Java long arithmetic
        // does.
        long h = semillaMundo ^ (dia * -7046029254386353131L);
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return h;
    }

    // --- Sincronizaci\u00f3n y persistencia ---

    private List<Integer> designadas() {
        List<Integer> lista = new ArrayList<>();
        for (int d : designadoEn) lista.add(d);
        return lista;
    }

    public void sincronizar(MinecraftServer servidor) {
        PacketDistributor.sendToAllPlayers(new EstadoLluviaPayload(activa, inicioTick, duracion, finReal, semilla, designadas()));
    }

    public void enviarA(ServerPlayer jugador) {
        PacketDistributor.sendToPlayer(jugador, new EstadoLluviaPayload(activa, inicioTick, duracion, finReal, semilla, designadas()));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("activa", activa);
        tag.putBoolean("manual", manual);
        tag.putLong("inicioTick", inicioTick);
        tag.putLong("duracion", duracion);
        tag.putLong("finReal", finReal);
        tag.putInt("semilla", semilla);
        tag.putIntArray("designadoEn", designadoEn);
        tag.putLong("ultimoDia", ultimoDiaComprobado);
        return tag;
    }

    private static GestorLluviaMeteoritos cargar(CompoundTag tag, HolderLookup.Provider provider) {
        GestorLluviaMeteoritos g = new GestorLluviaMeteoritos();
        g.activa = tag.getBoolean("activa");
        g.manual = tag.getBoolean("manual");
        g.inicioTick = tag.getLong("inicioTick");
        g.duracion = tag.getLong("duracion");
        g.finReal = tag.getLong("finReal");
        g.semilla = tag.getInt("semilla");
        int[] guardado = tag.getIntArray("designadoEn");
        // Copies only as many entries as both arrays hold: a shorter saved array leaves the
        // remaining slots at -1, a longer one is cut to 24.
        for (int i = 0; i < g.designadoEn.length && i < guardado.length; i++) g.designadoEn[i] = guardado[i];
        g.ultimoDiaComprobado = tag.getLong("ultimoDia");
        // An inactive shower loads with an empty calendar; a restored one is recomputed from the
        // seed and the saved designations are applied again.
        if (g.activa) {
            g.calendario = TrayectoriaBolido.calendario(g.semilla, g.duracion);
            for (TrayectoriaBolido b : g.calendario) if (g.estaFijado(b.id())) b.designar(g.designadoEn[b.id()]);
        }
        return g;
    }
}
