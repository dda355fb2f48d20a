package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.BrazosFabricacion;
import com.velnevex.celestech.astillero.GuionFabricacion;
import com.velnevex.celestech.astillero.PiezasCohete;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sonidos del astillero en el cliente, derivados del guion de fabricación.
 *
 * <p>Las velocidades se derivan del guion o de la variación de pose entre
 * dos visitas. Los movimientos suenan como bucles cuyo volumen y tono
 * siguen la velocidad; los cambios de estado suenan como eventos sueltos,
 * solo si el reloj avanzó de forma continua desde la visita anterior.
 */
public final class SonidosAstillero {
    private static final double RITMO_VAPOR = 3.0;   // un chasquido cada 3 s de enfriado
    private static final double FIN_VAPOR   = 0.8;   // y ninguno ya dentro de estos
    // Antelación del aviso antes de que la persiana empiece a subir.
    private static final double AVISO       = 0.4;

    /**
     * State is kept per shipyard between ticks; the map type is the one this mod uses for
     * machines.
     */
    private static final Map<AstilleroBE, Estado> ESTADOS = new MapaDeMaquinas<>();

    /** Lo que se recuerda de cada astillero entre visitas. */
    private static final class Estado {
        /** Última visita. NaN si aún no hubo ninguna. */
        double antes = Double.NaN;
        final Map<String, Bucle> bucles = new HashMap<>();
        /**
         * One slot per arm; null until the first visit, which stops that tick from deriving a
         * speed.
         */
        final BrazosFabricacion.Pose[] previa = new BrazosFabricacion.Pose[4];

        boolean carro, tijera, mordaza, pinzas, persSube, persBaja, aviso;

        final boolean[] arcoOn = new boolean[4];
        final boolean[] suelda = new boolean[4];
        final boolean[] sondaOn = new boolean[4];
        final boolean[] garraOn = new boolean[4];
    }

    private SonidosAstillero() {}

