/*
 * Camera optic for the cannon. The lens position and direction follow the tube through the
 * cannon's visual view angles, and aim, target and state all come from the cannon. avanzar passes
 * the partial tick on to CanonModel.avanzar. dibujarHud draws three layers in order: the firing
 * glare, the reticle with its angle ticks and charge arc, and a status panel with the phase text,
 * battery bar and blinking warning. The reticle and panel are faded by the power-on factor from
 * HudCamara.encendido.
 */
package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.canon.Punteria;
import com.velnevex.celestech.cliente.camara.Fotograma;
import com.velnevex.celestech.cliente.camara.HudCamara;
import com.velnevex.celestech.cliente.camara.Optica;
import com.velnevex.celestech.cliente.camara.Pincel;
import com.velnevex.celestech.item.DatosEstrella;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/** Qué asoma el cañón por su objetivo: el retículo sobre el visor de la lente. */
public class OpticaCanon extends Optica {

    /** Colores del HUD del cañón. */
    private static final int NARANJA = 0xFF9A3A | 0xFF000000;
    /**
     * The colours are made opaque by OR-ing in 0xFF000000, and each draw passes them through
     * Pincel.alfa with a fade factor.
     */
    private static final int CREMA = 0xFFE2C0 | 0xFF000000;
    private static final int ROJO = 0xFF5A4A | 0xFF000000;

    private final CanonBE canon;

    public OpticaCanon(CanonBE canon) {
        super(canon);
        this.canon = canon;
    }

    @Override
    public void avanzar(float parcial) {
        CanonModel.avanzar(canon, parcial);
    }

    /* La lente va en la boca del tubo y se mueve con él. */

    @Override
    public Vec3 posicion() {
        // The three constants place the lens relative to the tube, so it moves with giroVista and
        // elevacionVista.
        return canon.enTubo(canon.visual.giroVista(), canon.visual.elevacionVista(),
                -8.31F, 64.020004F, -19.95F);
    }

    @Override
    public Vec3 direccion() {
        return canon.direccionTubo(canon.visual.giroVista(), canon.visual.elevacionVista());
    }

    @Override
    public Vec3 direccionDe(float giro, float elevacion) {
        return canon.direccionTubo(giro, elevacion);
    }

    @Override
    public float elevacionMaxima() {
        return 90F;
    }

    /* Hacia dónde apunta ahora y a qué velocidad gira. */

    @Override
    public float[] angulos() {
        Punteria p = canon.visual.punteria;
        // Returns a new array on each call, ordered giro then elevacion.
        return new float[] { p.giro, p.elevacion };
    }

    @Override
    public float[] velocidades() {
        Punteria p = canon.visual.punteria;
        return new float[] { p.velGiro, p.velElevacion };
    }

    @Override
    public @Nullable Vec3 objetivo(float parcial) {
        DatosEstrella objetivo = canon.objetivo();
        // No target, or a target marked deshecha, gives null; angulosObjetivo applies the same
        // test.
        return objetivo == null || objetivo.deshecha()
                ? null : canon.direccionEstrella(objetivo, parcial);
    }

    @Override
    public float @Nullable [] angulosObjetivo(float parcial) {
        DatosEstrella objetivo = canon.objetivo();
        return objetivo == null || objetivo.deshecha() ? null : canon.angulosObjetivo(parcial);
    }

    @Override
    public boolean fijado() {
        var estado = canon.estado();
        // The view counts as locked only while charging or firing.
        return estado == EstadoCanon.CARGANDO || estado == EstadoCanon.DISPARANDO;
    }

    @Override
    public @Nullable String etiquetaObjetivo() {
        DatosEstrella objetivo = canon.objetivo();
        // Unlike the two target methods, this does not check deshecha, so an undone star still
        // shows its name.
        return objetivo == null ? null : objetivo.nombre();
    }

    @Override
    public Component nombre() {
        return Component.translatable("hud.celestech.camara.canon");
    }

    @Override
    public Component nombreCorto() {
        return Component.translatable("hud.celestech.camara.canon.corto");
    }

    @Override
    public int color() {
        return NARANJA;
    }

    @Override
    public int colorSecundario() {
        return CREMA;
    }

    /* Vibra mientras dispara y, algo menos, durante la carga. */

    @Override
    public float temblor() {
        return switch (canon.estado()) {
            // A paused shot still shakes, but only at 0.10.
            case DISPARANDO -> canon.pausa() == 0 ? 0.90F : 0.10F;
            case CARGANDO -> 0.35F * carga();
            default -> 0F;
        };
    }

