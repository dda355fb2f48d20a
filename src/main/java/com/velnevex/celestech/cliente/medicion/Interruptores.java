/*
 * Holds global on/off switches for render optimizations as static flags, each set at class
 * initialization from system properties and changeable afterwards at run time. valor and poner map
 * an index to a flag, and that index is the flag's position in NOMBRES, so a caller can list the
 * names and read or toggle them by position. Two presence checks gate groups:
 * celestech.sinAuditoria turns off its own group and also the engine group, while
 * celestech.sinMotor turns off only the engine group. Separate per-flag properties switch off
 * single flags when set to exactly "false".
 */
package com.velnevex.celestech.cliente.medicion;

/**
 * Conmutadores de las optimizaciones del render: apagarlos vuelve al camino
 * antiguo, uno a uno, para medir cada cambio. Los que leen una propiedad del
 * sistema arrancan apagados si esa propiedad vale {@code false}.
 */
public final class Interruptores {

    /** Con {@code -Dcelestech.sinAuditoria} arrancan apagadas las
     *  optimizaciones que dependen de él. */
    private static final boolean SIN_AUDITORIA =
            System.getProperty("celestech.sinAuditoria") != null;

    private Interruptores() { }

    /**
     * These four start on with no property to read; only poner can switch them off.
     */
    public static boolean ocultarNoVisibles = true;

    public static boolean escrituraRapida = true;

    public static boolean armazonAutomatico = true;

    public static boolean refrescoAdaptativo = true;

    /**
     * Only the exact lowercase string "false" switches it off; "FALSE", "0" or a missing property
     * leave it on.
     */
    public static boolean cullCaras =
            !"false".equals(System.getProperty("celestech.cull"));
    public static boolean cullMallas =
            !"false".equals(System.getProperty("celestech.cullMallas"));

    public static boolean lodMaquinas = !"false".equals(System.getProperty("celestech.lod"));

    /**
     * Depends only on whether the property exists, so -Dcelestech.sinAuditoria=false still starts
     * this off.
     */
    public static boolean emisivoRapido = !SIN_AUDITORIA;

    public static boolean halosPorLotes = !SIN_AUDITORIA;

    public static boolean cullGuardado = !SIN_AUDITORIA;

    /**
     * Starts on only if sinAuditoria is absent and celestech.mallasEnGpu is not "false".
     */
    public static boolean mallasEnGpu =
            !SIN_AUDITORIA && !"false".equals(System.getProperty("celestech.mallasEnGpu"));

    /** Con {@code -Dcelestech.sinMotor} (o sin auditoría) arrancan apagadas
     *  las optimizaciones del motor. */
    private static final boolean SIN_MOTOR =
            SIN_AUDITORIA || System.getProperty("celestech.sinMotor") != null;

    /**
     * SIN_MOTOR must stay declared above the fields that read it: static fields initialize in
     * textual order, so a field placed earlier would read false and start on.
     */
    public static boolean llamadasEncadenadas = !SIN_MOTOR;

    public static boolean movilesEnGpu = !SIN_MOTOR;
    public static boolean lamparasEnGpu = !SIN_MOTOR;

    /**
     * With -Dcelestech.sinMotor this starts off whatever celestech.efectosEnVista says; without
     * it, that property alone decides.
     */
    public static boolean efectosEnVista = !SIN_MOTOR && !"false".equals(System.getProperty("celestech.efectosEnVista"));

    public static boolean halosConTextura = !SIN_MOTOR && !"false".equals(System.getProperty("celestech.halosConTextura"));

    public static boolean discosConTextura = !SIN_MOTOR && !"false".equals(System.getProperty("celestech.discosConTextura"));

    public static boolean escrituraIris = !SIN_MOTOR && !"false".equals(System.getProperty("celestech.escrituraIris"));

    public static boolean montajeRapido = !SIN_MOTOR && !"false".equals(System.getProperty("celestech.montajeRapido"));

    public static boolean tangentePrecalculada = !SIN_MOTOR && !"false".equals(System.getProperty("celestech.tangentePrecalculada"));

    /**
     * Gated by SIN_AUDITORIA, not SIN_MOTOR, so -Dcelestech.sinMotor alone leaves this group on.
     */
    public static boolean fichaHuesos = !SIN_AUDITORIA && !"false".equals(System.getProperty("celestech.fichaHuesos"));

