package com.velnevex.celestech.implantes;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Las familias de mejora, una constante por familia: cada valor guarda la zona del cuerpo
 * donde vive. Su id, el nombre del enum en minúsculas, enlaza con los archivos de datos y
 * con las traducciones.
 */
public enum FamiliaImplante {
    /**
     * The id is derived from the constant's name: renaming one breaks the data files and
     * translations that use it.
     */
    PROCESADOR_NEURAL(ZonaCuerpo.CORTEZA),
    SERVOS_BRAZO(ZonaCuerpo.BRAZOS),
    MUELLES(ZonaCuerpo.PIERNAS),
    SERVOS_PIERNA(ZonaCuerpo.PIERNAS),
    CORAZON_REFORZADO(ZonaCuerpo.TORSO),
    INTUICION(ZonaCuerpo.CORTEZA),
    PERCUTOR(ZonaCuerpo.MANOS),
    TREPADOR(ZonaCuerpo.PIERNAS),
    PISADA_FIRME(ZonaCuerpo.PIERNAS),
    PISADA_FELINA(ZonaCuerpo.PIERNAS),
    ARMAZON_REFORZADO(ZonaCuerpo.ESQUELETO),
    METABOLISMO(ZonaCuerpo.TORSO),
    AMORTIGUADORES(ZonaCuerpo.PIERNAS),
    MUSCULO_COMBATE(ZonaCuerpo.MANOS),
    PLACAS_SUBDERMICAS(ZonaCuerpo.PIEL),
    CALIBRADOR_HERRAMIENTA(ZonaCuerpo.BRAZOS),
    REFLEJOS(ZonaCuerpo.NERVIOSO),
    APRENDIZAJE(ZonaCuerpo.CORTEZA),
    HOJA_BARRIDA(ZonaCuerpo.MANOS),
    ALETAS_HIDRAULICAS(ZonaCuerpo.PIERNAS),
    SELLADO_HERMETICO(ZonaCuerpo.BRAZOS),
    BRAZOS_TELESCOPICOS(ZonaCuerpo.BRAZOS),
    PULMONES(ZonaCuerpo.TORSO),
    AISLANTE_TERMICO(ZonaCuerpo.PIEL),
    GOLPE_CERTERO(ZonaCuerpo.NERVIOSO),
    FILO_TERMICO(ZonaCuerpo.MANOS),
    ANALIZADOR_TEJIDOS(ZonaCuerpo.MANOS),
    GRAVEDAD_REDUCIDA(ZonaCuerpo.PIERNAS),
    NANOMEDICINA(ZonaCuerpo.TORSO),
    MANOS_MAGNETICAS(ZonaCuerpo.BRAZOS),
    SISTEMA_INMUNE(ZonaCuerpo.TORSO),
    BLINDAJE_ANTIEXPLOSION(ZonaCuerpo.PIEL),
    ADRENALINA(ZonaCuerpo.NERVIOSO),
    DESCARGA_REACTIVA(ZonaCuerpo.PIEL),
    CAMUFLAJE_OPTICO(ZonaCuerpo.PIEL),
    SELECTOR_EXTRACCION(ZonaCuerpo.BRAZOS),
    SOBREMARCHA(ZonaCuerpo.NERVIOSO),
    IMPULSO(ZonaCuerpo.PIERNAS),
    VETA(ZonaCuerpo.BRAZOS),
    TUNEL(ZonaCuerpo.BRAZOS),
    CALIBRADOR_VETA(ZonaCuerpo.BRAZOS),
    BOLSILLO_IMPLANTADO(ZonaCuerpo.ESQUELETO),
    NUCLEO_ENERGETICO(ZonaCuerpo.TORSO),
    BIOGENERADOR(ZonaCuerpo.TORSO),
    INDUCCION(ZonaCuerpo.TORSO);

    private final ZonaCuerpo zona;

    /**
     * Each family has exactly one zone.
     */
    FamiliaImplante(ZonaCuerpo zona) {
        this.zona = zona;
    }

    /** Zona del cuerpo donde la familia vive instalada. */
    public ZonaCuerpo zona() {
        return zona;
    }

    /** Id en datos y en traducciones: el nombre del enum en minúsculas. */
    public String id() {
        // Locale.ROOT avoids the locale-dependent lowercase conversion (e.g. the Turkish dotless
        // i).
        return name().toLowerCase(Locale.ROOT);
    }

    /** La familia de un id, o {@code null} si no existe. */
    public static FamiliaImplante de(String id) {
        // Linear search over all values; unknown or null ids give null.
        for (FamiliaImplante f : values()) {
            if (f.id().equals(id)) return f;
        }
        return null;
    }

    /** Todos los ids, en orden de declaración. */
    public static List<String> ids() {
        // The list is immutable.
        return Arrays.stream(values()).map(FamiliaImplante::id).toList();
    }
}