    /** La carga del cañón: se completa a los 80 tics. */
    private float carga() {
        // 80 ticks is the same 4 s as LucesCanon.carga at 20 ticks per second; 40 ticks gives 0.5,
        // and any state other than CARGANDO gives 0.
        return canon.estado() == EstadoCanon.CARGANDO
                ? Math.min(1F, canon.ticksEstado() / 80F) : 0F;
    }

    /* La secuencia de arranque. */

    @Override
    public List<Component> comprobaciones() {
        // Five fixed boot-check translation keys, in display order.
        return List.of(
                Component.translatable("hud.celestech.camara.arranque.enlace"),
                Component.translatable("hud.celestech.camara.arranque.dia"),
                Component.translatable("hud.celestech.camara.arranque.termica"),
                Component.translatable("hud.celestech.camara.arranque.laser"),
                Component.translatable("hud.celestech.camara.arranque.giroscopios"));
    }

    /* -- El HUD: retículo, destello de carga, estado y batería ------------------------ */

    @Override
    public void dibujarHud(GuiGraphics g, Fotograma f) {
        float luz = HudCamara.encendido(f);
        deslumbramiento(g, f);
        reticula(g, f, luz);
        estado(g, f, luz);
    }

    /** El resplandor del disparo en el centro del visor. */
    private void deslumbramiento(GuiGraphics g, Fotograma f) {
        float i = canon.visual.intensidad;
        // Below 0.01 intensity nothing is drawn.
        if (i <= 0.01F) return;
        float cx = f.ancho() / 2;
        float cy = f.alto() / 2;
        float r = HudCamara.radio(f);
        // The product of two sines at 19 and 7.3 rad/s gives an uneven flicker between 0.60 and
        // 1.00.
        float late = 0.80F
                + 0.20F * Mth.sin(f.tiempo() * 19F) * Mth.sin(f.tiempo() * 7.3F);

        // A bright disc out to 0.28 of the radius, then a corona that fades to zero at 0.95.
        Pincel.disco(g, cx, cy, r * 0.28F,
                Pincel.alfa(0xFFF6E8, 0.55F * i * late), Pincel.alfa(0xFFB060, 0.25F * i));
        Pincel.corona(g, cx, cy, r * 0.28F, r * 0.95F,
                Pincel.alfa(0xFFB060, 0.25F * i * late), Pincel.alfa(0xFF8A30, 0F));
    }

    private void reticula(GuiGraphics g, Fotograma f, float luz) {
        float cx = f.ancho() / 2;
        float cy = f.alto() / 2;
        float p = Pincel.px();
        int c = Pincel.alfa(NARANJA, 0.85F * luz);
        int tenue = Pincel.alfa(CREMA, 0.40F * luz);

        // Hueco central de 9 px alrededor del punto.
        float hueco = 9F;
        // Arm length is 32% of the frame height, capped at 130 px; a 300 px frame gives 96, with
        // the thin inner part reaching 48.
        float largo = Math.min(f.alto() * 0.32F, 130F);
        float dentro = largo * 0.5F;
        // k = 0..3 gives the right, left, +y and −y arms; each arm is drawn thin from the gap to
        // dentro, then thick out to largo.
        for (int k = 0; k < 4; k++) {
            float dx = k == 0 ? 1F : k == 1 ? -1F : 0F;
            float dy = k == 2 ? 1F : k == 3 ? -1F : 0F;
            Pincel.linea(g, cx + dx * hueco, cy + dy * hueco,
                    cx + dx * dentro, cy + dy * dentro, p * 1.2F, c);
            Pincel.linea(g, cx + dx * dentro, cy + dy * dentro,
                    cx + dx * largo, cy + dy * largo, p * 3F, c);
        }

        // Las marcas miden ángulos, no píxeles. El paso se ajusta solo para que
        // quede entre 14 y 48 px.
        float ppd = f.pixelesPorGrado();
        // With 5 px per unit the step doubles 1→2→4 (20 px); with 100 it halves 1→0.5→0.25 (25
        // px). Halving stops once paso is 0.05 or less.
        float paso = 1F;
        while (paso * ppd < 14F) paso *= 2F;
        while (paso * ppd > 48F && paso > 0.05F) paso /= 2F;
        // Ticks stop 4 px short of the end of the thin arm, and each k draws a mark on both sides
        // of both axes.
        for (int k = 1; k * paso * ppd < dentro - 4F; k++) {
            float d = k * paso * ppd;
            float l = 3F;
            for (int s = -1; s <= 1; s += 2) {
                Pincel.rect(g, cx + s * d - p / 2F, cy - l, cx + s * d + p / 2F, cy + l, tenue);
                Pincel.rect(g, cx - l, cy + s * d - p / 2F, cx + l, cy + s * d + p / 2F, tenue);
            }
        }

        // Punto central.
        Pincel.rect(g, cx - p, cy - p, cx + p, cy + p,
                Pincel.alfa(0xFFFFFF, luz));

        // Destello de carga: un arco que crece con la carga y queda completo al disparar.
        float carga = canon.estado() == EstadoCanon.CARGANDO ? carga()
                : canon.estado() == EstadoCanon.DISPARANDO ? 1F : 0F;
        // The arc runs from 0.75π to 2.25π, three quarters of a circle: first a faint full track,
        // then a fill covering 1.5π·carga, drawn in a pale colour while firing.
        if (carga > 0F) {
            float r = dentro + 6F;
            Pincel.arco(g, cx, cy, r, (float) Math.PI * 0.75F, (float) Math.PI * 2.25F,
                    p * 2F, Pincel.alfa(CREMA, 0.15F * luz));
            Pincel.arco(g, cx, cy, r, (float) Math.PI * 0.75F,
                    (float) Math.PI * (0.75F + 1.50F * carga), p * 3.5F,
                    Pincel.alfa(canon.estado() == EstadoCanon.DISPARANDO ? 0xFFFFD0A0 : NARANJA, luz));
        }
    }

