/*
 * Draws the tank block entity through GeckoLib and lights every bone whose name ends in "_brillo"
 * from the tank's fill level and per-face port modes. render resets the per-call state and lets
 * the base class walk the bones. renderRecursively works out brightness, tint and an opaque
 * emissive colour for each bone and stores them in fields. renderCubesOfBone reads those fields to
 * queue machine meshes and to record emissive poses. After the walk, queued meshes are flushed
 * and, outside the shadow pass, the recorded emissives are redrawn additively at full light,
 * followed by the tank contents.
 */
package com.velnevex.celestech.cliente.tanque;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.LucesDatos;
import com.velnevex.celestech.cliente.comun.MallasMaquina;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renderizado del tanque: el modelo GeckoLib, las mallas de {@link MallasMaquina}
 * y, al final, los emisivos aditivos registrados durante el recorrido de huesos,
 * más el contenido del tanque.
 */
public class TanqueRenderer extends GeoBlockRenderer<TanqueBE> {

    /**
     * Multipliers that emisivo applies to each colour channel, picked by whether a shader pack is
     * active.
     */
    private static final float FUERZA_EMISIVA = 0.9F;        // con pack de shaders
    private static final float FUERZA_SIN_PACK = 0.6F;       // sin pack de shaders
    /**
     * RGB tints for port bones in face modes 1, 2 and 3; tinte falls back to BLANCO for any other
     * mode.
     */
    private static final int TINTE_ENTRADA = 0x4FB4FF;
    private static final int TINTE_SALIDA = 0xFF8A1F;
    private static final int TINTE_AMBAS = 0x58E6A8;
    private static final int BLANCO = 0xFFFFFF;
    private static final int NARANJA = 0xFF9A3C;

    /** Emisivo pendiente de dibujar: pose y normal capturadas. */
    private record Emisivo(Matrix4f pose, Matrix3f normal, GeoBone hueso, int color, int @Nullable [] cubos) {}
    /**
     * Filled during the bone walk and emptied by dibujarEmisivos; render also clears it at the
     * start, so records left by an interrupted call never reach a later frame.
     */
    private final List<Emisivo> emisivos = new ArrayList<>();
    /**
     * Opaque emissive colour of the bone in progress, or 0 when it has none; emisivo always sets
     * the alpha byte, so a real colour can never equal the 0 marker.
     */
    private int emisivoActual;
    /** Datos de iluminación del hueso en curso. */
    @Nullable private LucesDatos.Luz luzActual;
    /** Tintes por material del hueso en curso; null = color único. */
    @Nullable private Map<String, Integer> coloresActuales;
    /**
     * Block entity being drawn; it is non-null only inside render, and dibujarEmisivos checks it
     * before asking for its texture.
     */
    @Nullable private TanqueBE actual;
    /**
     * Geometry id built from the tank family; it keys both the LucesDatos light data and the
     * MallasMaquina meshes.
     */
    @Nullable private ResourceLocation geo;
    /**
     * Animation time in seconds that drives the sine pulses in brillo.
     */
    private float tiempo;
    /** En la pasada de sombras no se dibujan emisivos. */
    private boolean sombras;

    public TanqueRenderer() {
        super(new TanqueModel());
    }

