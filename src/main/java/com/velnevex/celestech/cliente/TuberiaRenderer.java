package com.velnevex.celestech.cliente;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBE;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.joml.Matrix4f;

/**
 * Renderer de la tubería:
 *
 *  - Las BOCAS de las caras con máquina: un anillo naranja si "saca" y azul
 *    si "mete".
 *  - El clasificador, si lo tiene.
 *  - El FLUIDO de dentro: una caja por pieza (el centro y un brazo por lado
 *    conectado), con las texturas quieta y corriente del fluido; los gases,
 *    como cajas translúcidas. Las alturas y anchos se interpolan en la vista.
 *  - Las GOTAS que caen al centro cuando el fluido baja desde arriba.
 */
public class TuberiaRenderer implements BlockEntityRenderer<TuberiaBE> {

    /** Textura de los gases. */
    private static final ResourceLocation TEXTURA = CelesTech.id("textures/misc/tuberia_fluido.png");

    /** El blanco de las bocas. */
    private static final ResourceLocation BLANCO = CelesTech.id("textures/misc/blanco.png");

    /**
     * One pixel of a 16-pixel block; sizes below are written as multiples of it, e.g. 4 * P = 0.25
     * is four pixels.
     */
    private static final float P = 0.0625f;

    /** Luz llena: para los fluidos que emiten luz. */
    private static final int LUZ_PLENA = 0xF000F0;

    /** Índice de la pieza central. */
    private static final int NUDO = 6;

    public TuberiaRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(TuberiaBE be, float partialTick, PoseStack ps, MultiBufferSource buffers,
                       int luz, int overlay) {
        BlockState estado = be.getBlockState();
        if (be.getLevel() == null || !(estado.getBlock() instanceof TuberiaBlock tipo))
            return;
        // In the shadow pass nothing is drawn, neither mouths nor fluid.
        if (CompatShaders.pasadaSombras())
            return;

        // Medicion.empezar and acabar share index 4; the finally makes sure the measurement closes
        // even if a draw throws.
        long medida = Medicion.empezar(4);
        try {
            dibujarModos(be, ps, buffers, estado, tipo);
            if (be.clasificador() != null)
                ClasificadorRenderer.dibujar(estado, ps, buffers, luz);
            // hayVista lets an empty pipe keep drawing until the smoothed view reaches zero.
            if (be.fluido() != Fluids.EMPTY || be.hayVista())
                dibujarFluido(be, partialTick, ps, buffers, estado, tipo, luz);
        } finally {
            Medicion.acabar(4, medida);
        }
    }

    // ---------------------------------------------------------------------
    // FLUIDO Y GOTAS
    //

