package com.velnevex.celestech.silla;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.implantes.EnergiaCuerpo;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Silla de cirugía: multibloque de 4 capas que carga la energía corporal de los jugadores que
 * tienen su menú abierto.
 */
public class SillaCirugiaBE extends ControladorBE implements GeoBlockEntity, MenuProvider {

    /** Estructura del multibloque, capa a capa. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[]{"   ", "CMC", "   "},
            new String[]{"   ", "C C", "   "},
            new String[]{"   ", "C C", "   "},
            new String[]{"   ", "CCC", "   "});

    /** Slots de datos sincronizados: estado ordinal, tier. */
    public static final int DATOS = 2;

    /** Una animación por estado. Arranque y apagado se tocan una vez y enlazan con su bucle. */
    private static final RawAnimation ANIM_REPOSO = RawAnimation.begin().thenLoop("animation.silla_cirugia.reposo");
    private static final RawAnimation ANIM_FUNCIONANDO = RawAnimation.begin().thenLoop("animation.silla_cirugia.funcionando");
    private static final RawAnimation ANIM_ARRANQUE = RawAnimation.begin()
            .then("animation.silla_cirugia.arranque", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.silla_cirugia.funcionando");
    private static final RawAnimation ANIM_APAGADO = RawAnimation.begin()
            .then("animation.silla_cirugia.apagado", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.silla_cirugia.reposo");

    /** Monitor inclinado de la silla. */
    private static final Monitor MONITOR = Monitor.inclinado(
            -23.4f, -5.4f, 23.2f,
            32.8f, -15.0f, -6.0f,
            33.3f, -13.4f);

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);
    private EstadoSilla estado = EstadoSilla.REPOSO;
    private int ticksEstado;

    /** Game time (en segundos) al que empezó el estado actual. */
    private double inicioEstado;

    /** Jugadores con el menú de la silla abierto. */
    private final Set<UUID> usuarios = new HashSet<>();

    /** Lo que ve la GUI: estado y tier. */
    private final ContainerData datos = DatosMenu.de(
            () -> estado.ordinal(),
            () -> this.tier
    );

    /** Capacidad de energía de la silla, en FE. */
    public static final int CAPACIDAD_ENERGIA = 400000;
    /** Carga base por usuario y tick, en FE. */
    public static final int CARGA_POR_TICK = 2000;

    private final AlmacenEnergia energia =
            new AlmacenEnergia(CAPACIDAD_ENERGIA, 16000, 0, this::setChanged);

    /** Carga por usuario y tick: la base se multiplica por 8 en cada tier por encima del 1. */
    public int cargaPorTick() {
        // Tier 1 gives 2000 FE, tier 2 gives 16000, tier 3 gives 128000. The int cast is exact up
        // to tier 10; beyond that the product overflows.
        return CARGA_POR_TICK * (int) Math.pow(8, Math.max(0, tier - 1));
    }

    /** Almacén de energía de la silla. */
    @Nullable
    @Override
    public IEnergyStorage energia() {
        return energia;
    }

    public SillaCirugiaBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SILLA_CIRUGIA.get(), pos, state);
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
    protected String tablaHitbox() {
        return "silla_cirugia";
    }

    @Override
    protected void alDeshacer() {
        // Clearing users here keeps a broken structure from charging players who still have the
        // menu open.
        usuarios.clear();
        if (estado != EstadoSilla.REPOSO) cambiarEstado(EstadoSilla.REPOSO);
    }

    @Override
    public Monitor monitor() {
        return MONITOR;
    }

