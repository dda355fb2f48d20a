package com.velnevex.celestech.criogenia;

import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModSonidos;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Licúa gases: helio, oxígeno, hidrógeno y nitrógeno.
 *
 * Algunas recetas necesitan refrigerante, que se toma del depósito del helio
 * líquido (o del nitrógeno líquido que ocupe su lugar). Con helio líquido basta
 * la mitad.
 *
 * Mantener fríos los líquidos guardados cuesta energía; si falta, se van
 * evaporando poco a poco.
 */
public class CriogenizadorBE extends MaquinaFluidosBE {

    /** Consumo que anuncia la máquina mientras trabaja. */
    public static final int CONSUMO = 250;
    /** Coste base por tick de mantener fríos los líquidos guardados. */
    public static final int CONSUMO_MANTENIMIENTO = 25;

    /**
     * Tank indices in the same order as the tanques array and the DepositoInfo tables; entra, sale
     * and the menu's cantidad(i) all address tanks by these numbers.
     */
    public static final int GAS = 0;
    public static final int HELIO_LIQUIDO = 1;
    public static final int OXIGENO_LIQUIDO = 2;
    public static final int HIDROGENO_LIQUIDO = 3;

    /** Ticks entre evaporaciones del líquido almacenado. */
    public static final int TICKS_EVAPORACION = 20;
    /** Tiempo (en ticks) que la pantalla muestra el aviso de VENTILACIÓN tras soltar el nitrógeno. */
    public static final int TICKS_VENTILACION = 40;

    private final FluidTank gas = new FluidTank(16000,
            g -> g.is(ModFluidos.HELIO.fuente().get())
                    || g.is(ModFluidos.OXIGENO.fuente().get())
                    || g.is(ModFluidos.HIDROGENO.fuente().get())
                    || g.is(ModFluidos.NITROGENO.fuente().get()));
    /**
     * This slot holds either liquid helium or liquid nitrogen, so the coolant checks look at which
     * fluid is inside, not only at the amount.
     */
    private final FluidTank heLiquido = new FluidTank(16000,
            h -> h.is(ModFluidos.HELIO_LIQUIDO.fuente().get())
                    || h.is(ModFluidos.NITROGENO_LIQUIDO.fuente().get()));
    private final FluidTank oxLiquido = new FluidTank(32000,
            o -> o.is(ModFluidos.OXIGENO_LIQUIDO.fuente().get()));
    private final FluidTank hiLiquido = new FluidTank(64000,
            h -> h.is(ModFluidos.HIDROGENO_LIQUIDO.fuente().get()));

    /**
     * Order must match GAS..HIDROGENO_LIQUIDO and both INFO arrays; reordering would swap what the
     * screen draws and which tank accepts input.
     */
    private final FluidTank[] tanques = {gas, heLiquido, oxLiquido, hiLiquido};

    private static final DepositoInfo[] INFO = {
            new DepositoInfo("gas", 0xFFE8F4FF, false),
            new DepositoInfo("helio_liquido", ModFluidos.HELIO_LIQUIDO.color(), true),
            new DepositoInfo("oxigeno_liquido", ModFluidos.OXIGENO_LIQUIDO.color(), true),
            new DepositoInfo("hidrogeno_liquido", ModFluidos.HIDROGENO_LIQUIDO.color(), true)};

    /** Igual que {@link #INFO} pero con el nitrógeno líquido en el hueco del helio (modo 1). */
    private static final DepositoInfo[] INFO_NITROGENO = {
            INFO[0],
            new DepositoInfo("nitrogeno_liquido", ModFluidos.NITROGENO_LIQUIDO.color(), true),
            INFO[2],
            INFO[3]};

    /** Qué huecos se dibujan: 0 = helio/oxígeno/hidrógeno, 1 = nitrógeno. */
    private int modo;
    /**
     * Counts consecutive unpowered ticks; reset to 0 whenever cooling is paid or there is no
     * liquid, so evaporation only fires after an unbroken stretch.
     */
    private int ticksEvaporacion;
    /** Cuenta atrás del aviso de VENTILACIÓN (para la pantalla); 0 si no se está ventilando. */
    private int ventilado;

    /** Tiempo total de la operación en curso, para la barra de progreso. */
    private int duracion = 1;

