/*
 * Gas centrifuge block entity that splits the fluid in its input tank into up to three output
 * tanks, following the separation recipe that matches that fluid. Each tick it checks, in this
 * order, the off switch, the recipe, room in the outputs, overheating and energy, and records a
 * numeric state at each stop. The spin speed has to reach full before progress counts. A finished
 * cycle drains the input and fills the outputs with amounts scaled by yield upgrades. The recipe's
 * mode chooses the label set.
 */
package com.velnevex.celestech.criogenia;

import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModSonidos;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class CentrifugadoraBE extends MaquinaFluidosBE {

	public static final int CONSUMO = 80;
	public static final int ENTRADA = 0;
	public static final int HIDROGENO = 1;
	public static final int HELIO = 2;
	public static final int DEUTERIO = 3;

	public static final int TICKS_ARRANQUE = 120;

	private final FluidTank entrada = new FluidTank(16_000, RecetasGases::aceptaLaCentrifugadora);
	/**
	 * Each output tank accepts one product from each mode; this one takes hydrogen or nitrogen.
	 */
	private final FluidTank hidrogeno = new FluidTank(16_000, f -> f.is((Fluid) ModFluidos.HIDROGENO.fuente().get()) || f.is((Fluid) ModFluidos.NITROGENO.fuente().get()));
	private final FluidTank helio = new FluidTank(16_000, f -> f.is((Fluid) ModFluidos.HELIO.fuente().get()) || f.is((Fluid) ModFluidos.OXIGENO.fuente().get()));
	private final FluidTank deuterio = new FluidTank(8_000, f -> f.is((Fluid) ModFluidos.DEUTERIO.fuente().get()) || f.is((Fluid) ModFluidos.ARGON.fuente().get()));
	private final FluidTank[] tanques = { entrada, hidrogeno, helio, deuterio };

	private static final DepositoInfo[] INFO = {
		new DepositoInfo("entrada", 0xFF7FD8E8, false),
		new DepositoInfo("hidrogeno", ModFluidos.HIDROGENO.color(), true),
		new DepositoInfo("helio", ModFluidos.HELIO.color(), true),
		new DepositoInfo("deuterio", ModFluidos.DEUTERIO.color(), true)
	};

	private static final DepositoInfo[] INFO_AIRE = {
		new DepositoInfo("entrada", ModFluidos.AIRE.color(), false),
		new DepositoInfo("nitrogeno", ModFluidos.NITROGENO.color(), true),
		new DepositoInfo("oxigeno", ModFluidos.OXIGENO.color(), true),
		new DepositoInfo("argon", ModFluidos.ARGON.color(), true)
	};

	private int modo = 0;
	private float velocidad;

	public CentrifugadoraBE(BlockPos pos, BlockState estado) {
		super(ModBlockEntities.CENTRIFUGADORA.get(), pos, estado, 40_000, 1_000);
	}

	@Override
	public int yInventario() {
		return 176;
	}

	@Override
	public FluidTank[] tanques() {
		return tanques;
	}

	@Override
	public DepositoInfo[] info() {
		return info(modo);
	}

	public static DepositoInfo[] info(int modo) {
		// Mode 1 selects the air labels, and any other value falls back to the default set.
		return modo == 1 ? INFO_AIRE : INFO;
	}

	@Override
	protected int datoLibre() {
		return modo;
	}

	@Override
	protected boolean entra(int deposito) {
		return deposito == ENTRADA;
	}

	@Override
	protected boolean sale(int deposito) {
		return deposito != ENTRADA;
	}

	@Override
	public boolean puedeVaciar(int i) {
		return i >= 0 && i < tanques.length;
	}

	@Override
	public int consumo() {
		return CONSUMO;
	}

	@Override
	public String idMaquina() {
		return "centrifugadora_gases";
	}

	@Override
	public String claveBarra() {
		return "velocidad";
	}

	@Override
	public int ticksArranqueVisual() {
		return TICKS_ARRANQUE;
	}

	@Override
	public int ticksApagadoVisual() {
		return 80;
	}

	@Override
	public float barra() {
		return velocidad;
	}

	public float velocidad() {
		return velocidad;
	}

	private RecetasGases.Separacion receta() {
		return RecetasGases.separacionDe(entrada.getFluid());
	}

	private int cant(int base) {
		// Scales an output amount by the upgrade extra and keeps it at 1 or more when base is
		// positive. Base 100 with extra 0.25 gives 125, while base 1 with extra -0.6 rounds 0.4
		// down to 0 and is raised to 1.
		return base <= 0 ? 0 : Math.max(1, (int) Math.round(base * (1.0 + mejoras.efectos().extra())));
	}

	@Override
	protected boolean aceptaChip(TipoMejora tipo) {
		return super.aceptaChip(tipo) || tipo == TipoMejora.RENDIMIENTO;
	}

	private boolean caben(RecetasGases.Separacion s) {
		for (RecetasGases.Salida o : s.salidas()) {
			// Uses the same cant amounts as the fill in tickInterno, and column c maps to tank 1 +
			// c.
			if (!cabe(tanques[1 + o.columna()], new FluidStack((Fluid) o.fluido().get(), cant(o.cantidad()))))
				return false;
		}
		return true;
	}

	@Override
	protected int diagnostico() {
		DiagnosticoFluidos.Tuberias tub = tuberias();
		DiagnosticoFluidos.Pasos p = new DiagnosticoFluidos.Pasos();
		if (estado == 9)
			return p.poner(0, 2, 11).empaquetar();
		// Step 0 reflects energy, step 1 the input mixture, and step 2 whether the outputs were
		// blocked (estado 3).
		p.poner(0, sinEnergiaParaTrabajar() ? 3 : 1, 1);
		FluidStack mezcla = entrada.getFluid();
		RecetasGases.Separacion s = null;
		// The loop has no break, so when several separations accept the mixture, the last one in
		// the list is used.
		for (RecetasGases.Separacion x : RecetasGases.SEPARACIONES) {
			if (!mezcla.isEmpty() && x.entrada().test(mezcla))
				s = x;
		}
		if (mezcla.isEmpty()) {
			// With no mixture, estado 1 or 5 counts as running; otherwise the result depends on
			// whether the pipes carry only liquids.
			boolean marcha = estado == 1 || estado == 5;
			if (marcha)
				p.poner(1, 1, 0);
			else
				p.poner(1, 3, tub.soloLiquidos() ? 3 : 10);
		} else if (s != null && mezcla.getAmount() < s.consumo()) {
			p.poner(1, 2, 4);
		} else {
			p.poner(1, 1, 0);
		}
		p.poner(2, estado == 3 ? 3 : 1, 7);
		return p.empaquetar();
	}

	@Override
	protected void tickInterno() {
		// The off switch is checked first and brakes at 1/60 per tick, stopping from full speed in
		// 60 ticks.
		if (apagado) {
			estado = 9;
			progreso = 0;
			frenar(1f / 60f);
			return;
		}
		RecetasGases.Separacion s = receta();
		// The mode follows the current recipe before the room check, so the tank labels switch as
		// soon as a different mixture arrives.
		if (s != null && s.modo() != modo) {
			modo = s.modo();
			setChanged();
		}
		if (s == null) {
			estado = 0;
			progreso = 0;
			frenar(0.005f);
			return;
		}
		// Blocked outputs brake slowly, at 0.005 per tick, which takes 200 ticks from full speed.
		if (!caben(s)) {
			estado = 3;
			frenar(0.005f);
			return;
		}
		// Overheating returns without braking, so the spin speed is kept.
		if (mejoras.sobrecalentada()) {
			mejoras.puedeTrabajar(false);
			estado = 8;
			return;
		}
		// Energy is paid before the spin-up check, so ramping up also costs power.
		if (!energia.consumir(consumoConTier(CONSUMO))) {
			estado = 2;
			frenar(1f / 60f);
			return;
		}
		if (velocidad < 1f) {
			// Spin-up adds 1/120 per tick and reaches full speed after 120 powered ticks, with no
			// progress meanwhile.
			velocidad = Math.min(1f, velocidad + 1f / TICKS_ARRANQUE);
			estado = 5;
			return;
		}
		estado = 1;
		if (mejoras.puedeTrabajar(true))
			progreso += pasosConTier();
		// On completion, progress resets, the recipe's consumption is drained, and each output is
		// filled with cant of its amount.
		if (progreso >= s.ticks()) {
			progreso = 0;
			entrada.drain(s.consumo(), IFluidHandler.FluidAction.EXECUTE);
			for (RecetasGases.Salida o : s.salidas()) {
				tanques[1 + o.columna()].fill(new FluidStack((Fluid) o.fluido().get(), cant(o.cantidad())), IFluidHandler.FluidAction.EXECUTE);
			}
			sonarOs(ModSonidos.CENTRIFUGADORA_SEPARACION.get(), 0.8f, 1f);
			setChanged();
		}
	}

	private void frenar(float cuanto) {
		if (velocidad > 0f)
			velocidad = Math.max(0f, velocidad - cuanto);
	}

	@Override
	protected void guardar(CompoundTag tag, HolderLookup.Provider registros) {
		tag.putFloat("velocidad", velocidad);
		tag.putInt("modo", modo);
	}

	@Override
	protected void cargar(CompoundTag tag, HolderLookup.Provider registros) {
		// Missing keys read as 0, which gives a stopped rotor in mode 0.
		velocidad = tag.getFloat("velocidad");
		modo = tag.getInt("modo");
	}
}
