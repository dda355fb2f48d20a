/*
 * Block entity for a single-block controller. It stores up to 64 of one compressed-matter item and
 * feeds them one at a time to an adjacent formed generator that needs matter. Each server tick
 * counts a wait. When the wait is full, the generator can accept, and 80,000 energy is consumed,
 * one item is removed and a pulse starts. The pulse counts down on both the server and the client.
 * The client uses it for a single spark burst, and the GeckoLib controller uses it to choose the
 * injection animation. Item ports accept insertion but never extraction, and the state is saved to
 * NBT.
 */
package com.velnevex.celestech.inyector;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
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
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class InyectorBE extends ControladorBE implements GeoBlockEntity, ConAvisos {

    /**
     * One layer with a single cell, so the structure is just this block.
     */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(new String[][]{
            {"M"}
    });

    /**
     * Stack limit used by both the internal handler and the port view.
     */
    public static final int CAPACIDAD = 64;
    /**
     * Wait in ticks before each injection, divided by aceleracion. 400 ticks is 20 seconds at 20
     * ticks per second, the conversion usarSinItem uses.
     */
    public static final int ESPERA = 400;
    public static final int COSTE_INYECCION = 80_000;
    public static final int TICKS_PULSO = 40;

    private static final RawAnimation ANIM_REPOSO =
            RawAnimation.begin().thenLoop("animation.inyector_materia.reposo");
    private static final RawAnimation ANIM_FUNCIONANDO =
            RawAnimation.begin().thenLoop("animation.inyector_materia.funcionando");
    /**
     * Plays the injection animation once, then falls back into the running loop.
     */
    private static final RawAnimation ANIM_INYECCION =
            RawAnimation.begin()
                    .then("animation.inyector_materia.inyeccion", Animation.LoopType.PLAY_ONCE)
                    .thenLoop("animation.inyector_materia.funcionando");

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    private final AlmacenEnergia energia = new AlmacenEnergia(200_000, 40_000, 0, () -> marcarSucio());

    /**
     * Internal single slot. It accepts only compressed matter, and every change is marked for
     * saving and synced.
     */
    private final ItemStackHandler almacen = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            sincronizar();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.is(ModItems.MATERIA_COMPRIMIDA.get());
        }

        @Override
        public int getSlotLimit(int slot) {
            return CAPACIDAD;
        }
    };

    /**
     * View exposed to automation. Insertion delegates to almacen so its filter and limit apply.
     * Extraction always returns empty, so matter can only leave through a sneak-use or
     * inventarioParaSoltar.
     */
    private final net.neoforged.neoforge.items.IItemHandler itemsPuertos = new net.neoforged.neoforge.items.IItemHandler() {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return almacen.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simular) {
            return almacen.insertItem(slot, stack, simular);
        }

        @Override
        public ItemStack extractItem(int slot, int cantidad, boolean simular) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return CAPACIDAD;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return almacen.isItemValid(slot, stack);
        }
    };

    /**
     * Ticks waited since the last injection or since the injector became active.
     */
    private int espera;
    private boolean activo;
    /**
     * Ticks left in the injection pulse. It is set to TICKS_PULSO after each injection.
     */
    private int pulso;
    /**
     * Divisor for the wait. It is kept at 1 or more and is not saved.
     */
    private int aceleracion = 1;

    public InyectorBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.INYECTOR.get(), pos, estado);
    }

    @Override
    protected Multibloque estructura() {
        return ESTRUCTURA;
    }

    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    @Override
    public IEnergyStorage energia() {
        return energia;
    }

    @Override
    public IItemHandler items() {
        return itemsPuertos;
    }

    @Override
    public IItemHandler inventarioParaSoltar() {
        return almacen;
    }

    public ItemStackHandler almacen() {
        return almacen;
    }

    public void acelerarParaPruebas(int f) {
        // Values below 1 are clamped so ESPERA / aceleracion never divides by zero.
        aceleracion = Math.max(1, f);
    }

    /** El generador vecino que admite inyección, o null si no hay ninguno. */
    @Nullable
    public GeneradorBE objetivo() {
        if (level == null) {
            return null;
        }
        // Checks the six neighbours in Direction.values() order and returns the first one that
        // qualifies.
        for (Direction d : Direction.values()) {
            ControladorBE c = RegistroMultibloques.controladorDe(level, worldPosition.relative(d));
            // Solo se inyecta materia a los generadores formados que la consumen.
            if (c instanceof GeneradorBE g && g.isFormado() && g.familia().necesitaMateria()) {
                return g;
            }
        }
        return null;
    }

    @Override
    public void tickServidor() {
        super.tickServidor();
        // Saved so sounds and syncing happen only when the state changes.
        boolean antes = activo;
        if (pulso > 0) {
            pulso--;
        }
        GeneradorBE g = objetivo();
        // The injector is active only when it holds matter and has a target.
        activo = !almacen.getStackInSlot(0).isEmpty() && g != null;
        if (activo) {
            // Integer division sets the threshold. For example, aceleracion 3 gives 400 / 3 = 133
            // ticks.
            if (espera < ESPERA / aceleracion) {
                // The charge sound plays 70 ticks before the threshold, at 330 with aceleracion 1.
                // With aceleracion 8 the result 50 - 70 is negative, so it is clamped to tick 1.
                if (++espera == Math.max(1, ESPERA / aceleracion - 70)) {
                    sonar(ModSonidos.INYECTOR_CARGA.get(), 0.8f);
                }
            } else if (g.puedeRecibirInyeccion() && energia.consumir(COSTE_INYECCION) && g.inyectar()) {
                almacen.extractItem(0, 1, false);
                espera = 0;
                pulso = TICKS_PULSO;
                if (level != null) {
                    level.playSound(null, worldPosition, ModSonidos.INYECTOR_INYECCION.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
                }
                sincronizar();
            }
        } else {
            // Losing matter or the target restarts the full wait.
            espera = 0;
        }
        if (activo != antes) {
            // The start and stop sounds play only on a transition, with different volumes.
            sonar(activo ? ModSonidos.INYECTOR_ARRANQUE.get() : ModSonidos.INYECTOR_APAGADO.get(), activo ? 0.8f : 0.75f);
            sincronizar();
        }
    }

    /** Reproduce el sonido desde el servidor para los jugadores cercanos. */
    private void sonar(net.minecraft.sounds.SoundEvent sonido, float volumen) {
        // Plays only on the server. A null player makes the sound reach all nearby players.
        if (level == null || level.isClientSide) {
            return;
        }
        level.playSound(null, worldPosition, sonido, SoundSource.BLOCKS, volumen, 1.0f);
    }

    /**
     * Gancho del cliente que se llama cada tick mientras el inyector está
     * formado; vacío por defecto.
     */
    public static java.util.function.Consumer<InyectorBE> alTickEnCliente = i -> {};

    @Override
    public void tickCliente() {
        // The hook runs before the pulse is decremented.
        if (level != null && formado) alTickEnCliente.accept(this);
        if (pulso > 0) {
            pulso--;
        }
        // The client decrements first. A pulse of 40 received from the server reaches 39 on the
        // next client tick, so the burst fires once per injection.
        if (level != null && formado && pulso == TICKS_PULSO - 1) {
            RandomSource r = level.random;
            Vec3 c = Vec3.atBottomCenterOf(worldPosition).add(0, 0.55, 0);
            for (int i = 0; i < 14; i++) {
                // Random directions, flattened vertically by 0.3, normalized, and scaled to speed
                // 0.15. Even and odd indices alternate colours, giving 7 particles of each.
                Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.3, r.nextGaussian()).normalize();
                level.addParticle(com.velnevex.celestech.registro.ModParticulas.de(
                                com.velnevex.celestech.registro.ModParticulas.CHISPA,
                                i % 2 == 0 ? 0xB06AFF : 0xFFE2B0, 0.8f),
                        c.x, c.y, c.z, d.x * 0.15, d.y * 0.15, d.z * 0.15);
            }
        }
    }

    @Override
    protected void usarSinItem(Player jugador) {
        if (jugador.isShiftKeyDown()) {
            // Sneak-use takes the whole stack, up to 64, and returns it to the player.
            ItemStack s = almacen.extractItem(0, CAPACIDAD, false);
            if (!s.isEmpty()) {
                jugador.getInventory().placeItemBackInInventory(s);
            }
            return;
        }
        int n = almacen.getStackInSlot(0).getCount();
        boolean hayPenrose = objetivo() != null;
        Component m;
        if (n == 0) {
            m = Component.translatable("mensaje.celestech.inyector.vacio");
        } else if (!hayPenrose) {
            m = Component.translatable("mensaje.celestech.inyector.sin_penrose", n);
        } else {
            // Remaining seconds. For example, espera 100 with aceleracion 1 gives (400 - 100) / 20
            // = 15. The max guards against a raised aceleracion pushing the result below zero, as
            // with 100 - 300.
            m = Component.translatable("mensaje.celestech.inyector.estado", n, Math.max(0, (ESPERA / aceleracion - espera) / 20));
        }
        // White when the injector has both matter and a target, yellow otherwise. The message is
        // shown on the action bar.
        jugador.displayClientMessage(m.copy().withStyle(n > 0 && hayPenrose ? ChatFormatting.WHITE : ChatFormatting.YELLOW), true);
    }

    @Override public boolean trabajando() { return activo; }

    public boolean activo() {
        return activo;
    }

    public int pulso() {
        return pulso;
    }

    public int materia() {
        return almacen.getStackInSlot(0).getCount();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // Switches with a 6-tick transition. The pulse takes priority over the active state.
        controladores.add(new AnimationController<>(this, "inyector", 6,
                e -> e.setAndContinue(pulso > 0 ? ANIM_INYECCION : activo ? ANIM_FUNCIONANDO : ANIM_REPOSO)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("almacen", almacen.serializeNBT(registros));
        tag.putInt("espera", espera);
        tag.putBoolean("activo", activo);
        tag.putInt("pulso", pulso);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // The energy and inventory are only read if present. Missing ints and booleans load as 0
        // and false.
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("almacen")) almacen.deserializeNBT(registros, tag.getCompound("almacen"));
        espera = tag.getInt("espera");
        activo = tag.getBoolean("activo");
        pulso = tag.getInt("pulso");
    }
}
