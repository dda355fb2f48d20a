package com.velnevex.celestech.compactador;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * El Compactador de Materia. Multibloque de dos capas de una pieza. Sin texturas.
 */
public class CompactadorBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAvisos, ConAcciones {

    // ====================================================================== geometria

    // Dos capas de una pieza: carcasa (M) y controlador (C).
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[]{
                "M"
            },
            new String[]{
                "C"
            }
    );

    // ====================================================================== constantes

    public static final int ENTRADAS = 4;        // ranuras 0-3
    public static final int SLOT_SALIDA = 4;     // ranura 4
    public static final int TIER_MINIMO = 5;
    public static final int ENERGIA_TICK = 4000; // FE/tick
    public static final int TICKS_CICLO = 100;   // 5 s
    public static final int COSAS_POR_MATERIA = 64;
    // Maximo de Materia Comprimida que cabe en la ranura de salida.
    public static final int CAPACIDAD_SALIDA = 64;

    public static final int TICKS_PULSO = 30;

    private static final RawAnimation ANIM_REPOSO =
            RawAnimation.begin().thenLoop("animation.compactador_materia.reposo");
    private static final RawAnimation ANIM_FUNCIONANDO =
            RawAnimation.begin().thenLoop("animation.compactador_materia.funcionando");

    // ====================================================================== estado

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    private final AlmacenEnergia energia = new AlmacenEnergia(400_000, 40_000, 0, this::marcarSucio);

    private final ItemStackHandler inventario = new ItemStackHandler(5) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }

        // Solo las entradas aceptan; la materia comprimida solo se extrae.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The output slot and Materia Comprimida are rejected here, so hoppers, pipes and the
            // menu cannot place items into slot 4.
            return slot < ENTRADAS
                    && !stack.isEmpty()
                    && !stack.is(ModItems.MATERIA_COMPRIMIDA.get());
        }

        @Override
        public int getSlotLimit(int slot) {
            // mismo tope para todas las ranuras.
            return CAPACIDAD_SALIDA;
        }
    };

    /**
     * Puerto para tolvas y tuberias: se inserta en las entradas y solo se extrae de la salida.
     */
    private final IItemHandler itemsPuertos = new IItemHandler() {
        @Override public int getSlots() { return 5; }
        @Override public ItemStack getStackInSlot(int slot) { return inventario.getStackInSlot(slot); }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simular) {
            // Goes through the inventory's insertItem, which checks isItemValid, so an insert into
            // slot 4 returns the stack unchanged.
            return inventario.insertItem(slot, stack, simular);
        }

        @Override public int getSlotLimit(int slot) { return CAPACIDAD_SALIDA; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return inventario.isItemValid(slot, stack); }

        @Override
        public ItemStack extractItem(int slot, int cantidad, boolean simular) {
            // solo se puede sacar de la salida (ranura 4).
            return slot == SLOT_SALIDA
                    ? inventario.extractItem(slot, cantidad, simular)
                    : ItemStack.EMPTY;
        }
    };

    /* progreso: avance del ciclo actual. trabajando: la maquina se esta comiendo
       energia este tick (alimenta la animacion). pulso: cuenta atras del flash de
       compresion (0 = quieto). */
    private int progreso;
    private boolean trabajando;
    private int pulso;
    // Aceleracion para pruebas. Por defecto 1.
    private int aceleracion = 1;

    /**
     * Factors of 0 or negative become 1, so the cycle never gets longer than 100 ticks.
     */
    public void acelerarParaPruebas(int factor) { this.aceleracion = Math.max(1, factor); }

    /**
     * Integer division can reach zero (100 / 200 = 0), so the minimum of 1 keeps the cycle from
     * being instant or dividing by zero in permil and avance.
     */
    public int ticksCiclo() { return Math.max(1, TICKS_CICLO / aceleracion); }

    /**
     * Estado Os de la fachada.
     */
    private final EstadoOs estadoOs = new EstadoOs();
    public EstadoOs estadoOs() { return estadoOs; }
    /** Escala de volumen del estado Os de la fachada. */
    public float volumenOs() { return estadoOs.escalaVolumen(); }

    /** True si la fachada esta en "parada del Os" (HALT). */
    public boolean parada() { return level != null && estadoOs.parada(level, worldPosition); }

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        if (jugador == null) return;
        if (estadoOs.manejarAccion(jugador, accion, valor)) { setChanged(); sincronizar(); }
    }

    /**
     * Mostramos el progreso y el estado en un ContainerData para que la pantalla del terminal los lea, vivos.
     */
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> DatosMenu.permil(progreso, ticksCiclo()),
            () -> pulso > 0 ? 2 : (trabajando ? 1 : 0),
            () -> tier,
            () -> Math.min(32_000, cosasDentro()),
            () -> inventario.getStackInSlot(SLOT_SALIDA).getCount(),
            // estado Os para el cliente (parada/volumen/intake)
            () -> estadoOs.packEstado()
    );
    /** Numero de ContainerData slots (energia, avance, estado, tier, cosas, salida, osPack). */
    public static final int DATOS = 7;

    public CompactadorBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COMPACTADOR.get(), pos, state);
    }

    // ====================================================================== ControladorBE

    @Override protected Multibloque estructura() { return ESTRUCTURA; }
    @Override protected boolean ocultaPiezas() { return true; } // sin texturas: lo viste la malla
    @Override @Nullable protected String tablaHitbox() { return "compactador_materia"; }

    @Override public IEnergyStorage energia() { return energia; }
    @Override public IItemHandler items() { return itemsPuertos; }
    @Override public IItemHandler inventarioParaSoltar() { return inventario; }

    public ItemStackHandler inventario() { return inventario; }

    // ====================================================================== logica

    /**
     * Cuantas cosas hay en total en las ranuras de entrada.
     */
    public int cosasDentro() {
        int total = 0;
        for (int i = 0; i < ENTRADAS; i++) total += inventario.getStackInSlot(i).getCount();
        return total;
    }

    /** Hay sitio en la ranura de salida para otra Materia Comprimida? */
    public boolean haySitio() {
        ItemStack salida = inventario.getStackInSlot(SLOT_SALIDA);
        return salida.isEmpty()
                || (salida.is(ModItems.MATERIA_COMPRIMIDA.get())
                    && salida.getCount() < CAPACIDAD_SALIDA);
    }

    /** Por qué no está trabajando. Null si no hay nada que lo pare. */
    @Nullable
    public Component motivoParado() {
        if (!formado) return Component.translatable("mensaje.celestech.compactador.sin_estructura");
        if (tier < TIER_MINIMO) return Component.translatable("mensaje.celestech.compactador.tier_carcasa", TIER_MINIMO);
        if (cosasDentro() < COSAS_POR_MATERIA) return Component.translatable("mensaje.celestech.compactador.faltan_cosas", COSAS_POR_MATERIA);
        if (!haySitio()) return Component.translatable("mensaje.celestech.compactador.salida_llena");
        return null;
    }

    @Override
    public void tickServidor() {
        super.tickServidor();
        // Keeps the previous state so the start or stop sound and the sync fire only on a change.
        boolean antes = trabajando;
        trabajando = false;

        if (pulso > 0) pulso--;
        if (level != null && estadoOs.vigilarPulso(level, worldPosition)) setChanged();
        // En "parada del Os" (HALT) sin otro motivo se queda quieto y conserva el progreso.
        if (motivoParado() != null || !parada()) {
            if (motivoParado() == null) {
                // Energy is charged only in full: with 3,999 FE stored nothing is taken and the
                // tick does not count, so the machine stays still and keeps its progress.
                if (energia.consumir(ENERGIA_TICK)) {   // solo trabaja si puede PAGAR la energia entera
                    trabajando = true;
                    progreso++;
                    // Uses >= because acceleration can shrink ticksCiclo below the progress
                    // already reached; for example, 60 ticks in with factor 2 gives a 50-tick
                    // cycle and finishes at once.
                    if (progreso >= ticksCiclo()) {
                        progreso = 0;
                        compactar();
                    } else if (progreso == 1) {
                        // suena al empezar el ciclo.
                        sonar(ModSonidos.COMPACTADOR_PRENSADO.get(), 0.7f);
                    }
                }
                // sin energia se queda quieto y conserva su progreso, sin castigo
            } else {
                // Any blocking reason (no structure, low tier, fewer than 64 items, full output)
                // resets the cycle to zero, unlike a lack of energy, which keeps it.
                progreso = 0;
            }
        }

        if (trabajando != antes) {
            // sonido de arranque o de apagado
            sonar(trabajando ? ModSonidos.COMPACTADOR_ARRANQUE.get() : ModSonidos.COMPACTADOR_APAGADO.get(),
                    trabajando ? 0.8f : 0.75f);
            sincronizar();   // ...para que la animación se entere YA.
        } else if (trabajando && level != null && level.getGameTime() % 20 == 0) {
            // resincroniza una vez por segundo mientras dura el trabajo.
            sincronizar();
        }
    }

    /** Emite un sonido un bloque por encima del núcleo, escalado por el volumen Os. */
    private void sonar(SoundEvent sonido, float volumen) {
        if (level == null || level.isClientSide || volumenOs() <= 0f) return;
        level.playSound(null, worldPosition.above(1), sonido,
                SoundSource.BLOCKS, volumen * volumenOs(), 1f);
    }

    // Gancho que se llama en cada tick de cliente con la maquina formada. Por defecto no hace nada.
    public static Consumer<CompactadorBE> alTickEnCliente = c -> {};

    /** Un ciclo: saca 64 cosas de las entradas y suma una Materia Comprimida a la salida. */
    private void compactar() {
        // motivoParado has already checked that there are at least 64 items in total, so the loop
        // takes them from slots 0 to 3 in order until falta reaches zero.
        int falta = COSAS_POR_MATERIA;
        for (int i = 0; i < ENTRADAS && falta > 0; i++) {
            falta -= inventario.extractItem(i, falta, false).getCount();
        }

        ItemStack salida = inventario.getStackInSlot(SLOT_SALIDA);
        // haySitio has checked that the output is empty or holds Materia Comprimida below 64, so
        // getCount() + 1 never goes over the cap; an empty stack counts 0 and becomes 1.
        inventario.setStackInSlot(SLOT_SALIDA,
                new ItemStack(ModItems.MATERIA_COMPRIMIDA.get(), salida.getCount() + 1));

        pulso = TICKS_PULSO;
        // sonido de compresion al terminar el ciclo.
        sonar(ModSonidos.COMPACTADOR_COMPRESION.get(), 1f);
        sincronizar();
    }

    // ====================================================================== VFX (cliente)

    @Override
    public void tickCliente() {
        if (pulso > 0) pulso--;
        // The client predicts progress between server syncs; the next sync overwrites the value.
        if (trabajando) progreso++; // suaviza la barra de avance entre sincronizaciones
        if (level == null || !formado) return;

        alTickEnCliente.accept(this);

        RandomSource rnd = level.random;
        Vec3 centro = Vec3.atBottomCenterOf(worldPosition).add(0, 1.125, 0); // a la altura del motor

        if (trabajando && rnd.nextFloat() < 0.25f) {
            // un puñado de partículas alrededor del motor solo cuando trabaja
            double ang = rnd.nextDouble() * Math.PI * 2;
            level.addParticle(ModParticulas.de(ModParticulas.VIENTO, 0xC9B8FF, 0.25f),
                    centro.x + Math.cos(ang) * 0.3, centro.y - 0.3, centro.z + Math.sin(ang) * 0.3,
                    Math.cos(ang) * 0.02, 0.01, Math.sin(ang) * 0.02);
        }

        // chispas en el primer tick del pulso de compresion
        if (pulso == TICKS_PULSO - 1) {
            for (int i = 0; i < 16; i++) {
                Vec3 dir = new Vec3(rnd.nextGaussian(), Math.abs(rnd.nextGaussian()) * 0.4, rnd.nextGaussian()).normalize();
                level.addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFFE2B0, 0.7f),
                        centro.x, centro.y - 0.5, centro.z,
                        dir.x * 0.18, dir.y * 0.18, dir.z * 0.18);
            }
        }
    }

    // ====================================================================== interaccion

    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.compactador.sin_estructura")
                    .withStyle(ChatFormatting.RED)); return;
        }
        if (jugador.isShiftKeyDown()) {
            // vacia todo el inventario de la maquina en el del jugador.
            for (int i = 0; i < inventario.getSlots(); i++) {
                // Extracting 64 empties any slot, since no slot holds more than 64.
                jugador.getInventory().placeItemBackInInventory(inventario.extractItem(i, 64, false));
            }
            return;
        }
        if (jugador instanceof ServerPlayer sp) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    // ====================================================================== ConAvisos

    @Override public boolean trabajando() { return trabajando; }
    @Override public boolean salidaLlena() { return !haySitio(); }

    /** Ticks que lleva el ciclo actual. */
    public int progreso() { return progreso; }
    /** Ticks que quedan del pulso de compresion. */
    public int pulso() { return pulso; }
    /** 0 a 1: que tan cerca esta la siguiente Materia. */
    public float avance() { return Math.min(1f, progreso / (float) ticksCiclo()); }

    private static final Monitor MONITOR = Monitor.inclinado(
            -4.5f, 4.5f, 24.2f, 29.0f,
            -11f, 2f, 26.6f, -9.4f);

    @Override public Monitor monitor() { return MONITOR; }

    /** La pantalla del terminal lee el progreso desde aqui para reflejarlo "vivo", tal y como lo hace la maquina. */
    public ContainerData datos() { return datos; }

    // ====================================================================== MenuProvider

    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.compactador");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new CompactadorMenu(id, inventarioJugador, this, datos);
    }

    // ====================================================================== GeckoLib

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // The 6-tick transition smooths the change between idle and working animations.
        controladores.add(new AnimationController<>(this, "compactador", 6,
                e -> e.setAndContinue(trabajando ? ANIM_FUNCIONANDO : ANIM_REPOSO)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cacheAnimaciones; }

    // ====================================================================== NBT

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.putInt("progreso", progreso);
        tag.putBoolean("trabajando", trabajando);
        tag.putInt("pulso", pulso);
        // estado Os
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        // getInt and getBoolean return 0 and false when the key is missing, so older data loads as
        // an idle machine.
        progreso = tag.getInt("progreso");
        trabajando = tag.getBoolean("trabajando");
        pulso = tag.getInt("pulso");
        // estado Os
        estadoOs.cargar(tag);
    }
}