    public static boolean luzPorTic = !SIN_AUDITORIA && !"false".equals(System.getProperty("celestech.luzPorTic"));

    public static boolean colasAnimacion = !SIN_AUDITORIA && !"false".equals(System.getProperty("celestech.colasAnimacion"));

    public static boolean multipartCompartido = !SIN_AUDITORIA && !"false".equals(System.getProperty("celestech.multipartCompartido"));
    /**
     * Unlike its neighbours, this one follows SIN_MOTOR.
     */
    public static boolean generadoresEnVista = !SIN_MOTOR && !"false".equals(System.getProperty("celestech.generadoresEnVista"));

    /** Códigos en NOMBRES[] de cullCaras y lodMaquinas. */
    public static final int CULL_CARAS = 4;
    /**
     * These must equal the positions of "cullCaras" and "lodMaquinas" in NOMBRES and their cases
     * in valor and poner.
     */
    public static final int LOD = 5;

    /**
     * Position i here names the flag handled by case i in valor and poner; adding, removing or
     * reordering a name means changing both switches to match, across all 24 entries, 0 to 23.
     */
    public static final String[] NOMBRES = {
            "ocultarNoVisibles", "escrituraRapida", "armazonAutomatico", "refrescoAdaptativo",
            "cullCaras", "lodMaquinas", "emisivoRapido", "halosPorLotes",
            "cullGuardado", "mallasEnGpu", "llamadasEncadenadas", "movilesEnGpu", "lamparasEnGpu",
            "efectosEnVista", "halosConTextura", "discosConTextura", "escrituraIris" ,
            "montajeRapido", "tangentePrecalculada", "fichaHuesos", "luzPorTic",
            "colasAnimacion", "multipartCompartido", "generadoresEnVista"
    };

    /**
     * @param i el código del NOMBRES[]
     * @return su estado actual
     */
    public static boolean valor(int i) {
        // An index outside 0 to 23, such as 24 or -1, reads as false rather than failing.
        return switch (i) {
            case 0 -> ocultarNoVisibles;
            case 1 -> escrituraRapida;
            case 2 -> armazonAutomatico;
            case 3 -> refrescoAdaptativo;
            case 4 -> cullCaras;
            case 5 -> lodMaquinas;
            case 6 -> emisivoRapido;
            case 7 -> halosPorLotes;
            case 8 -> cullGuardado;
            case 9 -> mallasEnGpu;
            case 10 -> llamadasEncadenadas;
            case 11 -> movilesEnGpu;
            case 12 -> lamparasEnGpu;
            case 13 -> efectosEnVista;
            case 14 -> halosConTextura;
            case 15 -> discosConTextura;
            case 16 -> escrituraIris;
            case 17 -> montajeRapido;
            case 18 -> tangentePrecalculada;
            case 19 -> fichaHuesos;
            case 20 -> luzPorTic;
            case 21 -> colasAnimacion;
            case 22 -> multipartCompartido;
            case 23 -> generadoresEnVista;
            default -> false;
        };
    }

    /**
     * @param i el código del NOMBRES[]
     * @param s su nuevo estado
     */
    public static void poner(int i, boolean s) {
        // An out-of-range index is ignored and changes nothing.
        switch (i) {
            case 0 -> ocultarNoVisibles = s;
            case 1 -> escrituraRapida = s;
            case 2 -> armazonAutomatico = s;
            case 3 -> refrescoAdaptativo = s;
            case 4 -> cullCaras = s;
            case 5 -> lodMaquinas = s;
            case 6 -> emisivoRapido = s;
            case 7 -> halosPorLotes = s;
            case 8 -> cullGuardado = s;
            case 9 -> mallasEnGpu = s;
            case 10 -> llamadasEncadenadas = s;
            case 11 -> movilesEnGpu = s;
            case 12 -> lamparasEnGpu = s;
            case 13 -> efectosEnVista = s;
            case 14 -> halosConTextura = s;
            case 15 -> discosConTextura = s;
            case 16 -> escrituraIris = s;
            case 17 -> montajeRapido = s;
            case 18 -> tangentePrecalculada = s;
            case 19 -> fichaHuesos = s;
            case 20 -> luzPorTic = s;
            case 21 -> colasAnimacion = s;
            case 22 -> multipartCompartido = s;
            case 23 -> generadoresEnVista = s;
            default -> { }
        }
    }
}