    /** Una pieza por tramo: el centro y un brazo por cada lado conectado. */
    private void dibujarFluido(TuberiaBE be, float partialTick, PoseStack ps,
                               MultiBufferSource buffers, BlockState estado, TuberiaBlock tipo,
                               int luzMundo) {
        // The fluid is remembered before choosing which to draw, so a pipe that empties keeps
        // showing its last fluid while the view drains to zero.
        if (be.fluido() != Fluids.EMPTY)
            be.recordarFluido(be.fluido());
        // El vivo manda; si se ha vaciado, se muestra lo último que se vio.
        Fluid fluido = be.fluido() != Fluids.EMPTY ? be.fluido() : be.fluidoVisto();
        if (fluido == Fluids.EMPTY)
            return;
        float dt = be.pasoVista();
        boolean gas = tipo.esDeGas();
        // Medio grosor del calibre: 3 px los gases, 4 px los líquidos.
        float g = (gas ? 3 : 4) * P;
        float n = g;                                                          // medio grosor
        // Example for liquids: g = 0.25 and dentro = 0.2125, so the central cube goes from 0.2875
        // to 0.7125.
        float dentro = g - 0.0375f;                                           // algo menos que el calibre
        float t = RelojAnimacion.segundos(be.getLevel().getGameTime(), partialTick);
        boolean corre = be.nivel() > 0;
        // Level runs from 0 to 7; at 7 flow is 1 and the sheet height is 0.22 + 0.42 = 0.64.
        float caudal = corre ? be.nivel() / 7f : 0;
        float quieta = be.relleno() / 7f;
        Direction.Axis recto = TuberiaBlock.ejeRecto(estado);
        // Lados conectados a algo.
        boolean[] unido = new boolean[6];
        for (Direction d : Direction.values())
            unido[d.get3DDataValue()] = estado.getValue(TuberiaBlock.LADOS.get(d)) != TuberiaBlock.Union.NADA;
        // The arm facing a side the pipe outputs through is not counted as an inflow, so rise and
        // fall are decided by where it outputs.
        boolean subeDesdeAbajo = corre && unido[Direction.DOWN.get3DDataValue()]
            && !be.sale(Direction.DOWN);
        boolean saleArriba = corre && be.sale(Direction.UP);
        boolean bajaDesdeArriba = corre && unido[Direction.UP.get3DDataValue()]
            && !be.sale(Direction.UP);
        boolean saleAbajo = corre && be.sale(Direction.DOWN);

        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluido);
        int tinte = ext.getTintColor(fluido.defaultFluidState(), be.getLevel(), be.getBlockPos());
        float r = ((tinte >> 16) & 0xFF) / 255f;
        float gr = ((tinte >> 8) & 0xFF) / 255f;
        float b = (tinte & 0xFF) / 255f;

        // Fluids that emit any light use full light and ignore the world's light.
        int luz = fluido.getFluidType().getLightLevel() > 0 ? LUZ_PLENA : luzMundo;

        // Suavizado de la vista: los viscosos cambian más despacio.
        float visc = Mth.clamp(1000f / Math.max(100, fluido.getFluidType().getViscosity()), 0.3f, 1.5f);
        // Exponential smoothing per frame, independent of frame rate: with dt = 0.05 s, flowing
        // and visc 1, k = 1 - e^-0.35 ≈ 0.30, so the view covers 30% of the gap this frame.
        float k = 1 - (float) Math.exp(-dt * (corre ? 7f : 2.2f) * (gas ? 1f : visc));
        VertexConsumer vc = buffers.getBuffer(TiposRender.fluidoDentro(
            gas ? TEXTURA : InventoryMenu.BLOCK_ATLAS));
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance()
            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite quieto = atlas.apply(ext.getStillTexture());
        TextureAtlasSprite corriente = atlas.apply(ext.getFlowingTexture());
        Matrix4f pose = ps.last().pose();

        // Altura de la lámina cuando circula, según el caudal.
        float lamina = 0.22f + caudal * 0.42f;

