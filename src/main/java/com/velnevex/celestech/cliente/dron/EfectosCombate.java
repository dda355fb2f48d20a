package com.velnevex.celestech.cliente.dron;

import com.velnevex.celestech.dron.ArmasDron;
import com.velnevex.celestech.dron.BalaDron;
import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.dron.VisualDron;
import com.velnevex.celestech.red.EfectoDronPayload;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Efectos del dron de combate en el cliente: fogonazo y sonido del disparo, bloqueo, vapor de la
 *  camisa con calor alto, estelas de las balas con su zumbido al pasar cerca, y los efectos de
 *  impacto que llegan por red. */
public final class EfectosCombate {

    private static final int NARANJA = 0xFF8A1F;   // proyectil/estela
    private static final int BLANCO = 0xFFE3B8;    // chispazos calientes
    private static final int GRIS = 0x9A9A9A;      // hollín del impacto en bloque
    private static final int CALOR_VAPOR_CADA = 4; // ticks mínimos entre bocanadas de vapor
    private static final float CALOR_VAPOR = 0.6f;

    // contadores de impactos recibidos
    public static int impactos;
    public static int impactosBloque;

    private EfectosCombate() {}

    /** Boca de cada ametralladora en mundo: la posición de la última animación si es de hace 3 ticks
     *  o menos; si no, la calculada a partir de la torreta. */
    static Vec3 boca(DronCombate d, boolean izq) {
        VisualDron v = d.visual;
        int lado = izq ? 0 : 1;
        // The stored animation point is used while it is at most 3 ticks old; older than that, the
        // turret pose is recomputed.
        if (d.tickCount - v.bocaTick[lado] <= 3) return new Vec3(v.bocaPos[lado]);
        return ArmasDron.boca(d, izq, d.torretaGiro(), d.torretaElev());
    }

    /** Dirección del disparo: con muestras recientes de ambas bocas y de la camisa, el eje de la camisa
     *  hacia la media de las bocas; si no, la dirección guardada de esa boca o, en su defecto, la
     *  calculada a partir de la torreta. */
    static Vec3 direccionBoca(DronCombate d, boolean izq) {
        VisualDron v = d.visual;
        // The shared axis is used only when all three samples are fresh; if either barrel or the
        // jacket is stale, each barrel falls back to its own direction.
        if (d.tickCount - v.bocaTick[0] <= 3 && d.tickCount - v.bocaTick[1] <= 3 && d.tickCount - v.camisaTick <= 3) {
            Vec3 medio = new Vec3(v.bocaPos[0]).add(new Vec3(v.bocaPos[1])).scale(0.5);
            Vec3 eje = medio.subtract(new Vec3(v.camisaPos));
            // If the barrels' midpoint lies on the jacket, the axis has no length and cannot be
            // normalised, so the next fallback is used.
            if (eje.lengthSqr() > 1e-8) return eje.normalize();
        }
        int lado = izq ? 0 : 1;
        if (d.tickCount - v.bocaTick[lado] <= 3) return new Vec3(v.bocaDir[lado]);
        return ArmasDron.direccion(d, d.torretaGiro(), d.torretaElev());
    }

    private static final float HAZ = 12.5f; // semiapertura del cono del fogonazo, en grados

    /** Disparo de un cañón: animación, chispas en cono desde la boca y tres capas de sonido. */
    public static void alDisparar(DronCombate d, boolean izq) {
        d.visual.alDisparar(d, izq);
        Vec3 boca = boca(d, izq);
        Vec3 dir = direccionBoca(d, izq);
        RandomSource azar = d.getRandom();
        for (int i = 0; i < 6; i++) {
            // Six sparks with speed 0.22 to 0.52; every third one (i = 0 and 3) is white and the
            // rest are orange.
            Vec3 v = cono(dir, HAZ, azar).scale(0.22 + azar.nextDouble() * 0.30);
            d.level().addParticle(ModParticulas.de(ModParticulas.PIXEL, i % 3 == 0 ? BLANCO : NARANJA, 1.5f),
                    boca.x, boca.y, boca.z, v.x, v.y, v.z);
        }
        // cada capa con ±8% de azar en volumen y tono
        capa(d.level(), boca, ModSonidos.DRON_DISPARO.get(), 2.0f, 1.0f, azar);
        capa(d.level(), boca, ModSonidos.DRON_DISPARO_ZAP.get(), 1.4f, 1.0f, azar);
        capa(d.level(), boca, ModSonidos.DRON_DISPARO_ECO.get(), 1.0f, 0.95f, azar);
    }

    private static void capa(Level nivel, Vec3 pos, SoundEvent sonido, float volumen, float tono, RandomSource azar) {
        // The factor falls between 0.92 and 1.08, e.g. nextFloat 0.75 gives 1.04.
        float azarV = 1f + (azar.nextFloat() * 2f - 1f) * 0.08f;
        float azarT = 1f + (azar.nextFloat() * 2f - 1f) * 0.08f;
        nivel.playLocalSound(pos.x, pos.y, pos.z, sonido, SoundSource.HOSTILE, volumen * azarV, tono * azarT, false);
    }