    public static void tick(AstilleroBE a, GuionFabricacion g, double t) {
        if (a.getLevel() == null) return;
        Estado e = ESTADOS.computeIfAbsent(a, k -> new Estado());

        // The visit time is saved before anything else so that a jump is also recorded as the new
        // reference.
        double antes = e.antes;
        e.antes = t;
        // Un salto de reloj (pausa, vuelta atrás o hueco largo) no deriva
        // velocidades ni dispara eventos.
        boolean continuo = !Double.isNaN(antes) && t > antes && t - antes <= 2.0;
        double dt = continuo ? (t - antes) : 0.0;

        final double yCasa = 64.0;

        // ── PERSIANA: golpe al empezar a subir o bajar, y aviso antes de subir.
        double vp = g.persiana.velocidad(t);
        boolean sube = vp > 0.1, baja = vp < -0.1;
        // Looks AVISO seconds ahead: the warning fires 0.4 s before the shutter starts to rise.
        boolean aviso = g.persiana.velocidad(t + AVISO) > 0.1;
        if (continuo) {
            final double xCerrada = -78;
            if (sube && !e.persSube)  sonar(a, ModSonidos.ASTILLERO_PERSIANA_SUBE.get(),
                    xCerrada, 100, yCasa, 0.85f, 1f);
            if (baja && !e.persBaja)  sonar(a, ModSonidos.ASTILLERO_PERSIANA_BAJA.get(),
                    xCerrada, 100, yCasa, 0.85f, 1f);
            if (aviso && !e.aviso)    sonar(a, ModSonidos.ASTILLERO_AVISO.get(),
                    xCerrada, 120, yCasa, 0.5f, 1f);
        }
        // Edges are saved even without continuity, so a jump does not leave a pending hit for
        // later.
        e.persSube = sube; e.persBaja = baja; e.aviso = aviso;

        // ── CARRO: arranque, frenada y bucle según su velocidad.
        double xc = g.carroX.en(t);
        double vc = Math.abs(g.carroX.velocidad(t));
        boolean mueveCarro = vc > 1.0;
        if (continuo && mueveCarro && !e.carro)  sonar(a, ModSonidos.ASTILLERO_CARRO_ARRANQUE.get(),
                xc, 74, yCasa, 0.7f, 1f);
        if (continuo && !mueveCarro && e.carro)  sonar(a, ModSonidos.ASTILLERO_CARRO_FRENADA.get(),
                xc, 74, yCasa, 0.75f, 1f);
        e.carro = mueveCarro;
        // Volume saturates at 30 units/s and pitch at 40; with the cart stopped the volume is 0
        // and no channel opens.
        bucle(a, e, "carro", ModSonidos.ASTILLERO_CARRO_BUCLE.get(),
                0.5f * sat(vc / 30.0), 0.85f + 0.35f * sat(vc / 40.0), xc, 74, yCasa);

        // ── TIJERA: suena a media altura de la elevación y golpea al parar.
        double vt = Math.abs(g.elevar.velocidad(t));
        boolean mueveTijera = vt > 1.0;
        // Sounds at half the height the lift has reached, counted from 74.
        double yt = 74.0 + g.elevar.en(t) * 0.5;
        if (continuo && !mueveTijera && e.tijera)
            sonar(a, ModSonidos.ASTILLERO_TIJERA_PARADA.get(), xc, yt, yCasa, 0.7f, 1f);
        e.tijera = mueveTijera;
        bucle(a, e, "tijera", ModSonidos.ASTILLERO_TIJERA_BUCLE.get(),
                0.5f * sat(vt / 25.0), 0.9f + 0.25f * sat(vt / 40.0), xc, yt, yCasa);

        // ── MORDAZA y PINZAS: golpes secos al empezar a moverse.
        double vm = g.mordaza.velocidad(t);
        double vpi = g.pinzas.velocidad(t);
        boolean mueveMordaza = Math.abs(vm) > 2.0, muevePinzas = Math.abs(vpi) > 0.2;
        if (continuo && mueveMordaza && !e.mordaza) sonar(a, ModSonidos.ASTILLERO_MORDAZA.get(),
                xc, 84, yCasa, 0.7f, vm < 0 ? 1f : 0.88f);
        if (continuo && muevePinzas && !e.pinzas)   sonar(a, ModSonidos.ASTILLERO_PINZAS.get(),
                0, g.gancho.en(t), yCasa, 0.8f, vpi > 0 ? 1f : 0.9f);
        e.mordaza = mueveMordaza; e.pinzas = muevePinzas;

        // ── GANCHO y GIRO: bucles según su velocidad.
        double vg = Math.abs(g.gancho.velocidad(t));
        double vgi = Math.abs(g.giro.velocidad(t));
        bucle(a, e, "gancho", ModSonidos.ASTILLERO_GANCHO_BUCLE.get(),
                0.5f * sat(vg / 14.0), 0.9f + 0.25f * sat(vg / 26.0), 0,
                g.gancho.en(t), yCasa);
        bucle(a, e, "giro", ModSonidos.ASTILLERO_GIRO_BUCLE.get(),
                0.45f * sat(vgi / 0.15), 0.85f + 0.3f * sat(vgi / 1.2), 0, 100, yCasa);

        // ── Los cuatro brazos.
        BrazosFabricacion br = BrazosFabricacion.de(g);
        String clave = claveArco(g, t);
        for (int n = 0; n < 4; n++) {
            BrazosFabricacion.Pose p = br.pose(n, t);
            BrazosFabricacion.Pose q = e.previa[n];
            // The pose is saved before comparing so the next visit measures from this one.
            e.previa[n] = p;

            // Suena en la punta si la hay; si no, sobre la base del brazo.
            double[] pu = p.punta();
            double x  = pu != null ? pu[0] : BrazosFabricacion.BASE[n][0];
            double y  = pu != null ? pu[1] : 140;
            double zz = pu != null ? pu[2] : BrazosFabricacion.BASE[n][1];

            // Velocidad derivada de la variación de pose entre visitas.
            double v = 0;
            if (q != null && dt > 0) {
                // 57.2958 turns the base turn from radians to degrees; the other joints are added
                // as they are.
                double giro = Math.abs(p.giroBase() - q.giroBase()) * 57.2958
                        + Math.abs(p.hombro() - q.hombro())
                        + Math.abs(p.codo() - q.codo())
                        + Math.abs(p.muneca() - q.muneca());
                // Whichever is larger counts: carriage at 30 units/s or joints at 100 per second
                // both reach full scale.
                v = Math.max(Math.abs(p.carro() - q.carro()) / dt / 30.0, giro / dt / 100.0);
            }
            float mueve = sat(v);
            bucle(a, e, "servo" + n, ModSonidos.ASTILLERO_BRAZO_SERVO.get(),
                    0.4f * mueve, 0.9f + 0.05f * n + 0.4f * mueve, x, y, zz);

            // Garra por borde con histéresis 0.6/0.4.
            boolean garra = e.garraOn[n] ? p.garra() > 0.4 : p.garra() > 0.6;
            if (continuo && garra != e.garraOn[n])
                sonar(a, ModSonidos.ASTILLERO_GARRA.get(), x, y, zz, 0.65f, garra ? 1f : 0.85f);
            e.garraOn[n] = garra;

            boolean on = p.arco() > 0.5;
            boolean soldando = clave.equals("suelda") || clave.equals("costura");
            // El golpe va al encendido del arco, según la fase en curso.
            if (continuo && on && !e.arcoOn[n]) {
                switch (clave) {
                    case "atornilla" -> sonar(a, ModSonidos.ASTILLERO_ATORNILLADO.get(),
                            x, y, zz, 0.7f, 0.95f + 0.05f * n);
                    case "suelda", "costura" -> {
                        sonar(a, ModSonidos.ASTILLERO_ARCO_ENCENDIDO.get(),
                                x, y, zz, 0.7f, 1f);
                        // Only welding arcs mark suelda, which later gives the arc-off sound and
                        // the crackle loop.
                        e.suelda[n] = true;
                    }
                    default -> sonar(a, ModSonidos.ASTILLERO_PUNTEO.get(),
                            x, y, zz, 0.6f, 0.95f + 0.05f * n);
                }
            }
            // Tras un salto de reloj con el arco ya encendido, el crepitar sigue sin golpe.
            if (!continuo && on && soldando) e.suelda[n] = true;
            // The shut-off sounds only for arcs that had been marked as welding, never for
            // spot-welds or bolting.
            if (continuo && !on && e.arcoOn[n] && e.suelda[n])
                sonar(a, ModSonidos.ASTILLERO_ARCO_APAGADO.get(), x, y, zz, 0.7f, 1f);
            if (!on) e.suelda[n] = false;
            e.arcoOn[n] = on;
            bucle(a, e, "arco" + n, ModSonidos.ASTILLERO_ARCO_BUCLE.get(),
                    e.suelda[n] ? 0.5f * sat(p.arco()) : 0f, 0.95f + 0.1f * sat(p.arco()), x, y, zz);

            // La sonda toca en seco al activarse y zumba mientras mide.
            boolean sonda = p.sonda() > 0.5;
            if (continuo && sonda && !e.sondaOn[n])
                sonar(a, ModSonidos.ASTILLERO_SONDA_TOQUE.get(), x, y, zz, 0.6f, 1f);
            e.sondaOn[n] = sonda;
            bucle(a, e, "sonda" + n, ModSonidos.ASTILLERO_SONDA_BUCLE.get(),
                    0.35f * sat(p.sonda()), 1f, x, y, zz);
        }

        // Phase events compare against antes, which is meaningful only with a continuous clock.
        if (!continuo) return;

        // ── Eventos de fase que empiezan o acaban entre la visita anterior y esta.
        for (GuionFabricacion.Fase f : g.fases) {
            // Half-open window (antes, t], so a boundary never fires twice in two visits in a row.
            boolean empieza = f.t0() > antes && f.t0() <= t;
            boolean acaba   = f.t1() > antes && f.t1() <= t;
            double[] junta = junta(g, f, t);
            switch (f.clave()) {
                case "encaja" -> {
                    if (acaba && junta != null) sonar(a, ModSonidos.ASTILLERO_ENCAJE.get(),
                            junta[0], junta[1], yCasa, 0.85f, 1f);
                }
                case "cierre" -> {
                    if (empieza) sonar(a, ModSonidos.ASTILLERO_CIERRE.get(),
                            0, 150, yCasa, 0.85f, 1f);
                }
                case "enfria" -> {
                    // No puffs in the last FIN_VAPOR seconds of cooling; continue moves on to the
                    // next phase.
                    if (junta == null || t > f.t1() - FIN_VAPOR) continue;
                    // Uno al empezar y otro cada RITMO_VAPOR segundos de enfriado.
                    long k0 = (long) Math.floor((antes - f.t0()) / RITMO_VAPOR);
                    long k1 = (long) Math.floor((t    - f.t0()) / RITMO_VAPOR);
                    // k1 > k0 means a multiple of 3 s was crossed; e.g. antes 2.9 and t 3.1 from
                    // t0 give k0 0 and k1 1.
                    if (empieza || (antes >= f.t0() && k1 > k0))
                        sonar(a, ModSonidos.ASTILLERO_VAPOR.get(), junta[0], junta[1], yCasa,
                                0.6f, 1f);
                }
                default -> {}
            }
        }
    }