    /** Clic derecho: abre la GUI si la estructura está formada; si no, avisa al jugador. */
    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador,
                    Component.translatable("mensaje.celestech.silla_cirugia.sin_estructura")
                            .withStyle(ChatFormatting.RED));
            return;
        }
        if (jugador instanceof ServerPlayer sp) {
            // The position written here is what the client constructor of SillaCirugiaMenu reads
            // back.
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    /** Al cargar en el servidor, la silla vuelve siempre a REPOSO. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // inicioEstado is not reset here, so client animation timing relies on the next
            // cambiarEstado.
            estado = EstadoSilla.REPOSO;
            ticksEstado = 0;
        }
    }

    private void abrio(UUID jugador) {
        usuarios.add(jugador);
    }

    void cerro(UUID jugador) {
        usuarios.remove(jugador);
    }

    public int usuarios() {
        return usuarios.size();
    }

    /** Mantiene la silla "en uso" sin jugadores reales, para pruebas. */
    private boolean ocupadaParaPruebas;

    public void ocuparParaPruebas(boolean ocupada) {
        ocupadaParaPruebas = ocupada;
    }

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null) return;
        if (!formado) {
            usuarios.clear();
            if (estado != EstadoSilla.REPOSO) cambiarEstado(EstadoSilla.REPOSO);
            return;
        }

        // Cada segundo se barre a los usuarios que ya no tienen abierto el menú de esta silla.
        if (level.getGameTime() % 20L == 0L) {
            // Catches menus closed without removed() reaching the silla, and players who logged
            // off; a missing player counts as gone.
            usuarios.removeIf(uuid -> {
                Player jugador = level.getPlayerByUUID(uuid);
                return !(jugador != null && jugador.containerMenu instanceof SillaCirugiaMenu m && m.silla == this);
            });
        }

        if (energia.getEnergyStored() > 0) {
            for (UUID uuid : usuarios) {
                Player jugador = level.getPlayerByUUID(uuid);
                if (jugador == null || EnergiaCuerpo.capacidad(jugador) <= 0) continue;
                // Each user is capped by what is left stored, so later users in the same tick may
                // get less or nothing.
                int entra = (int) EnergiaCuerpo.cargar(jugador, Math.min(cargaPorTick(), energia.getEnergyStored()));
                // Only the amount the body actually took is drawn, so a full player costs nothing.
                if (entra > 0) energia.consumir(entra);
            }
        }

        ticksEstado++;
        // The test flag keeps the chair running with no users and no energy drawn.
        boolean enUso = ocupadaParaPruebas || !usuarios.isEmpty();
        switch (estado) {
            case REPOSO -> { if (enUso) cambiarEstado(EstadoSilla.ARRANCANDO); }
            // ARRANCANDO never checks enUso, so leaving mid start-up still finishes into
            // FUNCIONANDO and only then shuts down.
            case ARRANCANDO -> { if (ticksEstado >= EstadoSilla.TICKS_TRANSICION) cambiarEstado(EstadoSilla.FUNCIONANDO); }
            case FUNCIONANDO -> { if (!enUso) cambiarEstado(EstadoSilla.APAGANDO); }
            // Someone arriving during shutdown waits out the full 60 ticks before restarting.
            case APAGANDO -> { if (ticksEstado >= EstadoSilla.TICKS_TRANSICION) cambiarEstado(enUso ? EstadoSilla.ARRANCANDO : EstadoSilla.REPOSO); }
        }
    }

    private void cambiarEstado(EstadoSilla nuevo) {
        estado = nuevo;
        ticksEstado = 0;
        // Game time in seconds, e.g. tick 1200 gives 60.0, matching the t passed to
        // segundosEnEstado.
        inicioEstado = level == null ? 0 : level.getGameTime() / 20.0;
        if (level != null && !level.isClientSide && (nuevo == EstadoSilla.ARRANCANDO || nuevo == EstadoSilla.APAGANDO)) {
            level.playSound(null, worldPosition.getX() + 0.5, worldPosition.getY() + 1.2, worldPosition.getZ() + 0.5,
                    nuevo == EstadoSilla.ARRANCANDO ? ModSonidos.SILLA_ARRANQUE.get() : ModSonidos.SILLA_APAGADO.get(),
                    SoundSource.BLOCKS, nuevo == EstadoSilla.ARRANCANDO ? 0.8f : 0.75f, 1f);
        }
        // Pushes the new state to clients so the animation controller switches clip.
        sincronizar();
    }

    /** Gancho del lado cliente que se llama cada tick. */
    public static Consumer<SillaCirugiaBE> alTickEnCliente = silla -> {};

    /** Corre en el cliente mientras la estructura está formada. */
    @Override
    public void tickCliente() {
        if (level != null && formado) {
            alTickEnCliente.accept(this);
        }
    }

    public EstadoSilla estado() {
        return estado;
    }

    /** Segundos transcurridos desde que empezó el estado actual, dado el instante t en segundos. */
    public float segundosEnEstado(float t) {
        // Clamped to 0 in case client time lags the synced start.
        return (float) Math.max(0, t - inicioEstado);
    }

    public ContainerData datos() {
        return datos;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.silla_cirugia");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        if (!jugador.level().isClientSide) {
            // Only the server tracks users; SillaCirugiaMenu.removed undoes this on close.
            abrio(jugador.getUUID());
        }
        return new SillaCirugiaMenu(id, inventarioJugador, this, datos);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // Reads the field directly, so on the client it follows whatever sync last wrote into
        // estado.
        controladores.add(new AnimationController<>(this, "silla", 0, estadoAnim -> switch (estado) {
            case REPOSO -> estadoAnim.setAndContinue(ANIM_REPOSO);
            case FUNCIONANDO -> estadoAnim.setAndContinue(ANIM_FUNCIONANDO);
            case ARRANCANDO -> estadoAnim.setAndContinue(ANIM_ARRANQUE);
            case APAGANDO -> estadoAnim.setAndContinue(ANIM_APAGADO);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.putString("estado", estado.name());
        tag.putInt("ticksEstado", ticksEstado);
        tag.putInt("energia", energia.getEnergyStored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Empty first, then produce the saved amount, so the load replaces the stored energy
        // instead of adding to it.
        energia.consumir(energia.getEnergyStored());
        energia.producir(tag.getInt("energia"));
        EstadoSilla nuevo;
        try {
            nuevo = EstadoSilla.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            // Unknown or missing names fall back to REPOSO instead of failing the load.
            nuevo = EstadoSilla.REPOSO;
        }
        // Si el estado cambia al cargar, el inicio del estado se ancla al instante actual.
        if (nuevo != estado && level != null) {
            // Only on a change, so a sync that repeats the same state does not restart client
            // animation timing.
            inicioEstado = level.getGameTime() / 20.0;
        }
        estado = nuevo;
        ticksEstado = tag.getInt("ticksEstado");
    }
}