        for (int pieza = 0; pieza <= NUDO; pieza++) {
            Direction d = pieza < NUDO ? Direction.from3DDataValue(pieza) : null;
            // An unconnected arm resets its height to zero, so if it connects later it grows from
            // empty instead of jumping from an old value.
            if (d != null && !unido[pieza]) { be.vista[pieza * 2] = 0; continue; }
            // En un tramo recto la pieza positiva cubre el bloque entero:
            // ni el centro ni la pieza negativa se pintan.
            if (d == null && recto != null) continue;
            if (d != null && recto != null && d.getAxis() == recto
                && d.getAxisDirection() == Direction.AxisDirection.NEGATIVE) continue;
            // La caja: por defecto el cubo central; un brazo va del centro
            // al borde de su lado.
            float[] a = {0.5f - dentro, 0.5f - dentro, 0.5f - dentro};
            float[] c = {0.5f + dentro, 0.5f + dentro, 0.5f + dentro};
            if (d != null) {
                int e = d.getAxis().ordinal();
                if (recto != null) {
                    // Tramo recto: la pieza atraviesa el bloque de borde a borde.
                    a[e] = 0; c[e] = 1;
                } else if (d.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
                    a[e] = 0.5f + dentro; c[e] = 1;
                } else {
                    a[e] = 0; c[e] = 0.5f - dentro;
                }
            }
            // Caras que no se pintan porque tocan otra pieza o una tubería vecina.
            int sinCaras = 0;
            if (d == null) {
                // El centro no pinta las caras que dan a sus brazos.
                for (Direction o : Direction.values())
                    if (unido[o.get3DDataValue()]) sinCaras |= 1 << o.get3DDataValue();
            } else if (recto != null) {
                // Tramo recto: solo se omiten las caras que dan a otra tubería.
                for (Direction o : new Direction[] {
                    Direction.fromAxisAndDirection(recto, Direction.AxisDirection.POSITIVE),
                    Direction.fromAxisAndDirection(recto, Direction.AxisDirection.NEGATIVE)})
                    if (estado.getValue(TuberiaBlock.LADOS.get(o)) == TuberiaBlock.Union.TUBERIA)
                        sinCaras |= 1 << o.get3DDataValue();
            } else {
                // Brazo: se omite la cara hacia el centro y, si da a otra
                // tubería, la del extremo.
                sinCaras |= 1 << d.getOpposite().get3DDataValue();
                if (estado.getValue(TuberiaBlock.LADOS.get(d)) == TuberiaBlock.Union.TUBERIA)
                    sinCaras |= 1 << d.get3DDataValue();
            }
            boolean vertical = d != null && d.getAxis() == Direction.Axis.Y;
            if (gas) {
                dibujarGas(be, pieza, vc, pose, a, c, d, corre, caudal, quieta,
                    fluido, r, gr, b, luz, t, k);
                continue;
            }
            float ancho = 1;                  // fracción del ancho de la sección
            boolean chorro = false;           // cae de arriba abajo en vez de al revés
            float objetivo;
            if (!corre) {
                // Quieta: el nivel del relleno; sin conexiones verticales
                // ocupa solo la franja central del bloque.
                float y0 = !unido[0] && !unido[1] ? 0.25f : 0, y1 = !unido[0] && !unido[1] ? 0.75f : 1;
                float agua = y0 + quieta * (y1 - y0);
                // Converts the world water height to a fraction of the box: relleno 3.5/7 with no
                // vertical links gives 0.5, and the 0.2875..0.7125 cube ends half full.
                objetivo = Mth.clamp((agua - a[1]) / (c[1] - a[1]), 0, 1);
            } else if (vertical) {
                // Vertical: si sube, el tubo va lleno; si baja, un chorro
                // estrecho que cae.
                boolean sube = recto == Direction.Axis.Y ? be.sale(Direction.UP)
                    : d == Direction.UP ? saleArriba : subeDesdeAbajo;
                boolean baja = recto == Direction.Axis.Y ? be.sale(Direction.DOWN)
                    : d == Direction.UP ? bajaDesdeArriba : saleAbajo;
                if (sube) {                                                       // abajo a arriba
                    objetivo = 1;
                } else if (baja) {                                                // arriba abajo
                    objetivo = 1; ancho = 0.3f; chorro = true;
                } else objetivo = lamina;
            } else if (d == null) {
                // El centro se llena si el fluido sube por él; si no, la lámina.
                objetivo = saleArriba || subeDesdeAbajo ? 1 : lamina;
            } else objetivo = lamina;
            int i = pieza * 2;
            // vista holds two floats per piece (height, width); index 12 is the centre, which the
            // arms' ramp and neighbouring pipes read.
            be.vista[i] += (objetivo - be.vista[i]) * k;
            be.vista[i + 1] += (ancho - be.vista[i + 1]) * k;
            float alto = be.vista[i], an = be.vista[i + 1];
            // Below 1% the piece is skipped, but its vista keeps updating so it can grow again.
            if (alto < 0.01f) continue;                          // casi vacía: no se pinta
            float[] a2 = a.clone(), c2 = c.clone();
            if (an < 0.999f) {
                // Chorro estrecho que serpentea alrededor del centro, cada
                // pieza a un ritmo distinto.
                float cx = 0.5f + Mth.sin(t * 9 + pieza) * 0.15f * P;
                float cz = 0.5f + Mth.cos(t * 7 + pieza) * 0.15f * P;
                // The jet never goes narrower than 0.075 (1.2 px) however small the smoothed width
                // gets.
                float mx = Math.max(0.075f, (c[0] - a[0]) * an) / 2;   // mínimo 1.2 px
                float mz = Math.max(0.075f, (c[2] - a[2]) * an) / 2;
                a2[0] = cx - mx; c2[0] = cx + mx;
                a2[2] = cz - mz; c2[2] = cz + mz;
                // A jet falling from above hangs from the top of the box; otherwise the fluid
                // rises from the bottom.
                if (chorro) a2[1] = c2[1] - (c[1] - a[1]) * alto;
                else c2[1] = a2[1] + (c[1] - a[1]) * alto;
            } else c2[1] = a2[1] + (c[1] - a[1]) * Mth.clamp(alto, 0.02f, 1);
            // Rampa de la superficie en los brazos horizontales: cada borde
            // va a la media entre su altura y la de la tubería vecina.
            int ejeRampa = -1;
            float yIni = c2[1], yFin = c2[1];
            // Ramps only apply to full-width horizontal arms; jets and vertical pieces keep a flat
            // top.
            if (d != null && !vertical && an >= 0.999f) {
                Direction.Axis ax = recto != null ? recto : d.getAxis();
                ejeRampa = ax.ordinal();
                Direction mas = Direction.fromAxisAndDirection(ax, Direction.AxisDirection.POSITIVE);
                Direction menos = mas.getOpposite();
                float rango = c[1] - a[1];
                // El extremo junto al centro toma la altura de la pieza central.
                float yNudo = a[1] + rango * Mth.clamp(be.vista[12], 0.02f, 1);
                if (recto != null) {
                    yIni = (c2[1] + alturaVecino(be, estado, menos, fluido, a[1], rango, c2[1])) / 2;
                    yFin = (c2[1] + alturaVecino(be, estado, mas, fluido, a[1], rango, c2[1])) / 2;
                } else if (d == mas) {
                    yIni = yNudo;
                    yFin = (c2[1] + alturaVecino(be, estado, mas, fluido, a[1], rango, c2[1])) / 2;
                } else {
                    yIni = (c2[1] + alturaVecino(be, estado, menos, fluido, a[1], rango, c2[1])) / 2;
                    yFin = yNudo;
                }
            }
            // Sentido del flujo en esta pieza: +1/-1 a lo largo del eje, 0 en el centro.
            int sentido = d == null ? 0 : (be.sale(d) ? d.getAxisDirection().getStep()
                : -d.getAxisDirection().getStep());
            Direction.Axis ejeFlujo = d == null ? null : (recto != null ? recto : d.getAxis());
            // Piel interior: las caras visibles se meten medio píxel hacia dentro.
            float[] a3 = a2.clone(), c3 = c2.clone();
            for (int e = 0; e < 3; e++) {
                Direction menos = Direction.fromAxisAndDirection(Direction.Axis.values()[e],
                    Direction.AxisDirection.NEGATIVE);
                Direction mas = menos.getOpposite();
                float medio = (a2[e] + c2[e]) / 2;
                if (((sinCaras >> menos.get3DDataValue()) & 1) == 0)
                    a3[e] = Math.min(a3[e] + 0.03125f, medio);   // medio píxel hacia dentro
                if (((sinCaras >> mas.get3DDataValue()) & 1) == 0)
                    c3[e] = Math.max(c3[e] - 0.03125f, medio);
            }
            // La piel interior baja su rampa lo mismo que su tapa.
            float bajaDentro = c2[1] - c3[1];
            // Dos pieles: la interior y la exterior.
            cajaLiquido(vc, pose, a3, c3, ejeFlujo, corre ? sentido : 0, quieto, corriente,
                r, gr, b, luz, sinCaras, ejeRampa, yIni - bajaDentro, yFin - bajaDentro);
            cajaLiquido(vc, pose, a2, c2, ejeFlujo, corre ? sentido : 0, quieto, corriente,
                r, gr, b, luz, sinCaras, ejeRampa, yIni, yFin);
        }

