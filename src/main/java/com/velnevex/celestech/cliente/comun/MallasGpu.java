package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Mallas en la tarjeta gráfica. Los huesos de una máquina que siguen quietos se juntan en búferes
 * que guarda la tarjeta, uno por material, y se dibujan con una llamada por material; los que se
 * mueven siguen por CPU o, con las llamadas encadenadas, se dibujan desde búferes por pieza con su
 * propia matriz. Los materiales de vidrio nunca entran en la tarjeta.
 */
public final class MallasGpu {

    private MallasGpu() {}

    /** Cuántos avisos de depuración se escriben como mucho. */
    private static final int AVISOS = 60;

    /** Qué tanto tiene que seguir igual un hueso antes de juntarlo en la malla. */
    private static final long QUIETO_MS = 1000L;

    /** Qué tanto se espera desde que se botó la malla antes de volver a hacerla. */
    private static final long ESPERA_MS = 2000L;

    /** Qué tanto se guarda una entrada que nadie usa. */
    private static final long OLVIDO_MS = 15000L;

    /** Si un hueso fuera de la malla sigue quieto este rato, la malla se rehace para meterlo. */
    private static final long AMPLIAR_MS = 10000L;

    /** En cuanto cambie más que esto cuenta como que se movió. */
    private static final float TOLERANCIA = 0.0001F;

    /** El máximo de entradas guardadas. */
    private static final int MAX_ENTRADAS = 96;

    /** El máximo de veces que una misma entrada se vuelve a hacer. */
    private static final int MAX_REHECHOS = 6;

    /** El estado de cada hueso: [0..8] rotación por columnas; [9..11] sitio; [12] luz; [13..14] color en dos mitades de 16 bits. */
    private static final int ESTADO = 15;

    /** Una versión de una máquina: su geometría, si se ve de lejos, su luz, si hay pack de shaders y su giro. */
    private record Clave(@Nullable ResourceLocation geo, boolean lejos, int luz, boolean pack, int giro) {}

    /** Un búfer de un material, con sus caras y su textura. */
    private record Lote(RenderType tipo, VertexBuffer bufer, int caras, ResourceLocation textura) {}

    /** La última pose vista de un hueso y desde cuándo no cambia. */
    private static final class Seguimiento {
        final float[] pose = new float[ESTADO];
        long desde;
    }

    /** Lo guardado de una versión de una máquina. */
    private static final class Entrada {
        /** Los huesos metidos en la malla y su pose como era cuando se hizo. */
        final Map<String, float[]> horneados = new HashMap<>();

        /** Cómo va cada hueso visto. */
        final Map<String, Seguimiento> seguimiento = new HashMap<>();

        /** La malla lista; {@code null} si todavía no se hizo o se botó porque algo se movió. */
        @Nullable List<Lote> lotes;

        long usada;

        /** Desde cuándo está sin malla. */
        long libreDesde = Util.getMillis();

        int rehechos;
    }

    /** Las entradas por clave, de la más vieja a la más nueva. */
    private static final Map<Clave, Entrada> ENTRADAS = new LinkedHashMap<>();

    /** Los huesos que se han visto moverse, por geometría. */
    private static final Map<ResourceLocation, Set<String>> MOVILES = new HashMap<>();

    /** Si hay una máquina empezada. */
    private static boolean activa;

    /** Si le toca resolver a la máquina empezada. */
    private static boolean turno;

    /** La generación de {@link MallasMaquina} al empezar; si cambió, no se resuelve. */
    private static int generacion;

    @Nullable private static Entrada actual;
    @Nullable private static Clave claveActual;

    /** Cuántas veces salió cada nombre de hueso en esta máquina. */
    private static final Object2IntOpenHashMap<String> VECES = new Object2IntOpenHashMap<>();
    /** Los nombres fijos de las repeticiones de cada hueso ({@code hueso#1}, {@code hueso#2}...). */
    private static final Map<String, List<String>> REPETIDOS = new HashMap<>();

    /** La matriz de la máquina dada en {@link #empezar}, su inversa y una de paso. */
    private static final Matrix4f RAIZ = new Matrix4f(), RAIZ_INVERSA = new Matrix4f(), TMP = new Matrix4f();
    /** La vista con que se dibuja la malla en {@link #dibujar}. */
    private static final Matrix4f VISTA = new Matrix4f();

    /** Los huesos anotados en {@link #candidato} para esta máquina. */
    private static final List<MallasMaquina.Pieza[]> candPiezas = new ArrayList<>();
    private static final List<String> candHuesos = new ArrayList<>();
    private static final List<float[]> candPoses = new ArrayList<>();
    /** Arrays de pose ya usados, para no pedir memoria cada vez. */
    private static final List<float[]> reserva = new ArrayList<>();
    /** El índice de cada hueso y si puede ir en la tarjeta. */
    private static int[] candIndices = new int[64];
    private static boolean[] candAptos = new boolean[64];
    /** Lo que devuelve {@link #resolver}: qué índices ya se dibujaron. */
    private static boolean[] saltar = new boolean[256];
    private static int candidatos;
    private static long ultimaLimpieza;

