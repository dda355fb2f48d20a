package com.velnevex.celestech.astro;

import com.velnevex.celestech.registro.ModParticulas;

import java.util.function.DoubleUnaryOperator;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Partículas de los astros: la emisión continua alrededor del núcleo y los
 * efectos del final, distintos para cada tipo.
 */
public final class ParticulasAstro {

    private ParticulasAstro() {}

    /**
     * Igual que {@link #emitir(Level, Vec3, double, TipoAstro, float, float)}
     * con alcance 1.
     */
    public static void emitir(Level nivel, Vec3 centro, double radioNucleo,
                              TipoAstro tipo, float cadencia) {
        emitir(nivel, centro, radioNucleo, tipo, cadencia, 1f);
    }

    /**
     * Emite las partículas de un astro: {@code frenesi} es la probabilidad de
     * emitir en esta llamada y {@code alcance} escala la velocidad con la que
     * salen las partículas.
     */
    public static void emitir(Level nivel, Vec3 centro, double radioNucleo,
                              TipoAstro tipo, float frenesi, float alcance) {
        RandomSource random = nivel.random;
        // The early return comes before any other draw, so a frenesi of 0 or less emits nothing
        // and 1 or more always continues.
        if (random.nextFloat() > frenesi) return;

        // Particle size grows with the core but stays within 0.35 to 1.6; for example, a radius of
        // 0.25 gives 0.6 and a radius of 1 is clamped to 1.6.
        float tam = Mth.clamp((float) radioNucleo * 2.4f, 0.35f, 1.6f);
        // Three independent Gaussians normalized give a direction that is uniform over the sphere,
        // with no bias toward the cube's corners.
        Vec3 dir = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();

        // Tier 5 covers only the black holes and the quasar; they emit accretion disk material and
        // never reach the solar wind below.
        if (tipo.tier() == 5) {
            agujero(nivel, centro, radioNucleo, tipo, tam, random, dir);
            return;
        }

        int color = tipo.color();
        // The packed 0xRRGGBB color is unpacked into channels from 0 to 1 to compare hues, for
        // example 0xFF5A3C gives r=1, g≈0.35, b≈0.24.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        // Strict comparisons: white (0xFFFFFF) is neither warm nor blue because its channels tie.
        boolean calida = r > g && r > b;     // tonos rojizos
        boolean azul = b > r && g > r;       // tonos azulados

        // Las partículas nacen sobre la superficie y se alejan del núcleo.
        Vec3 sup = centro.add(dir.scale(radioNucleo * 1.02));
        double alejamiento = 0.04 + random.nextDouble() * 0.05;
        // The outward speed is between 4% and 9% of the radius per tick, multiplied by alcance.
        Vec3 lejos = dir.scale(radioNucleo * alejamiento * alcance);

        nivel.addParticle(ModParticulas.de(ModParticulas.VIENTO, color, tam * (0.7f + random.nextFloat() * 0.5f)),
                sup.x, sup.y, sup.z, lejos.x, lejos.y, lejos.z);

        // Pulsar y magnetar: solo chorros polares de vez en cuando.
        if (tipo == TipoAstro.PULSAR || tipo == TipoAstro.MAGNETAR) {
            // Pulsars and magnetars leave before the flares and the glow; their only extra is a
            // jet on one call out of three.
            if (random.nextInt(3) == 0) {
                chorro(nivel, centro, radioNucleo, color, tam * 0.7f, random, 0.18 * alcance);
            }
            return;
        }

        // Llamaradas que salen de la superficie con un giro tangencial.
        if ((calida || azul || tipo.tier() >= 3) && random.nextInt(6) == 0) {
            // Crossing with a random vector gives a perpendicular to dir, i.e. tangent to the
            // surface, which adds the spin to the flare.
            Vec3 tang = dir.cross(new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()))
                    .normalize();
            Vec3 impulso = dir.scale(radioNucleo * 0.075 * alcance).add(tang.scale(radioNucleo * 0.045 * alcance));
            // On warm stars the flare is pushed 35% toward orange so it stands out against the
            // reddish core.
            int colorBola = calida ? mezclar(color, 0xFFB060, 0.35f) : color;
            nivel.addParticle(ModParticulas.de(ModParticulas.LLAMARADA, colorBola, tam),
                    sup.x, sup.y, sup.z, impulso.x, impulso.y, impulso.z);
        }