    private void estado(GuiGraphics g, Fotograma f, float luz) {
        Font font = Minecraft.getInstance().font;
        float x = 16F;
        // The panel sits 16 px from the left and 46 px above the bottom.
        float y = f.alto() - 46;
        float p = Pincel.px();

        g.drawString(font, fase(), (int) x, (int) y,
                Pincel.alfa(canon.estado() == EstadoCanon.DISPARANDO
                        ? 0xFFFFE6C0 : NARANJA, luz), false);

        IEnergyStorage energia = canon.energia();
        // A null storage or zero capacity shows as empty.
        float relleno = energia == null || energia.getMaxEnergyStored() == 0 ? 0F
                : energia.getEnergyStored() / (float) energia.getMaxEnergyStored();
        for (int i = 0; i < 20; i++) {
            float bx = x + i * 5;
            // Twenty cells 5 px apart; a fill of 0.37 lights round(7.4) = 7 cells, and lit cells
            // turn red below 15%.
            boolean on = i < Math.round(relleno * 20);
            Pincel.rect(g, bx, y + 13, bx + 4, y + 16, Pincel.alfa(
                    on ? relleno < 0.15F ? ROJO : NARANJA : CREMA,
                    (on ? 0.95F : 0.15F) * luz));
        }
        g.drawString(font, Math.round(relleno * 100) + "%",
                (int) x + 104, (int) y + 11, Pincel.alfa(CREMA, 0.70F * luz), false);

        Component aviso = aviso();
        // int(t·2.5) changes every 0.4 s, so the warning is shown for 0.4 s and hidden for 0.4 s.
        if (aviso != null && (int) (f.tiempo() * 2.5F) % 2 == 0) {
            g.drawString(font, aviso, (int) x, (int) y + 22, Pincel.alfa(ROJO, luz), false);
        }
        // The side bar reaches 31 instead of 17 whenever a warning exists, even while its text is
        // blinked off.
        Pincel.rect(g, x - 6F, y - 2F, x - 6F + p * 2F, y + (aviso != null ? 31 : 17),
                Pincel.alfa(NARANJA, 0.70F * luz));
    }

    private Component fase() {
        return switch (canon.estado()) {
            // At rest, a missing target shows the "sin_tableta" key.
            case REPOSO -> Component.translatable(
                    canon.objetivo() == null ? "hud.celestech.camara.sin_tableta"
                            : "hud.celestech.camara.canon.reposo");
            case DESPLEGANDO -> Component.translatable("hud.celestech.camara.canon.desplegando");
            case APUNTANDO -> Component.translatable(canon.manual()
                    ? "hud.celestech.camara.canon.a_mano"
                    : "hud.celestech.camara.canon.automatica");
            case CARGANDO -> Component.translatable("hud.celestech.camara.canon.cargando",
                    Math.round(carga() * 100));
            case DISPARANDO -> Component.translatable("hud.celestech.camara.deshaciendo",
                    Math.round(canon.progresoDisparo() * 100));
            case VOLVIENDO, RECOGIENDO -> Component.translatable("hud.celestech.camara.canon.recogiendo");
        };
    }

    private @Nullable Component aviso() {
        // Only pausa codes 1, 2 and 3 give a warning (horizonte, tapado, energia); 0 and any other
        // value give none.
        if (canon.estado() != EstadoCanon.DISPARANDO) return null;
        return switch (canon.pausa()) {
            case 1 ->
                    Component.translatable("hud.celestech.camara.aviso.horizonte");
            case 2 ->
                    Component.translatable("hud.celestech.camara.aviso.tapado");
            case 3 ->
                    Component.translatable("hud.celestech.camara.aviso.energia");
            default -> null;
        };
    }
}
