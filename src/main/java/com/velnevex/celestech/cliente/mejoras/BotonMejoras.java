package com.velnevex.celestech.cliente.mejoras;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.ChipMejoraItem;
import com.velnevex.celestech.mejoras.Mejorable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.util.RenderUtil;

/**
 * Botón de mejoras: una pestaña con la insignia de un chip que sale al pasar
 * el cursor.
 *
 * <p>La insignia se tiñe con el promedio del color de los chips puestos:
 * naranja sin mejoras, y latiendo en amarillo si la máquina se sobrecalentó.
 */
public final class BotonMejoras extends AbstractWidget {

    private static final int LADO = 20;

    private final BlockEntity maquina;
    private final AlmacenMejoras almacen;
    /** Pestaña de la pantalla abierta: se pinta desplegada y no hace nada. */
    private final boolean activa;
    private final boolean conMaquina;

    private float hover;
    private long ultimo = System.nanoTime();

    private BotonMejoras(BlockEntity maquina, boolean activa, boolean conMaquina) {
        // Second slot, 24 below the machine tab.
        super(-LADO, 32, LADO, LADO,
                Component.translatable("boton.celestech.mejoras"));
        this.maquina = maquina;
        this.activa = activa;
        this.conMaquina = conMaquina;
        // maquina must implement Mejorable. Any other type fails here, at construction.
        this.almacen = ((Mejorable) maquina).mejoras();
        setTooltip(Tooltip.create(Component.translatable("boton.celestech.mejoras.ayuda")));
    }

    /** Variante para la pantalla de la máquina, sin tier; pinta también la medalla de la máquina. */
    public static BotonMejoras de(BlockEntity maquina) {
        // Records this position as having no tier tab.
        PestanasMaquina.marcarConTier(maquina.getBlockPos(), false);
        return new BotonMejoras(maquina, false, true);
    }

    /** Variante en fila con las otras pestañas; la activa no hace nada. */
    public static BotonMejoras enPestana(BlockEntity maquina, boolean activa) {
        return new BotonMejoras(maquina, activa, false);
    }

