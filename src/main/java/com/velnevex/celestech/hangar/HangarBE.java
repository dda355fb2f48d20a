package com.velnevex.celestech.hangar;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.item.AntenaHangarItem;
import com.velnevex.celestech.item.DronCombateItem;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModSonidos;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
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
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Hangar de drones de combate: multibloque con hasta cuatro módulos-bahía
 * (un dron cada uno) y una antena enchufable que fija el radio de detección.
 * Automatiza despegue y aterrizaje, recarga y repara los drones en bahía y,
 * con la defensa automática, lanza drones contra los blancos detectados.
 */
public class HangarBE extends ControladorBE
        implements GeoBlockEntity, MenuProvider, ConAcciones, Mejorable {

    /** Ticks que tarda la cubierta en abrirse y en cerrarse. */
    public static final int TICKS_ABRIR = 92;
    public static final int TICKS_CERRAR = 56;

    /* Geometría del modelo (px). */
    /** Desplazamiento X (px) del origen del modelo respecto al controlador. */
    public static final float OFFSET_X = 8f;
    /** Desplazamiento Z (px) del origen del modelo respecto al controlador. */
    public static final float OFFSET_Z = 24f;
    /** Altura (px) del tejado. */
    public static final float ALTO_TEJADO = 64f;
    /** Altura (px) de la cubierta abajo. */
    public static final float CUBIERTA_ABAJO = 19.3f;
    /** Altura (px) de la cubierta arriba. */
    public static final float CUBIERTA_ARRIBA = 78f;

    /** Segundos de apertura entre los que sube la cubierta. */
    public static final float SUBE_DESDE = 2.2f;
    public static final float SUBE_HASTA = 4.4f;

    /** Tick de la apertura a partir del cual puede salir el dron. */
    private static final int TICK_DRON = 74;

    private static final int TICKS_SALIDA = 40;
    public static final int TICKS_ENTRE_LANZAMIENTOS = 60;
    public static final int TICKS_SIN_BLANCOS = 300;

    public enum Escotilla { CERRADO, ABRIENDO, ABIERTO, CERRANDO }

    /** Estado de cada bahía, para el indicador y la interfaz. */
    public enum EstadoBahia { VACIA, DENTRO, FUERA, SIN_MODULO }

    /** Radios de cobertura por nivel de antena: 0 / baliza / radar / matriz. */
    public static final int[] RADIO_ANTENA = {0, 64, 100, 150};
    public static final int MAX_BLANCOS = 8;
    /** Nivel de efecto de brillo que marca a los blancos detectados. */
    public static final int NIVEL_AURA = 17;
    private static final int TICKS_AURA = 30;
    private static final int RENOVAR_AURA = 15;
    private static final double DISTANCIA_APERTURA = 24;
    /** Carga mínima de energía y de casco para que un dron salga. */
    public static final float LISTO_ENERGIA = 0.6f;
    public static final float LISTO_CASCO = 0.5f;

    /* Inventario. */
    public static final int SLOT_MODULO = 0;
    public static final int SLOT_DRON = 4;
    public static final int SLOT_ANTENA = 8;
    public static final int RANURAS = 9;

    /* Acciones (paquete). */
    public static final int ACCION_LANZAR = 0;
    public static final int ACCION_RECOGER = 1;
    public static final int ACCION_DEFENSA = 2;

    /**
     * Datos para el cliente: energía (permil), antena activa, nº de blancos,
     * defensa automática, y el {@link EstadoBahia} de cada bahía.
     */
    public static final int DATOS = 12;

    /** Estructura del multibloque: cuatro capas de 4×4. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
        new String[] {
            "CMCC",
            "CCCC",
            "CCCC",
            "CCCC"
        },
        new String[] {
            "CCCC",
            "CCCC",
            "CCCC",
            "CCCC"
        },
        new String[] {
            "CCCC",
            "CCCC",
            "CCCC",
            "CCCC"
        },
        new String[] {
            "CCCC",
            "CCCC",
            "CCCC",
            "CCCC"
        }
    );

    /** Monitor inclinado del hangar. */
    private static final Monitor MONITOR = Monitor.inclinado(
        -6f, 22f, 22f, 37f, -13f, 2f, 20.4f, -11f);

    private Escotilla escotilla = Escotilla.CERRADO;
    private long desde;

    /* ---------------- inventario propio ---------------- */

    private final ItemStackHandler inventario = new ItemStackHandler(RANURAS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            if (level == null || level.isClientSide) return;
            // Quitar un módulo de bahía suelta su dron delante del hangar.
            if (slot < SLOT_DRON && getStackInSlot(slot).isEmpty()
                    && !getStackInSlot(SLOT_DRON + slot).isEmpty()) {
                ItemStack dron = getStackInSlot(SLOT_DRON + slot);
                // Writes the stack list directly instead of calling setStackInSlot, so
                // onContentsChanged does not run again for the drone slot while this call is still
                // handling the module slot.
                stacks.set(SLOT_DRON + slot, ItemStack.EMPTY); // sin re-entrar
                soltarDelante(dron);
            }
            sincronizar();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (slot < SLOT_DRON)
                return stack.is(ModItems.MODULO_BAHIA.get());
            if (slot < SLOT_ANTENA)
                // Un dron solo en una bahía instalada y sin su dron fuera.
                return stack.is(ModItems.DRON_COMBATE.get())
                    && tieneBahia(slot - SLOT_DRON)
                    && fuera[slot - SLOT_DRON] == null;
            return stack.getItem() instanceof AntenaHangarItem;
        }

        @Override
        public int getSlotLimit(int slot) { return 1; }
    };

    private final Almacen energia = new Almacen();

    /** Zócalos de mejora del hangar; no admite sobrecarga. */
    public static final int ZOCALOS = 4;

    private final com.velnevex.celestech.mejoras.AlmacenMejoras mejoras =
        new com.velnevex.celestech.mejoras.AlmacenMejoras(ZOCALOS, t -> switch (t) {
            case VELOCIDAD, EFICIENCIA, CAPACIDAD, CADENCIA, REPARACION -> true;
            default -> false;
        }, () -> { setChanged(); aplicarCapacidad(); sincronizar(); }).sinSobrecarga();

    @Override
    public com.velnevex.celestech.mejoras.AlmacenMejoras mejoras() { return mejoras; }

    private void aplicarCapacidad() {
        energia.fijarCapacidad(
            mejoras.capacidad(Configuracion.hangarCapacidad()),
            mejoras.capacidad(Configuracion.hangarEntrada()));
    }

    /** Energía por operación escalada por la eficiencia del hangar. */
    private int eop(int base) {
        // Efficiency can scale a cost down, but the result never goes below 1, so an operation is
        // never free.
        return Math.max(1, (int) Math.round(base * mejoras.efectos().energiaPorOperacion()));
    }

    /** Energía interna; poner fija la cantidad al cargar. */
    private final class Almacen extends com.velnevex.celestech.energia.AlmacenEnergia {
        Almacen() {
            super(com.velnevex.celestech.Configuracion.hangarCapacidad(),
                  com.velnevex.celestech.Configuracion.hangarEntrada(), 0,
                  () -> HangarBE.this.marcarSucio());
        }

        /**
         * The restored amount is clamped to the current capacity.
         */
        void poner(int e) { energy = net.minecraft.util.Mth.clamp(e, 0, capacity); }
    }

    /* ---------------- estado ---------------- */

    /** UUID del dron fuera por bahía (null = ninguno), y dónde se vio por última vez. */
    @Nullable private final java.util.UUID[] fuera = new java.util.UUID[RANURAS / 2];
    private final BlockPos[] vistoEn = new BlockPos[RANURAS / 2];

    /** Defensa automática: lanza drones al detectar blancos. */
    private boolean defensa = true;

    /** Jugadores de confianza del hangar: UUID → nombre. */
    private final java.util.Map<java.util.UUID, String> confianza = new java.util.LinkedHashMap<>();

    /* ---- visión (solo servidor; requiere antena activa) ---- */

    /** Blancos enganchados ahora, el más cercano primero. */
    private final java.util.List<LivingEntity> blancos = new java.util.ArrayList<>();

    /** Quién estaba en el radar la vuelta anterior; el que no estaba es nuevo. */
    private final java.util.Set<java.util.UUID> blancosVistos = new java.util.HashSet<>();

    /** Sincronizados al cliente. */
    private int nBlancos;
    private boolean antenaActiva;

    /** Tick del último ping del radar (blanco nuevo). */
    private long pingDesde = -1000L;
    /** Cuándo se vio el último blanco (para llamar a los drones). */
    private long ultimoBlanco;
    /** Cuándo salió el último dron de este hangar (cadencia y patrulla) */
    private long ultimoDespegue = -1000L;

    /* ---- ascenso del dron (máquina de estados servidor) ---- */

    private enum Lanzamiento { NINGUNO, ESPERANDO, SUBIENDO, DESPEGADO }
    private Lanzamiento lanzamiento = Lanzamiento.NINGUNO;

    /** Cola de lanzamientos: manual y automático comparten fila. */
    private final java.util.Deque<Integer> cola = new java.util.ArrayDeque<>();
    private @Nullable java.util.UUID dron;
    private int bahiaEnCurso = -1;
    /** Tick del último despegue. */
    private long despegueEn;
    /** La cubierta se abrió para un servicio y se cerrará sola al acabar. */
    private boolean servicio;
    /** Última actividad: apertura, despegue o recepción de un dron. */
    private long ultimaActividad;

    private final software.bernie.geckolib.animatable.instance.AnimatableInstanceCache cacheAnimaciones;

    private static final RawAnimation REPOSO =
        RawAnimation.begin().thenLoop("animation.hangar_drones.reposo");
    private static final RawAnimation ABRIR =
        RawAnimation.begin()
            .then("animation.hangar_drones.abrir", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.hangar_drones.abierta");
    private static final RawAnimation ABIERTA =
        RawAnimation.begin().thenLoop("animation.hangar_drones.abierta");
    private static final RawAnimation CERRAR =
        RawAnimation.begin()
            .then("animation.hangar_drones.cerrar", Animation.LoopType.PLAY_ONCE)
            .thenLoop("animation.hangar_drones.reposo");
    private static final RawAnimation ANTENA =
        RawAnimation.begin().thenLoop("animation.hangar_drones.antena_giro");

    public HangarBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.HANGAR.get(), pos, estado);
        this.cacheAnimaciones = software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);
    }

    @Override
    protected Multibloque estructura() { return ESTRUCTURA; }

    /* ---------------- piezas virtuales ---------------- */

    /** El modelo entero sustituye a las piezas del multibloque, que se ocultan. */
    @Override
    protected boolean ocultaPiezas() {
        return true;
    }

    @Override
    protected void alDeshacer() {
        escotilla = Escotilla.CERRADO;
        lanzamiento = Lanzamiento.NINGUNO;
        cola.clear();
        dron = null;
        servicio = false;
        antenaActiva = false;
        blancos.clear();
        nBlancos = 0;
    }

    /* ---------------- Controlador de maquina ---------------- */

    @Override
    public Monitor monitor() { return MONITOR; }

    @Override
    public IEnergyStorage energia() { return energia; }

    public AlmacenEnergia almacen() { return energia; }

    @Override
    public IItemHandler inventarioParaSoltar() {
        return new ItemsUnidos(inventario, mejoras);
    }

    public ItemStackHandler inventario() { return inventario; }

    /* ---------------- seguridad: propiedad y permisos ---------------- */

    @Override
    public void alColocar(@Nullable LivingEntity quien) {
        if (quien instanceof Player p) {
            propietario = p.getUUID();
            nombrePropietario = p.getGameProfile().getName();
            setChanged();
        }
    }

    @Override
    public @Nullable java.util.UUID propietario() { return propietario; }

    @Override
    public String nombrePropietario() { return nombrePropietario; }

    @Override
    public void ponerPropietario(@Nullable java.util.UUID uuid, String nombre) {
        propietario = uuid;
        nombrePropietario = nombre;
        sincronizar();
    }

    /** Puede dirigir los drones del hangar: su dueño y los confiados. */
    public boolean esConfiado(java.util.UUID uuid) {
        return uuid.equals(propietario) || confianza.containsKey(uuid);
    }

    public java.util.Map<java.util.UUID, String> confianza() {
        // A read-only view is returned. Changes must go through confiar and desconfiar so they are
        // synced.
        return java.util.Collections.unmodifiableMap(confianza);
    }

    public void confiar(java.util.UUID uuid, String nombre) {
        confianza.put(uuid, nombre);
        sincronizar();
    }

    public boolean desconfiar(java.util.UUID uuid) {
        boolean habia = confianza.remove(uuid) != null;
        if (habia) sincronizar();
        return habia;
    }

    public boolean puedeGestionar(CommandSourceStack fuente) {
        // Permission level 2 can always manage the hangar. Otherwise only the owner entity can.
        if (fuente.hasPermission(2)) return true;
        return propietario != null
            && fuente.getEntity() != null
            && propietario.equals(fuente.getEntity().getUUID());
    }

    /** Puede operar el hangar: operadores o quien tenga permiso de operar la máquina. */
    public boolean puedeUsar(Player jugador) {
        return jugador.hasPermissions(2)
            || com.velnevex.celestech.seguridad.SeguridadRed.tienePermiso(jugador, this,
                com.velnevex.celestech.seguridad.PermisoSeguridad.OPERAR_MAQUINA);
    }

    /** Si el jugador es de confianza del hangar. */
    @Override
    public boolean confiaEn(Player jugador) { return esConfiado(jugador.getUUID()); }

    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) return;
        if (!puedeUsar(jugador)) {
            com.velnevex.celestech.maquina.AvisoError.enviar(jugador, Component.translatable("mensaje.celestech.hangar.ajeno"));
            return;
        }
        if (jugador instanceof ServerPlayer sp)
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }

    /* ---------------- datos para el cliente ---------------- */

    private final ContainerData datos = DatosMenu.de(
        () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
        () -> DatosMenu.bajo(energia.getEnergyStored()),
        () -> DatosMenu.alto(energia.getEnergyStored()),
        () -> DatosMenu.bajo(energia.getMaxEnergyStored()),
        () -> DatosMenu.alto(energia.getMaxEnergyStored()),
        () -> antenaActiva ? 1 : 0,
        () -> nBlancos,
        () -> defensa ? 1 : 0,
        () -> estadoBahia(0).ordinal(),
        () -> estadoBahia(1).ordinal(),
        () -> estadoBahia(2).ordinal(),
        () -> estadoBahia(3).ordinal());

    public ContainerData datos() { return datos; }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.celestech.drone_hangar");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
        return new HangarMenu(id, inv, this, datos);
    }

    /* ---------------- acciones del panel ---------------- */

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        // Actions with no player skip the permission check.
        if (jugador != null && !puedeUsar(jugador)) return;
        switch (accion) {
            case ACCION_LANZAR -> {
                if (!lanzar(jugador == null ? null : jugador.getUUID())
                    && jugador != null)
                AvisoError.enviar(jugador,
                    Component.translatable(energia.getEnergyStored() < Configuracion.hangarCiclo()
                        && siguienteListo() >= 0
                        ? "mensaje.celestech.hangar.sin_energia"
                        : "mensaje.celestech.hangar.sin_dron"));
            }
            case ACCION_RECOGER -> recogerTodos();
            case ACCION_DEFENSA -> {
                defensa = !defensa;
                sincronizar();
            }
            default -> {}
        }
    }

    /* ======== bahías ======== */

    /** Máscara de bahías instaladas. */
    public int bahias() {
        int m = 0;
        // RANURAS / 2 is 4 by integer division, so there is one bay per module slot 0 to 3. The
        // antenna slot is not counted.
        for (int q = 0; q < RANURAS / 2; q++)
            if (tieneBahia(q)) m |= 1 << q;
        return m;
    }

    public boolean tieneBahia(int q) {
        return !inventario.getStackInSlot(SLOT_MODULO + q).isEmpty();
    }

    /** Instala o quita módulos de bahía según la máscara. */
    public void ponerBahias(int mascara) {
        for (int q = 0; q < RANURAS / 2; q++) {
            // Bit q of the mask means bay q. For example, 0b0101 installs bays 0 and 2. Removing a
            // module through this call also drops that bay's drone in front of the hangar.
            boolean quiere = ((mascara >> q) & 1) != 0;
            if (quiere == tieneBahia(q)) continue;
            inventario.setStackInSlot(SLOT_MODULO + q, quiere
                ? new ItemStack(ModItems.MODULO_BAHIA.get())
                : ItemStack.EMPTY);
        }
        sincronizar();
    }

    /* ======== antena ======== */

    /** 0 = sin antena; 1 = baliza; 2 = radar; 3 = matriz. */
    public int antena() {
        return inventario.getStackInSlot(SLOT_ANTENA).getItem() instanceof AntenaHangarItem a
            ? a.nivel() : 0;
    }

    public void ponerAntena(int nivel) {
        // Levels outside 0 to 3 are clamped. 0 and anything unmatched remove the antenna.
        nivel = net.minecraft.util.Mth.clamp(nivel, 0, 3);
        inventario.setStackInSlot(SLOT_ANTENA, switch (nivel) {
            case 1 -> new ItemStack(ModItems.ANTENA_BALIZA.get());
            case 2 -> new ItemStack(ModItems.ANTENA_RADAR.get());
            case 3 -> new ItemStack(ModItems.ANTENA_MATRIZ.get());
            default -> ItemStack.EMPTY;
        });
        sincronizar();
    }

    public int radioAntena() { return RADIO_ANTENA[antena()]; }

    /* ======== drones en bahía ======== */

    /** Guarda un dron en la bahía q si es válido y cabe. */
    public boolean guardarDron(int q, ItemStack dron) {
        // Only bays 0 to 3 are accepted, and only into an empty drone slot.
        if (q < 0 || q > 3 || !inventario.isItemValid(SLOT_DRON + q, dron)
            || !inventario.getStackInSlot(SLOT_DRON + q).isEmpty()) return false;
        inventario.setStackInSlot(SLOT_DRON + q, dron);
        return true;
    }

    /** El dron guardado en la bahía q. */
    public ItemStack dronEnBahia(int q) { return inventario.getStackInSlot(SLOT_DRON + q); }

    /** Estado de la bahía q (indicador de la interfaz). */
    public EstadoBahia estadoBahia(int q) {
        if (!tieneBahia(q)) return EstadoBahia.SIN_MODULO;
        if (!dronEnBahia(q).isEmpty()) return EstadoBahia.DENTRO;
        return fuera[q] != null ? EstadoBahia.FUERA : EstadoBahia.VACIA;
    }

    /** UUID del dron de la bahía q que está fuera, o null. */
    public @Nullable java.util.UUID dronFuera(int q) { return fuera[q]; }

    /** Si la defensa automática está activa. */
    public boolean defensa() { return defensa; }

    public void ponerDefensa(boolean si) {
        defensa = si;
        sincronizar();
    }

    /** Dron listo para la misión: con carga y con casco. */
    private boolean listo(ItemStack s) {
        return s.is(ModItems.DRON_COMBATE.get())
            && DronCombateItem.cargaEnergia(s) >= LISTO_ENERGIA
            && DronCombateItem.cargaVida(s) >= LISTO_CASCO;
    }

    /** La siguiente bahía con dron listo, o -1. */
    private int siguienteListo() {
        for (int q = 0; q < RANURAS / 2; q++)
            if (tieneBahia(q) && listo(dronEnBahia(q)) && !cola.contains(q)
                && q != bahiaEnCurso)
                return q;
        return -1;
    }

    /** Hay antena y energía para vigilar. */
    public boolean antenaActiva() { return antenaActiva; }

    /** Cuántos drones hay fuera ahora mismo. */
    public int dronesFuera() {
        int n = 0;
        for (java.util.UUID u : fuera) if (u != null) n++;
        return n;
    }

    public int nBlancos() { return nBlancos; }

    public long pingDesde() { return pingDesde; }

    /** Los blancos enganchados (el más cercano primero). */
    public java.util.List<LivingEntity> blancos() {
        return java.util.Collections.unmodifiableList(blancos);
    }

    /** El blanco más cercano a un dron, o null. */
    public @Nullable LivingEntity blancoPara(com.velnevex.celestech.dron.DronCombate d) {
        LivingEntity mejor = null;
        double mejorD = Double.MAX_VALUE;
        for (LivingEntity b : blancos) {
            if (!b.isAlive() || b.level() != d.level()) continue;
            double dist = b.distanceToSqr(d);
            if (dist < mejorD) { mejorD = dist; mejor = b; }
        }
        return mejor;
    }

    /** Marca (o renueva) el brillo de detección del blanco. */
    private static void marcar(LivingEntity b) {
        net.minecraft.world.effect.MobEffectInstance e = b.getEffect(net.minecraft.world.effect.MobEffects.GLOWING);
        // The glow is refreshed only when it carries this hangar's amplifier and has 15 ticks or
        // fewer left. This avoids resetting the effect on every sweep.
        if (e != null && e.getAmplifier() == NIVEL_AURA
            && e.getDuration() > RENOVAR_AURA) return; // aún fresca
        b.addEffect(new net.minecraft.world.effect.MobEffectInstance(
            net.minecraft.world.effect.MobEffects.GLOWING, TICKS_AURA, NIVEL_AURA, true, false, false));
    }

    /** ¿Es blanco válido? Monstruos sí; jugadores solo si defensa PvP está activa y no es confiado. */
    private boolean esBlanco(LivingEntity e) {
        if (!e.isAlive() || e.isRemoved()) return false;
        // Los drones de combate nunca son blancos.
        if (e instanceof com.velnevex.celestech.dron.DronCombate) return false;
        if (e instanceof net.minecraft.world.entity.player.Player p) {
            // Creative, spectator and trusted players are never targets, whatever the
            // configuration says.
            if (p.isCreative() || p.isSpectator() || esConfiado(p.getUUID())) return false;
            if (level == null || !Configuracion.defensasContraJugadores(level)) return false;
            return !com.velnevex.celestech.seguridad.SeguridadRed.tienePermiso(p, this, com.velnevex.celestech.seguridad.PermisoSeguridad.INMUNIDAD_DRONES);
        }
        // Any other entity is a target only if it is an Enemy.
        return e instanceof Enemy;
    }

    /** Barre el radio de la antena: hasta {@link #MAX_BLANCOS}, por cercanía. */
    private void detectar(ServerLevel nivel, long ahora) {
        blancos.clear();
        // Sin antena activa no hay blancos.
        if (antenaActiva) {
            int r = radioAntena();
            Vec3 c = enMundo(0f, 32f, 0f);
            java.util.List<LivingEntity> candidatos = nivel.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(c.x - r, c.y - r / 2.0, c.z - r, c.x + r, c.y + r / 2.0, c.z + r),
                e -> esBlanco(e) && Math.hypot(e.getX() - c.x, e.getZ() - c.z) <= r);
            // Candidates are sorted by distance before truncating, so the list keeps the
            // MAX_BLANCOS nearest targets.
            candidatos.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(c)));
            for (int i = 0; i < Math.min(MAX_BLANCOS, candidatos.size()); i++)
                blancos.add(candidatos.get(i));

            // Marca a los blancos si el aura está activada en la configuración.
            if (Configuracion.hangarAura())
                for (LivingEntity b : blancos) marcar(b);
        }

        boolean nuevo = false;
        java.util.Set<java.util.UUID> ahoraVistos = new java.util.HashSet<>();
        for (LivingEntity b : blancos) {
            ahoraVistos.add(b.getUUID());
            // A target is "new" when it was not in the previous sweep. A target that leaves and
            // comes back pings again.
            if (!blancosVistos.contains(b.getUUID())) nuevo = true;
        }
        blancosVistos.clear();
        blancosVistos.addAll(ahoraVistos);
        if (!blancos.isEmpty()) ultimoBlanco = ahora;

        // Sincroniza si cambió el número de blancos o apareció uno nuevo.
        boolean cambio = nBlancos != blancos.size();
        nBlancos = blancos.size();

        if (nuevo) {
            pingDesde = ahora;
            sonido(ModSonidos.HANGAR_DETECCION.get(), 1.4f, 1f, enMundo(0f, 80f, 0f));
            // Con antena matriz suena además la alarma.
            if (antena() == 3)
                sonido(ModSonidos.HANGAR_ALARMA_MATRIZ.get(), 1.4f, 1f, enMundo(0f, 80f, 0f));
            cambio = true;
        }
        if (cambio) sincronizar();
    }

    public Escotilla escotilla() { return escotilla; }

    public long desde() { return desde; }

    /** Fase efectiva de la escotilla, con las transiciones ya cumplidas. */
    public Escotilla efectiva() {
        if (level == null) return escotilla;
        long pasado = level.getGameTime() - desde;
        if (escotilla == Escotilla.ABRIENDO && pasado >= TICKS_ABRIR) return Escotilla.ABIERTO;
        if (escotilla == Escotilla.CERRANDO && pasado >= TICKS_CERRAR) return Escotilla.CERRADO;
        return escotilla;
    }

    /** Segundos transcurridos en la fase actual (animación e interpolación). */
    public float segundosDeFase(float partialTick) {
        return level == null ? 0f : (level.getGameTime() - desde + partialTick) / 20f;
    }

    public boolean abrir() {
        if (level == null || level.isClientSide || !formado || enConstruccion()) return false;
        if (efectiva() != Escotilla.CERRADO) return false;
        fijar(Escotilla.ABRIENDO);
        return true;
    }

    /** Abre la cubierta para un servicio y cobra la energía del ciclo. */
    public boolean pedirApertura() {
        if (!abrir()) return false;
        servicio = true;
        ultimaActividad = level.getGameTime();
        // Only the energy that is actually stored is charged. The cover still opens when there is
        // less energy than a full cycle costs, and the store is drained to zero.
        energia.consumir(Math.min(eop(Configuracion.hangarCiclo()),
            energia.getEnergyStored()));
        return true;
    }

    public boolean cerrar() {
        if (level == null || level.isClientSide || !formado || enConstruccion()) return false;
        if (efectiva() != Escotilla.ABIERTO) return false;
        fijar(Escotilla.CERRANDO);
        return true;
    }

    private void fijar(Escotilla nueva) {
        escotilla = nueva;
        desde = level.getGameTime();
        // Aviso sonoro al empezar a abrir.
        if (nueva == Escotilla.ABRIENDO)
            sonido(ModSonidos.HANGAR_AVISO.get(), 2.2f, 1f, enMundo(0f, 40f, 0f));
        sincronizar();
    }

    /** Sonidos de fase, sincronizados con la animación de la cubierta. */
    private void sonidosDeFase(long pasado) {
        Vec3 c = enMundo(0f, 50f, 0f);
        if (escotilla == Escotilla.ABRIENDO) switch ((int) pasado) {
            case 16 -> {
                sonido(ModSonidos.HANGAR_PESTILLO.get(), 1.5f, 1f, c);
                sonido(ModSonidos.HANGAR_VAPOR.get(), 1.2f, 1f, c);
            }
            case 24 -> sonido(ModSonidos.HANGAR_HOJAS.get(), 2.0f, 1f, c);
            case 44 -> sonido(ModSonidos.HANGAR_PLATAFORMA_SUBE.get(), 2.0f, 1f, c);
            case 88 -> sonido(ModSonidos.HANGAR_VAPOR.get(), 1.2f, 1f, c);
            default -> {}
        }
        else if (escotilla == Escotilla.CERRANDO) switch ((int) pasado) {
            case 6  -> sonido(ModSonidos.HANGAR_PLATAFORMA_BAJA.get(), 2.0f, 1f, c);
            case 30 -> sonido(ModSonidos.HANGAR_HOJAS.get(), 2.0f, 1f, c);
            case 49 -> sonido(ModSonidos.HANGAR_CIERRE.get(), 2.0f, 1f, c);
            default -> {}
        }
    }

    private void sonido(net.minecraft.sounds.SoundEvent evento, float volumen, float tono, Vec3 donde) {
        if (level == null || level.isClientSide) return;
        level.playSound(null, donde.x, donde.y, donde.z, evento, SoundSource.BLOCKS, volumen, tono);
    }

    /* ---------------- geometría: modelo → mundo ---------------- */

    /** Convierte un punto del modelo (px) a coordenadas de mundo, girado según el frente del hangar. */
    public Vec3 enMundo(float x, float y, float z) {
        float g = giroFrente() * Mth.DEG_TO_RAD;
        float cs = Mth.cos(g), sn = Mth.sin(g);
        // The model X axis is mirrored (OFFSET_X − x) and the model origin is offset from the
        // block centre. With the front at 0° and the point (0, y, 0), the result is 0.5 + 8/16 =
        // 1.0 block in X and 0.5 + 24/16 = 2.0 blocks in Z from the controller corner.
        float mx = OFFSET_X - x, mz = OFFSET_Z + z;
        return new Vec3(
            worldPosition.getX() + 0.5 + (mx * cs + mz * sn) / 16f,
            worldPosition.getY() + y / 16f,
            worldPosition.getZ() + 0.5 + (-mx * sn + mz * cs) / 16f);
    }

    /* ---------------- despegue ---------------- */

    /** Altura (px) de la cubierta según los segundos de apertura, con arranque y frenado suaves. */
    public static float cubiertaEn(float s) {
        // Smoothstep between SUBE_DESDE and SUBE_HASTA. For example, at s = 3.3 we get k = 0.5,
        // the eased factor is 0.5, and the height is 19.3 + 58.7 × 0.5 = 48.65 px. Before 2.2 s
        // the height is always 19.3, and after 4.4 s it is always 78.
        float k = Mth.clamp((s - SUBE_DESDE) / (SUBE_HASTA - SUBE_DESDE), 0f, 1f);
        return CUBIERTA_ABAJO + (CUBIERTA_ARRIBA - CUBIERTA_ABAJO) * k * k * (3f - 2f * k);
    }

    /** Hay un lanzamiento en curso o en cola. */
    public boolean lanzando() {
        return lanzamiento != Lanzamiento.NINGUNO || !cola.isEmpty();
    }

    /**
     * Ordena un lanzamiento (manual o automático). false si no hay dron
     * listo, falta energía o el hangar no puede operar.
     */
    public boolean lanzar(@Nullable java.util.UUID quien) {
        if (level == null || level.isClientSide || !formado || enConstruccion()) return false;
        int q = siguienteListo();
        if (q < 0) return false;
        // Si hay que abrir y no hay nada en curso, hace falta energía para el ciclo.
        Escotilla e = efectiva();
        // The energy for a cycle is required only when a new opening would be needed. If the cover
        // is already open or a launch is queued, the drone joins the queue at no extra cost.
        if (e != Escotilla.ABIERTO && lanzamiento == Lanzamiento.NINGUNO
            && cola.isEmpty() && energia.getEnergyStored() < Configuracion.hangarCiclo()) return false;
        // The first player who launches from an unowned hangar becomes its owner.
        if (propietario == null && quien != null) propietario = quien;
        cola.add(q);
        if (lanzamiento == Lanzamiento.NINGUNO) lanzamiento = Lanzamiento.ESPERANDO;
        return true;
    }

    /** Ordena volver a todos los drones que están fuera. */
    public void recogerTodos() {
        if (!(level instanceof ServerLevel nivel)) return;
        for (int q = 0; q < RANURAS / 2; q++) {
            if (fuera[q] == null) continue;
            if (nivel.getEntity(fuera[q]) instanceof com.velnevex.celestech.dron.DronCombate d)
                d.setRegresando(true);
        }
    }

    private void tickLanzamiento() {
        if (lanzamiento == Lanzamiento.NINGUNO) return;
        long ahora = level.getGameTime();
        Escotilla e = efectiva();

        switch (lanzamiento) {
            case ESPERANDO -> {
                if (cola.isEmpty()) { lanzamiento = Lanzamiento.NINGUNO; return; }
                if (e == Escotilla.CERRADO) {
                    // Cerrada: pedir la apertura y esperar.
                    if (!pedirApertura()) return;
                    break;
                }
                // El dron sale a partir de TICK_DRON de la apertura, o con la cubierta ya abierta.
                if (!(e == Escotilla.ABRIENDO && ahora - desde >= TICK_DRON
                        || e == Escotilla.ABIERTO)) break;
                if (!(level instanceof ServerLevel nivel)) break;
                // The bay is taken from the queue before it is checked. If its module or drone is
                // gone, the entry is dropped while the state stays ESPERANDO, and the next tick
                // moves on to the following bay.
                int q = cola.poll();
                // A copy is made so the drone spawns from its own stack. The bay is emptied only
                // after the entity exists, so a failed spawn keeps the drone item in its bay.
                ItemStack stack = dronEnBahia(q).copy();
                if (!tieneBahia(q) || !listo(stack)) return;
                var d = crearDron(nivel, q, stack,
                    e == Escotilla.ABIERTO ? CUBIERTA_ARRIBA
                        : cubiertaEn((ahora - desde) / 20f));
                // If the spawn fails, the queue decides whether to keep waiting or stop. The bay
                // keeps its drone.
                if (d == null) {
                    lanzamiento = cola.isEmpty() ? Lanzamiento.NINGUNO : Lanzamiento.ESPERANDO;
                    return;
                }
                inventario.setStackInSlot(SLOT_DRON + q, ItemStack.EMPTY);
                fuera[q] = d.getUUID();
                vistoEn[q] = d.blockPosition();
                dron = d.getUUID();
                bahiaEnCurso = q;
                lanzamiento = Lanzamiento.SUBIENDO;
                sincronizar();
            }
            case SUBIENDO -> {
                var d = dronLanzado();
                if (d == null) {
                    lanzamiento = cola.isEmpty() ? Lanzamiento.NINGUNO : Lanzamiento.ESPERANDO;
                    bahiaEnCurso = -1;
                    return;
                }
                // While the cover is still rising, the drone is pinned to the platform every tick.
                // It is released for flight only once the cover is fully open.
                if (e == Escotilla.ABIERTO) {
                    colocarSobrePlataforma(d, CUBIERTA_ARRIBA);
                    d.setRumboFijo(null); // ya fuera: libertad de vuelo
                    d.ponerEstado(com.velnevex.celestech.dron.EstadoDron.DESPEGANDO);
                    despegueEn = ahora;
                    ultimoDespegue = ahora;
                    ultimaActividad = ahora;
                    bahiaEnCurso = -1;
                    lanzamiento = Lanzamiento.DESPEGADO;
                } else
                    colocarSobrePlataforma(d, cubiertaEn((ahora - desde) / 20f));
            }
            case DESPEGADO -> {
                // Con más drones en cola espera la cadencia; si no, suelta el
                // dron lanzado tras TICKS_SALIDA o en cuanto ya no exista.
                if (!cola.isEmpty()) {
                    // With more drones queued, the next one leaves only after the cadence interval
                    // (entreLanzamientos) has passed since the last takeoff.
                    if (ahora - despegueEn >= entreLanzamientos()) lanzamiento = Lanzamiento.ESPERANDO;
                    break;
                }
                // With nothing queued, the launch stays active for TICKS_SALIDA ticks after
                // takeoff. This keeps cerrarSiSobra from closing the cover right after the drone
                // leaves, unless the drone stops existing first.
                if (ahora - despegueEn < TICKS_SALIDA && dronLanzado() != null) break;
                lanzamiento = Lanzamiento.NINGUNO;
                dron = null;
            }
            default -> {}
        }
    }

    private @Nullable com.velnevex.celestech.dron.DronCombate dronLanzado() {
        return dron != null && level instanceof ServerLevel nivel
            && nivel.getEntity(dron) instanceof com.velnevex.celestech.dron.DronCombate d
            && d.isAlive() ? d : null;
    }

    /** Crea el dron de la bahía sobre la plataforma, a la altura dada. */
    private @Nullable com.velnevex.celestech.dron.DronCombate crearDron(
            ServerLevel nivel, int bahia, ItemStack stack, float cubiertaPx) {
        float rumbo = frente().toYRot();
        Vec3 p = enMundo(0f, cubiertaPx, 0f);
        var d = com.velnevex.celestech.item.DronCombateItem.soltar(nivel, stack, p, rumbo, null);
        if (d == null) return null;
        d.setHangar(worldPosition);
        d.setBahia(bahia);
        d.setPropietario(propietario);
        // Sale mirando al frente del hangar.
        d.setRumboFijo(rumbo);
        // Patrulla desde la plataforma.
        d.setOrigenPatrulla(enMundo(0f, CUBIERTA_ARRIBA, 0f));
        d.setDespegueAutomatico(false); // lo sube el hangar, no su piloto
        return d;
    }

    /** Coloca el dron quieto sobre la plataforma a la altura dada. */
    private void colocarSobrePlataforma(
            com.velnevex.celestech.dron.DronCombate d, float cubiertaPx) {
        Vec3 p = enMundo(0f, cubiertaPx, 0f);
        d.setPos(p.x, p.y + 0.01D, p.z);
        d.setDeltaMovement(Vec3.ZERO);
        d.setOnGround(true);
    }

    /** Ticks entre dos lanzamientos (mejora de cadencia). */
    public int entreLanzamientos() {
        // Cadence divides the base interval. For example, a factor of 2 gives 60 / 2 = 30 ticks.
        // The interval never drops below 10 ticks.
        return Math.max(10, (int) Math.round(
            TICKS_ENTRE_LANZAMIENTOS / mejoras.efectos().cadencia()));
    }

    /** Recibe un dron aterrizado: a su bahía, a otra libre o al suelo como ítem. */
    public void recibir(com.velnevex.celestech.dron.DronCombate d) {
        if (level == null || level.isClientSide) return;
        ItemStack stack = com.velnevex.celestech.item.DronCombateItem.de(d,
            ModItems.DRON_COMBATE.get());
        int q = d.bahia();
        for (int i = 0; i < RANURAS / 2; i++)
            if (fuera[i] != null && fuera[i].equals(d.getUUID())) q = i;
        // The bay must be cleared before guardarDron, because isItemValid refuses a drone for a
        // bay whose fuera entry is still set. Swapping these steps would send every returning
        // drone to another bay or to the ground.
        if (q >= 0 && q < RANURAS / 2 && fuera[q] != null
            && fuera[q].equals(d.getUUID())) fuera[q] = null;
        boolean puesto = false;
        if (q >= 0 && q < RANURAS / 2) {
            puesto = guardarDron(q, stack);
        }
        for (int i = 0; i < RANURAS / 2 && !puesto; i++) {
            if (guardarDron(i, stack)) puesto = true;
        }
        if (!puesto) {
            Vec3 p = enMundo(0f, CUBIERTA_ARRIBA + 4f, 0f);
            level.addFreshEntity(
                new net.minecraft.world.entity.item.ItemEntity(level, p.x, p.y, p.z, stack));
        }
        d.discard();
        ultimaActividad = level.getGameTime();
        sincronizar();
    }

    /** Recoge los drones que regresan y ya se posaron sobre la plataforma. */
    private void recogerAterrizados(ServerLevel nivel) {
        Vec3 cubierta = enMundo(0f, CUBIERTA_ARRIBA, 0f);
        for (int q = 0; q < RANURAS / 2; q++) {
            if (fuera[q] == null) continue;
            if (!(nivel.getEntity(fuera[q])
                instanceof com.velnevex.celestech.dron.DronCombate d) || !d.isAlive()
                || !d.regresando()) continue;
            // A drone counts as landed only within 1.5 blocks of the cover top, both horizontally
            // and vertically.
            if (Math.hypot(d.getX() - cubierta.x, d.getZ() - cubierta.z) > 1.5
                || Math.abs(d.getY() - cubierta.y) > 1.5) continue;
            // Landing drones are taken in only after 38 ticks in ATERRIZANDO. Parked drones are
            // taken in immediately.
            if (d.estado() == com.velnevex.celestech.dron.EstadoDron.ATERRIZANDO
                && d.ticksEstado() >= 38
                || d.estado() == com.velnevex.celestech.dron.EstadoDron.APARCADO)
                recibir(d);
        }
    }

    /** Fija el dron que está fuera de la bahía q. */
    public void ponerFuera(int q, @Nullable java.util.UUID uuid) {
        fuera[q] = uuid;
        sincronizar();
    }

    /** Un dron se perdió por el camino: liberar su bahía. */
    public void dronPerdido(com.velnevex.celestech.dron.DronCombate d) {
        for (int q = 0; q < RANURAS / 2; q++)
            if (fuera[q] != null && fuera[q].equals(d.getUUID())) {
                fuera[q] = null;
                sincronizar();
            }
    }

    /** Suelta un ítem delante del hangar. */
    private void soltarDelante(ItemStack stack) {
        if (level == null || stack.isEmpty()) return;
        BlockPos p = worldPosition.relative(frente());
        Containers.dropItemStack(level, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, stack);
    }

    @Override
    public void tickServidor() {
        if (com.velnevex.celestech.cliente.medicion.Ablacion.sinTickServidor) return;
        super.tickServidor();
        if (level == null || !(level instanceof ServerLevel nivel) || !formado) return;
        long ahora = level.getGameTime();

        // Phase transitions are committed before the sounds so the phase timer and the state
        // agree. The phase sounds key off the exact tick count since the phase began.
        long pasado = ahora - desde;
        if (escotilla == Escotilla.ABRIENDO && pasado >= TICKS_ABRIR)
            fijar(Escotilla.ABIERTO);
        else if (escotilla == Escotilla.CERRANDO && pasado >= TICKS_CERRAR)
            fijar(Escotilla.CERRADO);
        sonidosDeFase(pasado);

        // La antena consume energía cada tick; sin ella queda inactiva.
        int nivelAntena = antena();
        // The antenna is active only while its per-tick cost can be paid. Without energy,
        // detection and automatic defence stop.
        boolean activa = nivelAntena > 0
            && energia.consumir(eop(Configuracion.hangarAntena(nivelAntena)));
        if (activa != antenaActiva) {
            antenaActiva = activa;
            sincronizar();
        }

        recogerAterrizados(nivel);
        recargarDrones();

        // Detection, drone monitoring and automatic defence run once every 10 ticks. Landing,
        // recharge and launch steps run every tick.
        if (ahora % 10L == 0L) {
            detectar(nivel, ahora);
            vigilarDrones(nivel, ahora);
            defensaAutomatica(ahora);
        }
        if (ahora % 20L == 0L) sincronizar();

        tickLanzamiento();
        cerrarSiSobra(ahora);
    }

    /**
     * Recarga de las baterías de los drones en bahía y reparación de cascos,
     * según {@link Configuracion#hangarRecarga()} / {@link Configuracion#hangarReparacionCoste()}
     * por tick, a cargo de la energía del hangar.
     */
    private void recargarDrones() {
        int max = Configuracion.dronEnergia();
        float vidaMax = Configuracion.dronVida();
        for (int q = 0; q < RANURAS / 2; q++) {
            ItemStack s = dronEnBahia(q);
            if (s.isEmpty() || !s.is(ModItems.DRON_COMBATE.get())) continue;
            int e = DronCombateItem.energia(s);
            float v = DronCombateItem.vida(s);
            boolean cambio = false;
            // The recharge per tick is limited by the rate, by what the drone still lacks, and by
            // what the hangar holds. It is applied only if the consume call succeeds.
            if (e < max && energia.getEnergyStored() > 0) {
                int cuanto = Math.min(
                    Math.min((int) Math.round(Configuracion.hangarRecarga()
                        * mejoras.efectos().ritmo()), max - e), energia.getEnergyStored());
                if (cuanto > 0 && energia.consumir(cuanto)) {
                    e += cuanto;
                    cambio = true;
                }
            }
            double rapida = mejoras.efectos().reparacion();
            if (v < vidaMax
                && energia.consumir(eop((int) Math.round(Configuracion.hangarReparacionCoste()
                    * (1 + 0.5 * (rapida - 1)))))) {
                // La reparación rápida cura más por tick.
                v = Math.min(vidaMax, v + (float) (Configuracion.hangarReparacionVida()
                    * mejoras.efectos().ritmo() * rapida));
                cambio = true;
            }
            if (cambio) DronCombateItem.poner(s, e, v);
        }
    }

    /**
     * Vigila los drones que están fuera: recuerda dónde se vieron, los llama
     * tras {@link #TICKS_SIN_BLANCOS} sin blancos, retoma el despegue de uno
     * aparcado sobre la cubierta abierta, abre para los que regresan y libera
     * la bahía de los que ya no existen con su chunk cargado.
     */
    private void vigilarDrones(ServerLevel nivel, long ahora) {
        // Recall waits TICKS_SIN_BLANCOS ticks after whichever came later, the last target or the
        // last takeoff. This gives a drone that was just launched time to find targets before it
        // is called back.
        boolean llamar = defensa && blancos.isEmpty()
            && ahora - java.lang.Math.max(ultimoBlanco, ultimoDespegue) >= TICKS_SIN_BLANCOS;

        for (int q = 0; q < RANURAS / 2; q++) {
            if (fuera[q] == null) continue;
            Entity e = nivel.getEntity(fuera[q]);
            if (e instanceof com.velnevex.celestech.dron.DronCombate d && d.isAlive()) {
                vistoEn[q] = d.blockPosition();
                if (llamar && !d.regresando()
                    && d.estado() == com.velnevex.celestech.dron.EstadoDron.VUELO)
                    d.setRegresando(true);
                // Un dron aparcado sobre la cubierta abierta vuelve a despegar.
                if (lanzamiento == Lanzamiento.NINGUNO && cola.isEmpty()
                    && d.estado() == com.velnevex.celestech.dron.EstadoDron.APARCADO
                    && !d.regresando() && escotilla == Escotilla.ABIERTO) {
                    Vec3 cubierta = enMundo(0f, CUBIERTA_ARRIBA, 0f);
                    double sobre = d.getY() - cubierta.y;
                    if (Math.hypot(d.getX() - cubierta.x, d.getZ() - cubierta.z) < 1.5
                        && sobre > -4.5 && sobre < 1.5) {
                        dron = d.getUUID();
                        bahiaEnCurso = q;
                        servicio = true;
                        lanzamiento = Lanzamiento.SUBIENDO;
                    }
                }
                // A returning drone within 24 blocks of the hangar centre asks for the cover to
                // open. pedirApertura does nothing unless the cover is fully closed.
                if (d.regresando()
                    && d.distanceToSqr(enMundo(0f, 32f, 0f)) < DISTANCIA_APERTURA * DISTANCIA_APERTURA)
                    pedirApertura();
            } else if (e == null
                && nivel.isLoaded(vistoEn[q] != null ? vistoEn[q] : worldPosition)) {
                fuera[q] = null;
                sincronizar();
            }
        }
    }

    /**
     * Con {@link #defensa} activa, antena encendida y blancos a la vista,
     * lanza un dron respetando la cadencia.
     */
    private void defensaAutomatica(long ahora) {
        if (!defensa || !antenaActiva || blancos.isEmpty()) return;
        if (lanzamiento != Lanzamiento.NINGUNO || !cola.isEmpty()) return;
        // Automatic defence respects the same cadence as queued launches, measured from the last
        // takeoff.
        if (ahora - ultimoDespegue < entreLanzamientos()) return;
        lanzar(null);
    }

    /** Cierra la cubierta de servicio cuando ya no queda nada que atender. */
    private void cerrarSiSobra(long ahora) {
        // The cover closes on its own only when it was opened for a service, nothing is launching
        // or queued, and TICKS_SALIDA ticks have passed since the last activity.
        if (!servicio || efectiva() != Escotilla.ABIERTO
            || lanzamiento != Lanzamiento.NINGUNO || !cola.isEmpty()) return;
        if (ahora - ultimaActividad < TICKS_SALIDA) return;
        if (level instanceof ServerLevel nivel) {
            // The cover is kept open while any drone from this hangar is on its way back.
            for (java.util.UUID u : fuera)
                if (u != null && nivel.getEntity(u)
                    instanceof com.velnevex.celestech.dron.DronCombate d && d.regresando())
                    return;
        }
        servicio = false;
        cerrar();
    }

    @Override
    protected void sincronizar() {
        // With sync disabled, the change is still marked for saving but nothing is sent to
        // clients.
        if (com.velnevex.celestech.cliente.medicion.Ablacion.sinSync) {
            setChanged();
            return;
        }
        super.sincronizar();
    }

    /** Ganchos del cliente para el tick y el sonido. */
    public static java.util.function.Consumer<HangarBE> alTickEnCliente = h -> {};
    public static java.util.function.Consumer<HangarBE> alSonidoEnCliente = h -> {};

    @Override
    public void tickCliente() {
        if (level == null || !formado) return;
        alTickEnCliente.accept(this);
        alSonidoEnCliente.accept(this);
    }

    /* ---------------- animación GeckoLib ---------------- */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        controladores.add(new AnimationController<>(this, "escotilla", 0, e -> {
            AnimationController<HangarBE> ctrl = e.getController();
            return switch (efectiva()) {
                // The CERRAR animation is allowed to finish its one-shot part and fall into its
                // looping rest. Otherwise REPOSO would cut it short.
                case CERRADO -> ctrl.getCurrentRawAnimation() == CERRAR
                    ? PlayState.CONTINUE : e.setAndContinue(REPOSO);
                case ABRIENDO -> e.setAndContinue(ABRIR);
                // The same applies to ABRIR, which ends in the open loop by itself.
                case ABIERTO -> ctrl.getCurrentRawAnimation() == ABRIR
                    ? PlayState.CONTINUE : e.setAndContinue(ABIERTA);
                case CERRANDO -> e.setAndContinue(CERRAR);
            };
        }));
        controladores.add(new AnimationController<>(this, "antena", 0,
            e -> e.setAndContinue(ANTENA)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    /* ---------------- persistencia ---------------- */

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide) return;
        // Una fase a medias se da por terminada al cargar.
        if (escotilla == Escotilla.ABRIENDO) escotilla = Escotilla.ABIERTO;
        else if (escotilla == Escotilla.CERRANDO) escotilla = Escotilla.CERRADO;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.putString("escotilla", escotilla.name());
        tag.putLong("desde", desde);
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.putInt("energia", energia.getEnergyStored());
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.putBoolean("defensa", defensa);
        tag.putString("lanzamiento", lanzamiento.name());
        if (dron != null) tag.putUUID("dronLanzado", dron);
        tag.putInt("bahiaEnCurso", bahiaEnCurso);
        tag.putLong("despegueEn", despegueEn);
        tag.putLong("ultimoDespegue", ultimoDespegue);
        tag.putBoolean("servicio", servicio);
        tag.putLong("ultimaActividad", ultimaActividad);
        tag.putBoolean("antenaActiva", antenaActiva);
        tag.putInt("nBlancos", nBlancos);
        tag.putLong("pingDesde", pingDesde);
        if (propietario != null) {
            tag.putUUID("propietario", propietario);
            tag.putString("nombrePropietario", nombrePropietario);
        }
        ListTag lista = new ListTag();
        for (var c : confianza.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("uuid", c.getKey());
            t.putString("nombre", c.getValue());
            lista.add(t);
        }
        tag.put("confianza", lista);
        // Drones fuera por bahía y dónde se vieron por última vez.
        ListTag fueras = new ListTag();
        for (int q = 0; q < RANURAS / 2; q++) {
            CompoundTag t = new CompoundTag();
            t.putInt("bahia", q);
            if (fuera[q] != null) t.putUUID("uuid", fuera[q]);
            if (vistoEn[q] != null) t.putLong("pos", vistoEn[q].asLong());
            fueras.add(t);
        }
        tag.put("fuera", fueras);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        try {
            escotilla = Escotilla.valueOf(tag.getString("escotilla"));
        } catch (IllegalArgumentException e) { escotilla = Escotilla.CERRADO; }
        desde = tag.getLong("desde");
        if (tag.contains("inventario")) {
            // The saved inventory is read into a temporary handler and then copied slot by slot.
            // This keeps the nine-slot layout even if the saved list has a different size, and
            // each setStackInSlot runs the usual change hooks.
            ItemStackHandler leido = new ItemStackHandler(RANURAS);
            leido.deserializeNBT(registros, tag.getCompound("inventario"));
            for (int k = 0; k < RANURAS; k++)
                inventario.setStackInSlot(k, k < leido.getSlots()
                    ? leido.getStackInSlot(k) : ItemStack.EMPTY);
        } else {
            // Formato antiguo: máscara de bahías y nivel de antena.
            for (int q = 0; q < RANURAS / 2; q++)
                inventario.setStackInSlot(SLOT_MODULO + q, ((tag.getInt("bahias") >> q) & 1) != 0
                    ? new ItemStack(ModItems.MODULO_BAHIA.get()) : ItemStack.EMPTY);
            inventario.setStackInSlot(SLOT_ANTENA, switch (tag.getInt("antena")) {
                case 1 -> new ItemStack(ModItems.ANTENA_BALIZA.get());
                case 2 -> new ItemStack(ModItems.ANTENA_RADAR.get());
                case 3 -> new ItemStack(ModItems.ANTENA_MATRIZ.get());
                default -> ItemStack.EMPTY;
            });
        }
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        // Capacity has to be set from the upgrades before the stored energy is restored. Otherwise
        // poner clamps against the base capacity and a hangar with capacity upgrades loses energy
        // on every load.
        aplicarCapacidad();
        energia.poner(tag.getInt("energia"));
        // Defence defaults to on when the tag has no value for it.
        defensa = !tag.contains("defensa") || tag.getBoolean("defensa");
        try { lanzamiento = tag.contains("lanzamiento")
            ? Lanzamiento.valueOf(tag.getString("lanzamiento")) : Lanzamiento.NINGUNO; }
        catch (IllegalArgumentException e) { lanzamiento = Lanzamiento.NINGUNO; }
        dron = tag.hasUUID("dronLanzado") ? tag.getUUID("dronLanzado") : null;
        bahiaEnCurso = tag.contains("bahiaEnCurso") ? tag.getInt("bahiaEnCurso") : -1;
        despegueEn = tag.getLong("despegueEn");
        ultimoDespegue = tag.contains("ultimoDespegue") ? tag.getLong("ultimoDespegue") : -1000L;
        servicio = tag.getBoolean("servicio");
        ultimaActividad = tag.getLong("ultimaActividad");
        antenaActiva = tag.getBoolean("antenaActiva");
        nBlancos = tag.getInt("nBlancos");
        pingDesde = tag.contains("pingDesde") ? tag.getLong("pingDesde") : -1000L;
        propietario = tag.hasUUID("propietario") ? tag.getUUID("propietario") : null;
        nombrePropietario = tag.getString("nombrePropietario");
        // Sin dato de bloqueo guardado, queda bloqueado si tiene propietario.
        if (!tag.contains("bloqueada")) bloqueada = (propietario != null);
        confianza.clear();
        for (Tag t : tag.getList("confianza", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            confianza.put(c.getUUID("uuid"), c.getString("nombre"));
        }
        // Every bay is reset first, so a bay that is missing from the saved list ends up with no
        // drone outside and no last-seen position.
        for (int q = 0; q < RANURAS / 2; q++) {
            fuera[q] = null;
            vistoEn[q] = null;
        }
        for (Tag t : tag.getList("fuera", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            int q = c.getInt("bahia");
            // Only bays 0 to 3 are accepted. Entries outside that range would index past the
            // four-element arrays.
            if (q < 0 || q > 3) continue;
            if (c.hasUUID("uuid")) fuera[q] = c.getUUID("uuid");
            if (c.contains("pos")) vistoEn[q] = BlockPos.of(c.getLong("pos"));
        }
    }

    @Override
    protected String tablaHitbox() { return "hangar_drones"; }
}
