package com.velnevex.celestech.implantes;

import com.velnevex.celestech.silla.ReglasZona;

import java.util.Locale;

/**
 * La carga neural y las reglas para instalar y desinstalar implantes.
 *
 * <p>Cada mejora gasta {@code coste_neural} puntos del tope neural; el
 * tope parte de la base de la silla y lo suben las mejoras con
 * {@code tope}.
 */
public final class ReglasImplantes {

    private ReglasImplantes() {}

    /** Motivo de rechazo — la UI lo pinta, el servidor decide con él. */
    public enum Resultado {
        OK,
        /** Familia/nivel que no existe en el catálogo cargado. */
        MEJORA_DESCONOCIDA,
        /** Ya lleva uno de esa familia de nivel igual o mayor. */
        YA_INSTALADA,
        /** Nada que desinstalar de esa familia. */
        NO_INSTALADA,
        /** La silla es de un tier menor que el que pide la mejora. */
        SILLA_BAJA,
        /** Falta el núcleo energético. */
        SIN_NUCLEO,
        /** No quedan zócalos abiertos en la zona. */
        SIN_ZOCALO,
        /** No cabe en el neural. */
        TOPE_NEURAL,
        /** Quitarlo dejaría la carga por encima del tope. */
        TOPE_NECESARIO,
        /** Lo de la ranura no es un implante. */
        NO_ES_UN_IMPLANTE;

        /** Clave de traducción del texto de estado de la GUI. */
        public String clave() {
            return "gui.celestech.silla_cirugia.implante.error." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** El neural de arranque según el tier de la silla (acotado a 1..3). */
    public static int topeBase(int tier) {
        // Tier is clamped first: 0 or less acts as 1, and 4 or more acts as 3.
        return switch (Math.max(1, Math.min(3, tier))) {
            case 1 -> 40;
            case 2 -> 80;
            default -> 130;
        };
    }

    /** El neural total del cuerpo: base de la silla + topes que suben las mejoras. */
    public static int tope(DatosImplantes d, int tier, CatalogoImplantes.Catalogo c) {
        int t = topeBase(tier);
        // Installed entries missing from the catalog add no tope and, in carga, no cost.
        for (DatosImplantes.Instalado i : d.todoInstalado()) {
            Mejora m = c.de(i.familia(), i.nivel());
            if (m != null) t += m.tope();
        }
        return t;
    }

    /** El neural que gastan las mejoras puestas. */
    public static int carga(DatosImplantes d, CatalogoImplantes.Catalogo c) {
        int suma = 0;
        for (DatosImplantes.Instalado i : d.todoInstalado()) {
            Mejora m = c.de(i.familia(), i.nivel());
            if (m != null) suma += m.costeNeural();
        }
        return suma;
    }

    public static Resultado puedeInstalar(DatosImplantes d, int tier, String familia, int nivel,
                                          CatalogoImplantes.Catalogo c) {
        Mejora m = c.de(familia, nivel);
        if (m == null) return Resultado.MEJORA_DESCONOCIDA;
        if (tier < m.nivelSilla()) return Resultado.SILLA_BAJA;

        DatosImplantes.Instalado actual = d.instaladoDe(familia);
        // Only upgrades pass; the same or a lower level is rejected. There is no way to downgrade
        // here.
        if (actual != null && actual.nivel() >= nivel) return Resultado.YA_INSTALADA;

        // Se evalúa sin el de la misma familia, que sería reemplazado.
        DatosImplantes sin = d.sinInstalado(familia);
        if (necesitaNucleo(sin, m)) return Resultado.SIN_NUCLEO;
        // A replacement reuses its own socket, so only new families are counted against
        // ReglasZona.abiertos(tier).
        if (actual == null && d.deZona(m.zona()).size() >= ReglasZona.abiertos(tier)) {
            return Resultado.SIN_ZOCALO;
        }
        // The new implant's own tope counts toward the limit it must fit under. Example: tier 1
        // base 40, load 30, an implant with cost 20 and tope 15 fits because 50 ≤ 55.
        int nuevoTope = tope(sin, tier, c) + m.tope();
        if (carga(sin, c) + m.costeNeural() > nuevoTope) return Resultado.TOPE_NEURAL;
        return Resultado.OK;
    }

    /**
     * Sin núcleo energético instalado no se admiten mejoras, salvo las
     * gratis o con la energía libre para pruebas activada.
     */
    public static boolean necesitaNucleo(DatosImplantes d, Mejora m) {
        return !EnergiaCuerpo.ENERGIA_LIBRE_PARA_PRUEBAS
                && !EnergiaCuerpo.gratis(m)
                && d.instaladoDe(FamiliaImplante.NUCLEO_ENERGETICO.id()) == null;
    }

    /**
     * El estado resultante de instalar. Asume que el llamador ya
     * validó con {@link #puedeInstalar}; conserva si estaba activo.
     */
    public static DatosImplantes instalar(DatosImplantes d, String familia, int nivel,
                                          CatalogoImplantes.Catalogo c) {
        Mejora m = c.de(familia, nivel);
        DatosImplantes.Instalado antes = d.instaladoDe(familia);
        // An unknown mejora leaves the state unchanged. A new install starts active; a replacement
        // keeps the previous activo flag.
        return m == null ? d : d.conInstalado(m.zona(), new DatosImplantes.Instalado(
                familia, nivel, antes == null || antes.activo()));
    }

    /**
     * Rechaza si no está instalado, o si quitar una mejora que sube el
     * tope deja la carga restante por encima del tope.
     */
    public static Resultado puedeDesinstalar(DatosImplantes d, int tier, String familia,
                                             CatalogoImplantes.Catalogo c) {
        DatosImplantes.Instalado puesto = d.instaladoDe(familia);
        if (puesto == null) return Resultado.NO_INSTALADA;
        Mejora m = c.de(puesto.familia(), puesto.nivel());
        // Only implants that raise the tope can push the load over the limit when removed, so the
        // check is skipped for all others.
        if (m != null && m.tope() > 0) {
            DatosImplantes sin = d.sinInstalado(familia);
            if (carga(sin, c) > tope(sin, tier, c)) return Resultado.TOPE_NECESARIO;
        }
        return Resultado.OK;
    }

    public static DatosImplantes desinstalar(DatosImplantes d, String familia) {
        return d.sinInstalado(familia);
    }
}