    /** Contadores: mallas hechas, mallas botadas y caras dibujadas. */
    public static long hechos, tirados, carasDibujadas;

    /**
     * Si dibujar después o ahora mismo.
     */
    private static boolean diferir;

    /** Si hay una máquina empezada. */
    static boolean activa() {
        return activa;
    }

    /**
     * Empieza una máquina: guarda su matriz y busca o crea su entrada.
     */
    public static void empezar(Matrix4f raiz, @Nullable ResourceLocation geo, boolean lejos, int luz, int giro) {
        RAIZ.set(raiz);
        raiz.invert(RAIZ_INVERSA);
        claveActual = new Clave(geo, lejos, luz, CompatShaders.packActivo(), giro);
        actual = ENTRADAS.get(claveActual);
        if (actual == null) {
            // Sin sitio: se botan las entradas viejas.
            if (ENTRADAS.size() >= MAX_ENTRADAS) limpiar(Util.getMillis(), true);
            actual = new Entrada();
            ENTRADAS.put(claveActual, actual);
        }
        actual.usada = Util.getMillis();
        VECES.clear();
        generacion = MallasMaquina.generacion;
        turno = false;
        candidatos = 0;
        candPiezas.clear();
        candHuesos.clear();
        // The previous frame's pose arrays go back into the pool before the candidate list is
        // emptied; the clones kept in horneados and seguimiento are separate copies, so reusing
        // these arrays does not touch them.
        reserva.addAll(candPoses);
        candPoses.clear();
        activa = true;
    }

    /**
     * Anota un hueso de la máquina con su pose relativa a la raíz, su luz, su color y si puede ir en
     * la tarjeta.
     */
    static void candidato(int indice, ResourceLocation geo, MallasMaquina.Pieza[] piezas, String hueso, Matrix4f pose, int luz, int color, boolean apto) {
        // Los de otra geometría no son de esta máquina.
        if (!geo.equals(claveActual.geo)) return;

        // addTo returns the count before adding, so the first appearance of a name gives 0 and
        // keeps its plain name; the second gives 1 and becomes "hueso#1", so repeated bones keep
        // the same key from frame to frame as long as they appear in the same order.
        int vez = VECES.addTo(hueso, 1);
        if (vez > 0) {
            // La repetición que le toca a cada una queda con un nombre fijo.
            var nombres = REPETIDOS.computeIfAbsent(hueso, k -> new ArrayList<String>());
            while (nombres.size() < vez) nombres.add(hueso + "#" + (nombres.size() + 1));
            hueso = nombres.get(vez - 1);
        }

        // Both parallel arrays grow together and double in size, so candIndices and candAptos
        // always have the same length; the lists grow by themselves.
        if (candidatos == candIndices.length) {
            candIndices = Arrays.copyOf(candIndices, candidatos * 2);
            candAptos = Arrays.copyOf(candAptos, candidatos * 2);
        }
        float[] r = reserva.isEmpty() ? new float[ESTADO] : reserva.remove(reserva.size() - 1);
        // The pose is stored relative to the machine root, so moving or turning the whole machine
        // does not change its bones' state; only movement of a bone within the machine counts as a
        // change.
        RAIZ_INVERSA.mul(pose, TMP);
        r[0] = TMP.m00(); r[1] = TMP.m01(); r[2] = TMP.m02();
        r[3] = TMP.m10(); r[4] = TMP.m11(); r[5] = TMP.m12();
        r[6] = TMP.m20(); r[7] = TMP.m21(); r[8] = TMP.m22();
        r[9] = TMP.m30(); r[10] = TMP.m31(); r[11] = TMP.m32();
        // The color is split into two 16-bit halves because a float holds any integer up to 2^24
        // exactly, but not a full 32-bit ARGB; for 0xFF336699 the halves are 0xFF33 and 0x6699,
        // and escribir and movil join them back with (int) r[13] << 16 | (int) r[14].
        r[12] = luz; r[13] = color >>> 16; r[14] = color & 0xFFFF;
        candIndices[candidatos] = indice;
        candAptos[candidatos] = apto;
        candPiezas.add(piezas);
        candHuesos.add(hueso);
        candPoses.add(r);
        candidatos++;
    }

    /**
     * Marca como no apto el hueso de estas piezas cuando se les dibuja otra pasada encima; se busca
     * solo entre los últimos 4 huesos anotados.
     */
    static void conPasadaEncima(MallasMaquina.Pieza[] piezas) {
        if (lamparas()) return;
        // Only the last four candidates are searched, which assumes the extra pass arrives shortly
        // after the bone was noted; a bone further back keeps its fit flag.
        for (int i = candidatos - 1; i >= 0 && i >= candidatos - 4; i--) {
            if (candPiezas.get(i) == piezas) { candAptos[i] = false; return; }
        }
    }

