package com.velnevex.celestech.cliente.fundicion;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.astro.CapaAstro;
import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.cliente.comun.ArmazonEnChunk;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.fundicion.FaseFundicion;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.fundicion.Planetario;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Renderer de la Fundición Estelar: dibuja el modelo, las piezas que mueven los
 * robots, la luz de los crisoles y los efectos de la carcasa del núcleo.
 */
public class FundicionRenderer extends RendererMaquina<FundicionBE> {

    private static final LucesFundicion LUCES = new LucesFundicion();

    /** El modelo, de tipo concreto: de él se lee el momento de la coreografía. */
    private final FundicionModel modelo;

    // Centro de la pinza de cada robot, anotado en el frame.
    private final Vector3f[] centroPinza = new Vector3f[4];
    // Centro de cada crisol ("crisol_N").
    private final Vector3f[] centroCrisol = new Vector3f[4];
    private Vector3f centroEje;
    // Centro del ancla de la estrella, anotado en renderCubesOfBone() con la pose del frame.
    private Vector3f centroAstro;

    // ─── Banco de calibración ──────────────────────────────────────────────────
    // Se activa con -Dcelestech.banco=fundicion y vuelca medidas al registro.
    private static final boolean DEPURAR =
            "fundicion".equals(System.getProperty("celestech.banco"));
    // Centro de un pétalo de cada crisol; solo lo mide el depurador.
    private final Vector3f[] centroPetalo = new Vector3f[4];
    private boolean orbitasDepuradas;
    private float ultimoDepurado = -1;

    /** Si el armazón está asentado en el chunk ({@link ArmazonEnChunk}) en este frame. */
    private boolean armazonEnChunk;
    /** Si el armazón del chunk está en traspaso; mientras dura se inflan sus huesos. */
    private boolean traspaso;

    /** Durante el traspaso se inflan los huesos que forman el armazón horneado. */
    @Override
    protected boolean inflar(GeoBone hueso) {
        // Bones are inflated only during the handover, and only those in the baked set for this
        // geometry.
        return traspaso && ArmazonEnChunk.huesos(GEO).contains(hueso.getName());
    }

    @Override
    public void render(FundicionBE fundicion, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        // Desde el tier 2 el armazón no va horneado en el chunk.
        if (fundicion.getTier() >= 2) {
            // From tier 2 onward, a frame that is already baked is removed from the chunk. Below
            // tier 2 it is baked only when the machine is formed and baking is active.
            if (ArmazonEnChunk.horneada(fundicion, GEO)) ArmazonEnChunk.quitar(fundicion.getBlockPos());
        } else if (fundicion.isFormado() && ArmazonEnChunk.activo && !ArmazonEnChunk.horneada(fundicion, GEO)) {
            ArmazonEnChunk.actualizar(fundicion, GEO, SPRITE, 64f);
        }
        // These flags are set before super.render, because inflar and armazonPropioEnChunk read
        // them during that call.
        armazonEnChunk = ArmazonEnChunk.asentada(fundicion, GEO);
        traspaso = ArmazonEnChunk.enTraspaso(fundicion, GEO);
        // The heat state is refreshed before drawing, because tinteLuz and the crucible glow read
        // it.
        LucesFundicion.actualizarCalor(fundicion);
        super.render(fundicion, partialTick, poseStack, buffers, packedLight, packedOverlay);
    }

    // Geometría y textura del armazón horneado en el chunk.
    private static final ResourceLocation GEO =
            CelesTech.id("geo/block/fundicion_estelar.geo.json");
    private static final ResourceLocation SPRITE = CelesTech.id("block/fundicion_estelar");

    public static void armazon(FundicionBE fundicion) {
        if (fundicion.getTier() >= 2) ArmazonEnChunk.quitar(fundicion.getBlockPos());
        else ArmazonEnChunk.actualizar(fundicion, GEO, SPRITE, 64f);
    }

    public FundicionRenderer(BlockEntityRendererProvider.Context ctx) {
        this(new FundicionModel());
    }

    private FundicionRenderer(FundicionModel modelo) {
        super(modelo);
        this.modelo = modelo;
        addRenderLayer(new CapaAstro<>(this));
    }

    @Override protected ProgramaLuces<FundicionBE> programaLuces() { return LUCES; }

