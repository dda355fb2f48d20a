package com.velnevex.celestech.cliente.ensamblador;

import com.velnevex.celestech.ensamblador.Biblioteca;
import com.velnevex.celestech.ensamblador.Colocacion;
import com.velnevex.celestech.ensamblador.PaqueteEstructura;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.multibloque.RomperMaquinas;
import com.velnevex.celestech.red.AbrirBibliotecaPayload;
import com.velnevex.celestech.red.EnsambladorPayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Vista previa del ensamblador en el mundo. Con el ensamblador en la mano y una pieza elegida en
 * su biblioteca, dibuja el fantasma de la máquina donde se apunta (hasta
 * {@link Colocacion#ALCANCE} bloques), con su giro y su altura, y marca en rojo las celdas que
 * estorban; usar la coloca. Apuntando a una máquina instalada, agacharse y usar la recoge. Las
 * teclas abren la biblioteca, giran la pieza y la suben o bajan.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class VistaPrevia {

    /** Abre la biblioteca del ensamblador; por defecto N. */
    public static final KeyMapping ABRIR = new KeyMapping("key.celestech.ensamblador_abrir",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N,
            "key.categories.celestech");
    /** Gira la pieza un cuarto de vuelta; por defecto R. */
    public static final KeyMapping GIRAR = new KeyMapping("key.celestech.ensamblador_girar",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R,
            "key.categories.celestech");
    /** Sube la pieza un bloque; por defecto flecha arriba. */
    public static final KeyMapping SUBIR = new KeyMapping("key.celestech.ensamblador_subir",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UP,
            "key.categories.celestech");
    /** Baja la pieza un bloque; por defecto flecha abajo. */
    public static final KeyMapping BAJAR = new KeyMapping("key.celestech.ensamblador_bajar",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_DOWN,
            "key.categories.celestech");

    /** Cuánto se puede subir o bajar la pieza respecto a donde se apunta. */
    private static final int ALTURA_MAX = 16;

    /**
     * Dónde quedaría la pieza elegida: el controlador en {@code pos} mirando a {@code frente},
     * las celdas que ocuparía y las que estorban.
     */
    public record Objetivo(Plano plano, BlockPos pos, Direction frente, Set<BlockPos> celdas,
                           List<BlockPos> malas, int giro, int altura) {}

    /** Cuartos de vuelta sobre el frente que mira al jugador, 0..3. */
    private static int giro;
    /** Bloques por encima (o por debajo) de donde se apunta. */
    private static int altura;

    @Nullable
    private static Objetivo actual;
    @Nullable
    private static Plano apuntada;
    @Nullable
    private static BlockPos apuntadaEn;

    // Las celdas solo se recalculan cuando cambia la pieza, su ancla o su frente.
    @Nullable
    private static Plano cachePlano;
    @Nullable
    private static BlockPos cachePos;
    @Nullable
    private static Direction cacheFrente;
    private static Set<BlockPos> cacheCeldas = Set.of();

    private VistaPrevia() {}

    /** La máquina instalada que se apunta y se podría recoger, o {@code null}. */
    @Nullable
    public static Plano apuntada() {
        return apuntada;
    }

    /** Dónde quedaría la pieza elegida, o {@code null} si no hay pieza o no se apunta a nada. */
    @Nullable
    public static Objetivo actual() {
        return actual;
    }

    public static int giro() {
        return giro;
    }

    public static int altura() {
        return altura;
    }

    @SubscribeEvent
    static void registrar(RegisterKeyMappingsEvent e) {
        e.register(ABRIR);
        e.register(GIRAR);
        e.register(SUBIR);
        e.register(BAJAR);
    }

    /** Las teclas cuentan solo con el ensamblador en la mano y sin pantalla abierta. */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        boolean lleva = mc.player != null && mc.screen == null && !Colocacion.ensamblador(mc.player).isEmpty();
        // Las pulsaciones se consumen aunque no cuenten, para que no salten al cerrar una pantalla.
        while (ABRIR.consumeClick()) {
            if (lleva) AbrirBibliotecaPayload.enviar();
        }
        while (GIRAR.consumeClick()) {
            // The & 3 wraps the fourth quarter turn back to 0.
            if (lleva) giro = (giro + 1) & 3;
        }
        while (SUBIR.consumeClick()) {
            // The height is clamped to +/-ALTURA_MAX. Extra presses past the limit do nothing.
            if (lleva) altura = Math.min(ALTURA_MAX, altura + 1);
        }
        while (BAJAR.consumeClick()) {
            if (lleva) altura = Math.max(-ALTURA_MAX, altura - 1);
        }
        // This runs every tick, even when the keys did nothing, so the preview follows the
        // player's aim.
        actualizar(mc);
    }

    /** Recalcula lo apuntado y el objetivo de la pieza elegida. */
    private static void actualizar(Minecraft mc) {
        // The state is cleared first. Every early return below then leaves no ghost and nothing
        // targeted, for example once the assembler leaves the hand.
        actual = null;
        apuntada = null;
        apuntadaEn = null;
        if (mc.player == null || mc.level == null || mc.player.isSpectator()) return;
        ItemStack mano = Colocacion.ensamblador(mc.player);
        if (mano.isEmpty()) return;
        HitResult golpe = mc.player.pick(Colocacion.ALCANCE, 1f, false);
        // pick can return a MISS result, so the type check is needed as well as the instanceof.
        if (!(golpe instanceof BlockHitResult bloque) || golpe.getType() != HitResult.Type.BLOCK) return;
        Level level = mc.level;

        // Una máquina instalada con plano se puede recoger.
        ControladorBE maquina = RomperMaquinas.maquinaEn(level, bloque.getBlockPos());
        // An installed, formed machine with a plan wins over placing. The method returns before
        // the chosen piece is even looked at.
        if (maquina != null && maquina.isFormado() && maquina.planoDeMaquina() != null) {
            apuntada = maquina.planoDeMaquina();
            apuntadaEn = bloque.getBlockPos();
            return;
        }

        PaqueteEstructura paquete = Biblioteca.elegida(mano);
        Plano plano = paquete == null ? null : paquete.planoOrNull();
        if (plano == null) return;
        // Sobre la cara apuntada, salvo que el bloque apuntado se pueda reemplazar (hierba, nieve...).
        BlockPos base = bloque.getBlockPos();
        // A replaceable block is taken as the base itself. Any other block makes the piece go on
        // the neighbour across the hit face.
        if (!level.getBlockState(base).canBeReplaced()) base = base.relative(bloque.getDirection());
        // El frente mira al jugador; cada giro es un cuarto de vuelta en el sentido del reloj.
        Direction frente = mc.player.getDirection().getOpposite();
        for (int i = 0; i < giro; i++) frente = frente.getClockWise();
        // La capa más baja de la pieza apoya en la celda apuntada.
        int bajo = 0;
        for (BlockPos rel : plano.forma().piezas().keySet()) {
            bajo = Math.min(bajo, Multibloque.girar(rel, frente).getY());
        }
        // Example: if the rotated plan's lowest piece has y = -2 and altura is 1, the controller
        // goes 3 above base. The bottom layer then rests 1 above base.
        BlockPos pos = base.above(altura - bajo);
        // The plan is compared by identity. A different Plano object with the same content forces
        // a recompute.
        if (plano != cachePlano || !pos.equals(cachePos) || frente != cacheFrente) {
            cacheCeldas = Colocacion.celdas(plano, pos, frente);
            cachePlano = plano;
            cachePos = pos;
            cacheFrente = frente;
        }
        // The blocking cells are recomputed every tick, even on a cache hit, because the world can
        // change while the cells do not.
        actual = new Objetivo(plano, pos, frente, cacheCeldas, Colocacion.estorban(level, cacheCeldas),
                giro, altura);
    }

    /**
     * Usar con el ensamblador: agachado sobre una máquina la recoge; con una pieza elegida y un
     * sitio apuntado, la coloca. En otro caso el clic sigue su curso (abre la biblioteca).
     */
    @SubscribeEvent
    static void usar(InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isUseItem()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.isSpectator() || Colocacion.ensamblador(mc.player).isEmpty()) return;
        if (apuntada != null && apuntadaEn != null) {
            // Without sneaking, the click is not cancelled and the use goes on as usual.
            if (!mc.player.isShiftKeyDown()) return;
            // Al recoger el frente no se usa.
            EnsambladorPayload.enviar(apuntadaEn, Direction.NORTH, true);
        } else if (actual != null) {
            // El servidor comprueba otra vez el sitio y avisa si algo estorba.
            EnsambladorPayload.enviar(actual.pos(), actual.frente(), false);
        } else {
            return;
        }
        // Cancelling stops the item's own use, so the library does not open on the same click.
        e.setSwingHand(true);
        e.setCanceled(true);
    }

    /**
     * El fantasma: una caja por celda (verde si cabe, naranja si algo estorba), en rojo latiendo
     * las que estorban, y el controlador resaltado. Apuntando a una máquina, su contorno.
     */
    @SubscribeEvent
    static void dibujar(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // The statics are copied into locals because actualizar can replace them between ticks.
        Objetivo o = actual;
        BlockPos en = apuntadaEn;
        if (o == null && en == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.options.hideGui) return;
        Vec3 cam = e.getCamera().getPosition();
        PoseStack ps = e.getPoseStack();
        ps.pushPose();
        // The boxes are in world coordinates, so the pose is shifted by the camera position.
        ps.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        // The alpha pulses between 0.1 and 1.0 at 6 rad/s, about one beat every 1.05 s. The modulo
        // keeps the float time small enough to stay precise.
        float latido = 0.55F + 0.45F * Mth.sin((Util.getMillis() % 100_000L) / 1000F * 6F);
        if (o != null) {
            boolean cabe = o.malas().isEmpty();
            // This copies the list into a set so each cell check below is a set lookup instead of
            // a list scan.
            Set<BlockPos> malas = new HashSet<>(o.malas());
            for (BlockPos p : o.celdas()) {
                if (malas.contains(p)) {
                    // Blocking cells are deflated less than the rest, so they draw slightly larger
                    // and sit over neighbouring outlines.
                    LevelRenderer.renderLineBox(ps, vc, new AABB(p).deflate(0.01), 1F, 0.35F, 0.3F, latido);
                } else if (cabe) {
                    LevelRenderer.renderLineBox(ps, vc, new AABB(p).deflate(0.04), 0.56F, 0.89F, 0.66F, 0.45F);
                } else {
                    LevelRenderer.renderLineBox(ps, vc, new AABB(p).deflate(0.04), 1F, 0.6F, 0.23F, 0.35F);
                }
            }
            // The controller cell is drawn last, slightly inflated and fully opaque, on top of its
            // own cell box.
            LevelRenderer.renderLineBox(ps, vc, new AABB(o.pos()).inflate(0.02), 1F, 0.6F, 0.23F, 1F);
        } else {
            ControladorBE maquina = RomperMaquinas.maquinaEn(mc.level, en);
            if (maquina != null) {
                // La caja de dibujo va holgada tres bloques por lado.
                LevelRenderer.renderLineBox(ps, vc, maquina.cajaDibujo().deflate(3).inflate(0.02),
                        1F, 0.76F, 0.3F, latido);
            }
        }
        // The line batch is flushed before popPose, while the camera translation still applies.
        buffers.endBatch(RenderType.lines());
        ps.popPose();
    }
}