    @Override
    public void playDownSound(SoundManager sonidos) {
        if (activa) return;
        sonidos.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f));
    }

    @Override
    public void onClick(double mx, double my) {
        if (activa) return;
        PestanasMaquina.abrir(maquina.getBlockPos(), 1);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        DibujoGui.vaciar(g);
        long ahora = System.nanoTime();
        float dt = Math.min(0.1f, (ahora - ultimo) / 1_000_000_000f);
        ultimo = ahora;
        hover += ((isHoveredOrFocused() ? 1f : 0f) - hover) * Math.min(1f, dt * 12f);
        float t = (float) (RenderUtil.getCurrentTick() / 20.0 + partialTick / 20.0);

        boolean caliente = almacen.sobrecalentada();
        // n counts every stack in chips(). Stacks that are not ChipMejoraItem add no colour but
        // still count in the divisor.
        int n = almacen.chips().size();
        // Color de la insignia = promedio del color de los chips
        float rr = 0, gg = 0, bb = 0;
        for (ItemStack s : almacen.chips()) {
            if (s.getItem() instanceof ChipMejoraItem c) {
                // Takes the R, G and B bytes of the chip colour. Alpha is dropped and forced
                // opaque below.
                rr += (c.tipo().color() >> 16 & 0xFF);
                gg += (c.tipo().color() >> 8 & 0xFF);
                bb += (c.tipo().color() & 0xFF);
            }
        }
        // Overheating wins over the average. With n = 0 the fixed orange also avoids dividing by
        // zero. Example: chips 0xFF0000 and 0x0000FF average to 0xFF800080, since 127.5 rounds to
        // 128.
        int color = caliente ? 0xFFFFD27A
                : n > 0 ? 0xFF000000 | Math.round(rr / n) << 16 | Math.round(gg / n) << 8
                        | Math.round(bb / n)
                : 0xFFFF9A3A; // naranja: sin mejoras

        // Pulses faster when overheated: 4.5 rad/s instead of 2.
        float respiro = 0.5f + 0.5f * Mth.sin(t * (caliente ? 4.5f : 2f));

        g.pose().pushPose();
        g.pose().translate(getX(), getY(), 0f);
        g.pose().scale(0.5f, 0.5f, 1f);
        int w = width * 2;
        int h = height * 2;

        // Marco, borde teñido y cara interior; sale 7px al pasar el cursor
        float hv = activa ? 1f : hover;
        int sal = Math.round(7f * hv);
        int x0 = -sal; // borde izquierdo, desplazado según lo que salió
        // Three nested plates: a dark frame 2 units larger, the tinted border, then the face inset
        // by 2.
        PestanasMaquina.placa(g, x0 - 2, -2, w, h + 2, 8, 0xFF0A0C10, 0xFF050608);
        int claro = DibujoGui.mezcla(caliente ? 0xFFB07A18 : 0xFF7A838E, color,
                0.25f * hv + (activa ? 0.3f : 0f) + (caliente ? 0.3f * respiro : 0f));
        PestanasMaquina.placa(g, x0, 0, w, h, 7, claro,
                DibujoGui.mezcla(claro, 0xFF000000, 0.65f));
        PestanasMaquina.placa(g, x0 + 2, 2, w, h - 2, 5,
                DibujoGui.mezcla(0xFF232A31, color, 0.12f + 0.12f * hv + (activa ? 0.08f : 0f)),
                0xFF0F1318);
        g.fill(x0 + 8, 3, w, 4, DibujoGui.alfa(0xFFFFFFFF, Math.round(26f + 30f * hv)));
        // Only the active tab gets the bright strip and glow on its right edge.
        if (activa) { // la que está abierta
            g.fill(w - 3, 4, w, h - 4,
                    DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.35f),
                            Math.round(190f + 50f * respiro)));
            DibujoGui.brilloSuave(g, w - 2, h / 2, 26, color,
                    Math.round(34f + 22f * respiro));
        }

        // Insignia del chip con sus patas
        final int cx = (x0 + w) / 2 - 1;
        final int cy = 18;
        // Brilla más con chips, al pasar el cursor y al sobrecalentarse
        float fuerza = 0.25f + (n > 0 ? 0.35f : 0f)
                + 0.4f * hv + (caliente ? 0.3f * respiro : 0f);
        DibujoGui.brilloSuave(g, cx, cy, 22, color,
                Math.round(50f * fuerza * (0.8f + 0.2f * respiro)));
        DibujoGui.lote(g, () -> {
            // k takes -4, 0 and 4: three pins per side, twelve in all.
            for (int k = -4; k <= 4; k += 4) {
                int pin = DibujoGui.mezcla(0xFFC8CED6, color, 0.25f);
                DibujoGui.rect(g, cx - 12, cy + k - 1, cx - 8, cy + k + 1, pin);
                DibujoGui.rect(g, cx + 8, cy + k - 1, cx + 12, cy + k + 1, pin);
                DibujoGui.rect(g, cx + k - 1, cy - 12, cx + k + 1, cy - 8, pin);
                DibujoGui.rect(g, cx + k - 1, cy + 8, cx + k + 1, cy + 12, pin);
            }
        });
        PestanasMaquina.placa(g, cx - 8, cy - 8, cx + 8, cy + 8, 3,
                DibujoGui.mezcla(color, 0xFFFFFFFF, 0.2f),
                DibujoGui.mezcla(color, 0xFF000000, 0.5f)); // bisel
        PestanasMaquina.placa(g, cx - 6, cy - 6, cx + 6, cy + 6, 2, 0xFF2A3038, 0xFF14181D); // visor
        g.fill(cx - 4, cy - 4, cx + 4, cy + 4, 0xFF07090C);
        // Cuatro celdas del núcleo que parpadean desfasadas
        DibujoGui.lote(g, () -> {
            for (int k = 0; k < 4; k++) {
                float on = 0.5f + 0.5f * Mth.sin(t * (1.6f + k * 0.35f) + k * 1.9f);
                // A 2x2 grid of 3-unit cells: k % 2 picks the column and k / 2 picks the row.
                int ox = cx - 3 + (k % 2) * 3;
                int oy = cy - 3 + (k / 2) * 3;
                DibujoGui.rect(g, ox, oy, ox + 3, oy + 3,
                        DibujoGui.alfa(DibujoGui.mezcla(color, 0xFFFFFFFF, 0.25f),
                                Math.round(70f + 170f * on * (0.45f + 0.55f * Math.min(1f, fuerza)))));
            }
            DibujoGui.rect(g, cx - 6, cy - 6, cx - 4, cy - 4, 0xFFC8CDD3); // esquina marcada
        });

        // Conteo de chips (o "!" si sobrecalentó) en un disco teñido
        if (n > 0 || caliente) {
            // Badge in the bottom-right corner of the face.
            int bx = w - 9, by = h - 9;
            DibujoGui.disco(g, bx, by, 7, 0xFF050608);
            DibujoGui.disco(g, bx, by, 6, color);
            DibujoGui.disco(g, bx, by, 4,
                    DibujoGui.mezcla(color, 0xFF000000, 0.6f));
            TextoFino.centrado(g, Minecraft.getInstance().font,
                    caliente ? "!" : String.valueOf(n), bx, by - 4,
                    DibujoGui.mezcla(color, 0xFFFFFFFF, 0.7f), 1f);
        }

        // Con máquina: pinta encima la medalla de la máquina, ya activa
        if (conMaquina) {
            // Still inside this widget's half-scale pose: -48 units is 24 GUI pixels up, the slot
            // BotonMaquina occupies at y 8.
            g.pose().translate(0f, -48f, 0f);
            BotonMaquina.pintar(g,
                    new ItemStack(maquina.getBlockState().getBlock()),
                    0f, true, t);
        }
        g.pose().popPose();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput salida) {
        defaultButtonNarrationText(salida);
    }
}