    @Override
    public void render(TanqueBE lleno, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Level level = lleno.getLevel();
        // Read once per call so the bone walk and the emissive pass agree on whether this is the
        // shadow pass.
        sombras = CompatShaders.pasadaSombras();
        actual = lleno;
        geo = CelesTech.id("geo/block/" + lleno.familia().id() + ".geo.json");
        // With no level the time is zero, so the pulses stay still instead of failing.
        tiempo = RelojAnimacion.segundos(level == null ? 0L : level.getGameTime(), partialTick);
        emisivos.clear();
        emisivoActual = 0;
        luzActual = null;
        coloresActuales = null;
        // Drops meshes still queued from an earlier call before the walk aims new ones.
        MallasMaquina.descartar();
        MallasMaquina.lejos = false;
        try {
            super.render(lleno, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            // Flushed only after the base walk, because renderCubesOfBone just queues meshes.
            MallasMaquina.vaciar(bufferSource);
            // The shadow pass still draws the normal model but skips emissives and contents.
            if (!sombras) {
                dibujarEmisivos(bufferSource);
                // Contenido del tanque
                ContenidoTanque.dibujar(lleno, partialTick, poseStack, bufferSource, packedLight);
            }
        } finally {
            // Cleared even when rendering throws, so a later bone walk never sees a stale block
            // entity or light.
            actual = null;
            emisivoActual = 0;
            luzActual = null;
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, TanqueBE lleno, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, int colour) {
        String nombre = bone.getName();
        // Only bones with this suffix glow; the else branch zeroes the fields, so no bone inherits
        // another bone's light state.
        if (nombre.endsWith("_brillo")) {
            float b = Mth.clamp(brillo(nombre, lleno), 0.0F, 1.0F);
            int tinte = tinte(nombre, lleno);
            // The raised light and lamp colour go on to the base walk, so the normal model itself
            // brightens with b.
            packedLight = ProgramaLuces.luzPropia(packedLight, b);
            colour = ProgramaLuces.colorLampara(colour, b, tinte);
            luzActual = LucesDatos.de(geo, nombre);
            boolean superficie = luzActual != null && luzActual.superficie();
            // The 0.02 threshold keeps near-dark bones out of the emissive pass. A surface light
            // uses its own colour and scales b by its strength, e.g. b 0.5 with strength 1.6 gives
            // 0.8 before emisivo applies the pack multiplier.
            boolean pack = CompatShaders.packActivo();
            // Emisivo solo con pack de shaders o si la luz es de superficie
            emisivoActual = !sombras && b > 0.02F && (pack || superficie)
                    ? emisivo(superficie ? luzActual.color() : colour,
                        b * (luzActual == null ? 1.0F : luzActual.fuerza()), pack) : 0;
            // Per-material colours exist only for surface lights that list materials, each scaled
            // by the same brightness and strength as the bone colour.
            coloresActuales = null;
            if (emisivoActual != 0 && superficie && !luzActual.materiales().isEmpty()) {
                coloresActuales = new HashMap<>();
                for (var c : luzActual.materiales().entrySet()) {
                    coloresActuales.put(c.getKey(),
                            emisivo(c.getValue(), b * luzActual.fuerza(), pack));
                }
            }
        } else {
            emisivoActual = 0;
            luzActual = null;
            coloresActuales = null;
        }
        super.renderRecursively(poseStack, lleno, bone, renderType, bufferSource,
                buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        if (bone.isHidden()) {
            return;
        }
        // When the model has machine meshes, the bone's mesh is queued with the current pose. Its
        // emissive copy is queued for non-surface lights, or for surface lights that supplied
        // per-material colours.
        if (geo != null && MallasMaquina.tiene(geo)) {
            boolean superficieMalla = luzActual != null && luzActual.superficie();
            MallasMaquina.apuntar(poseStack, geo, bone, packedLight, packedOverlay, colour);
            if (!sombras && emisivoActual != 0 && (!superficieMalla || coloresActuales != null)) {
                // Con luz de superficie se pasan los colores por material
                MallasMaquina.apuntarEmisivo(poseStack, geo, bone, emisivoActual,
                        superficieMalla ? coloresActuales : null);
            }
        }
        // Pose and normal are copied because the stack keeps changing as the walk goes on. A
        // surface light is recorded only when it names cube indices, and only those cubes are
        // redrawn later.
        if (!sombras && actual != null && emisivoActual != 0 && !bone.getCubes().isEmpty()) {
            boolean superficie = luzActual != null && luzActual.superficie();
            if (!superficie || luzActual.cubos() != null) {
                emisivos.add(new Emisivo(new Matrix4f(poseStack.last().pose()),
                        new Matrix3f(poseStack.last().normal()), bone, emisivoActual,
                        superficie ? luzActual.cubos() : null));
            }
        }
        // The regular cubes are drawn in every pass, shadows included.
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    /** Color emisivo opaco: color escalado por la fuerza y el brillo. */
    private static int emisivo(int color, float b, boolean pack) {
        // For 0x4FB4FF at b 1 with a pack, k is 0.9: 79→71, 180→162, 255→229.5 rounded to 230,
        // giving 0xFF47A2E6.
        float k = (pack ? FUERZA_EMISIVA : FUERZA_SIN_PACK) * b;
        int r = Math.round(((color >> 16) & 0xFF) * k);
        int g = Math.round(((color >> 8) & 0xFF) * k);
        int az = Math.round((color & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | az;
    }

    /**
     * Dibuja los emisivos registrados: los huesos completos sobre la textura de la
     * máquina en modo aditivo y los cubos sueltos sobre una textura blanca aditiva.
     */
    private void dibujarEmisivos(MultiBufferSource buffers) {
        if (actual == null) {
            return;
        }
        // A fresh stack whose top entry is overwritten with each recorded pose, so emissives land
        // where their bones were during the walk.
        PoseStack ps = new PoseStack();
        int sinOverlay = OverlayTexture.NO_OVERLAY;
        VertexConsumer vc = null;
        for (Emisivo e : emisivos) {
            if (e.cubos() != null) {
                continue; // cubos sueltos: van en el segundo recorrido
            }
            // A buffer is requested only if a record of this kind exists, and grouping by kind
            // requests each render type at most once per loop.
            if (vc == null) {
                vc = buffers.getBuffer(TiposRender.aditivo(getTextureLocation(actual)));
            }
            ps.last().pose().set(e.pose());
            ps.last().normal().set(e.normal());
            // 0xF000F0 packs full block and sky light, so emissives ignore the surrounding
            // lighting.
            super.renderCubesOfBone(ps, e.hueso(), vc, 0xF000F0, sinOverlay, e.color());
        }
        vc = null;
        for (Emisivo e : emisivos) {
            if (e.cubos() == null) {
                continue; // huesos completos: ya dibujados arriba
            }
            if (vc == null) {
                vc = buffers.getBuffer(TiposRender.aditivo(TiposRender.BLANCO));
            }
            ps.last().pose().set(e.pose());
            ps.last().normal().set(e.normal());
            List<GeoCube> cubos = e.hueso().getCubes();
            for (int i : e.cubos()) {
                // Indices outside the bone's cube list are skipped.
                if (i >= 0 && i < cubos.size()) {
                    // Push and pop keep any transform renderCube applies from leaking into the
                    // next cube.
                    ps.pushPose();
                    renderCube(ps, cubos.get(i), vc, 0xF000F0, sinOverlay, e.color());
                    ps.popPose();
                }
            }
        }
        emisivos.clear();
    }

    /** Brillo emisivo del hueso según las propiedades del tanque. */
    private float brillo(String hueso, TanqueBE be) {
        // Fill fraction from 0 to 1; a capacity of at least 1 prevents division by zero.
        float lleno = Mth.clamp((float) be.tanque().getFluidAmount()
                / Math.max(1, be.tanque().getCapacity()), 0.0F, 1.0F);
        boolean hay = !be.tanque().isEmpty();
        // Puerto de cara: pulso = expulsando, constante = cara conectada,
        // apagado = cara desconectada.
        Direction cara = caraDePuerto(hueso);
        if (cara != null) {
            int modo = be.modoCara(cara);
            // Mode 0 is a disconnected face and stays dark.
            if (modo == 0) {
                return 0.0F;
            }
            boolean saca = be.expulsar() && modo == 2 && hay;
            // Pulses between 0.4 and 1.0 while fluid is pushed out through an output face (mode
            // 2), otherwise a steady 0.85.
            return saca ? 0.7F + 0.3F * Mth.sin(tiempo * 8.0F) : 0.85F;
        }
        return switch (hueso) {
            case "filos_brillo" -> hay ? 1.0F : 0.3F;
            case "pilares_brillo" -> 0.25F + 0.75F * lleno;
            case "anillos_brillo" -> hay ? 0.65F + 0.2F * Mth.sin(tiempo * 2.2F) : 0.15F;
            case "escala_brillo" -> 0.2F + 0.8F * lleno;
            default -> {
                // nivel_N_brillo: se enciende por debajo del nivel de llenado.
                if (hueso.startsWith("nivel_")) {
                    // The digit after "nivel_" is the step: half full gives 0.5 × 8 = 4.0, so
                    // nivel_4 lights (4.0 ≥ 3.999) and nivel_5 does not; an empty tank keeps all
                    // steps at 0.1.
                    int k = hueso.charAt(6) - '0';
                    yield lleno * 8.0F >= (k - 0.001F) && hay ? 1.0F : 0.1F;
                }
                // Unknown glowing bones get 0, which is below the emissive threshold.
                yield 0.0F;
            }
        };
    }

    /** Tinte de los puertos según su modo I/O. */
    private static int tinte(String hueso, TanqueBE be) {
        Direction cara = caraDePuerto(hueso);
        if (cara == null) {
            return BLANCO;
        }
        return switch (be.modoCara(cara)) {
            case 1 -> TINTE_ENTRADA;
            case 2 -> TINTE_SALIDA;
            case 3 -> TINTE_AMBAS;
            default -> BLANCO;
        };
    }

    /**
     * Maps port bone names to faces; null marks a non-port bone, which brillo and tinte treat as a
     * plain light.
     */
    private static @Nullable Direction caraDePuerto(String hueso) {
        return switch (hueso) {
            case "puerto_n_brillo" -> Direction.NORTH;
            case "puerto_s_brillo" -> Direction.SOUTH;
            case "puerto_e_brillo" -> Direction.EAST;
            case "puerto_o_brillo" -> Direction.WEST;
            case "puerto_arriba_brillo" -> Direction.UP;
            case "puerto_abajo_brillo" -> Direction.DOWN;
            default -> null;
        };
    }

    @Override
    public int getViewDistance() {
        // Vanilla block entity view distance in blocks, beyond which this renderer is not drawn.
        return 64;
    }
}
