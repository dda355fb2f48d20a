package com.velnevex.celestech.dron;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animation.RawAnimation;

/**
 * Estado puramente visual del dron: fases del cuerpo, torreta, clip de locomoción,
 * toberas, armas y humo.
 */
public final class VisualDron {

    // ── Motor de estados del cuerpo ─────────────────────────────────────────────────
    // Sale de la velocidad horizontal medida entre ticks (posición actual menos la
    // anterior), suavizada; como la medida oscila, las fases llevan histéresis.

    public static final double PARADO = 0.05;
    public static final double CRUCERO = 0.15;

    public enum Fase { ESTACIONARIO, ACELERANDO, CRUCERO, FRENANDO, GIRO_IZQ, GIRO_DER }

    // Velocidad horizontal, aceleraciones longitudinal y lateral, y giro de yaw por tick.
    public double velH;            // m/t, horizontal
    public float acelLong, acelLat, giroYaw; // m/t² por los ejes, y grados/tick girados

    private static final int TICKS_ACELERAR = 16;  // ticks en ACELERANDO antes de pasar a CRUCERO
    /**
     * Half of MIN_VALUE works as "never happened": subtracting a tick count from it stays far
     * negative without overflowing.
     */
    private static final int NUNCA = Integer.MIN_VALUE / 2;

    private Vec3 velSuave = Vec3.ZERO; // velocidad horizontal suavizada
    public Fase fase = Fase.ESTACIONARIO;
    public int ticksFase;           // ticks desde el último cambio de fase
    public int inicioEstado;        // tickCount del último cambio de estado
    private int ticksGiro;          // ticks seguidos con giro por encima del umbral

    // Ángulos del cuerpo.
    public float cuerpoCabeceo;
    public float cuerpoAlabeo;

    // Giro y elevación de la torreta (anterior y actual), para interpolar al pintar.
    public float giroO, giroN;
    public float elevO, elevN;
    private boolean torretaIniciada;

    // ── Locomoción ──────────────────────────────────────────────────────────────────
    public float ultimoT = Float.NaN;
    public RawAnimation ultimoClip;
    public int tickCambioClip;

    // ── Toberas ─────────────────────────────────────────────────────────────────────
    public final Vector3f[] toberaPos = {new Vector3f(), new Vector3f()};
    public final Vector3f[] toberaDir = {new Vector3f(0, 0, 1), new Vector3f(0, 0, 1)};
    public final int[] toberaTick = {NUNCA, NUNCA};

    // ── Armas ───────────────────────────────────────────────────────────────────────
    public float calor;
    public final int[] disparoTick = {NUNCA, NUNCA};
    public int ultimoDisparo = NUNCA;         // tick del último disparo, para pulsoDisparo
    public int bloqueoTick = NUNCA;
    public final Vector3f[] bocaPos = {new Vector3f(), new Vector3f()};
    public final Vector3f[] bocaDir = {new Vector3f(0, 0, -1), new Vector3f(0, 0, -1)};
    public final int[] bocaTick = {NUNCA, NUNCA};
    public final Vector3f lentePos = new Vector3f();
    public final Vector3f camisaPos = new Vector3f();
    public int lenteTick = NUNCA;
    public int camisaTick = NUNCA;

    // ── Humo ────────────────────────────────────────────────────────────────────────
    public int vaporTick = NUNCA;

    /** Pulso 0..1 tras el último disparo: sube durante un tick y decae en seis. */
    public float pulsoDisparo(float t) {
        // The current time minus a NUNCA tick is hugely positive, so the pulse comes out 0 by
        // clamping, not through the dt < 0 branch.
        float dt = t - ultimoDisparo;
        if (dt < 0) return 0;
        // Example: dt 0.5 gives 0.5, dt 1 gives 1, dt 4 gives 0.5, and dt 7 or more gives 0.
        return dt < 1 ? dt : Mth.clamp(1 - (dt - 1) / 6, 0, 1);
    }

    public void alDisparar(DronCombate d, boolean izq) {
        disparoTick[izq ? 0 : 1] = d.tickCount;
        ultimoDisparo = d.tickCount;
        // Each shot adds 0.25 heat up to 1; cooling takes 0.015 per tick, so a full overheat
        // clears in about 67 ticks.
        calor = Math.min(1, calor + 0.25f);
    }

