package com.velnevex.celestech.implantes;

import com.velnevex.celestech.registro.ModImplantes;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Consultas sobre los implantes del jugador sin tener que mirar su
 * attachment a mano.
 *
 * <p>Un implante desactivado o que no funciona por energía no cuenta.
 */
public final class UtilImplantes {

    private UtilImplantes() {}

    public static DatosImplantes datos(Player p) {
        return p.getData(ModImplantes.CUERPO);
    }

    /** La mejora de esa familia si está instalada, activa y funciona. */
    public static @Nullable Mejora activa(Player p, FamiliaImplante f) {
        DatosImplantes.Instalado i = datos(p).instaladoDe(f.id());
        if (i == null || !i.activo()) return null;
        Mejora m = CatalogoImplantes.actual().de(i.familia(), i.nivel());
        // Returns null if it is missing from the catalog or has no energy, exactly as if it were
        // not installed.
        return m == null || !EnergiaCuerpo.funciona(p, m) ? null : m;
    }

    public static boolean tiene(Player p, FamiliaImplante f) {
        return activa(p, f) != null;
    }

    /**
     * Suma de un {@code param} numérico entre los implantes instalados,
     * activos y funcionales ({@code 0} si ninguno lo declara).
     */
    public static double param(Player p, String clave) {
        DatosImplantes d = datos(p);
        if (d.instalados().isEmpty()) return 0; // sin implantes no hay nada que leer
        double suma = 0;
        CatalogoImplantes.Catalogo catalogo = CatalogoImplantes.actual();
        for (DatosImplantes.Instalado i : d.todoInstalado()) {
            if (!i.activo()) continue; // los desactivados quedan fuera
            Mejora m = catalogo.de(i.familia(), i.nivel());
            if (m == null || !EnergiaCuerpo.funciona(p, m)) continue;
            // Sums across every implant: two implants with radio 2 and 3 give 5.
            suma += m.param(clave);
        }
        return suma;
    }

    /** El jugador no lleva ningún implante. */
    public static boolean sinImplantes(Player p) {
        return datos(p).instalados().isEmpty();
    }
}
