/*
 * An immutable record of the combined effect of the installed chips, folded from each chip's type
 * and level by de. AlmacenMejoras caches it until its contents change, then reads ritmo,
 * consumoPorTick, capacidad and seCalienta to pace work, price energy and drive heat. NINGUNO is
 * the neutral value, and de hands back that same instance when no chip changes anything.
 */
package com.velnevex.celestech.mejoras;

import net.minecraft.world.item.ItemStack;

/**
 * Efectos combinados de los chips instalados en un controlador.
 */
public record EfectosMejora(
        double ritmo,
        double energiaPorOperacion,
        double extra,
        double capacidad,
        double margenK,
        double reciclaje,
        double caudal,
        int analisis,
        int dronesExtra,
        double bodega,
        boolean prospeccion,
        boolean regresoAsistido,
        double cadencia,
        double reparacion,
        boolean punteriaAuto,
        boolean escaner,
        boolean alcance,
        boolean gruaRapida,
        double combustion,
        boolean seguidor,
        boolean blindaje,
        boolean aislamiento,
        boolean refrigerado,
        boolean cargaAutomatica,
        boolean telemetria,
        boolean red,
        boolean rastreo) {

    /**
     * Neutral values: multipliers at 1, added amounts at 0, flags false. de starts from the same
     * numbers, so an empty list yields exactly this.
     */
    public static final EfectosMejora NINGUNO =
            new EfectosMejora(1, 1, 0, 1, 0, 0, 1, 0, 0, 1f, false, false, 1F, 1F,
                    false, false, false, false, 1F, false, false, false,
                    false, false, false, false, false);

    /**
     * The comparison is strict, so a combined speed of exactly 2.0 does not heat.
     */
    public static final double RITMO_SIN_CALOR = 2.0D;

    /**
     * For example, ritmo 2 with energy 0.8 gives 1.6; AlmacenMejoras.consumo multiplies a base FE
     * by this, rounds, and keeps at least 1.
     */
    public double consumoPorTick() {
        return ritmo * energiaPorOperacion;
    }

    /**
     * ritmo 4 gives 0.25, a quarter of the base time.
     */
    public double duracion() {
        return 1.0D / ritmo;
    }

    /**
     * An ANALISIS level of 0 keeps 1.0, 1 gives 1.5, and 2 or more gives 3.0.
     */
    public double tiempoAnalisis() {
        return analisis >= 2 ? 3.0D : analisis == 1 ? 1.5D : 1.0D;
    }

    /**
     * Same steps as tiempoAnalisis: 1.0, 1.3, then 1.8 from level 2.
     */
    public double energiaAnalisis() {
        return analisis >= 2 ? 1.8D : analisis == 1 ? 1.3D : 1.0D;
    }

    /** Solo se calienta por encima de {@link #RITMO_SIN_CALOR} y sin refrigeración. */
    public boolean seCalienta() {
        // ritmo 2.5 without a REFRIGERACION chip heats, and with one it never does; AlmacenMejoras
        // additionally requires its own overload flag.
        return ritmo > RITMO_SIN_CALOR && !refrigerado;
    }

    /**
     * Combina los chips: ritmo y energía se multiplican; el resto toma el valor
     * del último chip de cada tipo.
     */
    public static EfectosMejora de(Iterable<ItemStack> chips) {
        // Each accumulator starts at the value NINGUNO holds for that component.
        double ritmo = 1, energia = 1, extra = 0, capacidad = 1, margen = 0, reciclaje = 0;
        double caudal = 1;
        int analisis = 0, drones = 0;
        double bodega = 1;
        boolean prosp = false, regreso = false, punteria = false, escaner = false;
        double cadencia = 1, reparacion = 1, combustion = 1;
        boolean alcance = false, grua = false, seguidor = false;
        boolean blindaje = false, aislamiento = false, ref = false, car = false, tel = false, red = false,
                rastreo = false;
        for (ItemStack s : chips) {
            // Stacks whose item is not a chip add nothing.
            if (!(s.getItem() instanceof ChipMejoraItem c)) continue;
            TipoMejora t = c.tipo();
            int n = c.nivel();
            // Every chip's multipliers compound, including types whose case below only sets a
            // flag. Chips at 1.5 and 2.0 give ritmo 3.0, which passes RITMO_SIN_CALOR.
            ritmo *= t.ritmo(n);
            energia *= t.energia(n);
            switch (t) {
                // Each case assigns rather than adds, so with two chips of one type the later one
                // wins.
                case RENDIMIENTO -> extra = t.valor(n);
                case CAPACIDAD -> capacidad = t.valor(n);
                case ESTABILIDAD -> margen = t.valor(n);
                case RECICLAJE -> reciclaje = t.valor(n);
                case CAUDAL -> caudal = t.valor(n);
                // The cast truncates, so a value of 1.9 becomes 1.
                case ANALISIS -> analisis = (int) t.valor(n);
                case FLOTA -> drones = (int) t.valor(n);
                case BODEGA -> bodega = t.valor(n);
                case PROSPECCION -> prosp = true;
                case REGRESO -> regreso = true;
                case PUNTERIA -> punteria = true;
                case ESCANER -> escaner = true;
                case CADENCIA -> cadencia = t.valor(n);
                case REPARACION -> reparacion = t.valor(n);
                case ALCANCE -> alcance = true;
                case GRUA -> grua = true;
                case COMBUSTION -> combustion = t.valor(n);
                case SEGUIDOR -> seguidor = true;
                case BLINDAJE -> blindaje = true;
                case AISLAMIENTO -> aislamiento = true;
                case REFRIGERACION -> ref = true;
                case CARGA_AUTOMATICA -> car = true;
                case TELEMETRIA -> tel = true;
                case RED -> red = true;
                case RASTREO -> rastreo = true;
                default -> {}
            }
        }
        EfectosMejora e = new EfectosMejora(ritmo, energia, extra, capacidad, margen, reciclaje, caudal,
                analisis, drones, bodega,
                prosp, regreso,
                cadencia, reparacion, punteria, escaner,
                alcance, grua, combustion, seguidor,
                blindaje, aislamiento, ref, car,
                tel, red, rastreo);
        // Records compare component by component, so a result equal to the neutral one is replaced
        // by the shared constant.
        return e.equals(NINGUNO) ? NINGUNO : e;
    }
}