    /** Clave de la fase de trabajo con arco que abarca {@code t}, con 0.3 s de margen; vacía si no hay. */
    private static String claveArco(GuionFabricacion g, double t) {
        for (GuionFabricacion.Fase f : g.fases) {
            // The 0.3 s margin keeps the key on through the edges of the phase, where the arc may
            // still be on.
            if (t < f.t0() - 0.3 || t > f.t1() + 0.3) continue;
            switch (f.clave()) {
                case "suelda", "costura", "puntea", "atornilla", "bisagras" -> {
                    return f.clave();
                }
                default -> {}
            }
        }
        return "";
    }

    /** Punto de la junta de la pieza de la fase, o null si la fase no tiene pieza. */
    private static double[] junta(GuionFabricacion g, GuionFabricacion.Fase f, double t) {
        if (f.pieza() < 0) return null;
        PiezasCohete.Pieza p = g.piezas.get(f.pieza());
        // x lies on the negative side, at least 4 units from the axis, using the joint radius for
        // axial pieces and the distance for the rest.
        return new double[] {-Math.max(4, p.axial() ? p.juntaR() : p.distancia()),
                g.yAst(p.juntaY()) + g.dyParte(t)};
    }

    private static float sat(double v) {
        return (float) Mth.clamp(v, 0.0, 1.0);
    }