    private static boolean igual(float[] uno, float[] otro) {
        for (int i = 0; i < ESTADO; i++) if (Math.abs(uno[i] - otro[i]) > TOLERANCIA) return false;
        return true;
    }

    /**
     * Decide qué huesos de la máquina se dibujan desde la tarjeta:
     * <ul>
     *   <li>Si todos los huesos de la malla siguen como cuando se hizo, se dibuja la malla.</li>
     *   <li>Si alguno cambió o falta, la malla se bota y esos huesos quedan como móviles.</li>
     *   <li>Con las llamadas encadenadas, los huesos que no van en la malla se dibujan desde búferes
     *   por pieza.</li>
     * </ul>
     * Devuelve qué índices ya se dibujaron, o {@code null} si no se dibujó nada.
     */
    @Nullable static boolean[] resolver(int apuntes) {
        var e = actual;
        if (!activa || !turno || e == null || generacion != MallasMaquina.generacion) {
            devolverEmisivos();
            return null;
        }
        turno = false;
        long ahora = Util.getMillis();
        var moviles = MOVILES.computeIfAbsent(claveActual.geo, k -> new HashSet<>());
        diferir = encadenado();
        boolean[] sale = null;
        if (e.lotes != null) {
            int coinciden = 0;
            for (int i = 0; i < candidatos; i++) {
                var h = candHuesos.get(i);
                var horneado = e.horneados.get(h);
                if (horneado == null) continue;
                // A baked bone that is unfit this time or whose pose differs by more than
                // TOLERANCIA in any of its 15 values counts as moving for its whole geometry,
                // across every key that shares it.
                if (candAptos[i] && igual(horneado, candPoses.get(i))) coinciden++;
                else moviles.add(h);
            }
            // Equality with the baked count also requires every baked bone to have appeared this
            // frame; if one is missing the count falls short and the mesh is dropped.
            if (coinciden == e.horneados.size()) {
                // Nada de la malla cambió: se dibuja y se marcan sus huesos para saltarlos.
                if (saltar.length < apuntes) saltar = new boolean[Math.max(apuntes, saltar.length * 2)];
                Arrays.fill(saltar, 0, apuntes, false);
                for (int i = 0; i < candidatos; i++) {
                    // This assumes every index is below apuntes; otherwise the write falls outside
                    // the range cleared by fill, or outside the array.
                    if (e.horneados.containsKey(candHuesos.get(i))) saltar[candIndices[i]] = true;
                }
                dibujar(e);
                sale = saltar;
            } else {
                // Los huesos de la malla que no salieron esta vez también cuentan como móviles.
                var vistos = new HashSet<>(candHuesos);
                for (String h : e.horneados.keySet()) if (!vistos.contains(h)) moviles.add(h);
                if (tirados < AVISOS) { CelesTech.LOGGER.debug("MALLAS_GPU tirado {}: coincidían {} de {}; se mueven {}", claveActual, coinciden, e.horneados.size(), moviles); }
                tirar(e, ahora);
            }
        }

        // Se sigue cada hueso; si uno fuera de la malla lleva mucho quieto, la malla se rehace.
        var piezaBlinde = false;
        for (int i = 0; i < candidatos; i++) {
            String h = candHuesos.get(i);
            var s = e.seguimiento.get(h);

            if (s == null) {
                s = new Seguimiento(); s.desde = ahora;
                System.arraycopy(candPoses.get(i), 0, s.pose, 0, ESTADO);
                e.seguimiento.put(h, s);
            } else if (!candAptos[i] || !igual(s.pose, candPoses.get(i))) {
                s.desde = ahora; System.arraycopy(candPoses.get(i), 0, s.pose, 0, ESTADO);
            } else if (e.lotes != null && !e.horneados.containsKey(h) && !moviles.contains(h) && ahora - s.desde > AMPLIAR_MS) {
                piezaBlinde = true;
            }
        }

        // Los huesos que no van en la malla, desde búferes por pieza.
        if (diferir && Interruptores.movilesEnGpu) {
            var proyeccion = RenderSystem.getProjectionMatrix();
            for (int i = 0; i < candidatos; i++) {
                if (!candAptos[i]) continue;
                var h = candHuesos.get(i);
                // Lo que ya se dibujó con la malla no se vuelve a dibujar.
                if (sale != null && e.horneados.containsKey(h)) continue;
                boolean lampara = h.contains("_brillo");
                if (lampara && !lamparas()) continue;
                var r = candPoses.get(i);
                var pose = r;
                if (lampara) {
                    // La lámpara se hace en blanco; su color va en el modulador.
                    pose = r.clone();
                    // Both halves at 0xFFFF give opaque white ARGB, so the buffer key does not
                    // depend on the lamp color and one buffer serves every color, which is applied
                    // through COLOR_MODULATOR.
                    pose[13] = pose[14] = 0xFFFF;
                }
                var lotes = movil(candPiezas.get(i), pose);
                if (lotes == null) continue; // Lleva vidrio.

                float[] colorLampara = lampara ? rgba((int) r[13] << 16 | (int) r[14]) : null;
                var m = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(RAIZ).mul(new Matrix4f(r[0], r[1], r[2], 0, r[3], r[4], r[5], 0, r[6], r[7], r[8], 0, r[9], r[10], r[11], 1));
                var p = new Matrix4f(proyeccion);
                for (Lote l : lotes) {
                    PENDIENTES.computeIfAbsent(l.tipo(), k -> new ArrayList<>()).add(new Pendiente(l.bufer(), m, p, colorLampara));
                    contar(lampara ? 2 : 1, l.caras());
                    carasDibujadas += l.caras();
                    carasMoviles += l.caras();
                }

                if (lampara) {
                    lamparasDibujadas++;
                    // The ACERCAR scale, 1 - 1/4096, is applied after the view matrix, shrinking
                    // the eye-space position toward the camera so the additive glow wins the depth
                    // test against the lamp surface drawn at the same place.
                    var cerca = new Matrix4f().scaling(ACERCAR).mul(m);
                    // El brillo se suma con luz plena.
                    float[] plena = pose.clone();
                    plena[12] = LightTexture.FULL_BRIGHT;
                    var suma = movil(candPiezas.get(i), plena);
                    // If the full-light buffer is not available, the additive pass uses the
                    // buffers with normal light.
                    if (suma == null) suma = lotes;
                    for (var it = EMISIVOS_GPU.iterator(); it.hasNext(); ) {
                        var ep = it.next();
                        // Only glows tied to this candidate's index are used; ones tied to -1 or
                        // another bone stay on the list and go back to the CPU in
                        // devolverEmisivos.
                        if (ep.indice() != i) continue;
                        it.remove(); // Ya encolado, no vuelve por CPU.
                        if (ep.colores() == null) {
                            float[] c = rgba(ep.color());
                            for (var l : suma) {
                                var t = TiposRender.aditivo(l.textura());
                                ADITIVOS.add(t);
                                PENDIENTES.computeIfAbsent(t, k -> new ArrayList<>()).add(new Pendiente(l.bufer(), cerca, p, c));
                                contar(3, l.caras());
                            }
                        } else {
                            var t = TiposRender.aditivo(TiposRender.BLANCO);
                            ADITIVOS.add(t);
                            for (var par : ep.colores().entrySet()) {
                                float[] c = rgba(par.getValue());
                                for (var l : suma) {
                                    // With a color per material, only the buffers whose texture
                                    // belongs to that material are queued, each with its own
                                    // color.
                                    if (MallasMaquina.materialDe(l.textura()).equals(par.getKey())) {
                                        PENDIENTES.computeIfAbsent(t, k -> new ArrayList<>()).add(new Pendiente(l.bufer(), cerca, p, c));
                                        contar(3, l.caras());
                                    }
                                }
                            }
                        }
                    }
                }
                if (sale == null) {
                    if (saltar.length < apuntes) saltar = new boolean[Math.max(apuntes, saltar.length * 2)];
                    Arrays.fill(saltar, 0, apuntes, false);
                    sale = saltar;
                }
                sale[candIndices[i]] = true;
            }
        }
        // Los brillos que no se encolaron van por CPU.
        devolverEmisivos();
        // Passing ahora - ESPERA_MS as the free time makes the wait already satisfied, so the mesh
        // is rebuilt in this same call, including the bone that has been still for a long time.
        if (piezaBlinde && e.rehechos < MAX_REHECHOS) tirar(e, ahora - ESPERA_MS);
        // Sin malla y pasada la espera, se hace.
        if (e.lotes == null && ahora - e.libreDesde >= ESPERA_MS && e.rehechos <= MAX_REHECHOS) hacer(e, moviles, ahora);

        if (ahora - ultimaLimpieza > 5000L) limpiar(ahora, false);
        // Without a shader pack, the queue is drawn at the end of each machine; with a pack
        // active, it waits for dibujarPendientes, which wraps the draws in the Iris phase.
        if (diferir && !CompatShaders.packActivo()) {
            dibujarPendientesEnFase();
            cerrarPendientes();
        }
        return sale;
    }

