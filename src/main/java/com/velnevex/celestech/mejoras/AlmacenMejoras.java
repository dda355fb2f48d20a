package com.velnevex.celestech.mejoras;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Los zócalos que añaden mejoras a un controlador.
 *
 * <p>Cada zócalo acepta un único chip y solo los tipos admitidos por la máquina.
 */
public class AlmacenMejoras extends ItemStackHandler {

    /** Calor que se suma en cada llamada mientras trabaja por encima del ritmo seguro. */
    private static final float CALENTAR = 0.0016666667F;
    /** Enfría más deprisa mientras está parada por sobrecalentamiento. */
    private static final float ENFRIAR_PARADA = 0.016666668F;
    /**
     * Cooling while working is three times slower than heating: 0.005 against 0.0016666667 per
     * call, so a machine at rest cools a full bar in 200 calls.
     */
    private static final float ENFRIAR_TRABAJANDO = 0.005F;
    /** Por debajo de este calor vuelve a trabajar tras sobrecalentarse. */
    private static final float RECUPERADA = 0.3F;

    /** Zócalos que trae la máquina; los chips más allá sobran y no se pierden. */
    private final int zocalosBase;

    /**
     * Checked only for types other than TELEMETRIA and RED, which aceptaTipo always lets through.
     */
    private final Predicate<TipoMejora> acepta;
    private final Runnable alCambiar;

    /**
     * Cached result of EfectosMejora.de over the chips; rebuilt only when sucio is true.
     */
    private EfectosMejora efectos = EfectosMejora.NINGUNO;
    private boolean sucio = true;

    /**
     * Fractional operations left over from earlier pasos calls; kept in the range [0, 1).
     */
    private double acumulado;
    private float calor;
    /**
     * True from the moment calor reaches 1 until it falls to RECUPERADA or below; while true the
     * machine may not work.
     */
    private boolean enfriando;
    /** Sin sobrecarga la máquina nunca se calienta. */
    private boolean conSobrecarga = true;

    /**
     * Chips pushed out by deserializeNBT when the saved handler had more slots than zocalosBase.
     */
    private final List<ItemStack> sobrantes = new ArrayList<>();

    /** Chips que ya no tienen zócalo; la lista se vacía al sacarlos. */
    public List<ItemStack> sacarSobrantes() {
        // Returns an immutable empty list rather than a copy when there is nothing to hand out.
        if (sobrantes.isEmpty()) return List.of();
        List<ItemStack> out = new ArrayList<>(sobrantes);
        sobrantes.clear();
        return out;
    }

    /**
     * alCambiar runs on every slot change and whenever the overheat state flips, so callers can
     * mark themselves dirty or resync.
     */
    public AlmacenMejoras(int zocalos, Predicate<TipoMejora> acepta, Runnable alCambiar) {
        super(zocalos);
        this.zocalosBase = zocalos;
        this.acepta = acepta;
        this.alCambiar = alCambiar;
    }

    /**
     * Chained call for machines that must never overheat; seCalienta then always returns false.
     */
    public AlmacenMejoras sinSobrecarga() {
        this.conSobrecarga = false;
        return this;
    }

    public boolean seCalienta() {
        return conSobrecarga && efectos().seCalienta();
    }

    public boolean aceptaTipo(TipoMejora tipo) {
        // La telemetría y la red encajan en cualquier máquina.
        if (tipo == TipoMejora.TELEMETRIA) return true;
        if (tipo == TipoMejora.RED) return true;
        return acepta.test(tipo);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Rejects non-chip items and types this machine does not accept before the duplicate
        // check.
        if (!(stack.getItem() instanceof ChipMejoraItem chip) || !aceptaTipo(chip.tipo())) return false;
        // Solo un chip de cada tipo por máquina.
        for (int i = 0; i < getSlots(); i++) {
            // The target slot itself is skipped, so swapping a chip for another of the same type
            // in place is allowed.
            if (i != slot && getStackInSlot(i).getItem() instanceof ChipMejoraItem otro
                    && otro.tipo() == chip.tipo()) return false;
        }
        return true;
    }

    @Override
    public int getSlotLimit(int slot) {
        // One chip per slot.
        return 1;
    }

    @Override
    protected void onContentsChanged(int slot) {
        // Invalidates the cached effects so the next efectos call recombines the chips.
        sucio = true;
        alCambiar.run();
    }