        // Drops only fall in junctions, not straight runs, because a straight run has no centre
        // drawn.
        if (corre && bajaDesdeArriba && recto == null)
            gotas(vc, pose, new float[] {0.5f - n, 0.5f - n, 0.5f - n}, t, r, gr, b, luz, n, quieto);
    }

    /**
     * Gas: una caja translúcida por pieza. En las piezas no verticales se
     * parte en dos mitades cuya opacidad depende de si el gas flota o se
     * hunde.
     */
    private void dibujarGas(TuberiaBE be, int pieza, VertexConsumer vc, Matrix4f pose,
                            float[] a, float[] c, Direction d, boolean corre, float caudal,
                            float quieta, Fluid fluido, float r, float g, float b, int luz,
                            float t, float k) {
        // Densidad hacia la que tiende la vista.
        float objetivo = corre ? 0.35f + caudal * 0.55f : quieta;
        int ig = pieza * 2;
        be.vista[ig] += (objetivo - be.vista[ig]) * k;
        float dens = be.vista[ig];                       // ~0 el aire, ~1 concentrado
        if (dens < 0.01f) return;
        // Lo ligero flota, lo denso se hunde; en reposo se separa más.
        float flota = flotacion(fluido) * (corre ? 1 : 1.7f);
        float alfa = 0.3f + dens * 0.5f;
        float vel = corre ? 0.7f : 0.06f;                // texturas/seg, hacia donde fluye
        int sentido = d == null ? 0 : (be.sale(d) ? d.getAxisDirection().getStep()
            : -d.getAxisDirection().getStep());
        float avance = d == null ? (corre ? Mth.sin(t * 2.4f + pieza) * 0.35f : 0)
            : sentido * vel * t;
        Direction.Axis eje = d == null ? Direction.Axis.X : d.getAxis();
        // Vertical: una sola caja.
        if (d != null && d.getAxis() == Direction.Axis.Y) {
            caja(vc, pose, a, c, eje, avance, r, g, b, Math.min(0.85f, alfa), luz);
            return;
        }
        float medio = (a[1] + c[1]) / 2;
        float[] abajo = c.clone(), arriba = a.clone();
        abajo[1] = medio;
        arriba[1] = medio;
        caja(vc, pose, a, abajo, eje, avance, r, g, b,
            Math.min(0.85f, alfa * Math.max(0.25f, 1 - 0.42f * flota)), luz);
        caja(vc, pose, arriba, c, eje, avance, r, g, b,
            Math.min(0.85f, alfa * Math.max(0.25f, 1 + 0.42f * flota)), luz);
    }

    /** Con qué fuerza sube (+) o cae (-) el gas: del hidrógeno al argón. */
    public static float flotacion(Fluid f) {
        // Only the path of the registry name is compared, by substring, so any namespace matches
        // and "enriched" anywhere counts as heavy.
        String id = BuiltInRegistries.FLUID.getKey(f).getPath();
        if (id.contains("hydrogen") || id.contains("helium") || id.contains("deuterium")) return 1;
        if (id.contains("argon") || id.contains("enriched")) return -1;
        if (id.contains("oxygen")) return -0.25f;
        return 0;
    }

    /**
     * Las gotas que caen al centro: cuatro cubitos que saltan en parábola
     * y se abren hacia fuera. La posición depende solo del tiempo, así que
     * los tirones no las hacen saltar.
     *
     * @param nudo medio grosor del calibre; limita cuánto se abren
     */
    private static void gotas(VertexConsumer vc, Matrix4f pose, float[] base, float t,
                              float r, float g, float b, int luz, float nudo, TextureAtlasSprite sprite) {
        // Algo más claras que el fluido.
        float rc = Math.min(1, r * 1.25f + 0.1f);
        float gc = Math.min(1, g * 1.25f + 0.1f);
        float bc = Math.min(1, b * 1.25f + 0.1f);
        for (int k = 0; k < 4; k++) {
            // The phase repeats from 0 to 1 at 1.9 jumps per second; each drop is offset by 0.27.
            float fase = (t * 1.9f + k * 0.27f) % 1;
            // The angle changes by 2.3 rad at each jump, since floor only increases when the phase
            // wraps, so each drop lands somewhere different.
            float ang = k * 1.7f + (float) Math.floor(t * 1.9f + k * 0.27f) * 2.3f;
            float rad = (nudo - 0.075f) * fase;              // se abren hacia fuera…
            // The parabola 4f(1-f) peaks at 1 at f = 0.5, so the peak height is 2.2 px above the
            // base.
            float y = base[1] + 0.01875f + 4 * fase * (1 - fase) * 2.2f * P;   // sube y baja en parábola
            float x = 0.5f + Mth.cos(ang) * rad;
            float z = 0.5f + Mth.sin(ang) * rad;
            float s = 0.021875f;
            cajaLiquido(vc, pose, new float[] {x - s, y - s, z - s},
                new float[] {x + s, y + s, z + s}, null, 0, sprite, sprite,
                rc, gc, bc, luz, 0, -1, 0, 0);
        }
    }

    /**
     * Caja de líquido opaca, sin las caras marcadas en {@code sinCaras}. Si
     * {@code ejeRampa >= 0}, los vértices de la tapa se inclinan de
     * {@code yIni} a {@code yFin} a lo largo de ese eje. Con sentido, las
     * caras paralelas al flujo usan la textura corriente; el resto, la quieta.
     */
    private static void cajaLiquido(VertexConsumer vc, Matrix4f pose, float[] a, float[] c,
                                    Direction.Axis eje, int sentido, TextureAtlasSprite quieto,
                                    TextureAtlasSprite corriente, float r, float g, float b,
                                    int luz, int sinCaras, int ejeRampa, float yIni, float yFin) {
        for (Direction f : Direction.values()) {
            if (((sinCaras >> f.get3DDataValue()) & 1) == 1) continue;
            int eje0 = f.getAxis().ordinal();
            int u = (eje0 + 1) % 3, v = (eje0 + 2) % 3;
            float plano = f.getAxisDirection() == Direction.AxisDirection.POSITIVE ? c[eje0] : a[eje0];
            float[][] q = new float[4][3];
            float[][] uv = {{a[u], a[v]}, {c[u], a[v]}, {c[u], c[v]}, {a[u], c[v]}};
            for (int i = 0; i < 4; i++) {
                q[i][eje0] = plano;
                q[i][u] = uv[i][0];
                q[i][v] = uv[i][1];
            }
            if (f.getAxisDirection() == Direction.AxisDirection.NEGATIVE) {
                // Swapping vertices 1 and 3 reverses the order on negative faces so all the quads
                // face outwards.
                float[] t = q[1]; q[1] = q[3]; q[3] = t;
            }
            // La rampa: los vértices a la altura de la tapa se inclinan.
            if (ejeRampa >= 0) for (float[] p : q) if (p[1] >= c[1] - 1e-5f)
                p[1] = Mth.lerp(c[ejeRampa] > a[ejeRampa]
                    ? (p[ejeRampa] - a[ejeRampa]) / (c[ejeRampa] - a[ejeRampa]) : 0, yIni, yFin);
            boolean corre = sentido != 0 && eje != null && eje != f.getAxis();
            for (float[] p : q) {
                float tu, tv;
                if (corre) {
                    int al = eje.ordinal(), cr = al == u ? v : u;
                    // With negative sense the texture coordinate is mirrored so the flowing
                    // texture points the way the fluid moves.
                    float largo = sentido > 0 ? p[al] : 1 - p[al];
                    // The flowing texture samples only half of the sprite in each direction, which
                    // is the usual scale for a fluid's flowing texture in the atlas.
                    tu = corriente.getU(Mth.clamp(p[cr], 0, 1) * 0.5f);
                    tv = corriente.getV(Mth.clamp(largo, 0, 1) * 0.5f);
                } else {
                    tu = quieto.getU(Mth.clamp(p[u], 0, 1));
                    tv = quieto.getV(Mth.clamp(p[v], 0, 1));
                }
                vc.addVertex(pose, p[0], p[1], p[2]).setColor(r, g, b, 1f)
                    .setUv(tu, tv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(luz)
                    .setNormal(f.getStepX(), f.getStepY(), f.getStepZ());
            }
        }
    }

    /**
     * Altura del fluido en la pieza de la tubería vecina que da a este lado;
     * la propia si no hay tubería, lleva otro fluido o está vacía.
     */
    private static float alturaVecino(TuberiaBE be, BlockState estado, Direction lado,
                                      Fluid fluido, float y0, float rango, float propia) {
        // Returning the piece's own height makes the edge average (propia + propia) / 2, so the
        // edge stays level.
        if (estado.getValue(TuberiaBlock.LADOS.get(lado)) != TuberiaBlock.Union.TUBERIA) return propia;
        if (!(be.getLevel().getBlockEntity(be.getBlockPos().relative(lado)) instanceof TuberiaBE v))
            return propia;
        Fluid suyo = v.fluido() != Fluids.EMPTY ? v.fluido() : v.fluidoVisto();
        if (suyo != fluido) return propia;
        Direction.Axis rectoV = TuberiaBlock.ejeRecto(v.getBlockState());
        // If the neighbour is a straight run on the same axis, its only drawn piece is the
        // positive one; otherwise, the arm facing back towards this pipe is read.
        Direction pieza = rectoV == lado.getAxis()
            ? Direction.fromAxisAndDirection(rectoV, Direction.AxisDirection.POSITIVE)
            : lado.getOpposite();
        float alto = v.vista[pieza.get3DDataValue() * 2];
        // Same clamp as this pipe's own pieces, so both sides give the same height for the same
        // vista value.
        return alto < 0.01f ? propia : y0 + rango * Mth.clamp(alto, 0.02f, 1);
    }

    /** Una caja translúcida, con la textura desplazada por {@code avance}. */
    private static void caja(VertexConsumer vc, Matrix4f pose, float[] a, float[] c,
                             Direction.Axis eje, float avance, float r, float g, float b,
                             float alfa, int luz) {
        for (Direction f : Direction.values()) {
            // Sombreado por cara: lo que mira arriba, brilla.
            float s = switch (f) {
                case UP -> 1.18f;
                case DOWN -> 0.6f;
                case NORTH, SOUTH -> 0.85f;
                default -> 0.75f;
            };
            float rr = Math.min(1, r * s), gg = Math.min(1, g * s), bb = Math.min(1, b * s);
            int eje0 = f.getAxis().ordinal();
            int u = (eje0 + 1) % 3, v = (eje0 + 2) % 3;
            float plano = f.getAxisDirection() == Direction.AxisDirection.POSITIVE ? c[eje0] : a[eje0];
            float[][] q = new float[4][3];
            float[][] uv = {{a[u], a[v]}, {c[u], a[v]}, {c[u], c[v]}, {a[u], c[v]}};
            for (int i = 0; i < 4; i++) { q[i][eje0] = plano; q[i][u] = uv[i][0]; q[i][v] = uv[i][1]; }
            if (f.getAxisDirection() == Direction.AxisDirection.NEGATIVE) {
                float[] t = q[1]; q[1] = q[3]; q[3] = t;
            }
            for (float[] p : q) {
                // The U coordinate runs along the flow axis and moves with avance; on faces across
                // the flow, a coordinate of the face is used instead.
                float tu = (eje.ordinal() == eje0 ? p[u] : p[eje.ordinal()]) - avance;
                float tv = p[eje.ordinal() == v ? u : v];
                vc.addVertex(pose, p[0], p[1], p[2]).setColor(rr, gg, bb, alfa)
                    .setUv(tu, tv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(luz)
                    .setNormal(f.getStepX(), f.getStepY(), f.getStepZ());
            }
        }
    }

    private void dibujarModos(TuberiaBE be, PoseStack ps, MultiBufferSource buffers,
                              BlockState estado, TuberiaBlock tipo) {
        VertexConsumer vc = null;
        Matrix4f pose = ps.last().pose();
        float g = (tipo.esDeGas() ? 3 : 4) * P;
        for (Direction d : Direction.values()) {
            CableBE.Modo modo = be.modo(d);
            // Only sides connected to a machine draw a mouth, and only in SACA or METE mode.
            if (estado.getValue(TuberiaBlock.LADOS.get(d)) != TuberiaBlock.Union.MAQUINA) continue;
            if (modo != CableBE.Modo.SACA && modo != CableBE.Modo.METE) continue;
            // The buffer is only requested when there is a mouth to draw.
            if (vc == null) vc = buffers.getBuffer(TiposRender.fluidoTuberia(BLANCO));
            // SACA: naranja; METE: azul.
            float cr = modo == CableBE.Modo.SACA ? 1f : 0.25f;
            float cg = modo == CableBE.Modo.SACA ? 0.55f : 0.64f;
            float cb = modo == CableBE.Modo.SACA ? 0.16f : 0.94f;
            // The ring sits at 0.371 from the centre, almost at the face, between the half-sides g
            // + 0.0125 and g + 0.1125 (1.8 px wide).
            Boca.anillo(vc, pose, d, 0.371f, g + 0.0125f, g + 0.1125f, cr, cg, cb);
        }
    }

    /** Las bocas: un anillo plano de cuatro tiras alrededor de la tubería. */
    static final class Boca {
        private Boca() {}

        /**
         * Anillo plano en la cara {@code d}, a {@code distancia} del centro,
         * entre los semilados {@code dentro} y {@code fuera}.
         */
        static void anillo(VertexConsumer vc, Matrix4f pose, Direction d, float distancia,
                           float dentro, float fuera, float r, float g, float b) {
            float[] centro = {0.5f + d.getStepX() * distancia,
                0.5f + d.getStepY() * distancia, 0.5f + d.getStepZ() * distancia};
            int e = d.getAxis().ordinal();
            int u = (e + 1) % 3, v = (e + 2) % 3;
            // Top and bottom strips span the full width; the side ones cover only the inner
            // height, so the corners don't overlap.
            tira(vc, pose, centro, u, v, -fuera, fuera,  dentro, fuera, r, g, b, d);
            tira(vc, pose, centro, u, v, -fuera, fuera, -fuera, -dentro, r, g, b, d);
            tira(vc, pose, centro, u, v, -fuera, -dentro, -dentro, dentro, r, g, b, d);
            tira(vc, pose, centro, u, v, dentro, fuera, -dentro, dentro, r, g, b, d);
        }

        private static void tira(VertexConsumer vc, Matrix4f pose, float[] centro,
                                 int u, int v, float a0, float a1, float b0, float b1,
                                 float r, float g, float b, Direction d) {
            float[][] q = {{a0, b0}, {a0, b1}, {a1, b1}, {a1, b0}};
            for (int i = 0; i < 4; i++) {
                float[] p = centro.clone();
                p[u] += q[i][0];
                p[v] += q[i][1];
                // UV de 0 a 1 sobre cada tira.
                float tu = (i == 2 || i == 3) ? 1 : 0;
                float tv = (i == 1 || i == 2) ? 1 : 0;
                vc.addVertex(pose, p[0], p[1], p[2]).setColor(r, g, b, 0.95f)
                    .setUv(tu, tv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                    .setNormal(-d.getStepX(), -d.getStepY(), -d.getStepZ());
            }
        }
    }

    @Override
    public int getViewDistance() {
        // Drawn up to 48 blocks away.
        return 48;
    }
}
