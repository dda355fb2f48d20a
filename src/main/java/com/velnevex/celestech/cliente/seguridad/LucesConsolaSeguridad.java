package com.velnevex.celestech.cliente.seguridad;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.seguridad.RegistroIntentos;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Programa de luces de la consola según el estado del BE.
 *
 * <p><b>Estado:</b> la baliza de la antena pulsa; si hubo un intento registrado reciente
 * pulsa más rápido y se tiñe de rojo. En calma es naranja con propietario enlazado y
 * amarilla sin él. La luz del lector es naranja con la ranura vacía y amarilla con chip.
 */
public class LucesConsolaSeguridad implements ProgramaLuces<TerminalSeguridadBE> {

    @Override
    public float intensidad(String hueso, TerminalSeguridadBE t, float tiempo) {
        if ("antena_baliza_brillo".equals(hueso)) {
            // The light swings between 0.4 and 1.0. The negative half of the sine is held at the
            // minimum, so it blinks rather than fading smoothly. In alert it goes about twice as
            // fast.
            return 0.4F + 0.6F * Math.max(0F, Mth.sin(tiempo * (alerta(t) ? 9.0F : 4.2F)));
        }
        return 1.0F; // resto de huesos: encendido fijo
    }

    /** Intento registrado en los últimos 600 ticks (30 s). */
    private static boolean alerta(TerminalSeguridadBE t) {
        Level nivel = t.getLevel();
        // This reads the client-side log for the owner. Only the first entry is checked, so it is
        // taken to be the most recent one.
        List<RegistroIntentos.Intento> lista = RegistroIntentos.delCliente(t.propietario());
        // If there is no loaded level, or nothing has been logged, there is no alert.
        return nivel != null && !lista.isEmpty() && nivel.getGameTime() - lista.get(0).tick() < 600L;
    }

    // Color de cada luz: rojo en alerta; naranja o amarillo según el estado.
    public int tinte(String hueso, TerminalSeguridadBE t) {
        if ("antena_baliza_brillo".equals(hueso)) {
            if (alerta(t)) return 0xFFFF2A2A;                          // intento reciente: rojo
            return t.propietario() != null ? 0xFFFF8C1A : 0xFFFFD27A;  // con propietario: naranja; sin él: amarillo
        }
        if ("chip_lector_brillo".equals(hueso)) {
            // The reader's slot is slot 0 of the inventory. When the slot is empty it shows
            // orange, and when a chip is in it shows yellow.
            return t.inventario().getStackInSlot(0).isEmpty()
                    ? 0xFFFF8C1A : 0xFFFFD27A;  // vacío: naranja; con chip: amarillo
        }
        return 0xFFFF8C1A; // por defecto: naranja
    }
}
