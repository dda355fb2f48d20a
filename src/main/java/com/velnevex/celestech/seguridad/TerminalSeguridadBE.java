/*
 * Single-slot security console that writes or clears network permissions on the chip placed in it,
 * and can revoke every chip issued for a network. A player who may administer it opens the menu by
 * using it without an item; the menu then sends numbered actions to accion, which checks
 * permission again before acting. The slot and the owner fields inherited from ControladorBE are
 * the shared state: accion writes the chip from them, and datos reads them live so the menu can
 * show them. Revoking needs no chip, so it is handled before the slot is checked.
 */
package com.velnevex.celestech.seguridad;

import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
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
 * Núcleo de la consola de seguridad de red ({@code terminal_seguridad}): graba en un chip de
 * seguridad los permisos de la red de su propietario, o los borra.
 *
 * <p>La acción revocar sube la época de su red ({@link EpocasRed}): invalida los chips emitidos.
 */
public class TerminalSeguridadBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAcciones {

    /**
     * Reporting itself as locked means the machine-level SeguridadRed.tienePermiso never takes its
     * unlocked-machine shortcut for this console, so checks fall through to the trust list and the
     * owning network.
     */
    @Override
    public boolean bloqueada() {
        return true;
    }

    /**
     * For this action the field value is the requested permission mask, trimmed to known
     * permission bits before it is written.
     */
    public static final int ACCION_VINCULAR = 0;   // el valor del campo = máscara de permisos
    public static final int ACCION_BORRAR = 1;
    public static final int ACCION_REVOCAR = 2;    // invalida los chips emitidos de la red

    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(new String[]{"M"}, new String[]{"C"});