    /** La capa del monitor sale de la pantalla de la fundición. */
    @Override protected PantallaEnMonitor pantallaEnMonitor(FundicionBE fundicion) {
        return FundicionScreen.enMonitor(fundicion);
    }

    // Tras orientar el modelo se desplaza cuatro bloques en z.
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        super.rotateBlock(facing, poseStack);
        // The shift is applied after the rotation, so it runs along the rotated axis. This matches
        // the bounding box, which is centred four blocks behind the front.
        poseStack.translate(0, 0, 4);
    }

    /**
     * Huesos que no son luz, sino puntas con las que se coloca algo: se anota su
     * centro con la matriz con la que GeckoLib los dibuja.
     */
    @Override
    protected void huesoDibujado(GeoBone hueso, Matrix4f pose) {
        String n = hueso.getName();
        if (n.startsWith("robot_") && n.endsWith("_pieza_brillo")) {
            // The digit follows "robot_" at index 6. Any character that is not 0 to 3 gives an
            // index outside the range and is ignored.
            int i = n.charAt(6) - '0';
            if (i >= 0 && i < 4) centroPinza[i] = centro(hueso, pose);
        } else if (n.startsWith("crisol_") && n.length() == 8) {
            // "crisol_N", no "crisol_N_…": solo el hueso entero del crisol, no sus partes.
            int i = n.charAt(7) - '0';
            if (i >= 0 && i < 4) centroCrisol[i] = centro(hueso, pose);
        } else if (n.equals("eje")) {
            centroEje = centro(hueso, pose);
        } else if (DEPURAR && n.startsWith("crisol_") && n.endsWith("_petalo_1")) {
            int i = n.charAt(7) - '0';
            if (i >= 0 && i < 4) centroPetalo[i] = centro(hueso, pose);
        } else if (n.startsWith("escotilla_") && n.endsWith("_elevador")) {
            // The digit follows "escotilla_" at index 10.
            int i = n.charAt(10) - '0';
            if (i >= 0 && i < 4) centroElevador[i] = centro(hueso, pose);
        }
    }
    /** Centro del elevador de cada escotilla: por ahí entra y sale la pieza. */
    private final Vector3f[] centroElevador = new Vector3f[4];

    /** Color de las luces según el hueso: calor de los crisoles, color del astro y balizas. */
    @Override
    protected int tinteLuz(String hueso, FundicionBE fundicion) {
        // The digit after "crisol_" chooses the crucible whose heat tints this light.
        if (hueso.startsWith("crisol_") && hueso.endsWith("_calor_brillo"))
            return LucesFundicion.colorCalor(LucesFundicion.calor(fundicion, hueso.charAt(7) - '0'));
        if (hueso.startsWith("crisol_") && hueso.endsWith("_fundido_brillo"))
            return LucesFundicion.colorCalor(LucesFundicion.calorFundido(fundicion, hueso.charAt(7) - '0'));
        // La carcasa del núcleo toma el color del astro; sin astro, un naranja fijo.
        if (hueso.startsWith("carcasa_") || hueso.equals("cabezal_brillo"))
            return fundicion.astro() != null ? fundicion.astro().color() : 0xFF8A3A;
        if (hueso.equals("cabezal_baliza_brillo")) return 0xFFA21A;
        // Crisol apagado por la coreografía: rojo.
        if (hueso.startsWith("crisol_") && hueso.length() > 7 && CoreografiaFundicion.apagado(fundicion, hueso.charAt(7) - '0'))
            return 0xFF2414;
        return 0xFFFFFF;
    }

    /**
     * Anota el centro del ancla de la estrella con la pose del frame, y las pinzas de
     * los robots, que solo se anotan y no se dibujan aquí.
     */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int color) {
        if (bone.getName().equals("ancla_astro")) {
            centroAstro = poseStack.last().pose().transformPosition(
                    bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f,
                    new Vector3f());
        }
        if (bone.getName().startsWith("robot_") && bone.getName().endsWith("_pieza_brillo")) {
            // A grip bone is only recorded, never drawn by this method. A grip without cubes
            // records nothing and leaves its centre null, so no piece is drawn at it.
            if (!bone.getCubes().isEmpty()) huesoDibujado(bone, poseStack.last().pose());
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, color);
    }

    // ─── Pase 2: la pieza, que no está en el modelo ─────────────────────────────

    @Override
    protected void despuesDeDibujar(FundicionBE fundicion, float partialTick,
                                    PoseStack poseStack, MultiBufferSource buffers) {
        CoreografiaFundicion.Momento mo = modelo.momento;

        if (DEPURAR) depurar(fundicion, mo);

        Minecraft mc = Minecraft.getInstance();
        // Without a level, time stays at 0, which freezes the flicker and the rotation.
        float tiempo = fundicion.getLevel() == null ? 0f
                : RelojAnimacion.segundos(fundicion.getLevel().getGameTime(), partialTick);

        // Lugar de la pieza: 0 ninguno, 1 sobre el elevador, 2 en la pinza, 3 cayendo al crisol.
        for (int i = 0; i < 4; i++) {
            int lugar = mo.lugar[i];
            if (lugar == 0) continue;

            ItemStack stack = mo.sale[i] ? fundicion.crisol(i).salida : fundicion.crisol(i).entrada;
            if (stack.isEmpty()) continue;

            // The item size is in blocks: 0.36 is about 5.8 px.
            Vector3f p; float tam = 0.36f;
            if (lugar == 1 && centroElevador[i] != null) {
                // The piece sits on top of the lift: 0.08125 blocks is 1.3 px above its centre,
                // plus half the item size.
                p = new Vector3f(centroElevador[i]).add(0, 0.08125f + tam / 2f, 0);
            } else if (lugar == 2 && centroPinza[i] != null) {
                p = new Vector3f(centroPinza[i]);
            } else {
                // A slot whose required centre is missing this frame is skipped, not drawn at the
                // origin.
                if (lugar != 3 || centroCrisol[i] == null) continue;
                float caida = CoreografiaFundicion.suave(mo.caida[i]);
                // A fall value of 0 puts the piece 11.9 px above the crucible centre, and a value
                // of 1 puts it 4 px above. Over the same fall the size shrinks from 0.36 to 0.144.
                p = new Vector3f(centroCrisol[i]).add(0f, (11.9f - caida * 7.9f) / 16f, 0f);
                tam *= 1f - 0.6f * caida;                          // encoge mientras cae
            }

            // El ítem se orienta según su posición respecto a la cámara.
            PoseStack ps = new PoseStack();
            ps.translate(p.x, p.y, p.z);
            // Because p is relative to the camera, atan2(-p.x, -p.z) plus pi turns the item about
            // Y so its face points toward the viewer.
            ps.mulPose(Axis.YP.rotation((float) Math.atan2(-p.x, -p.z) + (float) Math.PI));
            ps.scale(tam, tam, tam);
            // 15728880 is the packed full-bright light value, so the item ignores the light level
            // around the machine.
            mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                    15728880, OverlayTexture.NO_OVERLAY, ps, buffers, fundicion.getLevel(), i);
        }

        // ─── La luz de los crisoles ─────────────────────────────────────────────────

        Camera camara = mc.gameRenderer.getMainCamera();
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();
        VertexConsumer luz = TiposRender.luz(buffers);

        for (int i = 0; i < 4; i++) {
            float cal = LucesFundicion.calor(fundicion, i);
            // Below 0.08 of heat, the crucible gives no glow at all.
            if (cal < 0.08f || centroCrisol[i] == null) continue;

            float vivo = LucesFundicion.titileo(cal, tiempo, i);
            float cal2 = cal * cal;
            int color = LucesFundicion.colorCalor(cal);
            // The burn colour is the colour of a heat 0.25 higher, capped at 1, and is used for
            // the bright core and the sparks.
            int quemadura = LucesFundicion.colorCalor(Math.min(1f, cal + 0.25f));
            // This unpacks a 0xRRGGBB integer into channels from 0 to 1.
            float r = (color >> 16 & 0xFF) / 255f, g = (color >> 8 & 0xFF) / 255f, b = (color & 0xFF) / 255f;
            float rN = (quemadura >> 16 & 0xFF) / 255f, gN = (quemadura >> 8 & 0xFF) / 255f, bN = (quemadura & 0xFF) / 255f;
            Vector3f centro = new Vector3f(centroCrisol[i]).add(0, 1.5f / 16f, 0);

            // Resplandor del baño en tres discos.
            Luz.disco(luz, centro, izq, arriba, (0.75f + 1.15f * cal) * vivo, r, g, b, (0.10f + 0.28f * cal2) * cal);
            Luz.disco(luz, centro, izq, arriba, (0.45f + 0.45f * cal) * vivo, r, g, b, 0.42f * cal * vivo);
            Luz.disco(luz, centro, izq, arriba, 0.24f + 0.20f * cal, rN, gN, bN, 0.55f * cal2 * vivo);

            // Columna de calor que sale de la boca del crisol.
            if (cal > 0.3f) {
                Vector3f boca = new Vector3f(centroCrisol[i]).add(0, 8.5f / 16f, 0);
                Vector3f punta = new Vector3f(boca).add(0, 0.5f + 0.9f * cal, 0);
                Vector3f vertical = new Vector3f(0, 1, 0);
                Luz.cinta(luz, boca, punta,
                        Luz.lado(vertical, boca).mul(0.30f * cal),
                        Luz.lado(vertical, punta).mul(0.55f * cal),
                        r, g, b, 0.32f * (cal - 0.3f) * vivo, 0f);
            }

            // Chispas desde la boca, más frecuentes cuanto más caliente.
            if (fundicion.getLevel() != null && cal > 0.45f
                    && fundicion.getLevel().random.nextFloat() < 0.20f * cal2) {
                Vec3 cam = camara.getPosition();
                var azar = fundicion.getLevel().random;
                Vector3f boca = new Vector3f(centroCrisol[i]).add(
                        (azar.nextFloat() - 0.5f) * 0.6f, 8.5f / 16f, (azar.nextFloat() - 0.5f) * 0.6f);
                // The recorded centres are relative to the camera, so adding the camera position
                // gives world coordinates for the particle.
                fundicion.getLevel().addParticle(ModParticulas.de(ModParticulas.CHISPA, quemadura, 0.08f + 0.05f * cal),
                        cam.x + boca.x, cam.y + boca.y, cam.z + boca.z,
                        (azar.nextFloat() - 0.5f) * 0.06f, 0.10f + azar.nextFloat() * 0.12f * cal,
                        (azar.nextFloat() - 0.5f) * 0.06f);
            }
        }

        // Las piezas recién coladas: emergen del crisol girando y brillan.
        for (int i = 0; i < 4; i++) {
            // Only crucibles whose choreography moment marks a fresh cast are drawn here, and only
            // while the output stack is non-empty.
            if (!mo.colada[i] || centroCrisol[i] == null) continue;
            ItemStack salida = fundicion.crisol(i).salida;
            if (salida.isEmpty()) continue;

            // Sube durante un segundo a partir de los 3 s.
            float alza = Mth.clamp((mo.segundos - 3f) / 1f, 0f, 1f);
            Vector3f pos = new Vector3f(centroCrisol[i]).add(0, (4f + 12f * CoreografiaFundicion.suave(alza)) / 16f, 0);
            // The piece turns 120 degrees per second. Crucibles are offset by 90 degrees so they
            // do not turn in step.
            float giro = tiempo * 120f + i * 90;
            PoseStack ps = new PoseStack();
            ps.translate(pos.x, pos.y, pos.z);
            ps.mulPose(Axis.YP.rotationDegrees(giro));
            float tam = 0.30f + 0.30f * CoreografiaFundicion.suave(alza);   // nace pequeña y crece al salir
            ps.scale(tam, tam, tam);
            mc.getItemRenderer().renderStatic(salida, ItemDisplayContext.FIXED,
                    15728880, OverlayTexture.NO_OVERLAY, ps, buffers, fundicion.getLevel(), i);

            float c = mo.calor[i];
            Luz.disco(luz, pos, izq, arriba, 0.55f + 0.4f * c, 1f, 0.5f + 0.45f * c, 0.15f + 0.7f * c, 0.85f * c);
            Luz.disco(luz, pos, izq, arriba, 0.2f, 1f, 0.97f, 0.88f, 0.75f * c);
            if (fundicion.getLevel() != null && c > 0.30f && fundicion.getLevel().random.nextFloat() < 0.5f * c) {
                Vec3 cam = camara.getPosition();
                var r = fundicion.getLevel().random;
                fundicion.getLevel().addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFFC060, 0.12f),
                        cam.x + pos.x, cam.y + pos.y, cam.z + pos.z,
                        (r.nextFloat() - 0.5f) * 0.12f, 0.05f + r.nextFloat() * 0.10f, (r.nextFloat() - 0.5f) * 0.12f);
            }
        }

        // ─── Relámpagos del astro a los crisoles que funden ────────────────────────
        TipoAstro astro = fundicion.astro();
        if (mo.fase == FaseFundicion.FUNDIENDO && astro != null && centroAstro != null) {
            Vector3f punta = new Vector3f(centroAstro);
            int col = astro.color();
            float r = (col >> 16 & 0xFF) / 255f, g = (col >> 8 & 0xFF) / 255f, b = (col & 0xFF) / 255f;
            // Semilla que cambia doce veces por segundo y depende del bloque.
            var azar = new Random((long) (tiempo * 12f) * 31L + fundicion.getBlockPos().hashCode());
            for (int i = 0; i < 4; i++) {
                FundicionBE.Crisol crisol = fundicion.crisol(i);
                // A bolt goes only to a crucible that has a recipe, is not finished, and is in a
                // melting state.
                if (crisol.receta == null || crisol.listo || !crisol.estado.funde() || centroCrisol[i] == null) continue;
                // A speed of 2 gives strength 0.5. Anything at 1 or below is held at 0.25, and 4
                // or more gives full strength.
                float fuerza = Mth.clamp(crisol.velocidad / 4f, 0.25f, 1f);
                Luz.relampago(luz, punta, centroCrisol[i], azar, 7, 0.12f, 0.025f, r, g, b, 0.45f * fuerza);
            }
            // El destello cuando hay llamarada.
            if (fundicion.llamarada()) {
                Luz.disco(luz, punta, izq, arriba, astro.radio() * 0.20f, 1f, 0.75f, 0.40f, 0.40f);
            }
        }

        efectosCarcasa(fundicion, mo, luz, camara);

        // Los centros son de este frame.
        Arrays.fill(centroPinza, null);
        Arrays.fill(centroCrisol, null);
        centroEje = null;
        centroAstro = null;
    }

    // ─── La carcasa: una grieta que asoma y unas piezas que se abren de golpe ───

    /** Apertura de la carcasa la última vez que se dibujó cada máquina. */
    private static final Map<FundicionBE, Float> APERTURA = new MapaDeMaquinas<>();

    /**
     * La grieta luminosa de la carcasa y las partículas al cruzar cada umbral de
     * apertura o cierre.
     */
    private void efectosCarcasa(FundicionBE f, CoreografiaFundicion.Momento mo,
                                        com.mojang.blaze3d.vertex.VertexConsumer luz, Camera camara) {
        // Every carcass effect is anchored to the star anchor recorded this frame. soltar uses
        // centroAstro without a check, so this return also protects it.
        if (centroAstro == null || f.getLevel() == null) return;
        TipoAstro astro = f.astro();
        CoreografiaFundicion.Carcasa cc = mo.carcasa;

        if (cc.grieta > 0.01f && astro != null) {
            int col = astro.color();
            float r = (col >> 16 & 0xFF) / 255f, g = (col >> 8 & 0xFF) / 255f, b = (col & 0xFF) / 255f;
            // Heights use the same 48 px origin as the golpe heights in soltar.
            float y = (38f + cc.sube[0] * 0.5f - 48f) / 16f;
            float mitad = cc.sube[0] / 16f;
            banda(luz, y, 1.625f, mitad / 2f + 0.05f,
                    Mth.lerp(0.6f, r, 1f), Mth.lerp(0.6f, g, 1f), Mth.lerp(0.6f, b, 1f), 0.9f * cc.grieta);
            banda(luz, y, 1.6625f, mitad / 2f + 0.20f,
                    r, g, b, 0.35f * cc.grieta);
        }

        // put returns the opening stored on the previous frame and records the current one in the
        // same step, so every frame updates the map even when it returns early below.
        Float antes = APERTURA.put(f, mo.apertura);
        // Comparing the boxed previous value with the float unboxes it, so this is a numeric
        // comparison. A null means this machine had no stored opening yet, so nothing can have
        // been crossed.
        if (antes == null || antes == mo.apertura) return;           // primer frame o sin cambio
        boolean abre = mo.apertura > antes;
        for (CoreografiaFundicion.Golpe g : CoreografiaFundicion.GOLPES) {
            float corte = abre ? g.abre() : g.cierra();
            // A particle burst fires only on the frame the opening crosses a threshold in the
            // direction of travel. It does not fire again while the opening stays past the
            // threshold, and reversing uses the closing threshold instead.
            if (abre ? antes < corte && mo.apertura >= corte
                     : antes > corte && mo.apertura <= corte) soltar(f, camara, g, astro);
        }
    }

    /** Un anillo de cintas de luz alrededor del astro, a la altura y radio dados. */
    private void banda(com.mojang.blaze3d.vertex.VertexConsumer luz, float y, float radio, float altura,
                               float r, float g, float b, float a) {
        // A vertical width vector makes every ribbon an upright strip of the given height.
        Vector3f izq = new Vector3f(0, altura, 0);
        Vector3f antes = null;
        // There are 49 points and 48 segments. The last point repeats the angle 2π, which closes
        // the ring.
        for (int i = 0; i <= 48; i++) {
            float a0 = i * (float) (Math.PI * 2) / 48f;
            Vector3f p = new Vector3f(centroAstro)
                    .add(Mth.cos(a0) * radio, y, Mth.sin(a0) * radio);
            if (antes != null) Luz.cinta(luz, antes, p, izq, izq, r, g, b, a, a);
            antes = p;
        }
    }

    /** Vapor al abrirse o cerrarse la carcasa y, en los golpes fuertes, también chispas. */
    private void soltar(FundicionBE f, Camera camara, CoreografiaFundicion.Golpe g,
                                @Nullable TipoAstro astro) {
        Vec3 cam = camara.getPosition();
        RandomSource azar = f.getLevel().random;
        float y = (g.y() - 48f) / 16f;
        float radio = g.radio() / 16f;

        // A strong golpe releases 30 puffs of vapour and a weak one 12, spread around the circle
        // of the golpe's radius.
        int vapor = g.fuerte() ? 30 : 12;
        for (int i = 0; i < vapor; i++) {
            float a0 = azar.nextFloat() * (float) (Math.PI * 2);
            float coseno = Mth.cos(a0), seno = Mth.sin(a0);
            float lento = (g.fuerte() ? 0.07f : 0.04f) * (0.5f + azar.nextFloat());
            f.getLevel().addParticle(ModParticulas.de(ModParticulas.VAPOR, 0xD6DADF, 0.6f + azar.nextFloat() * 0.7f),
                    cam.x + centroAstro.x + coseno * radio, cam.y + centroAstro.y + y,
                    cam.z + centroAstro.z + seno * radio,
                    coseno * lento, 0.008f + azar.nextFloat() * 0.02f,
                    seno * lento);
        }

        if (!g.fuerte()) return;
        // Chispas alternando el color del astro y un naranja fijo.
        int chispa = astro != null ? astro.color() : 0xFFC060;
        // Even-numbered sparks take the star colour and odd-numbered ones a fixed orange. With no
        // star, all sixteen are orange.
        for (int i = 0; i < 16; i++) {
            float a0 = azar.nextFloat() * (float) (Math.PI * 2);
            float coseno = Mth.cos(a0), seno = Mth.sin(a0);
            float lento = 0.08f + azar.nextFloat() * 0.10f;
            f.getLevel().addParticle(ModParticulas.de(ModParticulas.CHISPA, i % 2 == 0 ? chispa : 0xFFC060, 0.10f),
                    cam.x + centroAstro.x + coseno * radio, cam.y + centroAstro.y + y,
                    cam.z + centroAstro.z + seno * radio,
                    coseno * lento, 0.04f + azar.nextFloat() * 0.08f, seno * lento);
        }
    }

    /** Más allá de 32 bloques de la cámara se dibuja en modo ligero, salvo en calidad máxima. */
    @Override
    protected boolean ligera(FundicionBE fundicion) {
        if (EstadoRodaje.calidadMaxima()) return false;
        Vec3 camara = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // 1024 is 32 squared, so this compares squared distances without a square root.
        return camara.distanceToSqr(fundicion.getBlockPos().getCenter()) > 1024.0;
    }

    // ─── Depurador ──────────────────────────────────────────────────────────────

    /** Vuelca al registro medidas de la coreografía en px del modelo. */
    private void depurar(FundicionBE f, CoreografiaFundicion.Momento mo) {
        // Radio de cada crisol respecto al eje, frente al esperado.
        if (mo.fase == FaseFundicion.FUNDIENDO && mo.segundos > 4f && !orbitasDepuradas
                && centroEje != null && f.astro() != null) {
            // Orbit radii are logged only once in the life of this renderer, on the first
            // qualifying melt after 4 s.
            orbitasDepuradas = true;
            for (int i = 0; i < 4; i++) {
                if (centroCrisol[i] == null) continue;
                // The radius is measured in the horizontal plane only, converted from blocks to
                // px. Crucibles without a recipe are expected at 46 px.
                float px = (float) Math.hypot(centroCrisol[i].x - centroEje.x, centroCrisol[i].z - centroEje.z) * 16f;
                float esperado = f.crisol(i).receta == null ? 46f : Planetario.visible(f.astro(), f.crisol(i).orbita);
                CelesTech.LOGGER.info("DEPURAR crisol {}: radio {} px, esperado {}",
                        i, String.format("%.1f", px), String.format("%.1f", esperado));
            }
        }

        if (mo.fase != FaseFundicion.CARGA) return;

        // A value is logged only on the frame the moment's seconds first pass a mark, judged
        // against the time of the previous debugged frame.
        if (ultimoDepurado < 1.5f && mo.segundos >= 1.5f
                && centroPetalo[0] != null && centroCrisol[0] != null) {
            CelesTech.LOGGER.info("DEPURAR pétalo abierto: altura sobre el crisol {} px",
                    String.format("%.1f", (centroPetalo[0].y - centroCrisol[0].y) * 16f));
        }
        // Desfase de la pinza respecto a su objetivo al coger y al soltar.
        for (int i = 0; i < 4; i++) {
            // Robot i opens 0.25 s after the previous one. For example, robot 2 opens at 1.5 s,
            // grips at 2.45 s and releases at 3.95 s.
            float abra = 1f + 0.25f * i;
            float coger = abra + 0.95f;
            float soltar = abra + 2.45f;

            for (float momento : new float[] { coger, soltar }) {
                if (ultimoDepurado < momento && mo.segundos >= momento && centroPinza[i] != null) {
                    // On gripping, the grip is compared with the hatch lift. On releasing, it is
                    // compared with the crucible.
                    Vector3f objetivo = momento == coger ? centroElevador[i] : centroCrisol[i];
                    if (objetivo == null) continue;
                    Vector3f dist = new Vector3f(centroPinza[i]).sub(objetivo).mul(16f);
                    CelesTech.LOGGER.info("DEPURAR robot {} {}: pinza - {} = ({}, {}, {}) px",
                            i, momento == coger ? "coge" : "suelta",
                            momento == coger ? "escotilla" : "crisol",
                            String.format("%.1f", dist.x), String.format("%.1f", dist.y), String.format("%.1f", dist.z));
                }
            }
        }
        ultimoDepurado = mo.segundos;
    }

    @Override
    public AABB getRenderBoundingBox(FundicionBE blockEntity) {
        // Caja centrada cuatro bloques detrás del frente.
        Direction detras = blockEntity.frente().getOpposite();
        // For example, with the front facing north, the opposite direction is south (+z), so cz is
        // four blocks south of the block centre.
        double cx = blockEntity.getBlockPos().getX() + 0.5 + 4 * detras.getStepX();
        double cz = blockEntity.getBlockPos().getZ() + 0.5 + 4 * detras.getStepZ();
        // The box spans 10 blocks across, from one block below to seven above the block.
        return new AABB(cx - 5, blockEntity.getBlockPos().getY() - 1, cz - 5,
                        cx + 5, blockEntity.getBlockPos().getY() + 7, cz + 5);
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    /** No se oculta mientras la fundición trabaja. */
    @Override
    protected boolean puedeOcultarse(FundicionBE f) {
        // A working foundry is never hidden, whatever the base class decides.
        return !f.fase().trabajando() && super.puedeOcultarse(f);
    }

    /** El armazón va horneado en el chunk mientras esté asentado: ver {@link #armazonEnChunk}. */
    @Override
    protected boolean armazonPropioEnChunk() {
        // This reports the settled state read at the start of render, not whether baking is
        // active.
        return armazonEnChunk;
    }

    @Override
    protected boolean usaArmazonAuto() {
        return false;
    }
}
