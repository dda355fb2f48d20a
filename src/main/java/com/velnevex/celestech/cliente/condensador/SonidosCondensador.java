package com.velnevex.celestech.cliente.condensador;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.EstadoCondensador;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Sonidos del condensador, como bucles registrados en {@code ModSonidos}:
 *
 *  - {@code condensador_apuntar}: suena mientras apunta o vuelve.
 *  - {@code condensador_bucle}: suena mientras extrae sin pausa.
 */
public final class SonidosCondensador
{
    /**
     * One loop per machine per sound; the map holds the loop started for each condensador between
     * ticks.
     */
    private static final Map<CondensadorBE, BucleSonoro<CondensadorBE>> APUNTAR
            = new MapaDeMaquinas<>();
    private static final Map<CondensadorBE, BucleSonoro<CondensadorBE>> EXTRAER
            = new MapaDeMaquinas<>();

    private SonidosCondensador()
    {
    }


    /**
     * Called every tick per condensador; each call keeps the loops going or lets the predicate
     * stop them.
     */
    public static void tick(CondensadorBE c)
    {
        // Origen del sonido: punto elevado sobre el bloque, en coordenadas del mundo.
        Vec3 p = c.enMundo(0f, 50f, 0f);
        float vol = Math.max(0.01f, c.volumenOs()); // con volumen 0 el predicado corta el bucle

        // Predicate is re-evaluated on the machine, so the loop stops as soon as it leaves
        // APUNTANDO/VOLVIENDO or its OS volume drops to 0.
        BucleSonoro.mantener(APUNTAR, c, ModSonidos.CONDENSADOR_APUNTAR.get(),
                0.4f * vol, p,
                b -> b.volumenOs() > 0f && (b.estado() == EstadoCondensador.APUNTANDO
                        || b.estado() == EstadoCondensador.VOLVIENDO),
                0.20f, 0.15f);

        // solo suena durante la extracción real (pausa == 0)
        BucleSonoro.mantener(EXTRAER, c, ModSonidos.CONDENSADOR_BUCLE.get(),
                0.4f * vol, p,
                b -> b.volumenOs() > 0f && b.estado() == EstadoCondensador.EXTRAYENDO
                        && b.pausa() == 0,
                0.04f, 0.06f);
    }
}