    private static void sonar(AstilleroBE a, SoundEvent s,
                              double x, double y, double z, float vol, float tono) {
        // x is negated when converting, matching the sign of junta.
        Vec3 w = a.modeloAMundo(-x, y, z);
        a.getLevel().playLocalSound(w.x, w.y, w.z, s, SoundSource.BLOCKS, vol, tono, false);
    }

    private static void bucle(AstilleroBE a, Estado e, String clave,
                              SoundEvent s,
                              float vol, float tono, double x, double y, double z) {
        Vec3 w = a.modeloAMundo(-x, y, z);
        Bucle b = e.bucles.get(clave);
        // A live loop only updates its target; a new one is created if it never existed or already
        // stopped.
        if (b != null && !b.isStopped()) { b.objetivo(vol, tono, w.x, w.y, w.z); return; }
        if (vol < 0.02f) return; // quieto no se abre un canal
        b = new Bucle(a, s);
        b.objetivo(vol, tono, w.x, w.y, w.z);
        e.bucles.put(clave, b);
        Minecraft.getInstance().getSoundManager().play(b);
    }

    /**
     * Sonido en bucle que persigue el volumen y tono objetivo. Si deja de
     * recibir objetivos se apaga, y tras un rato en silencio se detiene.
     */
    private static final class Bucle extends AbstractTickableSoundInstance {
        private final AstilleroBE astillero;
        private float volObj;
        private float tonoObj = 1f;
        private int rancio, callado;

        Bucle(AstilleroBE astillero, SoundEvent sonido) {
            super(sonido, SoundSource.BLOCKS,
                    astillero.getLevel().random);
            this.astillero = astillero;
            this.looping = true;
            this.delay = 0;
            // arranca casi en silencio y sube en rampa hacia el objetivo
            this.volume = 0.001f;
        }

        void objetivo(float vol, float tono, double px, double py, double pz) {
            this.volObj = vol;
            this.tonoObj = tono;
            this.x = px; this.y = py; this.z = pz;
            // Each new target resets the count that leads to shutting off.
            this.rancio = 0;
        }

        /**
         * Allows starting at almost zero volume without the sound manager discarding the instance.
         */
        @Override public boolean canStartSilent() { return true; }

        @Override public void tick() {
            if (astillero.isRemoved()) { stop(); return; }
            // Sin objetivo nuevo durante más de 6 ticks, se apaga.
            rancio++;
            // If the ticks stop feeding targets, the volume aims at 0.
            float vo = rancio > 6 ? 0f : volObj;
            // Each tick covers 30 % of the remaining gap in volume and 25 % in pitch, which avoids
            // jumps.
            this.volume = Mth.lerp(0.3f, volume, vo);
            this.pitch = Mth.lerp(0.25f, pitch, tonoObj);
            // Tras 25 ticks en silencio se libera el canal.
            callado = volume < 0.012f && vo < 0.012f ? callado + 1 : 0;
            if (callado > 25) stop();
        }
    }
}
