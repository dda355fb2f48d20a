/*
 * Draws the hangar's status panel on a monitor canvas, one row under another starting just below
 * y0: hatch state, antenna, detected targets with the defence switch, stored energy, then four bay
 * cards. A single vertical cursor `y` moves down by a fixed step after each row, so moving or
 * adding a row shifts everything below it. All values are read from the `HangarBE` on every call,
 * and no state is kept between frames. Labels come from translation keys that `texto` builds and
 * uppercases.
 */
package com.velnevex.celestech.cliente.hangar;

import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.LienzoMonitor;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.item.DronCombateItem;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Pantallita del hangar: muestra la escotilla, la antena, los blancos detectados, la energía
 * y el estado de cada bahía (dron dentro, fuera, vacía o sin módulo).
 */
public final class MonitorHangar implements ContenidoMonitor<HangarBE> {

    private static final int VERDE = 0xFF8FE3A8;
    private static final int APAGADO = 0xFF5A626D;
    private static final int ROJO = 0xFFFF6A5A;
    private static final int AZUL = 0xFF5FB8FF;

    /**
     * Adds the suffix to "gui.celestech.hangar.", so texto("nivel", 3) looks up
     * gui.celestech.hangar.nivel with 3 as its argument. Uppercasing uses Locale.ROOT so the
     * result does not depend on the player's default locale.
     */
    private static String texto(String clave, Object... args) {
        return Component.translatable("gui.celestech.hangar." + clave, args)
                .getString().toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean fondoOscuro() {
        return true;
    }

    @Override
    public void dibujar(LienzoMonitor l, HangarBE h, float y0, float t) {
        // Leaves a 6-unit margin on both sides; right-aligned text is anchored at x1.
        float x = 6;
        float x1 = l.ancho - 6;
        float y = y0 + 2;
        float paso = 9.5f;

        // ── Estado de la escotilla ──
        HangarBE.Escotilla e = h.efectiva();
        l.texto(texto("escotilla"), x, y, 0.55f, 0xFFFFB35C);
        // Any hatch state other than CERRADO or ABIERTO falls to default and is drawn orange.
        int colorE = switch (e) {
            case CERRADO -> VERDE;
            case ABIERTO -> 0xFFFFF2E0;
            default -> 0xFFFF8A1F;
        };
        // The key suffix comes from the enum name, so CERRADO reads escotilla.cerrado; renaming a
        // constant needs a matching translation key.
        l.textoDerecha(texto("escotilla." + e.name().toLowerCase(Locale.ROOT)), x1, y, 0.55f, colorE);
        y += paso;

        // ── Antena (alcance del radar) ──
        l.texto(texto("antena"), x, y, 0.55f, 0xFFFFB35C);
        int nivel = h.antena();
        // A level of 0 means no antenna, and it is checked before the powered check, so a missing
        // antenna never shows as unpowered.
        if (nivel == 0) {
            l.textoDerecha(texto("sin_antena"), x1, y, 0.55f, APAGADO);
        } else if (!h.antenaActiva()) {
            // Con antena pero sin energía.
            l.textoDerecha(texto("antena_sin_energia"), x1, y, 0.55f, ROJO);
        } else {
            // Level and radius are translated separately and joined with " . ".
            l.textoDerecha(texto("nivel", nivel) + " . " + texto("radio", h.radioAntena()),
                    x1, y, 0.55f, 0xFFFFF2E0);
        }
        y += paso;

        // ── Blancos detectados por la defensa + estado del sistema ──
        l.texto(texto("blancos", h.nBlancos()), x, y, 0.55f, h.nBlancos() > 0 ? ROJO : 0xFF7D8590);
        l.textoDerecha(texto("boton." + (h.defensa() ? "defensa_si" : "defensa_no")),
                x1, y, 0.5f, h.defensa() ? VERDE : APAGADO);
        y += paso;

        // ── Energía ──
        float carga = h.almacen().getMaxEnergyStored() <= 0 ? 0
                : (float) h.almacen().getEnergyStored() / h.almacen().getMaxEnergyStored();
        // carga is stored over max energy, and is 0 when max is 0 or less. For example, 2500 of
        // 10000 gives 0.25, a quarter-full bar and "25%".
        l.texto(texto("energia"), x, y, 0.55f, 0xFFFFB35C);
        l.barra(x + 34, y + 0.5f, x1 - 22, y + 5, carga, 0xE05FB8FF, 16);
        l.textoDerecha(Math.round(carga * 100) + "%", x1, y, 0.55f, AZUL);
        // One extra unit of space before the bay cards.
        y += paso + 1;

        // ── Las 4 bahías: una tarjetita cada una, con su estado a color ──
        float ancho = (x1 - x) / 4f;
        // Always four bays, indices 0 to 3, labelled 1 to 4. If l.ancho is 128, each slot is
        // (122-6)/4 = 29 wide, and each card is 26 wide with a 3-unit gap.
        for (int q = 0; q < 4; q++) {
            HangarBE.EstadoBahia est = h.estadoBahia(q);
            float bx = x + q * ancho;
            float bw = ancho - 3;
            // This switch has no default, so it must name every EstadoBahia constant; adding one
            // without a case here will not compile.
            int color = switch (est) {
                case DENTRO -> VERDE;
                case FUERA -> 0xFFFF8A1F;
                case VACIA -> 0xFF7D8590;
                case SIN_MODULO -> APAGADO;
            };
            // La tarjeta: dos filos y el número de bahía con su estado.
            l.rect(bx, y, bx + bw, y + 0.6f, est == HangarBE.EstadoBahia.SIN_MODULO ? 0x30FF8A1F : 0x90FF8A1F);
            l.rect(bx, y + 21, bx + bw, y + 21.6f, est == HangarBE.EstadoBahia.SIN_MODULO ? 0x30FF8A1F : 0x90FF8A1F);
            l.textoCentro((q + 1) + " " + texto("estado." + est.name().toLowerCase(Locale.ROOT)),
                    bx + bw / 2f, y + 2, 0.5f, color);
            // Con dron aparcado: su energía y su vida.
            if (est == HangarBE.EstadoBahia.DENTRO) {
                // The docked drone is only asked for in the DENTRO state: energy goes in a yellow
                // bar at y+9, life in a green bar at y+14.
                ItemStack dron = h.dronEnBahia(q);
                l.barra(bx + 1, y + 9, bx + bw - 1, y + 12, DronCombateItem.cargaEnergia(dron), 0xE0FFD23C, 8);
                l.barra(bx + 1, y + 14, bx + bw - 1, y + 17, DronCombateItem.cargaVida(dron), 0xE08FE3A8, 8);
            }
        }

    }
}
