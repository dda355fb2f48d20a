package com.velnevex.celestech.radar;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.Firmamento;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.espacio.CuerpoMenor;
import com.velnevex.celestech.espacio.SistemaSolar;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.DatosMision;
import com.velnevex.celestech.item.TabletaEstelarItem;
import com.velnevex.celestech.item.TabletaMisionItem;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Radar estelar: analiza una estrella concreta del {@link com.velnevex.celestech.cielo.Firmamento} y escribe
 * sus medidas en una tableta estelar, o, con módulo de rastreo, un cuerpo menor del sistema solar en una
 * tableta de misión. Por debajo es una máquina normal: energía, mejoras, progreso, menú y estructura
 * multibloque.
 *
 * <p>El análisis se pausa sin perder progreso cuando la estrella está bajo el horizonte
 * ({@link #PAUSA_HORIZONTE}), cuando un bloque tapa el cielo ({@link #PAUSA_TAPADO}) o cuando falta
 * energía ({@link #PAUSA_ENERGIA}).
 */
public class RadarBE extends ControladorBE implements GeoBlockEntity, MenuProvider, ConAcciones, Mejorable, ConAvisos {
    public static final int ACCION_ELEGIR = 0;
    public static final int ACCION_ANALIZAR = 1;
    public static final int ACCION_CANCELAR = 2;
    public static final int ACCION_MODO = 3;

    public static final int RANURA_TABLETA = 0;
    /**
     * Sin funcionalidad desde la migración a mejoras internas. Se conserva por compatibilidad de slots.
     */
    public static final int RANURA_MODULO_ANTIGUA = 1;


    /** Base 3×3 alrededor del controlador y una columna de dos piezas encima. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[]{"CCC", "CMC", "CCC"},
            new String[]{"...", ".C.", "..."},
            new String[]{"...", ".C.", "..."},
            new String[]{"...", "...", "..."});

    /**
     * Altura mínima de la estrella sobre el horizonte para analizar; por debajo se pausa con
     * {@link #PAUSA_HORIZONTE}.
     */
    public static final float ALTURA_MINIMA = 25.0F;


    public static final int PAUSA_NINGUNA = 0;
    public static final int PAUSA_HORIZONTE = 1;
    public static final int PAUSA_TAPADO = 2;
    public static final int PAUSA_ENERGIA = 3;
    public static final int PAUSA_APAGADA = 4;



    private static final RawAnimation ANIM_REPOSO = RawAnimation.begin().thenLoop("animation.radar_estelar.reposo");
    private static final RawAnimation ANIM_ANALIZANDO = RawAnimation.begin().thenLoop("animation.radar_estelar.analizando");
    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    // Energía y mejoras con capacidades base propias del bloque.
    private final AlmacenEnergia energia = new AlmacenEnergia(100_000, 10_000, 0, this::marcarSucio);

    public static final int ZOCALOS = 4;
    /**
     * Four upgrade sockets. Only the listed types are accepted; any other upgrade type is refused.
     */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS, tipo -> switch (tipo) {
        case VELOCIDAD, EFICIENCIA, CAPACIDAD, ANALISIS, REFRIGERACION, RASTREO -> true;
        default -> false;
    }, () -> {
        setChanged();
        aplicarCapacidad();
        // Sin módulo de rastreo se sale del modo Sistema Solar y se anula el análisis en curso.
        if (level != null && !level.isClientSide && this.solar && !tieneModulo()) {
            solar = false;
            if (this.estado != EstadoRadar.REPOSO) {
                cambiarEstado(EstadoRadar.REPOSO);
            }
        }
        sincronizar();
    });

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    private void aplicarCapacidad() {
        // Both the stored maximum and the transfer rate start from the bases 100,000 and 10,000
        // and are scaled by the capacity upgrades.
        energia.fijarCapacidad(mejoras.capacidad(100_000), mejoras.capacidad(10_000));
    }

    // ── Inventario interno ────────────────────────────────────────────────────────────────────────────────
    // Slot 0 admite una tableta (estelar o de misión). Slot 1 se mantiene por compatibilidad
    // de contenedor, sin lógica activa: si trae algo de mundos antiguos se vacía y el módulo
    // pasa a las mejoras (ver migrarModuloAntiguo).
    private final ItemStackHandler inventario = new ItemStackHandler(2) {
        @Override
        protected void onContentsChanged(int slot) {
            RadarBE.this.setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only slot 0 accepts items, and only one of the two tablet kinds; slot 1 never
            // accepts an insert.
            return slot == RANURA_TABLETA
                    && (stack.getItem() instanceof TabletaEstelarItem || stack.getItem() instanceof TabletaMisionItem);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    };
    /**
     * Automation may insert or extract only in the tablet slot, and only while idle, so a tablet
     * cannot be swapped out mid-analysis.
     */
    private final AccesoItems accesoItems = new AccesoItems(inventario,
            (slot, stack) -> slot == RANURA_TABLETA && this.estado == EstadoRadar.REPOSO,
            slot -> slot == RANURA_TABLETA && this.estado == EstadoRadar.REPOSO);

    // ── Estado del análisis ───────────────────────────────────────────────────────────────────────────────
    private EstadoRadar estado = EstadoRadar.REPOSO;
    // id de la estrella del Firmamento elegida; solo cambia con la acción de elegir.
    private int estrella = -1;

    /**
     * Modo Sistema Solar: se analiza el cuerpo menor {@link #cuerpo} en vez de una estrella.
     */
    private boolean solar;
    private int cuerpo = -1;
    private int progreso;
    private int duracion = 1;
    private int ticksEstado;
    private int pausa;

    /** Estado visual del cono de análisis. Ver {@link VisualRadar}. */
    public final VisualRadar visual = new VisualRadar();

    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> estado == EstadoRadar.ANALIZANDO ? DatosMenu.permil(progreso, duracion) : 0,
            () -> estado.ordinal(),
            () -> pausa,
            () -> estrella,
            () -> tier,
            // Tiempo restante en segundos enteros, redondeado hacia arriba.
            () -> estado == EstadoRadar.ANALIZANDO ? (duracion - progreso + 19) / 20 : 0,
            // ¿Hay un módulo de rastreo instalado? Sin él no se puede pasar al modo Sistema Solar.
            () -> tieneModulo() ? 1 : 0,
            // Modo Sistema Solar activo.
            () -> solar ? 1 : 0,
            // El cuerpo menor elegido.
            () -> cuerpo,
            // Estado empaquetado del OS.
            () -> this.estadoOs.packEstado());
    /**
     * Must match the number of suppliers passed to DatosMenu.de above, which is 11; the menu sizes
     * its data on this value.
     */
    public static final int DATOS = 11;

    // ── OS interno. Todo su protocolo vive en EstadoOs. ─────
    private final EstadoOs estadoOs = new EstadoOs();
    /** Estado del OS interno. */
    public EstadoOs estadoOs() { return estadoOs; }

    /** Escala de volumen actual del OS. */
    public float volumenOs() {
        return estadoOs.escalaVolumen();
    }

    /**
     * Si el OS tiene la máquina parada.
     */
    public boolean parada() { return level != null && estadoOs.parada(level, worldPosition); }

    public RadarBE(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RADAR.get(), pos, state);
    }

    @Override protected Multibloque estructura() { return ESTRUCTURA; }
    @Override protected boolean ocultaPiezas() { return true; }

    @Override
    protected void alDeshacer() {
        // Sin estructura no se analiza: el análisis en curso se anula.
        if (estado != EstadoRadar.REPOSO) {
            cambiarEstado(EstadoRadar.REPOSO);
        }
    }

    @Override public IEnergyStorage energia() { return energia; }
    @Override public IItemHandler items() { return accesoItems; }
    @Override public IItemHandler inventarioParaSoltar() {
        // Drops include the upgrades as well as both inventory slots.
        return new ItemsUnidos(inventario, mejoras);
    }
    /** Acceso directo al inventario interno, sin las reglas de automatización. */
    public ItemStackHandler inventario() { return inventario; }

    /** Sin estructura avisa; si no, abre la pantalla hermana del OS o, en su defecto, el menú del radar. */
    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.radar.sin_estructura")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The vanilla menu opens only when the OS does not open its own screen; a client-side
        // player gets neither.
        if (jugador instanceof ServerPlayer sp && !abrirPantallaHermanaDelOs(sp, estadoOs, 69, 176)) {
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
        }
    }

    // ── Acciones desde el menú ────────────────────────────────────────────────────────────────────────────

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int id) {
        // El OS atiende primero sus propias acciones.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, id)) {
            setChanged();
            sincronizar();
            return;
        }
        switch (accion) {
            case ACCION_ELEGIR -> {
                // El objetivo solo se cambia en reposo.
                if (estado != EstadoRadar.REPOSO) {
                    return;
                }
                if (solar) {
                    // Vale cualquier cuerpo existente; el tier se valida al analizar.
                    if (id >= 0 && SistemaSolar.cuerpo(id) == null) {
                        return;
                    }
                    cuerpo = id < 0 ? -1 : id;
                } else {
                    // -1 deshace la mira; cualquier id pasa. El tier se valida al analizar, no al elegir.
                    estrella = id;
                }
                sincronizar();
            }
            case ACCION_ANALIZAR -> {
                Component motivo = motivoParaNoAnalizar();
                if (motivo == null) {
                    empezar();
                } else if (jugador != null) {
                    AvisoError.enviar(jugador, motivo.copy().withStyle(ChatFormatting.YELLOW));
                }
            }
            case ACCION_CANCELAR -> {
                if (estado != EstadoRadar.REPOSO) {
                    cambiarEstado(EstadoRadar.REPOSO);
                }
            }
            case ACCION_MODO -> {
                // Mismas reglas que elegir: solo en reposo, y el modo Sistema Solar exige el módulo.
                if (estado != EstadoRadar.REPOSO) {
                    return;
                }
                // Any id other than 1 means star mode; leaving solar mode never needs the module.
                boolean quiereSolar = id == 1;
                if (quiereSolar && !tieneModulo()) {
                    if (jugador != null) {
                        AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.radar.sin_modulo")
                                .withStyle(ChatFormatting.YELLOW));
                    }
                    return;
                }
                solar = quiereSolar;
                sincronizar();
            }
            default -> { }
        }
    }

    /** Energía por tick del análisis sobre esa estrella. */
    public static int consumoPorTick(int tierEstrella) {
        return Configuracion.radarConsumo(tierEstrella);
    }

    /** Duración del análisis, en ticks; {@code nueva} indica una clase aún no descubierta. */
    public static int ticksDeAnalisis(int tierEstrella, boolean nueva) {
        return Configuracion.radarTicks(tierEstrella, nueva);
    }

    /**
     * Por qué el radar no puede empezar el análisis, o {@code null} si puede empezar.
     */
    @Nullable
    public Component motivoParaNoAnalizar() {
        if (!formado) {
            return Component.translatable("mensaje.celestech.radar.sin_estructura");
        }
        if (estado != EstadoRadar.REPOSO) {
            return Component.translatable("mensaje.celestech.radar.ocupado");
        }
        if (inventario.getStackInSlot(RANURA_TABLETA).isEmpty()) {
            return Component.translatable("mensaje.celestech.radar.falta_tableta");
        }
        if (solar) {
            return motivoCuerpo();
        }
        if (!(inventario.getStackInSlot(RANURA_TABLETA).getItem() instanceof TabletaEstelarItem)) {
            return Component.translatable("mensaje.celestech.radar.tableta_estelar");
        }
        EstrellaCielo e = estrellaServidor();
        if (e == null) {
            // Sin estrella elegida, o la elegida ya no existe.
            return Component.translatable("mensaje.celestech.radar.elige_estrella");
        }
        if (e.tipo().tier() > tier) {
            return Component.translatable("mensaje.celestech.radar.tier", e.tipo().tier());
        }
        // Starting needs at least one tick of the base cost; upgrade modifiers are not counted
        // here.
        if (energia.getEnergyStored() < consumoPorTick(e.tipo().tier())) {
            // Para arrancar hace falta al menos el consumo de un tick.
            return Component.translatable("mensaje.celestech.radar.sin_energia");
        }
        return null;
    }

    /** Por qué un análisis del Sistema Solar no puede empezar: lo mismo que {@link #motivoParaNoAnalizar} pero con la tableta de misión. */
    @Nullable
    private Component motivoCuerpo() {
        if (!tieneModulo()) {
            return Component.translatable("mensaje.celestech.radar.sin_modulo");
        }
        if (!(inventario.getStackInSlot(RANURA_TABLETA).getItem() instanceof TabletaMisionItem)) {
            return Component.translatable("mensaje.celestech.radar.tableta_mision");
        }
        CuerpoMenor c = SistemaSolar.cuerpo(cuerpo);
        if (c == null) {
            return Component.translatable("mensaje.celestech.radar.elige_cuerpo");
        }
        if (c.tipo().tier() > tier) {
            return Component.translatable("mensaje.celestech.radar.tier", c.tipo().tier());
        }
        if (energia.getEnergyStored() < consumoPorTick(c.tipo().tier())) {
            return Component.translatable("mensaje.celestech.radar.sin_energia");
        }
        return null;
    }

    @Nullable
    private EstrellaCielo estrellaServidor() {
        // A negative id means nothing is chosen, and null is returned before the Firmamento is
        // touched.
        if (level == null || level.getServer() == null || estrella < 0) {
            return null;
        }
        Firmamento f = Firmamento.de(level.getServer());
        // Reserva la estrella 100 ticks más mientras el radar la mira.
        f.marcarEnUso(estrella, level.getServer().overworld().getGameTime() + 100L);
        return f.porId(estrella);
    }

    private void empezar() {
        // En modo Sistema Solar el objetivo es el cuerpo elegido y el tier se toma de él.
        if (solar) {
            CuerpoMenor c = SistemaSolar.cuerpo(cuerpo);
            if (c == null) {
                return;
            }
            // The tier base time is scaled by the upgrade time effect and rounded to whole ticks.
            duracion = (int) Math.round(ticksDeAnalisis(c.tipo().tier(), false) * mejoras.efectos().tiempoAnalisis());
            progreso = 0;
            cambiarEstado(EstadoRadar.APUNTANDO);
            return;
        }
        EstrellaCielo e = estrellaServidor();
        if (e == null || level == null) {
            return;
        }
        // The new flag is true when the type has not been discovered yet, so the first analysis of
        // a class can take a different time from later ones.
        duracion = ticksDeAnalisis(e.tipo().tier(), !Firmamento.de(level.getServer()).descubierto(e.tipo()));
        progreso = 0;
        cambiarEstado(EstadoRadar.APUNTANDO);
    }

    // ── Tick servidor ─────────────────────────────────────────────────────────────────────────────────────

    @Override
    public void tickServidor() {
        super.tickServidor();
        // Mundos antiguos: el módulo del slot legacy pasa a las mejoras; si no cabe, se suelta al mundo.
        if (!inventario.getStackInSlot(RANURA_MODULO_ANTIGUA).isEmpty()) {
            migrarModuloAntiguo();
        }
        if (level != null && estadoOs.vigilarPulso(level, worldPosition)) {
            setChanged();
        }
        // Cada 100 ticks informa al Firmamento del tier de este radar.
        if (formado && level instanceof ServerLevel sl && sl.getGameTime() % 100L == 7L) {
            Firmamento.de(sl.getServer()).subirTierRadar(sl.getServer(), tier);
            if (tier >= 2) Hitos.dar(sl, propietario, worldPosition, "radar_tier_2");
        }
        switch (estado) {
            // Aiming lasts 50 ticks. ticksEstado was reset to 0 by cambiarEstado, so the count
            // starts fresh with every aim.
            case APUNTANDO -> { if (++ticksEstado >= 50) cambiarEstado(EstadoRadar.ANALIZANDO); }
            case ANALIZANDO -> tickAnalizando();
            default -> { }
        }
    }

    /**
     * Vacía el slot legacy y convierte su contenido en un chip de rastreo, que se coloca en el primer
     * zócalo de mejoras libre o, si no hay, se suelta encima del radar.
     */
    private void migrarModuloAntiguo() {
        inventario.setStackInSlot(RANURA_MODULO_ANTIGUA, ItemStack.EMPTY);
        // El legacy era siempre el módulo de rastreo.
        TipoMejora tipo = TipoMejora.RASTREO;
        // The chip is always of level 1, whatever the legacy slot held.
        ItemStack chip = new ItemStack(ModItems.chip(tipo, 1));
        for (int i = 0; i < mejoras.getSlots(); i++) {
            // The first empty socket that accepts the chip receives it; if there is none, it drops
            // one block above the controller.
            if (mejoras.getStackInSlot(i).isEmpty() && mejoras.isItemValid(i, chip)) {
                mejoras.setStackInSlot(i, chip);
                return;
            }
        }
        if (level != null) {
            Block.popResource(level, worldPosition.above(), chip);
        }
    }

    /**
     * Análisis de un cuerpo menor del sistema solar sobre la tableta de misión, con las mismas pausas
     * que el análisis de estrellas salvo la del horizonte. Si falta el cuerpo, la estructura, el módulo
     * o la tableta, se vuelve a reposo. Al completarse se escribe el resultado en la tableta.
     */
    private void tickAnalizandoCuerpo() {
        CuerpoMenor c = SistemaSolar.cuerpo(cuerpo);
        // The body, structure, module and mission tablet are checked again each tick; losing any
        // of them ends the analysis with no result.
        if (c == null || level == null || !formado || !tieneModulo()
                || !(inventario.getStackInSlot(RANURA_TABLETA).getItem() instanceof TabletaMisionItem)) {
            cambiarEstado(EstadoRadar.REPOSO);
            return;
        }
        ticksEstado++;
        int antes = pausa;
        if (parada()) {
            pausa = PAUSA_APAGADA;
        } else if (!level.canSeeSky(worldPosition.above(4))) {
            pausa = PAUSA_TAPADO;
        } else if (mejoras.sobrecalentada()) {
            mejoras.puedeTrabajar(false);
            pausa = PAUSA_NINGUNA;
        } else if (!energia.consumir(mejoras.consumo(
                (int) Math.round(consumoPorTick(c.tipo().tier()) * mejoras.efectos().energiaAnalisis())))) {
            pausa = PAUSA_ENERGIA;
        } else {
            pausa = PAUSA_NINGUNA;
            if (mejoras.puedeTrabajar(true)) {
                progreso = Math.min(duracion, progreso + mejoras.pasos());
            }
        }
        if (progreso >= duracion) {
            completarCuerpo(c);
        } else if (pausa != antes || ticksEstado % 20 == 0) {
            sincronizar();
        }
    }

    private void completarCuerpo(CuerpoMenor c) {
        if (level == null) {
            return;
        }
        // The tablet is copied, stamped and written back through setStackInSlot so the handler
        // registers the change and marks the block dirty.
        ItemStack tableta = inventario.getStackInSlot(RANURA_TABLETA).copy();
        tableta.set(ModComponentes.MISION.get(), new DatosMision(c.id(), level.getGameTime(),
                mejoras.efectos().analisis()));
        inventario.setStackInSlot(RANURA_TABLETA, tableta);
        level.playSound(null, worldPosition.above(2), ModSonidos.RADAR_COMPLETO.get(), SoundSource.BLOCKS,
                volumenOs(), 1.0F);
        cambiarEstado(EstadoRadar.REPOSO);
    }

    private void tickAnalizando() {
        if (solar) {
            tickAnalizandoCuerpo();
            return;
        }
        EstrellaCielo e = estrellaServidor();
        // Only an empty slot is checked here, not the kind of tablet.
        if (e == null || level == null || !formado || inventario.getStackInSlot(RANURA_TABLETA).isEmpty()) {
            // Sin estrella, estructura o tableta el análisis se cancela.
            cambiarEstado(EstadoRadar.REPOSO);
            return;
        }
        ticksEstado++;
        int antes = pausa;
        // Las pausas se comprueban en orden de prioridad.
        if (parada()) {
            pausa = PAUSA_APAGADA;
        } else if (Cielo.altura(Cielo.direccion(level.getTimeOfDay(1.0F), e)) < ALTURA_MINIMA) {
            pausa = PAUSA_HORIZONTE;
        } else if (!level.canSeeSky(worldPosition.above(4))) {
            // Hace falta cielo libre desde cuatro bloques por encima del controlador.
            pausa = PAUSA_TAPADO;
        } else if (mejoras.sobrecalentada()) {
            mejoras.puedeTrabajar(false);
            pausa = PAUSA_NINGUNA;
        } else if (!energia.consumir(mejoras.consumo(consumoPorTick(e.tipo().tier())))) {
            pausa = PAUSA_ENERGIA;
        } else {
            pausa = PAUSA_NINGUNA;
            // Energy is spent even when the upgrades refuse the step, so a charged tick may bring
            // no progress.
            if (mejoras.puedeTrabajar(true)) {
                // The clamp keeps progress at or below the duration; the check below compares with
                // >=, so a large step from the upgrades still completes on this tick.
                progreso = Math.min(duracion, progreso + mejoras.pasos());
            }
        }
        if (progreso >= duracion) {
            completar(e);
        } else if (pausa != antes || ticksEstado % 20 == 0) {
            // Los cambios de pausa se sincronizan al momento; el avance, una vez por segundo.
            sincronizar();
        }
    }

    private void completar(EstrellaCielo e) {
        if (level == null || level.getServer() == null) {
            return;
        }
        // Same copy-and-set pattern as completarCuerpo, so the stored stack is replaced, not
        // changed in place.
        ItemStack tableta = inventario.getStackInSlot(RANURA_TABLETA).copy();
        tableta.set(ModComponentes.ESTRELLA.get(), DatosEstrella.de(e, level.getGameTime()));
        inventario.setStackInSlot(RANURA_TABLETA, tableta);
        // The star type is recorded as discovered only after the tablet has been written; later
        // analyses of the same type are then timed as not new.
        Firmamento.de(level.getServer()).descubrir(level.getServer(), e.tipo());
        if (level instanceof ServerLevel sl) Hitos.dar(sl, propietario, worldPosition, "estrella_analizada");
        level.playSound(null, worldPosition.above(2), ModSonidos.RADAR_COMPLETO.get(), SoundSource.BLOCKS,
                volumenOs(), 1.0F);
        cambiarEstado(EstadoRadar.REPOSO);
    }

    /**
     * Every state change clears the pause and the tick counter and syncs, so callers need not
     * reset them.
     */
    private void cambiarEstado(EstadoRadar nuevo) {
        estado = nuevo;
        ticksEstado = 0;
        pausa = PAUSA_NINGUNA;
        // The aiming sound is scaled to 0.8 of the OS volume.
        if (level != null && nuevo == EstadoRadar.APUNTANDO) {
            level.playSound(null, worldPosition.above(2), ModSonidos.RADAR_APUNTAR.get(),
                    SoundSource.BLOCKS, 0.8F * volumenOs(), 1.0F);
        }
        sincronizar();
    }

    private static final Monitor MONITOR =
            new Monitor(-12.0F, 12.0F, 1.85F, 14.65F, -26.5F);

    @Override public Monitor monitor() { return MONITOR; }

    /**
     * Solo para pruebas: salta directamente a los últimos {@code ticks} del análisis en curso.
     */
    public void faltanParaPruebas(int ticks) {
        if (estado == EstadoRadar.ANALIZANDO) {
            // Progress only moves forward: if fewer than the given ticks remain, it is left as it
            // is.
            progreso = Math.max(progreso, duracion - ticks);
        }
    }

    /** Fracción del análisis [0,1]; 0 fuera del estado ANALIZANDO. */
    public float progresoAnalisis() {
        // The extra min caps the fraction at 1 if progress was saved above the duration.
        return estado == EstadoRadar.ANALIZANDO ? Math.min(1F, (float) progreso / duracion) : 0F;
    }

    /**
     * Gancho para el trabajo visual del cliente; por defecto no hace nada y lo asigna el código de cliente.
     */
    public static Consumer<RadarBE> alTickEnCliente = r -> { };

    @Override
    public void tickCliente() {
        // The hook runs only while the structure is formed.
        if (level != null && formado) alTickEnCliente.accept(this);
    }

    // ── Lectura para el menú y el modelo ──────────────────────────────────────────────────────────────────
    public EstadoRadar estado() { return estado; }
    public int estrella() { return estrella; }
    public boolean tieneModulo() { return mejoras.efectos().rastreo(); }
    /** true = el análisis activo es de un cuerpo del sistema, no de una estrella. */
    public boolean solar() { return solar; }
    public int cuerpo() { return cuerpo; }
    public int pausa() { return pausa; }
    public ContainerData datos() { return datos; }

    /** El disco del radar gira por código mientras no está en reposo. */
    public boolean giraPorCodigo() { return estado != EstadoRadar.REPOSO; }

    /**
     * Dirección de la estrella elegida en el marco del modelo, o {@code null} si no hay estrella.
     */
    @Nullable
    public Vec3 direccionEnModelo(float partialTick) {
        // Client side: the star is read from the client copy of the sky, so this returns null
        // until that copy knows the id.
        EstrellaCielo e = FirmamentoCliente.porId(estrella);
        if (e == null || level == null) {
            return null;
        }
        Vec3 d = Cielo.direccion(level.getTimeOfDay(partialTick), e);
        // Deshace el giro del frente del bloque para pasar al marco del modelo.
        Vector3f v = new Vector3f((float) d.x, (float) d.y, (float) d.z)
                .rotateY(-giroFrente() * 0.017453292F);
        return new Vec3(v.x, v.y, v.z);
    }

    // ── Menú ──────────────────────────────────────────────────────────────────────────────────────────────
    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.radar");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new RadarMenu(id, inventarioJugador, this, datos);
    }

    // ── Animación ─────────────────────────────────────────────────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // 6 is the transition length in ticks between the idle and analysing loops.
        controladores.add(new AnimationController<>(this, "radar", 6,
            e -> e.setAndContinue(estado == EstadoRadar.ANALIZANDO ? ANIM_ANALIZANDO : ANIM_REPOSO)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // ── Persistencia ──────────────────────────────────────────────────────────────────────────────────────
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.putString("estado", estado.name());
        tag.putInt("estrella", estrella);
        tag.putBoolean("solar", solar);
        tag.putInt("cuerpo", cuerpo);
        tag.putInt("progreso", progreso);
        tag.putInt("duracion", duracion);
        tag.putInt("ticksEstado", ticksEstado);
        tag.putInt("pausa", pausa);
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("mejoras")) {
            mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        }
        // Capacity is applied after the upgrades load and before the energy loads, so stored
        // energy above the base 100,000 capacity is read into a store already enlarged by the
        // capacity upgrades.
        aplicarCapacidad();
        if (tag.contains("energia")) {
            energia.deserializeNBT(registros, tag.get("energia"));
        }
        if (tag.contains("inventario")) {
            inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        }
        // An unknown or missing state name falls back to REPOSO instead of failing the whole load.
        try {
            estado = EstadoRadar.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            estado = EstadoRadar.REPOSO;
        }
        // A missing key means no star chosen (-1); a plain getInt would give 0, which is a real
        // star id.
        estrella = tag.contains("estrella") ? tag.getInt("estrella") : -1;
        solar = tag.getBoolean("solar");
        // Same as the star: a missing key gives -1 (no body), not body 0.
        cuerpo = tag.contains("cuerpo") ? tag.getInt("cuerpo") : -1;
        progreso = tag.getInt("progreso");
        // A stored duration of 0 or a missing key becomes 1, so progress fractions and the
        // per-mille menu value never divide by zero.
        duracion = Math.max(1, tag.getInt("duracion"));
        ticksEstado = tag.getInt("ticksEstado");
        pausa = tag.getInt("pausa");
        estadoOs.cargar(tag);
    }
    /** Nombre de la tabla de hitbox del modelo. */
    @Override protected String tablaHitbox() { return "radar_estelar"; }

    /**
     * Trabaja solo mientras analiza de verdad: estado ANALIZANDO y sin pausa.
     */
    @Override
    public boolean trabajando() {
        // Aiming and overheating ticks count as not working; overheating leaves the pause at
        // PAUSA_NINGUNA, so this reads true while cooling.
        return estado == EstadoRadar.ANALIZANDO && pausa == PAUSA_NINGUNA;
    }
}