    public CriogenizadorBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.CRIOGENIZADOR.get(), pos, estado, 100000, 1000);
    }

    @Override public int yInventario() { return 176; }
    @Override public FluidTank[] tanques() { return tanques; }
    @Override public DepositoInfo[] info() { return info(modo); }

    /** Los depósitos que se dibujan en cada modo. */
    public static DepositoInfo[] info(int modo) {
        // Any mode other than 1 falls back to the helium layout.
        return modo == 1 ? INFO_NITROGENO : INFO;
    }

    /**
     * Mode travels to the client through the menu's free data slot (index 15) so the screen can
     * pick the right layout.
     */
    @Override protected int datoLibre() { return modo; }

    // --- qué depósitos admiten entrada y cuáles salida ---

    @Override protected boolean entra(int deposito) { return deposito == GAS || deposito == HELIO_LIQUIDO; }
    @Override protected boolean sale(int deposito) { return deposito != GAS; }

    /** No se mete líquido en el depósito del helio mientras la receta en curso produce en él. */
    @Override protected boolean permiteMeter(int deposito) {
        // Blocks filling helium from outside while a recipe outputs into that same tank, so the
        // product always has room checked against a stable level.
        if (deposito != HELIO_LIQUIDO) return true;
        RecetasGases.Licuado l = receta();
        return l == null || destino(l) != heLiquido;
    }

    /** El helio almacenado no se vacía si hace de refrigerante en una licuación en curso. */
    @Override protected boolean permiteSacar(int deposito) {
        if (deposito != HELIO_LIQUIDO) return true;
        RecetasGases.Licuado l = receta();
        // Any recipe with coolant, even one already covered by the stored amount, locks the tank
        // against draining for as long as that gas is loaded.
        return l == null || l.refrigerante() <= 0;
    }

    @Override public int consumo() {
        return CONSUMO;
    }

    /** El criogenizador admite además el chip de mejora de aislamiento. */
    @Override protected boolean aceptaChip(TipoMejora tipo) {
        return super.aceptaChip(tipo) || tipo == TipoMejora.AISLAMIENTO;
    }

    @Override public String idMaquina() { return "criogenizador"; }
    @Override public String claveBarra() { return "progreso"; }
    /**
     * duracion starts at 1 so the division never hits zero before the first recipe sets it; min
     * caps the bar at full if progress overshoots.
     */
    @Override public float barra() { return Math.min(1, (float) progreso / duracion); }

    /** Hay algún líquido a temperatura criogénica en el depósito (las fugas lo evaporan). */
    public boolean guardaLiquido() {
        return !heLiquido.isEmpty() || !oxLiquido.isEmpty() || !hiLiquido.isEmpty();
    }

    /** La receta del gas que hay en su depósito, o null si no se licúa nada. */
    private RecetasGases.Licuado receta() {
        return RecetasGases.licuadoDe(gas.getFluid());
    }

    /** El depósito donde cae el líquido de esa receta. */
    private FluidTank destino(RecetasGases.Licuado l) {
        FluidStack producto = l.salida();
        if (producto.is(ModFluidos.HELIO_LIQUIDO.fuente().get())
                || producto.is(ModFluidos.NITROGENO_LIQUIDO.fuente().get())) {
            return heLiquido;
        }
        // Anything not helium, nitrogen or oxygen lands in the hydrogen tank.
        return producto.is(ModFluidos.OXIGENO_LIQUIDO.fuente().get()) ? oxLiquido : hiLiquido;
    }

    /**
     * Cuánto refrigerante gasta la receta: con helio líquido en el depósito basta la
     * mitad (al menos 1); con nitrógeno líquido, la cantidad entera.
     */
    private int refrigeranteNecesario(RecetasGases.Licuado l) {
        int r = l.refrigerante();
        if (r <= 0) return 0;
        boolean heliado = heLiquido.getFluid().is(ModFluidos.HELIO_LIQUIDO.fuente().get());
        // Example: a recipe asking 5 mB costs 2 with liquid helium and 5 with liquid nitrogen;
        // asking 1 still costs 1, never 0.
        return heliado ? Math.max(1, r / 2) : r;
    }

    /** Lo que deja la licuación tal cual la fija su receta. */
    private FluidStack producto(RecetasGases.Licuado l) {
        return l.salida();
    }

    /**
     * Diagnóstico por pasos: energía, entrada de gas, refrigerante y salida.
     */
    @Override protected int diagnostico() {
        DiagnosticoFluidos.Tuberias tub = tuberias();
        DiagnosticoFluidos.Pasos p = new DiagnosticoFluidos.Pasos();
        // La máquina apagada manda sobre todo lo demás.
        if (estado == 9) {
            return p.poner(DiagnosticoFluidos.PASO_ENERGIA, 2, DiagnosticoFluidos.APAGADA)
                    .empaquetar();
        }
        // Estado 6 reports evaporation as the energy cause, otherwise plain lack of energy; the
        // cause only counts when the step is yellow or red.
        p.poner(DiagnosticoFluidos.PASO_ENERGIA,
                sinEnergiaParaTrabajar() ? 3 : 1,
                estado == 6 ? DiagnosticoFluidos.EVAPORANDO : DiagnosticoFluidos.SIN_ENERGIA);

        FluidStack g = gas.getFluid();
        RecetasGases.Licuado l = null;
        // Keeps the last matching recipe, unlike receta(), which uses the registry lookup.
        for (RecetasGases.Licuado cada : RecetasGases.LICUADOS) if (cada.esDe(g)) l = cada;
        if (g.isEmpty()) {
            // Sin gas solo se avisa si no está trabajando ni acaba de ventilar.
            if (estado == 1 || ventilado > 0) {
                p.poner(DiagnosticoFluidos.PASO_ENTRADA, 1, DiagnosticoFluidos.NINGUNA);
            } else {
                p.poner(DiagnosticoFluidos.PASO_ENTRADA, 3,
                        tub.soloLiquidos() ? DiagnosticoFluidos.TUBERIA_LIQUIDOS
                                : DiagnosticoFluidos.SIN_GAS);
            }
        } else if (l != null && g.getAmount() < l.consumo()) {
            p.poner(DiagnosticoFluidos.PASO_ENTRADA, 2, DiagnosticoFluidos.GAS_POCO);
        } else {
            p.poner(DiagnosticoFluidos.PASO_ENTRADA, 1, DiagnosticoFluidos.NINGUNA);
        }

        if (l != null && l.refrigerante() > 0) {
            int hay = heLiquido.getFluidAmount();
            int pide = refrigeranteNecesario(l);
            p.poner(DiagnosticoFluidos.PASO_REFRIGERANTE,
                    hay < pide ? 3 : (hay < 3 * pide ? 2 : 1),
                    hay < pide ? DiagnosticoFluidos.SIN_REFRIGERANTE : DiagnosticoFluidos.POCO_REFRIGERANTE);
        } else {
            p.poner(DiagnosticoFluidos.PASO_REFRIGERANTE, 0, DiagnosticoFluidos.NINGUNA);
        }

        // La salida: ventilación reciente, depósito lleno o tuberías de líquido sin aislar.
        if (ventilado > 0) {
            p.poner(DiagnosticoFluidos.PASO_SALIDA, 2, DiagnosticoFluidos.VENTILANDO);
        } else if (estado == 3) {
            p.poner(DiagnosticoFluidos.PASO_SALIDA, 3, DiagnosticoFluidos.SALIDA_LLENA);
        } else if (tub.liquidosSinAislar() > 0) {
            p.poner(DiagnosticoFluidos.PASO_SALIDA, 2, DiagnosticoFluidos.FRIO_TUBERIA);
        } else {
            p.poner(DiagnosticoFluidos.PASO_SALIDA, 1, DiagnosticoFluidos.NINGUNA);
        }
        return p.empaquetar();
    }

    @Override
    protected void tickInterno() {
        // Counts down every tick, whatever else happens, so the vent warning lasts
        // TICKS_VENTILACION ticks.
        if (ventilado > 0) ventilado--;
        boolean frio = true;
        // Mantener fríos los líquidos guardados cuesta energía; el aislamiento lo abarata.
        // Sin energía, se evaporan.
        if (guardaLiquido()) {
            double aislamiento = mejoras.efectos().aislamiento() ? 0.4 : 1.0;
            // Example: with energiaPorOperacion 1.0 and insulation, 25 × 0.4 = 10 per tick; the
            // floor of 1 keeps a heavily upgraded machine from cooling for free.
            int coste = Math.max(1, (int) Math.round(
                    25.0 * mejoras.efectos().energiaPorOperacion() * aislamiento));
            frio = energia.consumir(coste);
            if (!frio) {
                evaporar();
            } else {
                ticksEvaporacion = 0;
            }
        } else {
            ticksEvaporacion = 0;
        }

        // Qué huecos dibujar: manda el refrigerante que guarda; si no hay, lo que va a
        // fabricar.
        RecetasGases.Licuado licuado = receta();
        // Stored coolant decides the layout; with the tank empty, a nitrogen recipe switches to
        // mode 1, otherwise the current mode stays, so an empty machine keeps its last layout.
        int nuevoModo = !heLiquido.isEmpty()
                ? (heLiquido.getFluid().is(ModFluidos.NITROGENO_LIQUIDO.fuente().get()) ? 1 : 0)
                : (licuado != null && licuado.salida().is(ModFluidos.NITROGENO_LIQUIDO.fuente().get()) ? 1 : modo);
        if (nuevoModo != modo) {
            modo = nuevoModo;
            setChanged();
        }

        // The keep-cold cost above is charged even when switched off; only work stops. Estado 6
        // wins whenever cooling failed.
        if (apagado) { estado = frio ? 9 : 6; progreso = 0; return; }
        if (licuado == null) { estado = frio ? 0 : 6; progreso = 0; return; }
        // Progress is kept while the output is full, so the batch resumes when room appears; a
        // nitrogen batch that cannot fit vents its gas instead.
        if (!cabe(destino(licuado), producto(licuado))) { estado = 3; ventilarNitrogenoSobrante(licuado); return; }
        if (heLiquido.getFluidAmount() < refrigeranteNecesario(licuado)) {
            estado = 4; progreso = 0; return;
        }
        // Checked only while cooling works, so an unpowered machine reports evaporation rather
        // than overheating.
        if (frio && mejoras.sobrecalentada()) {
            mejoras.puedeTrabajar(false);
            estado = 8; // sobrecalentada
            return;
        }
        // If cooling failed this tick no work energy is drawn; frio is false only when liquid is
        // stored.
        if (!frio || !energia.consumir(consumoConTier(225))) { estado = frio ? 2 : 6; return; }
        estado = 1;
        duracion = licuado.ticks();
        if (mejoras.puedeTrabajar(true)) progreso += pasosConTier();
        // The gas is only drained at completion, so a partial batch never loses input.
        if (progreso >= licuado.ticks()) {
            progreso = 0;
            gas.drain(licuado.consumo(), IFluidHandler.FluidAction.EXECUTE);
            // Se gasta el refrigerante y el líquido cae en su depósito.
            int gastado = refrigeranteNecesario(licuado);
            // Coolant is recomputed here, so if liquid helium became nitrogen the full amount is
            // taken.
            if (gastado > 0) heLiquido.drain(gastado, IFluidHandler.FluidAction.EXECUTE);
            destino(licuado).fill(producto(licuado), IFluidHandler.FluidAction.EXECUTE);
            sonarOs(ModSonidos.CRIOGENIZADOR_LICUADO.get(), 0.8f, 1);
            setChanged();
        }
    }

    /** Si la receta da nitrógeno líquido y no cabe, se suelta todo el nitrógeno gaseoso
     *  y se avisa de la ventilación. */
    private void ventilarNitrogenoSobrante(RecetasGases.Licuado l) {
        // Only a nitrogen recipe with nitrogen gas loaded is vented; other full outputs just wait.
        if (!l.salida().is(ModFluidos.NITROGENO_LIQUIDO.fuente().get())) return;
        if (!gas.getFluid().is(ModFluidos.NITROGENO.fuente().get())) return;
        gas.drain(gas.getFluidAmount(), IFluidHandler.FluidAction.EXECUTE);
        ventilado = TICKS_VENTILACION;
        setChanged();
    }

    public boolean ventilando() { return ventilado > 0; }

    /**
     * Sin energía para enfriar, los líquidos guardados pierden una parte cada cierto
     * tiempo (tres veces más despacio con aislamiento).
     */
    private void evaporar() {
        estado = 6; // evaporándose / sin energía para enfriar
        if (++ticksEvaporacion < TICKS_EVAPORACION
                * (mejoras.efectos().aislamiento() ? 3 : 1)) return;
        ticksEvaporacion = 0;

        perder(hiLiquido, 0.02);
        perder(heLiquido, 0.01);
        perder(oxLiquido, 0.005);
        setChanged();
    }

    private static void perder(FluidTank t, double fraccion) {
        if (t.isEmpty()) return;
        // At least 10 mB per loss, so small remainders still empty. Example: 1000 mB of hydrogen
        // at 2% loses 20; 300 mB loses 10, not 6.
        int cuanto = Math.max(10, (int) Math.round(t.getFluidAmount() * fraccion));
        t.drain(cuanto, IFluidHandler.FluidAction.EXECUTE);
    }
}