    public void alCambiarEstado(DronCombate d) {
        inicioEstado = d.tickCount;
        fase = Fase.ESTACIONARIO;
        ticksFase = 0;
        ticksGiro = 0;
    }

    /**
     * Avanza un tick: enfría las armas, copia la torreta, mide la velocidad y la
     * aceleración por ejes y actualiza la fase del cuerpo.
     */
    public void avanzar(DronCombate d) {
        calor = Math.max(0, calor - 0.015f);

        // Se guarda el valor anterior antes de leer el nuevo, para interpolar al pintar.
        giroO = torretaIniciada ? giroN : d.torretaGiro();
        elevO = torretaIniciada ? elevN : d.torretaElev();
        giroN = d.torretaGiro();
        elevN = d.torretaElev();
        torretaIniciada = true;
        Vec3 horizontal = new Vec3(d.getX() - d.xo, 0, d.getZ() - d.zo);
        Vec3 anterior = velSuave;
        // This is an exponential average with weight 0.5, so a sudden stop halves the measured
        // speed each tick.
        velSuave = velSuave.scale(0.5).add(horizontal.scale(0.5));
        velH = velSuave.length();
        Vec3 a = velSuave.subtract(anterior); // m/t²
        float psi = d.getYRot() * Mth.DEG_TO_RAD;
        // This is the forward unit vector for yaw psi; aLat projects onto its perpendicular.
        double delanteX = -Mth.sin(psi), delanteZ = Mth.cos(psi);
        float aLong = (float) (a.x * delanteX + a.z * delanteZ);
        float aLat = (float) (a.x * -delanteZ + a.z * delanteX);
        acelLong = Mth.lerp(0.5f, acelLong, aLong);
        acelLat = Mth.lerp(0.5f, acelLat, aLat);
        // Grados girados en yaw este tick, suavizados.
        giroYaw = Mth.lerp(0.4f, giroYaw, Mth.wrapDegrees(d.getYRot() - d.yRotO));

        // When not flying, the phase is forced to ESTACIONARIO and ticksFase does not advance.
        if (d.estado() != EstadoDron.VUELO) { fase = Fase.ESTACIONARIO; return; }

        ticksFase++;
        // Counts as braking below 0.05 per tick, or when slowing noticeably (acelLong < -0.025)
        // under 0.4 per tick.
        boolean frena = velH < VisualDron.PARADO || acelLong < -0.025f && velH < VisualDron.PARADO * 8;
        switch (fase) {
            case ESTACIONARIO, FRENANDO -> {
                // Solo arranca si se mueve de verdad, y tras unos ticks en la fase.
                if (ticksFase > 6 && (velH > VisualDron.CRUCERO || acelLong > 0.02f && velH > 0.04))
                    cambiar(Fase.ACELERANDO);
            }
            case ACELERANDO -> {
                if (ticksFase > 6 && frena) cambiar(Fase.FRENANDO);
                else if (ticksFase >= TICKS_ACELERAR) cambiar(Fase.CRUCERO);
            }
            case CRUCERO -> {
                // Un giro sostenido entra en el GIRO, pero no a la primera.
                ticksGiro = Math.abs(giroYaw) > 3 ? ticksGiro + 1 : 0;
                if (ticksFase > 6 && frena) cambiar(Fase.FRENANDO);
                else if (ticksGiro >= 4) cambiar(giroYaw < 0 ? Fase.GIRO_IZQ : Fase.GIRO_DER);
            }
            case GIRO_IZQ, GIRO_DER -> {
                // Braking out of a turn ignores the 6-tick minimum that other phases apply.
                if (frena) cambiar(Fase.FRENANDO);
                // Histéresis: entra por 3 y sale por 1.5.
                else if (Math.abs(giroYaw) < 1.5f) cambiar(Fase.CRUCERO);
            }
        }
    }

    /**
     * Both counters are reset, so every phase starts its minimum stay and its turn count from
     * zero.
     */
    private void cambiar(Fase nueva) { fase = nueva; ticksFase = 0; ticksGiro = 0; }
}