    public static void miTurno() { turno = activa; }

    /** Suelta la máquina empezada. */
    public static void acabar() {
        devolverEmisivos(); // Los brillos que quedaron sin encolar van por CPU.
        activa = false;
        turno = false;
        actual = null;
    }

    /**
     * Guarda el brillo de unas piezas para dibujarlo desde la tarjeta; {@code false} si tiene que ir
     * por CPU.
     */
    static boolean tomarEmisivo(MallasMaquina.Pieza[] piezas, int color, @Nullable Map<String, Integer> colores, PoseStack.Pose pose) {
        if (!activa || !lamparas()) return false;
        // Se liga al último hueso anotado si es de estas mismas piezas.
        int indice = candidatos > 0 && candPiezas.get(candidatos - 1) == piezas ? candidatos - 1 : -1;
        EMISIVOS_GPU.add(new EmisivoPendiente(piezas, color, colores, new Matrix4f(pose.pose()), new Matrix3f(pose.normal()), indice));
        return true;
    }

    private static void devolverEmisivos() {
        for (var ep : EMISIVOS_GPU) {
            MallasMaquina.emisivoCpu(ep.piezas(), ep.pose(), ep.normal(), ep.color(), ep.colores());
            emisivosDevueltos++;
        }
        EMISIVOS_GPU.clear();
    }