    // El calor también se guarda: si no, salir del juego y volver enfría solo.
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider registros) {
        CompoundTag tag = super.serializeNBT(registros);
        tag.putFloat("calor", calor);
        tag.putBoolean("enfriando", enfriando);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider registros, CompoundTag tag) {
        super.deserializeNBT(registros, tag);
        // Ajusta el tamaño guardado a los zócalos actuales; los chips que no
        // caben pasan a sobrantes.
        if (getSlots() < zocalosBase) {
            // Growing keeps every chip at its old index; setSize clears the contents, so they are
            // copied first.
            List<ItemStack> antes = new ArrayList<>();
            for (int i = 0; i < getSlots(); i++) antes.add(getStackInSlot(i));
            setSize(zocalosBase);
            for (int i = 0; i < antes.size(); i++) setStackInSlot(i, antes.get(i));
        } else if (getSlots() > zocalosBase) {
            // Shrinking packs the non-empty chips to the front, so gaps never push a chip into
            // sobrantes while free slots remain.
            List<ItemStack> chips = new ArrayList<>();
            for (int i = 0; i < getSlots(); i++) {
                if (!getStackInSlot(i).isEmpty()) chips.add(getStackInSlot(i));
            }
            setSize(zocalosBase);
            for (int i = 0; i < chips.size(); i++) {
                if (i < zocalosBase) setStackInSlot(i, chips.get(i));
                else sobrantes.add(chips.get(i));
            }
        }
        // Read after resizing; a tag without these keys yields 0 and false, that is, cold.
        calor = tag.getFloat("calor");
        enfriando = tag.getBoolean("enfriando");
        // setSize and setStackInSlot may bypass onContentsChanged, so the cache is invalidated
        // explicitly.
        sucio = true;
    }

    public EfectosMejora efectos() {
        if (sucio) {
            efectos = EfectosMejora.de(chips());
            sucio = false;
        }
        return efectos;
    }

    public List<ItemStack> chips() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < getSlots(); i++) {
            if (!getStackInSlot(i).isEmpty()) out.add(getStackInSlot(i));
        }
        return out;
    }

    public boolean vacio() {
        return chips().isEmpty();
    }

    /**
     * Cuántas operaciones tocan en esta llamada según el ritmo; la parte
     * fraccionaria se acumula para la siguiente.
     */
    public int pasos() {
        // The tiny epsilon stops rates such as 0.1 from drifting to 0.9999999 after summing and
        // losing an operation. With ritmo 1.5, calls return 1, 2, 1, 2…
        acumulado += efectos().ritmo() + 1e-9;
        int p = (int) acumulado;
        acumulado -= p;
        return p;
    }

    /** FE de esta operación; nunca baja de 1. */
    public int consumo(int base) {
        // Example: base 100 at ritmo 2 and energy 0.8 gives 160.
        return Math.max(1, (int) Math.round(base * efectos().consumoPorTick()));
    }

    public int capacidad(int base) {
        double c = efectos().capacidad();
        // Clamped so large multipliers saturate at Integer.MAX_VALUE instead of overflowing the
        // int.
        return (int) Math.min((long) Integer.MAX_VALUE, Math.round(base * c));
    }

    /**
     * Avanza el calor y dice si se puede trabajar ahora mismo.
     */
    public boolean puedeTrabajar(boolean trabajando) {
        // The previous state is remembered so alCambiar fires only on a transition.
        boolean antes = enfriando;
        if (seCalienta() && trabajando && !enfriando) {
            calor += CALENTAR;
            if (calor >= 1.0F) enfriando = true;
        } else if (calor > 0.0F) {
            // An overheated machine cools at the fast rate; otherwise it uses the slow one,
            // including while working below the safe rhythm.
            calor = Math.max(0.0F, calor - (enfriando ? ENFRIAR_PARADA : ENFRIAR_TRABAJANDO));
        }
        // Hysteresis: it stops at 1.0 and resumes only at 0.3, so it does not flicker on and off.
        if (enfriando && calor <= RECUPERADA) enfriando = false;
        if (antes != enfriando) alCambiar.run();
        return !enfriando;
    }

    public boolean sobrecalentada() {
        return enfriando;
    }

    public float calor() {
        return calor;
    }
}