    /** Bloqueo: marca el tick para la animación y suena el golpe en la posición del dron. */
    public static void alBloquear(DronCombate d) {
        d.visual.bloqueoTick = d.tickCount;
        d.level().playLocalSound(d.getX(), d.getY(), d.getZ(),
                ModSonidos.DRON_BLOQUEO.get(), SoundSource.HOSTILE, 1.6f, 1.0f, false);
    }

    /** Dirección al azar dentro de un cono de semiapertura dada (en grados) alrededor de `eje`; radio con
     *  raíz para repartir uniformemente. yaw = atan2(-x,z), pitch = -atan2(y, hypot(x,z)). */
    private static Vec3 cono(Vec3 eje, float semianguloGrados, RandomSource azar) {
        // Yaw and pitch in the game's own convention, so that directionFromRotation gives the axis
        // back when the offset is zero.
        float yaw = (float) (Mth.atan2(-eje.x, eje.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(eje.y, Math.hypot(eje.x, eje.z)) * Mth.RAD_TO_DEG);
        double a = azar.nextDouble() * Math.PI * 2;
        // The square root spreads points evenly over the cone's disc instead of bunching them at
        // the centre; r runs from 0 to the half-angle.
        double r = Math.sqrt(azar.nextDouble()) * semianguloGrados;
        return Vec3.directionFromRotation(pitch + (float) (Math.sin(a) * r),
                yaw + (float) (Math.cos(a) * r));
    }

    /** Vapor sobre la camisa: con el calor por encima del umbral, muestra reciente de la camisa y como
     *  mucho una bocanada cada CALOR_VAPOR_CADA ticks. */
    static void vapor(DronCombate d) {
        VisualDron v = d.visual;
        // Heat must be above 0.6, the jacket sample no older than 3 ticks, and at least 4 ticks
        // since the last puff.
        if (v.calor <= CALOR_VAPOR || d.tickCount - v.camisaTick > 3 || d.tickCount - v.vaporTick < CALOR_VAPOR_CADA)
            return;
        // Stamped before spawning, so the spacing counts from this puff.
        v.vaporTick = d.tickCount;
        RandomSource azar = d.getRandom();
        d.level().addParticle(ModParticulas.de(ModParticulas.VAPOR, 0xF2F2F2, 0.9f),
                v.camisaPos.x + azar.nextGaussian() * 0.05, v.camisaPos.y + 0.05,
                v.camisaPos.z + azar.nextGaussian() * 0.05,
                azar.nextGaussian() * 0.004, 0.012, azar.nextGaussian() * 0.004);
    }

    /** Estela de la bala entre su posición anterior y la actual; si pasa cerca del jugador, suena el zumbido. */
    public static void tickBala(BalaDron bala) {
        // Bullets on tick 0 leave no trail and make no whizz.
        if (bala.tickCount < 1) return; // el primer tick lo cubre el fogonazo
        Vec3 fin = bala.position();
        Vec3 ini = new Vec3(bala.xo, bala.yo, bala.zo);
        RandomSource azar = bala.level().random;
        // Two or three trail points per tick, at random spots along this tick's path.
        int n = 2 + azar.nextInt(2);
        for (int i = 0; i < n; i++) {
            Vec3 p = ini.lerp(fin, azar.nextDouble());
            bala.level().addParticle(ModParticulas.de(ModParticulas.PIXEL, NARANJA, 0.8f),
                    p.x + azar.nextGaussian() * 0.02, p.y + azar.nextGaussian() * 0.02,
                    p.z + azar.nextGaussian() * 0.02, 0, 0, 0);
        }
        supresion(bala, ini, fin);
    }

    /** Si el tramo de la bala pasa a 1.5 bloques o menos del jugador local, suena un zumbido en el punto
     *  más cercano con tres chispas; solo una vez por bala y nunca para espectadores. */
    private static void supresion(BalaDron bala, Vec3 ini, Vec3 fin) {
        LocalPlayer jugador = Minecraft.getInstance().player;
        if (jugador == null || bala.rozada || jugador.isSpectator()) return;
        AABB caja = jugador.getBoundingBox();
        Vec3 masCerca = null;
        double mejor = Double.MAX_VALUE;
        // Nine evenly spaced points along the path, ends included; the closest is only an
        // estimate, so a long path can pass nearer than it shows.
        for (int i = 0; i <= 8; i++) {
            Vec3 p = ini.lerp(fin, i / 8.0);
            double d = caja.distanceToSqr(p);
            if (d < mejor) { mejor = d; masCerca = p; }
        }
        // Ranges are compared as squares: 2.25 means 1.5 blocks.
        if (masCerca == null || mejor > 1.5 * 1.5) return;
        // The bullet is marked before the pass-through check, so a bullet that hits the box never
        // whizzes later either.
        bala.rozada = true;
        if (mejor <= 1.0E-6) return; // la bala atraviesa la caja del jugador: sin zumbido
        bala.level().playLocalSound(masCerca.x, masCerca.y, masCerca.z,
                ModSonidos.DRON_ZUMBIDO.get(), SoundSource.HOSTILE, 1.2f, 1.4f, false);
        RandomSource azar = bala.level().random;
        for (int i = 0; i < 3; i++) {
            bala.level().addParticle(ModParticulas.de(ModParticulas.PIXEL, i == 0 ? BLANCO : NARANJA, 1.0f),
                    masCerca.x, masCerca.y, masCerca.z,
                    azar.nextGaussian() * 0.06, azar.nextGaussian() * 0.06, azar.nextGaussian() * 0.06);
        }
    }

    /** Efectos enviados por el servidor: 0 impacto en entidad, 1 impacto en bloque, 2 golpe al jugador
     *  local, 3 estallido de chispas. */
    public static void alRecibir(EfectoDronPayload p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel nivel = mc.level;
        if (nivel == null) return;
        RandomSource azar = nivel.random;
        Vec3 pos = p.pos();
        Vec3 dir = p.dir();
        switch (p.tipo()) {
            case 0 -> {
                // These counters only ever go up here; nothing in this class resets them.
                impactos++;
                for (int i = 0; i < 8; i++) {
                    // sin dirección, el cono sale hacia arriba
                    Vec3 base = dir.lengthSqr() > 1.0E-6 ? dir : new Vec3(0, 1, 0);
                    Vec3 v = cono(base, 55f, azar).scale(0.12 + azar.nextDouble() * 0.28);
                    nivel.addParticle(ModParticulas.de(ModParticulas.PIXEL, i % 4 == 0 ? BLANCO : NARANJA, 1.5f),
                            pos.x, pos.y, pos.z, v.x, v.y, v.z);
                }
                nivel.playLocalSound(pos.x, pos.y, pos.z, ModSonidos.DRON_IMPACTO.get(), SoundSource.HOSTILE,
                        1.5f, 0.95f + azar.nextFloat() * 0.1f, false);
            }
            case 1 -> {
                impactosBloque++;
                for (int i = 0; i < 6; i++) {
                    // Here dir is used as is; if it is zero, cono gets yaw and pitch of 0 and the
                    // cone points along +z.
                    Vec3 v = cono(dir, 50f, azar).scale(0.10 + azar.nextDouble() * 0.25);
                    nivel.addParticle(ModParticulas.de(ModParticulas.PIXEL, i % 3 == 0 ? BLANCO : NARANJA, 1.5f),
                            pos.x + dir.x * 0.03, pos.y + dir.y * 0.03, pos.z + dir.z * 0.03, v.x, v.y, v.z);
                }
                // hollín sobre la cara del impacto + un poco de humo
                for (int i = 0; i < 3; i++) {
                    nivel.addParticle(ModParticulas.de(ModParticulas.PIXEL, GRIS, 1.3f),
                            pos.x + dir.x * 0.05 + azar.nextGaussian() * 0.03,
                            pos.y + dir.y * 0.05 + azar.nextGaussian() * 0.03,
                            pos.z + dir.z * 0.05 + azar.nextGaussian() * 0.03,
                            dir.x * 0.01, 0.025 + azar.nextDouble() * 0.02, dir.z * 0.01);
                }
                nivel.addParticle(ModParticulas.de(ModParticulas.VAPOR, 0x8A8A8A, 0.5f),
                        pos.x + dir.x * 0.1, pos.y + dir.y * 0.1, pos.z + dir.z * 0.1, 0, 0.012, 0);
                nivel.playLocalSound(pos.x, pos.y, pos.z, ModSonidos.DRON_IMPACTO_BLOQUE.get(),
                        SoundSource.HOSTILE, 1.2f, 0.9f + azar.nextFloat() * 0.2f, false);
            }
            case 3 -> {
                for (int i = 0; i < 26; i++) {
                    // Vertical spread is cut to 0.8 to flatten the burst a little; the speed is
                    // 0.08 to 0.34.
                    Vec3 v = new Vec3(azar.nextGaussian(), azar.nextGaussian() * 0.8, azar.nextGaussian())
                            .normalize().scale(0.08 + azar.nextDouble() * 0.26);
                    nivel.addParticle(ModParticulas.de(ModParticulas.PIXEL, i % 4 == 0 ? BLANCO : NARANJA, 1.6f),
                            pos.x, pos.y, pos.z, v.x, v.y, v.z);
                }
            }
            case 2 -> {
                // el zumbido suena a 2 bloques de los ojos en dirección al origen del golpe
                GolpeEnJugador.golpe(p.extra() == 1);
                LocalPlayer jugador = mc.player;
                if (jugador != null) {
                    Vec3 hacia = pos.subtract(jugador.getEyePosition());
                    // If the source is at the eyes, there is no direction to normalise, so it
                    // plays at the eyes themselves.
                    Vec3 sitio = hacia.lengthSqr() < 1.0E-6 ? jugador.getEyePosition()
                            : jugador.getEyePosition().add(hacia.normalize().scale(2.0));
                    nivel.playLocalSound(sitio.x, sitio.y, sitio.z,
                            ModSonidos.DRON_ZUMBIDO.get(), SoundSource.HOSTILE, 1.4f, 1.0f, false);
                }
            }
            // Unknown effect types are ignored.
            default -> { }
        }
    }
}