        // Fulgor: chispas quietas a cierta distancia del astro.
        if ((azul || tipo == TipoAstro.ENANA_BLANCA) && random.nextInt(18) == 0) {
            Vec3 chispa = centro.add(dir.scale(radioNucleo * (1.1 + random.nextDouble() * 0.5)));
            nivel.addParticle(ModParticulas.de(ModParticulas.FULGOR, color, tam * 0.9f),
                    chispa.x, chispa.y, chispa.z, 0, 0, 0);
        }
    }

    /**
     * Efectos del final del astro, {@code _orNoFinal} segundos después de
     * empezar; {@code velFuga} es la distancia que recorren las partículas.
     */
    public static void finalTic(Level nivel, Vec3 centro, double radioNucleo,
                                TipoAstro tipo, float _orNoFinal, double velFuga) {
        RandomSource random = nivel.random;
        float dur = DanzaAstro.duracionFinal(tipo);
        // Outside the window [0, dur] nothing is emitted; p therefore always stays between 0 and
        // 1.
        if (_orNoFinal < 0 || _orNoFinal > dur) return;
        float p = _orNoFinal / dur;
        // Same size formula as in emitir, so the ending keeps the scale of the continuous
        // emission.
        float w = Mth.clamp((float) radioNucleo * 2.4f, 0.35f, 1.6f);
        // Velocidad, en bloques por tick, para recorrer velFuga en los segundos dados.
        DoubleUnaryOperator v = fraccion -> velFuga / (fraccion * 20) * 1.6;
        // The 0.051 s window covers a single tick (0.05 s) plus slack for rounding, so the bursts
        // fire only once if the caller advances 0.05 per tick.
        boolean esPrimero = _orNoFinal < 0.051f;

        switch (tipo) {

            // Se apaga despacio: viento cada vez más escaso.
            case ENANA_MARRON -> {
                // The probability drops linearly from 0.6 to 0 as the ending advances.
                if (random.nextFloat() < 0.6f * (1 - p)) {
                    particula(nivel, ModParticulas.VIENTO, 0x6A2A14, w * 0.7f, centro,
                            esfera(random).scale(radioNucleo * 0.5), esfera(random).scale(v.applyAsDouble(6) * 0.3));
                }
            }

            // Se apaga despacio: destellos que caen hacia el núcleo.
            case ENANA_ROJA -> {
                if (random.nextFloat() < 0.7f * (1 - p)) {
                    Vec3 dir = esfera(random);
                    particula(nivel, ModParticulas.FULGOR, 0xBFD8FF, w * 0.5f,
                            centro.add(dir.scale(radioNucleo * 1.6)), Vec3.ZERO,
                            dir.scale(-radioNucleo * 0.05));
                }
            }

            // Llamaradas hacia un lado durante la primera mitad.
            case ESTRELLA_FULGURANTE -> {
                if (p < 0.5f) {
                    for (int i = 0; i < 4; i++) {
                        // The fixed x component of 1 points every flare toward +x, with scatter in
                        // y and z.
                        Vec3 dir = new Vec3(1, 0.4 + random.nextGaussian() * 0.3, random.nextGaussian() * 0.35).normalize();
                        particula(nivel, ModParticulas.LLAMARADA, i % 2 == 0 ? 0xFFB060 : 0xFFF0D0, w, centro,
                                dir.scale(radioNucleo), dir.scale(v.applyAsDouble(1.2)));
                    }
                }
            }

            // Un único estallido de viento en el primer tic.
            case ENANA_NARANJA, ENANA_AMARILLA -> {
                if (esPrimero) {
                    for (int i = 0; i < 160; i++) {
                        Vec3 dir = esfera(random);
                        boolean rapida = random.nextFloat() < 0.4f;
                        particula(nivel, ModParticulas.VIENTO, rapida ? 0xFF6A50 : 0x5FE0C8,
                                w * (rapida ? 1.1f : 0.9f), centro, dir.scale(radioNucleo),
                                dir.scale(v.applyAsDouble(dur) * (rapida ? 1.0 : 0.8)));
                    }
                }
            }

            // Estallido en el primer tic: anillo ecuatorial y dos lóbulos polares.
            case GIGANTE_ROJA -> {
                if (esPrimero) {
                    for (int i = 0; i < 200; i++) {
                        Vec3 dir;
                        // Index modulo 3 splits the 200 particles: about 67 in the ring and the
                        // rest in the lobes.
                        if (i % 3 == 0) {
                            // Un tercio forma el anillo ecuatorial.
                            double ang = random.nextDouble() * Math.PI * 2;
                            dir = new Vec3(Math.cos(ang), random.nextGaussian() * 0.05, Math.sin(ang));
                        } else {
                            Vec3 e = esfera(random);
                            // Shrinks x and z and forces |y| ≥ 0.6 while keeping the sign, so the
                            // direction always falls into one of the two polar cones.
                            dir = new Vec3(e.x * 0.45, Math.copySign(0.6 + Math.abs(e.y) * 0.4, e.y), e.z * 0.45).normalize();
                        }
                        particula(nivel, ModParticulas.VIENTO,
                                i % 3 == 0 ? 0xFF5A3A : (i % 2 == 0 ? 0x6FD8FF : 0xD070FF), w, centro,
                                dir.scale(radioNucleo), dir.scale(v.applyAsDouble(dur)));
                    }
                }
            }

            // Tres pulsos de viento, uno por remesa.
            case VARIABLE_CEFEIDA -> {
                float[] remesas = {0f, 0.9f, 1.8f};
                for (float rem : remesas) {
                    // Each batch fires in the tick whose time falls within [rem, rem+0.051), i.e.
                    // at 0, 0.9 and 1.8 s.
                    if (_orNoFinal >= rem && _orNoFinal < rem + 0.051f) {
                        for (int i = 0; i < 70; i++) {
                            Vec3 dir = esfera(random);
                            particula(nivel, ModParticulas.VIENTO, 0xFFE38A, w * 0.9f, centro,
                                    dir.scale(radioNucleo), dir.scale(v.applyAsDouble(1.8)));
                        }
                    }
                }
            }

            // Ráfagas de llamaradas tres veces por segundo, cada vez más débiles.
            case MAGNETAR -> {
                // The cosine at 3 Hz raised to the 8th power gives narrow peaks three times a
                // second, and (1 - p) fades them as the ending advances.
                float marea = (float) Math.pow(Math.max(0, Math.cos(_orNoFinal * Math.PI * 2 * 3)), 8) * (1 - p);
                if (random.nextFloat() < marea) {
                    for (int i = 0; i < 6; i++) {
                        Vec3 dir = esfera(random);
                        Vec3 t = dir.cross(esfera(random)).normalize();
                        particula(nivel, ModParticulas.LLAMARADA, i % 2 == 0 ? 0xD08CFF : 0xFFE8FF, w, centro,
                                dir.scale(radioNucleo), dir.scale(v.applyAsDouble(1.2) * 0.7)
                                        .add(t.scale(v.applyAsDouble(1.2) * 0.4)));
                    }
                }
            }

            // Estallido de viento y fulgor en el primer tic.
            case ENANA_BLANCA -> {
                if (esPrimero) {
                    for (int i = 0; i < 260; i++) {
                        Vec3 dir = esfera(random);
                        particula(nivel, i % 4 == 0 ? ModParticulas.FULGOR : ModParticulas.VIENTO,
                                i % 3 == 0 ? 0xFFF4C0 : 0xFFFFFF, w, centro,
                                dir.scale(radioNucleo * 0.5), dir.scale(v.applyAsDouble(0.7)));
                    }
                }
            }

            // Estallido azul de viento y llamaradas en el primer tic.
            case ESTRELLA_AZUL -> {
                if (esPrimero) {
                    for (int i = 0; i < 200; i++) {
                        Vec3 dir = esfera(random);
                        particula(nivel, i % 5 == 0 ? ModParticulas.LLAMARADA : ModParticulas.VIENTO,
                                i % 2 == 0 ? 0x6FB8FF : 0xD8ECFF, w, centro,
                                dir.scale(radioNucleo * 0.6), dir.scale(v.applyAsDouble(1.0)));
                    }
                }
            }

            // Destello blanco en el primer tic.
            case SUPERGIGANTE_ROJA -> {
                if (esPrimero) {
                    for (int i = 0; i < 140; i++) {
                        Vec3 dir = esfera(random);
                        particula(nivel, ModParticulas.VIENTO, 0xFFFFFF, w * 0.8f, centro,
                                dir.scale(radioNucleo * 0.4), dir.scale(v.applyAsDouble(0.6)));
                    }
                }
                // Después, una capa anaranjada que se expande.
                if (p < 0.7f && random.nextFloat() < 0.9f) {
                    for (int i = 0; i < 3; i++) {
                        Vec3 dir = esfera(random);
                        particula(nivel, ModParticulas.VIENTO, random.nextBoolean() ? 0xFF5020 : 0xFFA040,
                                w * 1.3f, centro, dir.scale(radioNucleo * (0.5 + p)),
                                dir.scale(v.applyAsDouble(dur) * 0.6));
                    }
                }
            }

            // Chorros polares al principio y estallido en el primer tic.
            case HIPERGIGANTE -> {
                if (p < 0.4f) {
                    for (int i = 0; i < 3; i++) {
                        double eje = random.nextBoolean() ? 1 : -1;
                        Vec3 imp = new Vec3(random.nextGaussian() * 0.02, eje, random.nextGaussian() * 0.02)
                                .scale(v.applyAsDouble(0.4));
                        particula(nivel, ModParticulas.CHORRO, i == 0 ? 0xFFFFFF : 0xC0B0FF, w * 0.8f, centro,
                                new Vec3(0, eje * radioNucleo, 0), imp);
                    }
                }
                if (esPrimero) {
                    for (int i = 0; i < 220; i++) {
                        Vec3 dir = esfera(random);
                        particula(nivel, ModParticulas.VIENTO, i % 2 == 0 ? 0x7FD0FF : 0xFFFFFF, w * 1.1f, centro,
                                dir.scale(radioNucleo * 0.6), dir.scale(v.applyAsDouble(0.9)));
                    }
                }
            }

            // Anillo ecuatorial de fulgor en el primer tic.
            case PULSAR -> {
                if (esPrimero) {
                    for (int i = 0; i < 60; i++) {
                        // Even spacing, not random: 60 points at 6° apart form a regular ring.
                        double ang = i * Math.PI * 2 / 60;
                        Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                        particula(nivel, ModParticulas.FULGOR, 0xB8F4FF, w * 0.5f, centro,
                                dir.scale(radioNucleo), dir.scale(v.applyAsDouble(0.8)));
                    }
                }
            }

            // Agujeros negros: el disco se dispersa (salvo en el estelar), el
            // cuásar lanza chorros y al llegar a {@code fin} hay un destello.
            case AGUJERO_NEGRO_ESTELAR, AGUJERO_NEGRO_SUPERMASIVO, CUASAR -> {
                boolean disco = tipo != TipoAstro.AGUJERO_NEGRO_ESTELAR;
                // The final flash comes at 55% of the ending for the stellar one and at 75% for
                // the others; the disk and the jets also stop there.
                float fin = tipo == TipoAstro.AGUJERO_NEGRO_ESTELAR ? 0.55f : 0.75f;
                if (disco && p < fin && random.nextFloat() < 0.8f) {
                    for (int i = 0; i < 3; i++) {
                        double ang = random.nextDouble() * Math.PI * 2;
                        Vec3 dir = new Vec3(Math.cos(ang), random.nextGaussian() * 0.04, Math.sin(ang));
                        int mat = tipo == TipoAstro.CUASAR ? (random.nextBoolean() ? 0x7FD4FF : 0xC08CFF)
                                : (random.nextBoolean() ? 0xF5B84A : 0xFFD890);
                        particula(nivel, ModParticulas.VIENTO, mat, w, centro, dir.scale(radioNucleo * 2),
                                dir.scale(v.applyAsDouble(dur * 0.8)));
                    }
                }
                // sin(t·20) > 0.3 alternates short intervals with and without a jet, about three
                // cycles per second.
                if (tipo == TipoAstro.CUASAR && p < fin && Math.sin(_orNoFinal * 20) > 0.3) {
                    double eje = random.nextBoolean() ? 1 : -1;
                    particula(nivel, ModParticulas.CHORRO, 0xBFE8FF, w * 0.8f, centro,
                            new Vec3(0, eje * radioNucleo, 0), new Vec3(0, eje * v.applyAsDouble(0.5), 0));
                }
                // A one-tick window, like esPrimero, but placed at dur·fin.
                if (_orNoFinal >= dur * fin && _orNoFinal < dur * fin + 0.051f) {
                    for (int i = 0; i < 120; i++) {
                        Vec3 dir = esfera(random);
                        particula(nivel, ModParticulas.FULGOR, i % 2 == 0 ? 0xFFFFFF : 0xCFE6FF, w * 0.6f, centro,
                                Vec3.ZERO, dir.scale(v.applyAsDouble(0.5)));
                    }
                }
            }
        }
    }

    /** Vector unitario uniforme sobre la esfera. */
    private static Vec3 esfera(RandomSource random) {
        // Three Gaussians are used instead of uniform coordinates so the distribution does not
        // concentrate at the cube's corners.
        return new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
    }

    /** Emite una partícula en {@code centro + desde} con velocidad {@code vel}. */
    private static void particula(Level nivel, DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> tipo,
                                  int color, float w, Vec3 centro, Vec3 desde, Vec3 vel) {
        Vec3 p = centro.add(desde);
        nivel.addParticle(ModParticulas.de(tipo, color, w), p.x, p.y, p.z, vel.x, vel.y, vel.z);
    }

    /**
     * Materia del disco de acreción de un agujero negro; el cuásar además
     * lanza chorros polares.
     */
    private static void agujero(Level nivel, Vec3 centro, double radioNucleo,
                                TipoAstro tipo, float w, RandomSource random, Vec3 dir) {
        // The default palette covers the stellar black hole, the only tier-5 type with no case of
        // its own.
        int[] paleta = switch (tipo) {
            case CUASAR -> new int[] {0x7FD4FF, 0xC08CFF};
            case AGUJERO_NEGRO_SUPERMASIVO -> new int[] {0xF5B84A, 0xFFD890};
            default -> new int[] {0xB98CFF, 0xFF9A50};
        };
        // Dirección casi plana, en el plano del disco.
        Vec3 tang = new Vec3(dir.x, dir.y * 0.12, dir.z).normalize()
                .scale(radioNucleo * (2.0 + random.nextDouble() * 1.3));
        int color = paleta[random.nextInt(paleta.length)];
        // The material starts from the center itself and the velocity carries it outward.
        nivel.addParticle(ModParticulas.de(ModParticulas.MATERIA, color, w * (0.7f + random.nextFloat() * 0.4f)),
                centro.x, centro.y, centro.z, tang.x, tang.y, tang.z);

        if (tipo == TipoAstro.CUASAR && random.nextInt(2) == 0) {
            chorro(nivel, centro, radioNucleo, paleta[random.nextInt(paleta.length)], w * 0.8f, random, 0.3);
        }
    }

    /** Un chorro que sale de uno de los polos del astro, elegido al azar. */
    private static void chorro(Level nivel, Vec3 centro, double radioNucleo,
                               int color, float w, RandomSource random, double vel) {
        double y = random.nextBoolean() ? 1 : -1;
        // The speed scales with radius/0.35 but is never below 0.35; a radius of 0.7 doubles it.
        vel *= Math.max(0.35, radioNucleo / 0.35);  // los astros grandes lanzan el chorro más rápido
        nivel.addParticle(ModParticulas.de(ModParticulas.CHORRO, color, w),
                centro.x + random.nextGaussian() * radioNucleo * 0.06,
                centro.y + y * radioNucleo * 0.95,
                centro.z + random.nextGaussian() * radioNucleo * 0.06,
                random.nextGaussian() * 0.004, y * vel * (0.8 + random.nextDouble() * 0.4), random.nextGaussian() * 0.004);
    }

    /** Mezcla dos colores empaquetados RGB. */
    private static int mezclar(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        // Alpha is dropped: the result always has the upper byte at zero.
        return (r << 16) | (g << 8) | bl;
    }
}