    private static float[] rgba(int argb) {
        // The alpha uses >>> so that a value of 0xFF comes out as 1 and not negative; the channels
        // use & 0xFF after the arithmetic shift.
        return new float[] {(argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f};
    }

    /** Dibuja la malla de la entrada con la vista actual, o la encola si se difiere. */
    private static void dibujar(Entrada e) {
        // The matrix is copied into each Pendiente because VISTA is a shared field that the next
        // machine will overwrite.
        VISTA.set(RenderSystem.getModelViewMatrix()).mul(RAIZ);
        var proyeccion = RenderSystem.getProjectionMatrix();
        if (diferir) {
            for (var l : e.lotes) {
                PENDIENTES.computeIfAbsent(l.tipo(), k -> new ArrayList<>()).add(new Pendiente(l.bufer(), new Matrix4f(VISTA), new Matrix4f(proyeccion), null));
                contar(0, l.caras());
                carasDibujadas += l.caras();
            }
            return;
        }
        for (var l : e.lotes) {
            l.tipo().setupRenderState();
            l.bufer().bind();
            l.bufer().drawWithShader(VISTA, proyeccion, RenderSystem.getShader());
            VertexBuffer.unbind();
            l.tipo().clearRenderState();
            carasDibujadas += l.caras();
        }
    }

    /** Un búfer por pieza: las piezas, su luz, su color y si hay pack de shaders. */
    private record ClaveMovil(MallasMaquina.Pieza[] piezas, int luz, int color, boolean pack) {}

    /** Los búferes de piezas que se mueven. */
    private static final Map<ClaveMovil, List<Lote>> MOVILES_GPU = new HashMap<>();

    /** Cuándo se usó cada búfer de pieza por última vez; pasado {@link #MOVILES_OLVIDAR_MS} sin uso se bota. */
    private static final Map<ClaveMovil, Long> MOVILES_USO = new HashMap<>();
    private static final long MOVILES_OLVIDAR_MS = 30000L;

    /** Las piezas que no pueden ir por la tarjeta porque llevan vidrio. */
    private static final Set<MallasMaquina.Pieza[]> MOVILES_NO = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Contadores: caras dibujadas desde búferes por pieza y búferes hechos. */
    public static long carasMoviles, bufersMoviles;

    /**
     * Los búferes de unas piezas en su sitio local, con la luz y el color de la pose; {@code null} si
     * llevan vidrio.
     */
    @Nullable
    private static List<Lote> movil(MallasMaquina.Pieza[] piezas, float[] pose) {
        if (MOVILES_NO.contains(piezas)) return null;

        // The luz and color values are part of the key, so each combination of light and color
        // gets its own buffer; the buffer has the identity pose, and the placement goes in the
        // matrix when it is drawn.
        int luz = (int) pose[12], color = (int) pose[13] << 16 | (int) pose[14];
        var clave = new ClaveMovil(piezas, luz, color, CompatShaders.packActivo());
        var hechos = MOVILES_GPU.get(clave);
        // The last-use time is recorded before returning, including for a new buffer, so limpiar
        // counts MOVILES_OLVIDAR_MS from here.
        MOVILES_USO.put(clave, Util.getMillis());
        if (hechos != null) return hechos;

        for (var p : piezas) {
            // Pieces with glass are stored by identity in MOVILES_NO and are not checked again
            // until olvidar.
            if (p.textura().getPath().endsWith("/vidrio.png")) { MOVILES_NO.add(piezas); return null; }
        }

        // Pose identidad; la matriz de la pieza se pone al dibujar.
        float[] r = new float[ESTADO];
        r[0] = r[4] = r[8] = 1;
        r[12] = pose[12]; r[13] = pose[13]; r[14] = pose[14];

        var porMaterial = new LinkedHashMap<ResourceLocation, java.util.List<MallasMaquina.Pieza>>();
        for (var p : piezas) porMaterial.computeIfAbsent(p.textura(), k -> new ArrayList<>()).add(p);
        var lotes = new ArrayList<Lote>();
        for (var m : porMaterial.entrySet()) {
            MallasMaquina.registrar(m.getKey());
            int caras = 0;
            try (var bytes = new ByteBufferBuilder(4096)) {
                var b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
                for (var p : m.getValue()) caras += escribir(b, p.datos(), r);
                var malla = b.build();
                // Without vertices build returns null; that material is skipped without a buffer,
                // and continue still closes the ByteBufferBuilder through the try.
                if (malla == null) continue;
                var bufer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                bufer.bind();
                bufer.upload(malla);
                VertexBuffer.unbind();
                lotes.add(new Lote(MallasMaquina.tipo(m.getKey()), bufer, caras, m.getKey()));
            }
        }
        // An empty list is cached as well, so a piece with no vertices is not rebuilt; the caller
        // then queues nothing for it.
        MOVILES_GPU.put(clave, lotes);
        bufersMoviles++;
        return lotes;
    }

    /** Si se está dibujando el mundo; se apaga en {@link #dibujarPendientes}. */
    private static boolean enMundo;

    public static void empiezaMundo() { enMundo = true; }

    /** Si las llamadas se encadenan: con el interruptor puesto y dentro del mundo. */
    static boolean encadenado() { return Interruptores.llamadasEncadenadas && enMundo; }

    /** Un dibujo encolado para más tarde. */
    private record Pendiente(VertexBuffer bufer, Matrix4f vista, Matrix4f proyeccion, @Nullable float[] color) {}

    /**
     * Si las piezas de brillo van por la tarjeta.
     */
    static boolean lamparas() {
        return encadenado() && Interruptores.movilesEnGpu && Interruptores.lamparasEnGpu;
    }

    private record EmisivoPendiente(MallasMaquina.Pieza[] piezas, int color, @Nullable Map<String, Integer> colores, Matrix4f pose, Matrix3f normal, int indice) {}

    /** Los brillos tomados, a la espera de {@link #resolver}. */
    private static final List<EmisivoPendiente> EMISIVOS_GPU = new ArrayList<>();

    /** Los tipos que se dibujan sumando, en la segunda pasada. */
    private static final Set<RenderType> ADITIVOS = new HashSet<>();

    /**
     * Escala que acerca el brillo un poco a la cámara.
     */
    private static final float ACERCAR = 1 - 1 / 4096f;

    /** Contadores: lámparas dibujadas en la tarjeta y brillos devueltos a la CPU. */
    public static long lamparasDibujadas, emisivosDevueltos;

    /** Lo encolado, por tipo de render. */
    private static final Map<RenderType, List<Pendiente>> PENDIENTES = new LinkedHashMap<>();
    /** De paso para los uniformes. */
    private static final float[] M16 = new float[16];
    private static final float[] M9 = new float[9];
    private static final Matrix4f INVERSA = new Matrix4f();
    private static final Matrix3f NORMAL = new Matrix3f();

    /** Contadores: llamadas de dibujo hechas y veces que se preparó un shader para una tanda. */
    public static long llamadasHechas;
    public static long preparacionesEncadenadas;

    /** Las llamadas por clase: 0 malla, 1 pieza que se mueve, 2 lámpara, 3 brillo. */
    public static final long[] llamadasClase = new long[4];

    /** Las caras por clase. */
    public static final long[] carasClase = new long[4];

    /** Las llamadas por pieza según sus caras: hasta 4, 16, 64, 256, y más. */
    public static final long[] llamadasTamano = new long[5];

    private static void contar(int clase, int caras) {
        llamadasClase[clase]++;
        carasClase[clase] += caras;
        // Class 0, the whole mesh, does not count toward the histogram; 17 faces go in slot 2, up
        // to 64.
        if (clase > 0) llamadasTamano[caras <= 4 ? 0 : caras <= 16 ? 1 : caras <= 64 ? 2 : caras <= 256 ? 3 : 4]++;
    }

    /**
     * Dibuja lo encolado al acabar el mundo y cierra los búferes que quedaron por cerrar.
     */
    public static void dibujarPendientes() {
        enMundo = false;
        // enMundo is turned off before the early return so that resolver stops queuing even when
        // there was nothing to draw.
        if (PENDIENTES.isEmpty()) return;
        var fase = IRIS ? FaseIris.ponerBlockEntities() : null;
        try {
            dibujarPendientesEnFase();
        } finally {
            // The phase is restored and the buffers are closed even if drawing throws, so buffers
            // that were dropped do not stay open.
            if (fase != null) FaseIris.devolver(fase);
            cerrarPendientes();
        }
    }

    /**
     * Búferes botados mientras había dibujos encolados; se cierran después de dibujarlos.
     */
    private static final List<VertexBuffer> POR_CERRAR = new ArrayList<>();

    private static void cerrar(VertexBuffer b) {
        // A buffer that was dropped may be waiting in the queue; closing it now would leave the
        // Pendiente pointing to a freed buffer, so it is closed only after the draw.
        if (PENDIENTES.isEmpty()) b.close();
        else POR_CERRAR.add(b);
    }

    private static void cerrarPendientes() {
        for (var b : POR_CERRAR) b.close();
        POR_CERRAR.clear();
    }

    private static final boolean IRIS = ModList.get().isLoaded("iris");

    /** Dibuja lo encolado en dos pasadas, primero lo normal y después lo aditivo, preparando el shader una vez por tipo. */
    private static void dibujarPendientesEnFase() {
        var ventana = Minecraft.getInstance().getWindow();
        for (int pasada = 0; pasada < 2; pasada++) {
            for (var e : PENDIENTES.entrySet()) {
                var lista = e.getValue();
                // The first pass draws only normal types and the second only additive ones, so
                // glows are added on top of what is already drawn.
                if (lista.isEmpty() || ADITIVOS.contains(e.getKey()) != (pasada == 1)) continue;
                var tipo = e.getKey();
                tipo.setupRenderState();
                var shader = RenderSystem.getShader();
                if (shader != null) {
                    var inicial = lista.get(0);
                    // The default uniforms come from the first item; after that, only the per-draw
                    // matrices and the color are updated, with no new setup of the shader.
                    shader.setDefaultUniforms(VertexFormat.Mode.QUADS, inicial.vista(), inicial.proyeccion(), ventana);
                    shader.apply();
                    preparacionesEncadenadas++;
                    // Los uniformes de la normal y la inversa, a mano.
                    var inversa = shader.getUniform("ModelViewMatInverse");
                    var normal = shader.getUniform("NormalMat");
                    for (var p : lista) {
                        if (shader.MODEL_VIEW_MATRIX != null) {
                            shader.MODEL_VIEW_MATRIX.set(p.vista());
                            shader.MODEL_VIEW_MATRIX.upload();
                        }
                        if (inversa != null) {
                            INVERSA.set(p.vista()).invert().get(M16);
                            inversa.set(M16);
                            inversa.upload();
                        }
                        if (normal != null) {
                            // The normal matrix is the inverse transpose of the 3x3 part of the
                            // view, so normals stay perpendicular under non-uniform scale.
                            NORMAL.set(p.vista()).invert().transpose();
                            NORMAL.get(M9);
                            normal.set(M9);
                            normal.upload();
                        }
                        if (shader.COLOR_MODULATOR != null) {
                            var c = p.color();
                            if (c == null) shader.COLOR_MODULATOR.set(1, 1, 1, 1);
                            else shader.COLOR_MODULATOR.set(c[0], c[1], c[2], c[3]);
                            shader.COLOR_MODULATOR.upload();
                        }
                        p.bufer().bind();
                        p.bufer().draw();
                        llamadasHechas++;
                    }
                    VertexBuffer.unbind();
                    shader.clear();
                }
                tipo.clearRenderState();
                // The list is emptied but its key stays in PENDIENTES, so isEmpty does not become
                // true again and cerrar keeps putting buffers in POR_CERRAR until olvidar.
                lista.clear();
            }
        }
    }

    /** Junta en búferes, uno por material, los huesos quietos que aún no están en la malla. */
    private static void hacer(Entrada e, Set<String> moviles, long ahora) {
        var porMaterial = new LinkedHashMap<ResourceLocation, java.util.List<Integer>>();
        for (int i = 0; i < candidatos; i++) {
            var h = candHuesos.get(i);
            var s = e.seguimiento.get(h);
            // Las lámparas van por su lado cuando van por la tarjeta.
            if (lamparas() && h.contains("_brillo")) continue;
            // Bones already baked are skipped, so a rebuild after a drop can gather every still
            // bone again, because tirar clears horneados.
            if (!candAptos[i] || moviles.contains(h) || s == null || ahora - s.desde < QUIETO_MS || e.horneados.containsKey(h)) continue;
            boolean alguna = false;
            for (var p : candPiezas.get(i)) {
                if (p.textura().getPath().endsWith("/vidrio.png")) continue;
                var indices = porMaterial.computeIfAbsent(p.textura(), k -> new ArrayList<>());
                if (indices.isEmpty() || indices.get(indices.size() - 1) != i) indices.add(i);
                alguna = true;
            }
            // The pose is cloned because the candidate arrays return to the pool in the next
            // empezar.
            if (alguna) e.horneados.put(h, candPoses.get(i).clone());
        }
        if (porMaterial.isEmpty()) return;

        var lotes = new ArrayList<Lote>();
        int total = 0;
        try {
            for (var m : porMaterial.entrySet()) {
                var textura = m.getKey();
                MallasMaquina.registrar(textura);
                int caras = 0;
                try (var bytes = new ByteBufferBuilder(65536)) {
                    var b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
                    for (int i : m.getValue()) {
                        for (var p : candPiezas.get(i)) {
                            if (p.textura().equals(textura)) caras += escribir(b, p.datos(), candPoses.get(i));
                        }
                    }
                    var malla = b.build();
                    if (malla == null) continue;
                    var bufer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    bufer.bind();
                    bufer.upload(malla);
                    VertexBuffer.unbind();
                    lotes.add(new Lote(MallasMaquina.tipo(textura), bufer, caras, textura));
                }
                total += caras;
            }
        } catch (RuntimeException ex) {
            CelesTech.LOGGER.error("Mallas en la tarjeta gráfica: no se pudo hacer el búfer de {}", claveActual, ex);
            // On failure the buffers already uploaded are closed and nothing is kept as baked, so
            // the entry does not point to a half-built mesh.
            for (var l : lotes) l.bufer().close();
            e.horneados.clear();
            e.rehechos = MAX_REHECHOS + 1; // Así no se vuelve a intentar.
            return;
        }
        e.lotes = lotes;
        e.rehechos++;
        hechos++;

        if (hechos <= AVISOS && CelesTech.LOGGER.isDebugEnabled()) {
            var sinLuz = new ArrayList<String>();
            var seMueven = new ArrayList<String>();
            var inquietos = new ArrayList<String>();
            for (int i = 0; i < candidatos; i++) {
                var h = candHuesos.get(i);
                if (e.horneados.containsKey(h)) continue;
                var s = e.seguimiento.get(h);
                if (!candAptos[i]) sinLuz.add(h);
                else if (moviles.contains(h)) seMueven.add(h);
                else if (s == null || ahora - s.desde < QUIETO_MS) inquietos.add(h);
            }
            CelesTech.LOGGER.debug("MALLAS_GPU hecho {} con {} huesos de {}, {} materiales y {} caras; fuera: con corte o emitiendo {}, cambiaron {}, cambiando {}", claveActual, e.horneados.size(), candidatos, lotes.size(), total, sinLuz, seMueven, inquietos);
        }
    }

    /** Escribe los vértices de una pieza (9 datos por vértice) con la pose dada; devuelve sus caras. Las normales se reescalan por la escala de la pose. */
    private static int escribir(BufferBuilder b, float[] d, float[] r) {
        // 1 over the length of the first column undoes a uniform scale in the pose; with scale 2
        // the length is 2 and normals are multiplied by 0.5.
        float escala = (float) (1 / Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]));
        int luz = (int) r[12];
        int color = (int) r[13] << 16 | (int) r[14];
        // Alpha keeps its position in the high bits while the RGB channels are multiplied by the
        // ambient occlusion, 0 to 1, of each vertex.
        int alfa = color & 0xFF000000, rojo = color >> 16 & 0xFF, verde = color >> 8 & 0xFF, azul = color & 0xFF;
        for (int i = 0; i < d.length; i += 9) {
            float x = d[i], y = d[i + 1], z = d[i + 2];
            float na = d[i + 5], nb = d[i + 6], nc = d[i + 7], ao = d[i + 8];
            b.addVertex(r[0] * x + r[3] * y + r[6] * z + r[9], r[1] * x + r[4] * y + r[7] * z + r[10], r[2] * x + r[5] * y + r[8] * z + r[11],
                    alfa | (int) (rojo * ao) << 16 | (int) (verde * ao) << 8 | (int) (azul * ao),
                    d[i + 3], d[i + 4], OverlayTexture.NO_OVERLAY, luz,
                    (r[0] * na + r[3] * nb + r[6] * nc) * escala, (r[1] * na + r[4] * nb + r[7] * nc) * escala, (r[2] * na + r[5] * nb + r[8] * nc) * escala);
        }
        // Four vertices of 9 values make one quad, 36 values; a piece with 72 values gives 2
        // faces.
        return d.length / 36;
    }

    /** Bota la malla de la entrada y marca desde cuándo está sin ella. */
    private static void tirar(Entrada e, long libreDesde) {
        if (e.lotes != null) {
            // cerrar delays the close when there are queued draws, because this mesh's buffers may
            // still be in the queue.
            for (var l : e.lotes) cerrar(l.bufer());
            tirados++;
        }
        e.lotes = null;
        e.horneados.clear();
        e.libreDesde = libreDesde;
    }

    /** Bota los búferes por pieza sin uso y las entradas viejas; con {@code hueco}, también las necesarias para hacer sitio. */
    private static void limpiar(long ahora, boolean hueco) {
        ultimaLimpieza = ahora;
        var itM = MOVILES_USO.entrySet().iterator();
        while (itM.hasNext()) {
            var u = itM.next();
            if (ahora - u.getValue() <= MOVILES_OLVIDAR_MS) continue;
            var lotes = MOVILES_GPU.remove(u.getKey());
            if (lotes != null) for (var l : lotes) cerrar(l.bufer());
            itM.remove();
        }
        var it = ENTRADAS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next().getValue();
            if (e == actual) continue;
            // Without hueco only entries unused for more than OLVIDO_MS are dropped; with it, the
            // oldest are also dropped while the map is full.
            if (ahora - e.usada <= OLVIDO_MS && (!hueco || ENTRADAS.size() < MAX_ENTRADAS)) continue;
            tirar(e, ahora);
            it.remove();
        }
    }

    /**
     * Bota todo lo guardado en la tarjeta.
     */
    public static void olvidar() {
        // The queue is emptied before anything is closed, so cerrar and cerrarPendientes close
        // buffers immediately and none are left pending.
        PENDIENTES.clear();
        cerrarPendientes();
        EMISIVOS_GPU.clear();
        for (var l : MOVILES_GPU.values()) for (var x : l) x.bufer().close();
        MOVILES_GPU.clear();
        MOVILES_USO.clear();
        MOVILES_NO.clear();
        for (var e : ENTRADAS.values()) tirar(e, 0);
        ENTRADAS.clear();
        MOVILES.clear();
        acabar();
    }
}
