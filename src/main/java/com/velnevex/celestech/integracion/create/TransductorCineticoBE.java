package com.velnevex.celestech.integracion.create;

import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.maquina.ConAcciones;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Entidad de bloque del transductor cinético.
 * <p>
 * Es a la vez un <b>generador</b> de Create (aporta rotación a las RPM elegidas)
 * y un <b>almacén de Forge Energy</b> (expuesto por capacidades):
 * <ul>
 *   <li>La energía entra por {@code IEnergyStorage} (buffer de 200k FE, entrada 20k/tic).</li>
 *   <li>En marcha consume FE cada tic; si el buffer no cubre el coste, se detiene.</li>
 *   <li>Parado y encendido, arranca en cuanto tiene la reserva mínima.</li>
 * </ul>
 * El coste por tic crece con las RPM y con el estrés que la red le impone.
 */
public class TransductorCineticoBE extends GeneratingKineticBlockEntity
        implements GeoBlockEntity, ConAcciones, MenuProvider {

    // ── Acciones (control desde el menú) ──
    public static final int ACCION_MARCHA = 1;
    /**
     * These action ids must match the values the menu sends. Any other id falls into the empty
     * default branch of accion.
     */
    public static final int ACCION_SUBIR = 2;
    public static final int ACCION_BAJAR = 3;
    public static final int ACCION_ENCENDIDO = 4;

    // ── Estados de la máquina ──
    /** Apagado a mano. */
    public static final int APAGADO = 0;
    /** Encendido pero sin energía para girar. */
    public static final int SIN_ENERGIA = 1;
    /** Encendido y en marcha. */
    public static final int EN_MARCHA = 2;

    /** Velocidades seleccionables (RPM). */
    public static final int[] VELOCIDADES = {8, 16, 32, 64, 128, 256};

    /** Capacidad del buffer de FE. */
    public static final int CAPACIDAD_FE = 200_000;
    /** FE máximas que acepta por tic. */
    public static final int ENTRADA_MAX = 20_000;
    /** Estrés que aporta por cada RPM. */
    public static final float SU_POR_RPM = 256f;

    /**
     * FE por tic que cuesta cada unidad de estrés que la red impone sobre el
     * transductor.
     */
    public static final double FE_POR_SU = 0.05;
    /** FE mínima almacenada para arrancar. */
    private static final int RESERVA_ARRANQUE = 200;

    /**
     * Buffer de FE. Su aviso de cambio marca el BE como modificado.
     */
    private final AlmacenEnergia energia =
            new AlmacenEnergia(CAPACIDAD_FE, ENTRADA_MAX, 0, this::setChanged);

    /** Velocidad seleccionada (RPM). */
    private int rpm = 32;
    /** Si está generando rotación. */
    private boolean girando;
    /** Interruptor manual. Apagado, no arranca. */
    private boolean encendido = true;

    /** Carga de red y gasto tal como los recibe el cliente (autoritativos del servidor). */
    private float cargaSync;
    private int gastoSync;
    /** Última carga y gasto comunicados, para detectar cambios relevantes. */
    private float cargaEnviada = -1f;
    /**
     * The -1 sentinels differ from any real value, so the first comparison always triggers a send.
     */
    private int gastoEnviado = -1;
    /** Último porcentaje de energía comunicado, para throttlear el resincronizado. */
    private int porcentajeEnviado = -1;

    /**
     * Gancho que se ejecuta en cada tic del cliente. No-op por defecto.
     */
    public static Consumer<TransductorCineticoBE> alTicCliente = b -> {};

    private final AnimatableInstanceCache cacheAnimaciones =
            GeckoLibUtil.createInstanceCache(this);

    public TransductorCineticoBE(
            BlockEntityType<?> tipo,
            BlockPos pos,
            BlockState estado) {
        super(tipo, pos, estado);
    }

    @Override
    public boolean onlyOpCanSetNbt() {
        // Only operators may apply stored block entity NBT, which includes the energy and RPM
        // written below.
        return true;
    }

    // ── Exposición de energía (capacidades en IntegracionCreate) ──

    /** Buffer de FE expuesto vía la capacidad {@code EnergyStorage}. */
    public AlmacenEnergia energia() {
        return energia;
    }

    // ── Lecturas para el GUI ──

    public int rpm() {
        return rpm;
    }

    public boolean girando() {
        return girando;
    }

    /** Si está encendido a mano. Apagado, no arranca. */
    public boolean encendido() {
        return encendido;
    }

    /** Estado de la máquina (APAGADO / SIN_ENERGIA / EN_MARCHA). */
    public int estado() {
        if (!encendido) {
            return APAGADO;
        }
        return girando ? EN_MARCHA : SIN_ENERGIA;
    }

    /**
     * Coste de marcha por tic (FE): en el cliente, el último valor sincronizado;
     * en el servidor, el cálculo en vivo.
     */
    public int gastoActual() {
        if (level != null && level.isClientSide) {
            return gastoSync;
        }
        // On the server a stopped machine reports 0, even though gastoPorTic() is never below 2.
        return girando ? gastoPorTic() : 0;
    }

    /** Estrés usado de la red, acotado a su capacidad. */
    public int estresUsado() {
        // Stress can exceed capacity on an overstressed network, so it is clamped before rounding.
        return Math.round(Math.min(stress, capacity));
    }

    /** Capacidad de la red donde está acoplada. */
    public int capacidadRed() {
        return Math.round(capacity);
    }

    // ── Comportamientos ──

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> comportamientos) {
        super.addBehaviours(comportamientos);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Sin fuente, o si genera más rápido de lo que gira la red, recalcula su rotación.
        if (!hasSource() || getGeneratedSpeed() > getTheoreticalSpeed()) {
            // Recalculated only when there is no source, or when this block would spin faster than
            // the network allows.
            updateGeneratedRotation();
        }
    }

    // ── Generador de estrés ──

    @Override
    public float getGeneratedSpeed() {
        // Returns 0 while stopped, so calling parar() and then updateGeneratedRotation removes the
        // rotation. The sign comes from the FACING direction.
        return girando ? convertToDirection(rpm, getBlockState().getValue(DirectionalKineticBlock.FACING)) : 0;
    }

    @Override
    public float calculateAddedStressCapacity() {
        // The capacity is fixed at 256 whatever speed is selected. Create scales a capacity given
        // per RPM by the generated speed.
        lastCapacityProvided = SU_POR_RPM;
        return lastCapacityProvided;
    }

    // ── Coste energético ──

    /**
     * FE por tic en marcha: un mínimo en vacío que crece con las RPM, o el
     * estrés arrastrado por {@link #FE_POR_SU} si es mayor.
     */
    public int gastoPorTic() {
        // Idle cost 2 + rpm/16. Example: 32 RPM gives 4 FE and 256 RPM gives 18 FE. A load of 1000
        // SU times 0.05 gives 50 FE, and the larger of the two values applies.
        int vacio = 2 + rpm / 16;
        double carga = Math.min(stress, capacity) * FE_POR_SU;
        // ceil charges at least 1 FE as soon as there is any load. The double is clamped to the
        // int range before the cast.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(vacio, Math.ceil(carga)));
    }

    // ── Tic ──

    @Override
    public void tick() {
        super.tick();
        if (level == null) {
            return;
        }
        if (level.isClientSide) {
            // The client only runs the hook. All energy and state logic below is server-only.
            alTicCliente.accept(this);
            return;
        }

        if (girando) {
            // En marcha: consume su coste; si el buffer no lo cubre (o se apagó), se detiene.
            if (!encendido || !energia.consumir(gastoPorTic())) {
                parar();
            }
        } else if (encendido && energia.getEnergyStored() >= RESERVA_ARRANQUE) {
            // Encendido y con la reserva mínima: arranca.
            girando = true;
            updateGeneratedRotation();
            setChanged();
            sendData();
        }

        // Resincronizar al cliente cuando el porcentaje de energía cambia al menos
        // 2 puntos o, cada 5 tics, cuando la carga o el gasto cambian lo bastante.
        int pct = (int) (100L * energia.getEnergyStored() / CAPACIDAD_FE);
        boolean enviar = Math.abs(pct - porcentajeEnviado) >= 2;
        if (level.getGameTime() % 5 == 0) {
            float carga = girando ? cargaRedServidor() : 0f;
            int gasto = girando ? gastoPorTic() : 0;
            // Reaching or leaving 0 always counts as a change. Otherwise the step must exceed
            // max(2, previous/8). Example: from 80 the threshold is 10, so 89 is not sent but 91
            // is.
            boolean gastoCambia = gasto != gastoEnviado && (gasto == 0
                    || gastoEnviado <= 0 || Math.abs(gasto - gastoEnviado) > Math.max(2, gastoEnviado / 8));
            // 0.04 is a change of 4 points in the load fraction, which ranges from 0 to 1.
            if (Math.abs(carga - cargaEnviada) >= 0.04f || gastoCambia) {
                cargaEnviada = carga;
                gastoEnviado = gasto;
                cargaSync = carga;
                gastoSync = gasto;
                enviar = true;
            }
        }
        if (enviar) {
            // The percentage baseline is only updated when a packet actually goes out.
            porcentajeEnviado = pct;
            sendData();
        }
    }

    /** Deja la máquina detenida (sin girar ni consumir) y comunícalo al cliente. */
    private void parar() {
        // The baselines are reset to the values just sent, so the next comparison starts from zero
        // rather than from stale numbers.
        cargaSync = 0f;
        gastoSync = 0;
        cargaEnviada = 0f;
        gastoEnviado = 0;
        girando = false;
        updateGeneratedRotation();
        setChanged();
        sendData();
    }

    // ── Lecturas para el renderer y el GUI ──

    /** Fracción de energía almacenada (0..1). */
    public float nivelEnergia() {
        return energia.getEnergyStored() / (float) CAPACIDAD_FE;
    }

    /**
     * Carga relativa de su red de Create (0..1). En el servidor se calcula en
     * vivo; en el cliente se toma el valor del último sync.
     */
    public float cargaRed() {
        if (level != null && level.isClientSide) {
            return cargaSync;
        }
        return cargaRedServidor();
    }

    private float cargaRedServidor() {
        // A network with capacity 0 or below reports 0 instead of dividing by zero. The result is
        // capped at 1 when overstressed.
        return capacity <= 0 ? 0f : Math.min(1f, stress / capacity);
    }

    /** Mayor marcha (índice en {@link #VELOCIDADES}) que no supera las RPM actuales. */
    public int marcha() {
        // RPM below 8 (possible after clamping to 1) yields index 0.
        int m = 0;
        for (int k = 0; k < VELOCIDADES.length; k++) {
            if (VELOCIDADES[k] <= rpm) {
                m = k;
            }
        }
        return m;
    }

    // ── Menú ──
    //
    // El estrés usado y la capacidad viajan en dos posiciones cada uno (15 bits
    // bajos y 15 bits altos), ya que cada valor del contenedor se sincroniza
    // como short. La posición 8 (y cualquier otra) lleva la carga de red en %.

    public static final int DATOS = 11;

    /**
     * Each call returns a new live view. Values are read at get time, not copied.
     */
    public ContainerData datos() {
        return new ContainerData() {
            @Override
            public int get(int i) {
                return switch (i) {
                    // Stored energy in tenths of a percent, from 0 to 1000.
                    case 0 -> Math.round(1000f * nivelEnergia());
                    case 1 -> estado();
                    case 2 -> rpm;
                    // Indices 3 and 9 together carry 30 bits: value = (high << 15) | low. Example:
                    // 40000 gives low 7232 and high 1.
                    case 3 -> Math.max(0, estresUsado()) & 0x7FFF;
                    case 4 -> Math.max(0, capacidadRed()) & 0x7FFF;
                    // Clamped so it fits the short-sized slot.
                    case 5 -> Math.min(Short.MAX_VALUE, gastoActual());
                    case 6 -> marcha();
                    case 7 -> encendido ? 1 : 0;
                    case 9 -> (Math.max(0, estresUsado()) >> 15) & 0x7FFF;
                    case 10 -> (Math.max(0, capacidadRed()) >> 15) & 0x7FFF;
                    // Index 8 and any unlisted index return the load percentage.
                    default -> Math.min(Short.MAX_VALUE, Math.round(100f * cargaRed()));
                };
            }

            @Override
            public void set(int i, int valor) {
                // Solo lectura: el estado lo fija la máquina.
            }

            @Override
            public int getCount() {
                return DATOS;
            }
        };
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int id, Inventory inventario, Player jugador) {
        return new TransductorCineticoMenu(id, inventario, this, datos());
    }

    // ── Dispatch de acciones (servidor) ──

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        switch (accion) {
            case ACCION_MARCHA -> {
                // An out-of-range index is ignored instead of clamped.
                if (valor >= 0 && valor < VELOCIDADES.length) {
                    fijarVelocidad(VELOCIDADES[valor]);
                }
            }
            // Passing null sends no chat message from menu actions.
            case ACCION_SUBIR -> cambiarVelocidad(null, false);
            case ACCION_BAJAR -> cambiarVelocidad(null, true);
            case ACCION_ENCENDIDO -> {
                encendido = !encendido;
                // parar() is only needed while spinning. When switched off and stopped, the tick
                // loop already refuses to start.
                if (!encendido && girando) {
                    // Apagar corta la generación al momento (sin esperar al siguiente tic).
                    parar();
                }
                setChanged();
                sendData();
            }
            default -> {}
        }
    }

    // ── Giro / velocidad ──

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // Sin controladores de animación.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    /** Avanza (o retrocede) una marcha de forma cíclica y, si hay jugador, se lo notifica. */
    public void cambiarVelocidad(Player jugador, boolean bajar) {
        int i = 0;
        for (int k = 0; k < VELOCIDADES.length; k++) {
            if (VELOCIDADES[k] <= rpm) {
                i = k;
            }
        }
        // Wraps around in both directions. Going up from 256 gives 8, and going down from 8 gives
        // 256. An RPM between steps counts as the lower step.
        i = bajar ? (i + VELOCIDADES.length - 1) % VELOCIDADES.length : (i + 1) % VELOCIDADES.length;
        fijarVelocidad(VELOCIDADES[i]);
        if (jugador != null) {
            jugador.displayClientMessage(
                    Component.translatable("mensaje.celestech.transductor.velocidad", rpm), true);
        }
    }

    /** Fija directamente las RPM (acotadas) y, si gira, recalcula la velocidad generada. */
    public void fijarVelocidad(int nueva) {
        int antes = rpm;
        // Clamped to 1..256. Values between the listed steps are kept as given.
        rpm = Math.max(1, Math.min(VELOCIDADES[VELOCIDADES.length - 1], nueva));
        if (rpm != antes && girando) {
            updateGeneratedRotation();
        }
        setChanged();
        sendData();
    }

    // ── Persistencia ──

    @Override
    protected void write(CompoundTag etiqueta, HolderLookup.Provider registros, boolean paquete) {
        super.write(etiqueta, registros, paquete);
        etiqueta.putInt("Energia", energia.getEnergyStored());
        etiqueta.putInt("Rpm", rpm);
        etiqueta.putBoolean("Girando", girando);
        etiqueta.putBoolean("Encendido", encendido);
        // Load and cost travel only in sync packets and are never saved to disk.
        if (paquete) {
            etiqueta.putFloat("CargaRed", cargaSync);
            etiqueta.putInt("Gasto", gastoSync);
        }
    }

    @Override
    protected void read(CompoundTag etiqueta, HolderLookup.Provider registros, boolean paquete) {
        super.read(etiqueta, registros, paquete);
        // Negative saved energy is clamped to 0 before loading.
        energia.deserializeNBT(registros,
                IntTag.valueOf(Math.max(0, etiqueta.getInt("Energia"))));
        // Missing RPM defaults to 32. The same clamp as in fijarVelocidad applies.
        rpm = etiqueta.contains("Rpm")
                ? Math.max(1, Math.min(VELOCIDADES[VELOCIDADES.length - 1], etiqueta.getInt("Rpm"))) : 32;
        girando = etiqueta.getBoolean("Girando");
        // Defaults to switched on when the key is absent.
        encendido = !etiqueta.contains("Encendido") || etiqueta.getBoolean("Encendido");
        if (paquete) {
            cargaSync = etiqueta.getFloat("CargaRed");
            gastoSync = etiqueta.getInt("Gasto");
        }
    }
}