    /** Pantalla inclinada de la consola. */
    private static final Monitor MONITOR = Monitor.inclinado(-6f, 6f, 19.5f, 27f, -7.8f, 5f, 23.25f, -7.8f);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Slot único con el chip; se suelta al romper. */
    private final ItemStackHandler inventario = new ItemStackHandler(1) {
        // Only security chips are accepted, and the limit of one means each write affects exactly
        // one chip.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.is(ModItems.CHIP_SEGURIDAD.get());
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks the block entity dirty so a chip inserted or taken out is saved with the
            // world.
            setChanged();
        }
    };

    // Dos campos: [0] máscara de permisos leída del chip, [1] si la terminal tiene propietario.
    private final ContainerData datos = new SimpleContainerData(2) {
        // Values are computed on each read rather than stored, so the menu always reflects the
        // chip currently in the slot.
        @Override
        public int get(int i) {
            if (i == 0) {
                ItemStack stack = inventario.getStackInSlot(0);
                if (stack.is(ModItems.CHIP_SEGURIDAD.get())) {
                    DatosChipSeguridad d = stack.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
                    // An empty slot, a non-chip item or a chip with no data component all read as
                    // mask 0, which looks the same as a chip with no permissions.
                    return d != null ? d.permisos() : 0;
                }
            } else if (i == 1) {
                return propietario != null ? 1 : 0;
            }
            return 0;
        }

        // Both values are derived from the slot and owner, so there is nothing to store and writes
        // are ignored.
        @Override
        public void set(int i, int v) {
        }
    };

    public TerminalSeguridadBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TERMINAL_SEGURIDAD.get(), pos, state);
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
    @Nullable
    public Monitor monitor() {
        return MONITOR;
    }

    @Override
    public IItemHandler inventarioParaSoltar() {
        return inventario;
    }

    public ItemStackHandler inventario() {
        return inventario;
    }

    public ContainerData datos() {
        return datos;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("pantalla.celestech.terminal_seguridad");
    }

    /** ¿Puede administrar la terminal? El dueño de la red (o cualquiera si no tiene) o un operador
     *  de nivel 2. */
    public boolean puedeAdministrar(Player jugador) {
        // Combines the network rule (owner only, anyone when the terminal has no owner) with
        // level-2 operators, who can administer any terminal.
        return SeguridadRed.puedeAdministrar(jugador, propietario) || jugador.hasPermissions(2);
    }

    @Override
    protected void usarSinItem(Player jugador) {
        if (!(jugador instanceof ServerPlayer sp)) return;
        if (!puedeAdministrar(sp)) {
            SeguridadRed.notificarSoloPropietario(sp, nombrePropietario, worldPosition);
            return;
        }
        // The block position goes into the opening buffer so the client-side menu can find this
        // block entity.
        sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
        return new TerminalSeguridadMenu(id, inv, this, datos);
    }

    @Override
    public void accion(ServerPlayer jugador, int id, int campo) {
        // Actions arrive from the client after the menu is open, so the check made when opening
        // does not cover them.
        if (!puedeAdministrar(jugador)) { // re-comprobación en servidor
            SeguridadRed.notificarSoloPropietario(jugador, nombrePropietario, worldPosition);
            return;
        }

        if (id == ACCION_REVOCAR) { // sin propietario, se revoca la red del propio jugador
            // On an unowned terminal the revoking player's own network is revoked. For example, if
            // player A uses a terminal without an owner, A's network epoch goes up.
            UUID redRevocada = propietario != null ? propietario : jugador.getUUID();
            // Chips stamped with the previous epoch no longer equal EpocasRed.actual, so vigente
            // fails for them. They still match llevaChipDeRed, which lets the hint say the chip
            // was revoked rather than missing.
            EpocasRed.de(jugador.server).subir(redRevocada);
            jugador.displayClientMessage(Component.translatable("mensaje.celestech.terminal.revocado")
                    .withStyle(ChatFormatting.GOLD), true);
            if (level != null)
                level.playSound(null, worldPosition, ModSonidos.SEGURIDAD_REVOCA.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
            return;
        }

        // Checked only after the revoke branch, because revoking works with an empty slot.
        ItemStack stack = inventario.getStackInSlot(0);
        if (stack.isEmpty() || !stack.is(ModItems.CHIP_SEGURIDAD.get())) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.terminal.sin_chip").withStyle(ChatFormatting.YELLOW));
            return;
        }

        if (id == ACCION_VINCULAR) { // grabar: el chip queda ligado a la red del propietario actual
            // Uses the same fallback as revoking, so a chip written on an unowned terminal belongs
            // to the writer's own network and can be revoked from there.
            UUID red = propietario != null ? propietario : jugador.getUUID();
            // Falls back to the player's profile name when the terminal has no stored owner name.
            String nombre = !nombrePropietario.isEmpty() ? nombrePropietario : jugador.getGameProfile().getName();
            int permisos = campo & PermisoSeguridad.todos();
            // Stamping the current epoch keeps the chip valid until the next revoke on that
            // network.
            stack.set(ModComponentes.DATOS_CHIP_SEGURIDAD.get(),
                    new DatosChipSeguridad(red, nombre, permisos, EpocasRed.actual(level, red)));
            // Reports how many permissions were granted out of the total number defined, using the
            // set bits in the mask.
            jugador.displayClientMessage(Component.translatable("mensaje.celestech.terminal.grabado",
                    nombre, Integer.bitCount(permisos), PermisoSeguridad.values().length)
                    .withStyle(ChatFormatting.GREEN), true);
            if (level != null)
                level.playSound(null, worldPosition, ModSonidos.SEGURIDAD_GRABADO.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
            // The chip is changed in place, which does not trigger the handler's
            // onContentsChanged, so the block entity is marked dirty here.
            setChanged();
        } else if (id == ACCION_BORRAR) {
            // After this the datos mask reads 0 and the chip no longer matches any network in
            // SeguridadRed's chip search.
            stack.remove(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
            jugador.displayClientMessage(Component.translatable("mensaje.celestech.terminal.purgado")
                    .withStyle(ChatFormatting.GOLD), true);
            if (level != null)
                level.playSound(null, worldPosition, ModSonidos.SEGURIDAD_PURGA.get(), SoundSource.BLOCKS, 0.8f, 1.0f);
            setChanged();
        }
    }

    /* ============================== Persistencia ============================== */

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        // The slot is saved after the parent data, so a chip left in the terminal survives a
        // reload.
        tag.put("inventario", inventario.serializeNBT(registros));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Saved data without the key leaves the slot empty instead of failing on a missing
        // compound.
        if (tag.contains("inventario")) inventario.deserializeNBT(registros, tag.getCompound("inventario"));
    }

    /* ============================== Animación ============================== */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Reposo continuo.
        controllers.add(new AnimationController<>(this, "reposo", 0,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("animation.consola_seguridad.reposo"))));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected String tablaHitbox() {
        return "consola_seguridad";
    }
}
