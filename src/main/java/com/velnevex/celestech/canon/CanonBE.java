package com.velnevex.celestech.canon;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.Firmamento;
import com.velnevex.celestech.energia.AlmacenEnergia;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.TabletaEstelarItem;
import com.velnevex.celestech.maquina.AccesoItems;
import com.velnevex.celestech.maquina.AvisoError;
import com.velnevex.celestech.maquina.CamaraMaquina;
import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.ConCamara;
import com.velnevex.celestech.maquina.DatosMenu;
import com.velnevex.celestech.maquina.ItemsUnidos;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.mejoras.AlmacenMejoras;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.visor.ConAvisos;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Cañón estelar: controlador del multibloque. Recorre los estados de
 * {@link EstadoCanon}; al completar el disparo deshace la estrella de la
 * tableta, la deja marcada como deshecha y entrega materia estelar y la firma
 * de su tipo. Lo único que consume es energía.
 */
public class CanonBE extends ControladorBE
        implements GeoBlockEntity, MenuProvider, ConAcciones, ConCamara, Mejorable, ConAvisos {

    /** Acciones del menú: disparar o parar. */
    public static final int ACCION_DISPARAR = 0;
    public static final int ACCION_PARAR = 1;

    /** Capas del multibloque. */
    public static final Multibloque ESTRUCTURA = Multibloque.porCapas(
            new String[] {
                    "    ",
                    "CMCC",
                    "CCCC",
                    "CCCC",
                    "CCCC",
                    "CCCC",
                    "CCCC",
            },
            new String[] {
                    "    ",
                    "CCCC",
                    "CCCC",
                    "CCCC",
                    "CCCC",
                    "CCCC",
                    "CCCC",
            },
            new String[] {
                    "    ",
                    "    ",
                    "    ",
                    "    ",
                    " CC ",
                    " CC ",
                    " CC ",
            },
            new String[] {
                    " CC ",
                    " CC ",
                    " CC ",
                    " CC ",
                    " CC ",
                    " CC ",
                    " CC ",
            },
            new String[] {
                    "    ",
                    "    ",
                    "    ",
                    "    ",
                    " CC ",
                    " CC ",
                    " CC ",
            });

    /** Desplazamiento de la malla respecto al controlador (en píxeles). */
    public static final float OFFSET_X = 8;
    public static final float OFFSET_Z = 40;
    /** Pivote del giro de la torreta (y, z). */
    public static final float GIRO_Y = 32;
    public static final float GIRO_Z = 16;
    /** Eje de la elevación, 24 píxeles por encima del pivote del giro. */
    public static final float MUNON_Y = GIRO_Y + 24;
    public static final float MUNON_Z = GIRO_Z;
    /** Boca del tubo en la malla. */
    public static final float BOCA_Z = -65;

    /** Posición de la cámara en la malla. */
    public static final float CAMARA_X = -8.31f;
    public static final float CAMARA_Y = 64.02f;
    public static final float CAMARA_Z = -19.95f;

    /** Error máximo, en grados, entre el tubo y la estrella para fijar desde la cámara. */
    public static final float TOLERANCIA_FIJAR = 2;

    /** Altura mínima de la estrella para disparar, según la configuración. */
    public static float alturaMinima() {
        return Configuracion.canonAlturaMinima();
    }

    /** Motivos de pausa del disparo. */
    public static final int PAUSA_NINGUNA = 0;
    /** La estrella está por debajo de la altura mínima. */
    public static final int PAUSA_HORIZONTE = 1;
    /** Algo sólido delante de la boca. */
    public static final int PAUSA_TAPADO = 2;
    /** Sin energía para el tick. */
    public static final int PAUSA_ENERGIA = 3;
    /** Parada por el OS. */
    public static final int PAUSA_APAGADA = 4;

    /** Slot de la tableta. */
    public static final int SLOT_TABLETA = 0;
    /** Slots 1..SLOTS_SALIDA: salida de los resultados. */
    public static final int SLOTS_SALIDA = 4;

    /** Ticks del despliegue en que los apoyos golpean el suelo. */
    public static final int[] IMPACTOS = {47, 49, 55, 57};
    /** Posición de cada apoyo en la malla: {lado en X, Z}. */
    public static final float[][] ZAPATAS = {
            {1, -38}, {-1, -38}, {1, 38}, {-1, 38}};

    // — Animaciones del render —
    private static final RawAnimation ANIM_REPOSO = RawAnimation.begin()
            .thenLoop("animation.canon_estelar.reposo");
    private static final RawAnimation ANIM_DESPLEGANDO = RawAnimation.begin()
            .thenPlay("animation.canon_estelar.desplegando");
    private static final RawAnimation ANIM_APUNTANDO = RawAnimation.begin()
            .thenLoop("animation.canon_estelar.apuntando");
    private static final RawAnimation ANIM_CARGANDO = RawAnimation.begin()
            .thenPlay("animation.canon_estelar.cargando");
    private static final RawAnimation ANIM_DISPARANDO = RawAnimation.begin()
            .thenLoop("animation.canon_estelar.disparando");
    private static final RawAnimation ANIM_RECOGIENDO = RawAnimation.begin()
            .thenPlay("animation.canon_estelar.recogiendo");

    private final AnimatableInstanceCache cacheAnimaciones = GeckoLibUtil.createInstanceCache(this);

    // ========================================================================
    // Capacidades
    // ========================================================================

    private final AlmacenEnergia energia = new AlmacenEnergia(500_000, 20_000, 0, this::marcarSucio);

    /** Zócalos de mejora (ver {@link AlmacenMejoras}). */
    public static final int ZOCALOS = 4;
    /**
     * Upgrade types not in this list are refused by the slots.
     */
    private final AlmacenMejoras mejoras = new AlmacenMejoras(ZOCALOS, t -> switch (t) {
        case VELOCIDAD, EFICIENCIA, RENDIMIENTO, CAPACIDAD, PUNTERIA, REFRIGERACION -> true;
        default -> false;
    }, () -> {
        setChanged();
        // A change of upgrades resizes the energy storage to match the capacity upgrade.
        aplicarCapacidad();
        sincronizar();
    });

    @Override
    public AlmacenMejoras mejoras() {
        return mejoras;
    }

    /** Ajusta la capacidad de energía a las mejoras. */
    private void aplicarCapacidad() {
        energia.fijarCapacidad(
                mejoras.capacidad(500_000),
                mejoras.capacidad(20_000));
    }

    /** Slot 0: la tableta (máximo 1); slots 1..4: salida. */
    private final ItemStackHandler inventario = new ItemStackHandler(5) {
        @Override
        protected void onContentsChanged(int slot) {
            // Cambiar la tableta rearma el cañón.
            if (slot == SLOT_TABLETA)
                detenido = false;
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot != SLOT_TABLETA || stack.getItem() instanceof TabletaEstelarItem;
        }

        @Override
        public int getSlotLimit(int slot) {
            return slot == SLOT_TABLETA ? 1 : 64;
        }
    };

    /** Acceso desde fuera al inventario; el slot de la tableta solo se libera
     * en reposo. */
    private final AccesoItems accesoItems = new AccesoItems(inventario,
            (slot, stack) -> slot == SLOT_TABLETA,
            slot -> slot != SLOT_TABLETA || this.estado == EstadoCanon.REPOSO);

    // ========================================================================
    // Máquina de estados
    // ========================================================================

    private EstadoCanon estado = EstadoCanon.REPOSO;
    private int ticksEstado;
    private int progreso;
    private int duracion = 1;
    private int idEnDisparo = -1;
    private int pausa;
    private boolean tapado;
    /** Parado por el usuario; se rearma al disparar o al cambiar la tableta. */
    private boolean detenido;
    /** Rodaje de pruebas: queda quieto apuntando, sin avanzar. */
    private boolean retenido;
    private int duracionForzada;

    /** Elevación máxima: 0 horizonte, 90 cenit. */
    public static final float ELEVACION_MAXIMA = 90;

    private final Punteria punteria = new Punteria(ELEVACION_MAXIMA);
    /** Ángulos del servidor en el último cambio de estado. */
    private float giroServidor;
    private float elevacionServidor;

    private final CamaraMaquina camara = new CamaraMaquina(this::sincronizar);

    /** Gancho llamado en cada tick de cliente (por defecto no hace nada). */
    public static java.util.function.Consumer<CanonBE> alTickEnCliente = c -> {
    };

    public final VisualCanon visual = new VisualCanon();

    /** Datos para el menú. */
    private final ContainerData datos = DatosMenu.de(
            () -> DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored()),
            () -> estado == EstadoCanon.DISPARANDO ? DatosMenu.permil(progreso, duracion) : 0,
            () -> estado.ordinal(),
            () -> pausa,
            () -> tier,
            () -> estado == EstadoCanon.DISPARANDO ? (duracion - progreso + 19) / 20 : 0,
            // Ángulos en décimas de grado.
            () -> Math.round(punteriaQueSeVe().giro * 10),
            () -> Math.round(punteriaQueSeVe().elevacion * 10),
            () -> detenido ? 1 : 0,
            () -> this.estadoOs.packEstado());

    /**
     * Must match the number of providers passed to DatosMenu.de just above.
     */
    public static final int DATOS = 10;

    /** Estado del OS de la máquina. */
    private final com.velnevex.celestech.maquina.os.EstadoOs estadoOs = new com.velnevex.celestech.maquina.os.EstadoOs();
    public com.velnevex.celestech.maquina.os.EstadoOs estadoOs() {
        return estadoOs;
    }
    /** Escala de volumen del OS para los sonidos. */
    public float volumenOs() {
        return estadoOs.escalaVolumen();
    }
    /** ¿Parado por el OS? */
    public boolean parada() {
        return level != null && estadoOs.parada(level, worldPosition);
    }

    /** Tier fijado para pruebas; cuenta junto al del multibloque. */
    private int tierRodaje;

    /** Solo cliente: ticks de humo que quedan tras el rayo (100 mientras dispara). */
    private int enfriando;

    public CanonBE(BlockPos pos, BlockState estado) {
        super(ModBlockEntities.CANON.get(), pos, estado);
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
    protected void alDeshacer() {
        // Vuelve a reposo con el tubo a cero.
        punteria.fijar(0, 0);
        camara.soltar();
        if (estado != EstadoCanon.REPOSO)
            cambiarEstado(EstadoCanon.REPOSO);
    }

    // ========================================================================
    // Capacidades expuestas por el controlador
    // ========================================================================

    @Override
    public IEnergyStorage energia() {
        return energia;
    }

    @Override
    public IItemHandler items() {
        return accesoItems;
    }

    /** Inventario y mejoras juntos, para soltarlos. */
    @Override
    public IItemHandler inventarioParaSoltar() {
        return new ItemsUnidos(inventario, mejoras);
    }

    /** Acceso directo al inventario. */
    public ItemStackHandler inventario() {
        return inventario;
    }

    // ========================================================================
    // Interacción + menú
    // ========================================================================

    @Override
    protected void usarSinItem(Player jugador) {
        if (!formado) {
            AvisoError.enviar(jugador,
                    Component.translatable("mensaje.celestech.canon.sin_estructura").withStyle(ChatFormatting.RED));
            return;
        }
        // El OS puede abrir su propia pantalla; si no, se abre el menú del cañón.
        if (jugador instanceof ServerPlayer sp && !abrirPantallaHermanaDelOs(sp, estadoOs, 69, 176))
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }

    @Override
    public void accion(@Nullable ServerPlayer jugador, int accion, int valor) {
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) {
            setChanged();
            sincronizar();
            return;
        }
        switch (accion) {
            case ACCION_DISPARAR -> {
                detenido = false;
                Component motivo = motivoParaNoDisparar();
                if (motivo != null && jugador != null)
                    AvisoError.enviar(jugador, motivo.copy().withStyle(ChatFormatting.YELLOW));
                sincronizar();
            }
            case ACCION_PARAR -> {
                detenido = true;
                sincronizar();
            }
            default -> {
            }
        }
    }

    // ========================================================================
    // Consultas de dominio
    // ========================================================================

    /** Energía por tick según el tier de la estrella. */
    public static int consumoPorTick(int tierEstrella) {
        return Configuracion.canonConsumo(tierEstrella);
    }

    public static int ticksDeDisparo(int tierEstrella) {
        return Configuracion.canonTicks(tierEstrella);
    }

    /** Rendimiento {mínimo, máximo} por tier de la estrella disparada. */
    private static int[] rendimiento(int tierEstrella) {
        return new int[] {
                Configuracion.canonMateriaMinima(tierEstrella), Configuracion.canonMateriaMaxima(tierEstrella) };
    }

    /** Para las pruebas: fija la duración del disparo. */
    public void fijarDuracionDisparo(int ticks) {
        this.duracionForzada = ticks;
    }

    /** Datos de la estrella en la tableta (o null). */
    @Nullable
    public DatosEstrella objetivo() {
        return inventario.getStackInSlot(SLOT_TABLETA).get(ModComponentes.ESTRELLA.get());
    }

    /** Por qué no se puede disparar ahora (null = puede). */
    @Nullable
    public Component motivoParaNoDisparar() {
        if (!formado)
            return Component.translatable("mensaje.celestech.canon.sin_estructura");
        DatosEstrella d = objetivo();
        if (d == null)
            return Component.translatable("mensaje.celestech.canon.falta_tableta");
        if (d.deshecha())
            return Component.translatable("mensaje.celestech.canon.deshecha");
        // La estrella ya no está en el Firmamento.
        if (level != null && level.getServer() != null
                && Firmamento.de(level.getServer()).porId(d.id()) == null)
            return Component.translatable("mensaje.celestech.canon.otro_canon");
        // El tier de pruebas también cuenta.
        int tierHecho = Math.max(tier, tierRodaje);
        // The larger of the multiblock tier and the test tier is used; the star needs a tier no
        // higher than that.
        if (d.tipo().tier() > tierHecho)
            return Component.translatable("mensaje.celestech.canon.tier", d.tipo().tier());
        return null;
    }

    /**
     * Aborting covers both a user stop and the loss of any firing condition.
     */
    private boolean abortar() {
        return detenido || motivoParaNoDisparar() != null;
    }

    // ========================================================================
    // Servidor — la máquina de estados
    // ========================================================================

    @Override
    public void tickServidor() {
        super.tickServidor();
        // Los chips de mejora sobrantes salen al mundo.
        if (level != null) {
            for (ItemStack chip : mejoras.sacarSobrantes())
                Block.popResource(level, worldPosition.above(), chip);
        }
        if (level == null)
            return;
        if (level instanceof ServerLevel sl) {
            camara.tick(sl, worldPosition);
            // La estrella apuntada se marca en uso durante los próximos 100 ticks.
            DatosEstrella obj = objetivo();
            // While a live star sits in the tablet, its in-use mark is renewed every tick for the
            // next 100 ticks of overworld game time, so the mark lapses 100 ticks after the tablet
            // leaves.
            if (obj != null && !obj.deshecha() && sl.getServer() != null)
                Firmamento.de(sl.getServer()).marcarEnUso(obj.id(),
                        sl.getServer().overworld().getGameTime() + 100);
        }

        ticksEstado++;
        if (estadoOs.vigilarPulso(level, worldPosition))
            setChanged();

        switch (estado) {
            case REPOSO -> {
                // ticksEstado > 10 holds a freshly returned REPOSO for at least 11 ticks before it
                // can deploy again.
                if (!detenido && !parada() && ticksEstado > 10 && motivoParaNoDisparar() == null)
                    cambiarEstado(EstadoCanon.DESPLEGANDO);
            }

            case DESPLEGANDO -> {
                sonidosDespliegue();
                // Deployment takes 72 ticks. Only at the end is it decided whether to aim or go
                // back, so a stop during deployment still lets the whole animation play.
                if (ticksEstado >= 72)
                    cambiarEstado(abortar() ? EstadoCanon.VOLVIENDO : EstadoCanon.APUNTANDO);
            }

            case APUNTANDO -> {
                if (abortar()) {
                    cambiarEstado(EstadoCanon.VOLVIENDO);
                    return;
                }
                // While held for testing, the aim stays still, yet an abort can still pull the
                // cannon out of APUNTANDO.
                if (retenido)
                    return; // quieto para el rodaje
                // Puntería manual: la consigna sigue a la cámara.
                if (manual()) {
                    // In manual mode, APUNTANDO never moves to CARGANDO by itself; only
                    // fijarDesdeCamara advances it.
                    punteria.avanzar(camara.giro, camara.elevacion, Punteria.Orden.A_LA_VEZ, 1 / 20f);
                    return;
                }
                float[] obj = angulosObjetivo(1);
                // Va hacia la estrella; al llegar, carga.
                boolean llegado = punteria.avanzar(obj[0], obj[1], Punteria.Orden.GIRO_PRIMERO, 1 / 20f);
                if (llegado) {
                    sonar(ModSonidos.CANON_ENCAJE.get(), 0.5f, 1f);
                    cambiarEstado(EstadoCanon.CARGANDO);
                }
            }

            case CARGANDO -> {
                if (abortar()) {
                    cambiarEstado(EstadoCanon.VOLVIENDO);
                    return;
                }
                seguir();
                // The charge sound plays on ticks 6, 24, 42, 60 and 78. The pitch rises from 0.88
                // to 1.24 over the 80 ticks of the charge.
                if (ticksEstado % 18 == 6) // el tono sube con la carga (80 ticks)
                    sonar(ModSonidos.CANON_CARGA.get(), 0.5f, 0.85f + ticksEstado / 200f);
                if (ticksEstado >= 80)
                    empezarDisparo();
            }

            case DISPARANDO -> tickDisparando();

            case VOLVIENDO -> {
                // Vuelve al cero.
                boolean llegado = punteria.avanzar(0, 0, Punteria.Orden.ELEVACION_PRIMERO, 1 / 20f);
                if (llegado) {
                    // Once it arrives, the aim is set to exactly zero to remove any leftover error
                    // from the motion.
                    punteria.fijar(0, 0); // el cero exacto
                    sonar(ModSonidos.CANON_ENCAJE.get(), 0.5f, 1f);
                    cambiarEstado(EstadoCanon.RECOGIENDO);
                }
            }

            // The tick numbers match the retract animation, which lasts 60 ticks.
            case RECOGIENDO -> {
                if (ticksEstado == 3 || ticksEstado == 22)
                    sonar(ModSonidos.CANON_RECOGER.get(), 0.7f, 1f);
                if (ticksEstado == 46)
                    sonar(ModSonidos.CANON_IMPACTO.get(), 0.3f, 1f);
                if (ticksEstado >= 60)
                    cambiarEstado(EstadoCanon.REPOSO);
            }
        }
    }

    // ========================================================================
    // Rodaje de pruebas
    // ========================================================================

    /** Pruebas: apunta al instante a la estrella y pasa a cargar. */
    public void cargarYaParaPruebas() {
        if (motivoParaNoDisparar() != null)
            return;
        float[] obj = angulosObjetivo(1);
        punteria.fijar(obj[0], obj[1]);
        detenido = false;
        cambiarEstado(EstadoCanon.CARGANDO);
    }

    /** Pruebas: apunta 'bajo' grados por debajo de la estrella (como mínimo a
     * 2 de elevación) y queda retenido APUNTANDO. */
    public void prepararApuntadoParaPruebas(float bajo) {
        if (motivoParaNoDisparar() != null)
            return;
        float[] obj = angulosObjetivo(1);
        // The elevation is held at 2 degrees or more, using TOLERANCIA_FIJAR as the floor. For
        // example, with a star at 5° and bajo = 10, the aim is set to 2°.
        punteria.fijar(obj[0], Math.max(TOLERANCIA_FIJAR, obj[1] - bajo));
        detenido = false;
        retenido = true;
        cambiarEstado(EstadoCanon.APUNTANDO);
        com.velnevex.celestech.CelesTech.LOGGER.info(
                "CAÑÓN rodaje: retenido en giro {} elev {} (objetivo {} {}), hora {}, frente {}",
                punteria.giro, punteria.elevacion, obj[0], obj[1],
                level == null ? -1 : level.getDayTime(), giroFrente());
    }

    /** Pruebas: fija el tier del rodaje. */
    public void fijarTierParaPruebas(int nuevo) {
        tierRodaje = nuevo;
        sincronizar();
    }

    /** Pruebas: suelta lo retenido. */
    public void soltarParaPruebas() {
        retenido = false;
        // Registra dónde se soltó.
        float[] obj = angulosObjetivo(1);
        com.velnevex.celestech.CelesTech.LOGGER.info(
                "CAÑÓN rodaje: suelto en giro {} elev {} (objetivo {} {}), estado {}, hora {}",
                punteria.giro, punteria.elevacion, obj[0], obj[1], estado,
                level == null ? -1 : level.getDayTime());
        // The current aim is copied into the angles sent to the client, so that an unchanged state
        // still carries the position where it was released.
        giroServidor = punteria.giro;
        elevacionServidor = punteria.elevacion;
        sincronizar();
    }

    public boolean retenidoParaPruebas() {
        return retenido;
    }

    private void empezarDisparo() {
        DatosEstrella d = objetivo();
        if (d == null)
            return;
        // A forced duration above 0 overrides the configured one, and 0 means it is not used.
        duracion = duracionForzada > 0 ? duracionForzada : ticksDeDisparo(d.tipo().tier());
        progreso = 0;
        idEnDisparo = d.id();
        tapado = false;
        sonar(ModSonidos.CANON_DISPARO.get(), 0.9f, 1f);
        sonar(ModSonidos.CANON_ACTIVAR.get(), 0.5f, 1f);
        cambiarEstado(EstadoCanon.DISPARANDO);
    }

    private void tickDisparando() {
        if (abortar()) {
            cambiarEstado(EstadoCanon.VOLVIENDO);
            return;
        }
        // abortar has just returned false, which means motivoParaNoDisparar found a star here, so
        // d is not null.
        DatosEstrella d = objetivo();
        // Si la estrella de la tableta cambió, se abandona el disparo.
        if (idEnDisparo < 0)
            idEnDisparo = d.id();
        if (d.id() != idEnDisparo) {
            idEnDisparo = -1;
            cambiarEstado(EstadoCanon.VOLVIENDO);
            return;
        }
        seguir();

        // The raytrace runs on tick 1 of each 20-tick cycle, starting right after the state
        // change, which resets ticksEstado to 0; between checks the last result is reused.
        if (ticksEstado % 20 == 1)
            tapado = obstruido(); // se mide cada segundo

        // The previous pause is kept so that only a change of reason forces a sync ahead of the
        // once-a-second one.
        int antes = pausa;
        if (parada()) {
            pausa = PAUSA_APAGADA;
        } else if (Cielo.altura(direccionEstrella(d, 1)) < alturaMinima()) {
            pausa = PAUSA_HORIZONTE;
        } else if (tapado) {
            pausa = PAUSA_TAPADO;
        } else if (mejoras.sobrecalentada()) {
            // Sobrecalentada: no consume ni avanza.
            mejoras.puedeTrabajar(false);
            pausa = PAUSA_NINGUNA;
        } else if (!energia.consumir(mejoras.consumo(consumoPorTick(d.tipo().tier())))) {
            pausa = PAUSA_ENERGIA;
        } else {
            pausa = PAUSA_NINGUNA;
            if (mejoras.puedeTrabajar(true))
                progreso = Math.min(duracion, progreso + mejoras.pasos());
        }

        if (pausa == PAUSA_NINGUNA && ticksEstado % 40 == 0)
            sonar(ModSonidos.CANON_RAYO.get(), 0.4f, 1f); // zumbido del rayo
        // The shot is completed on the same tick progress reaches duracion. Otherwise, a sync is
        // sent when the pause reason changes, or once a second.
        if (progreso >= duracion)
            completar(d);
        else if (pausa != antes || ticksEstado % 20 == 0)
            sincronizar();
    }

    /** El disparo terminó: deshace la estrella y entrega los resultados. */
    private void completar(DatosEstrella d) {
        // With no server, nothing is undone or delivered, and the state stays DISPARANDO at full
        // progress, so completar runs again on the next tick.
        if (level == null || level.getServer() == null)
            return;
        // The star is undone in the Firmamento before the results are handed out. Once it is gone,
        // motivoParaNoDisparar returns a reason, which blocks any further shot at the same star.
        Firmamento.de(level.getServer()).deshacer(level.getServer(), d.id());
        if (level instanceof ServerLevel sl)
            Hitos.dar(sl, propietario, worldPosition, "estrella_deshecha");

        // La tableta guarda la estrella como deshecha.
        ItemStack tableta = inventario.getStackInSlot(SLOT_TABLETA).copy();
        tableta.set(ModComponentes.ESTRELLA.get(), d.comoDeshecha());
        inventario.setStackInSlot(SLOT_TABLETA, tableta);

        // Materia estelar según el tier y las mejoras, y la firma del tipo.
        int[] r = rendimiento(d.tipo().tier());
        ItemStack materia = com.velnevex.celestech.item.MateriaEstelarItem.de(
                ModItems.MATERIA_ESTELAR.get(), d.tipo(),
                (int) Math.round((r[0] + level.random.nextInt(r[1] - r[0] + 1)) * (1.0 + mejoras.efectos().extra())));
        entregar(materia);
        entregar(firma(d.tipo()));

        sonar(ModSonidos.CANON_APAGAR.get(), 0.9f, 1f);
        cambiarEstado(EstadoCanon.VOLVIENDO);
    }

    /** Mete el stack en los slots de salida; el sobrante cae al suelo. */
    private void entregar(ItemStack stack) {
        // Slots 1 to SLOTS_SALIDA are filled in order; the loop stops early once the stack has
        // been fully inserted.
        for (int slot = 1; slot <= SLOTS_SALIDA && !stack.isEmpty(); slot++)
            stack = inventario.insertItem(slot, stack, false);
        if (!stack.isEmpty()) {
            // The surplus drops 34 pixels above the controller, at the mesh origin.
            Vec3 c = enMundo(0, 34, 0);
            net.minecraft.world.Containers.dropItemStack(level, c.x, c.y, c.z, stack);
        }
    }

    /** La firma de cada tipo de estrella (vacía para los demás tipos). */
    public static ItemStack firma(TipoAstro tipo) {
        ItemStack f = switch (tipo) {
            case ENANA_BLANCA, ENANA_NARANJA, ENANA_AMARILLA ->
                new ItemStack(ModItems.MATERIA_DEGENERADA.get(), 16);
            case ENANA_ROJA -> new ItemStack(ModItems.HIDROGENO_ESTELAR.get(), 8);
            case ENANA_MARRON -> new ItemStack(ModItems.LITIO_ESTELAR.get(), 8);
            case ESTRELLA_FULGURANTE -> new ItemStack(ModItems.PLASMA_FULGURACION.get(), 8);
            case VARIABLE_CEFEIDA -> new ItemStack(ModItems.CRISTAL_PULSANTE.get(), 4);
            case SUPERGIGANTE_ROJA -> new ItemStack(ModItems.HIERRO_NUCLEO.get(), 3);
            case HIPERGIGANTE -> new ItemStack(ModItems.VIENTO_ESTELAR_CONDENSADO.get(), 3);
            // An empty stack goes through entregar without taking up a slot or dropping anything.
            default -> ItemStack.EMPTY;
        };
        return f;
    }

    // ========================================================================
    // Apuntado
    // ========================================================================

    /** La consigna sigue a la estrella. */
    private void seguir() {
        float[] obj = angulosObjetivo(1);
        punteria.avanzar(obj[0], obj[1], Punteria.Orden.A_LA_VEZ, 1 / 20f);
    }

    /** ¿Hay algo sólido delante de la boca (hasta 256 bloques)? */
    private boolean obstruido() {
        if (level == null)
            return false;
        Vec3 boca = boca(punteria.giro, punteria.elevacion);
        Vec3 dir = direccionTubo(punteria.giro, punteria.elevacion);
        // The ray starts 0.6 blocks ahead of the muzzle so the cannon's own blocks do not count as
        // an obstruction.
        Vec3 inicio = boca.add(dir.scale(0.6)); // un poco por delante de la boca
        Vec3 fin = boca.add(dir.scale(256));

        BlockHitResult golpe = BlockGetter.traverseBlocks(inicio, fin, level,
                (l, pos) -> {
                    // Unloaded chunks do not block the beam, and neither do air or barriers.
                    if (!l.isLoaded(pos))
                        return null;
                    BlockState s = l.getBlockState(pos);
                    // El aire y las barreras no tapan.
                    if (s.isAir() || s.is(Blocks.BARRIER))
                        return null;
                    return l.clipWithInteractionOverride(inicio, fin, pos, s.getCollisionShape(l, pos), s);
                },
                l -> null);
        return golpe != null;
    }

    private void cambiarEstado(EstadoCanon nuevo) {
        estado = nuevo;
        // Each state change restarts the tick counter, clears the pause and records the angles the
        // client starts interpolating from.
        ticksEstado = 0;
        pausa = PAUSA_NINGUNA;
        giroServidor = punteria.giro;
        elevacionServidor = punteria.elevacion;
        if (nuevo == EstadoCanon.DESPLEGANDO) {
            sonar(ModSonidos.CANON_ACTIVAR.get(), 0.6f, 1f);
            // La orden de la cámara parte de la posición actual.
            camara.ordenEn(punteria.giro, punteria.elevacion);
        }
        sincronizar();
    }

    /** Eventos del despliegue (en ticks desde su inicio). */
    private void sonidosDespliegue() {
        switch (ticksEstado) {
            case 3 -> sonar(ModSonidos.CANON_DESBLOQUEO.get(), 0.8f, 1f);
            case 6, 14 -> sonar(ModSonidos.CANON_HIDRAULICA.get(), 0.7f, 1f);
            case 34, 42 -> sonar(ModSonidos.CANON_HIDRAULICA.get(), 0.6f, 0.95f);
            default -> {
            }
        }
        for (int t : IMPACTOS)
            if (ticksEstado == t)
                sonar(ModSonidos.CANON_IMPACTO.get(), 0.5f, 0.95f + level.random.nextFloat() * 0.1f);
    }

    private void sonar(net.minecraft.sounds.SoundEvent sonido, float volumen, float tono) {
        // With the OS volume at 0, no sound is played at all.
        if (level == null || volumenOs() <= 0)
            return;
        // Sounds come from 40 pixels up and 16 pixels forward in the mesh, which is the pivot of
        // the turret's swing.
        Vec3 c = enMundo(0, 40, 16);
        level.playSound(null, c.x, c.y, c.z, sonido, SoundSource.BLOCKS, volumen * volumenOs(), tono);
    }

    // ========================================================================
    // Cliente — animación y partículas
    // ========================================================================

    @Override
    public void tickCliente() {
        if (level == null || !formado)
            return;
        // The client counts its own ticks so it can match the impact and charge ticks; this count
        // also resets when a state change arrives.
        ticksEstado++;
        alTickEnCliente.accept(this);
        RandomSource r = level.random;

        // Al golpear cada apoyo: polvo del suelo, vapor y chispas.
        if (estado == EstadoCanon.DESPLEGANDO) {
            for (int i = 0; i < IMPACTOS.length; i++) {
                if (ticksEstado != IMPACTOS[i])
                    continue;
                float[] z = ZAPATAS[i];
                // 46.25 pixels is the side distance from the mesh centre to each support; the sign
                // comes from ZAPATAS.
                Vec3 p = enMundo(z[0] * 46.25f, 0.5f, z[1]);
                // The ground block is sampled 0.6 blocks below the support; if it is air, no dust
                // is spawned.
                BlockState suelo = level.getBlockState(BlockPos.containing(p.x, p.y - 0.6, p.z));

                for (int k = 0; k < 14; k++) { // polvo del bloque del suelo
                    double a = r.nextDouble() * Math.PI * 2;
                    double v = 0.06 + r.nextDouble() * 0.08;
                    if (!suelo.isAir())
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, suelo),
                                p.x, p.y, p.z, Math.cos(a) * v, 0.08 + r.nextDouble() * 0.10, Math.sin(a) * v);
                }
                for (int k = 0; k < 4; k++) { // vapor
                    double a = r.nextDouble() * Math.PI * 2;
                    level.addParticle(ModParticulas.de(ModParticulas.VAPOR, 0x8C8A86, 1.1f + r.nextFloat() * 0.5f),
                            p.x, p.y + 0.1, p.z, Math.cos(a) * 0.025, 0.012, Math.sin(a) * 0.025);
                }
                for (int k = 0; k < 5; k++) // chispas del golpe
                    level.addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFF9A3A, 0.9f),
                            p.x, p.y + 0.15, p.z, (r.nextFloat() - 0.5f) * 0.25f,
                            0.12f + r.nextFloat() * 0.10f, (r.nextFloat() - 0.5f) * 0.25f);
            }
        }

        humo(r);

        // Chispas saliendo de la boca al disparar.
        if (estado == EstadoCanon.DISPARANDO && pausa == PAUSA_NINGUNA
                && visual.ultimoDibujo != 0 && r.nextFloat() < 0.5f) {
            Vec3 b = new Vec3(visual.bocaX, visual.bocaY, visual.bocaZ);
            Vec3 d = new Vec3(visual.dirX, visual.dirY, visual.dirZ);
            Vec3 v = d.scale(0.12).add((r.nextFloat() - 0.5f) * 0.12, (r.nextFloat() - 0.5f) * 0.12,
                    (r.nextFloat() - 0.5f) * 0.12);
            level.addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFFA040, 1.0f), b.x, b.y, b.z, v.x, v.y, v.z);
        }
    }

    /** Vapor de la torreta al cargar, disparar y enfriarse, y soplidos desde
     * el tubo durante el rayo y al terminar. */
    private void humo(RandomSource r) {
        if (visual.ultimoDibujo == 0)
            return; // aún no se ha dibujado

        boolean rayo = estado == EstadoCanon.DISPARANDO && pausa == PAUSA_NINGUNA;
        if (rayo)
            enfriando = 100;
        else if (enfriando > 0)
            enfriando--;

        float carga = estado == EstadoCanon.CARGANDO ? Math.min(1f, ticksEstado / 80f) : 0f;
        float ritmo = rayo ? 0.9f
                : estado == EstadoCanon.CARGANDO ? 0.15f + 0.7f * carga : enfriando / 100f * 0.6f;
        float giro = visual.punteria.giro;
        float elev = visual.punteria.elevacion;

        // Vapor desde la parte trasera de la torreta.
        if (ritmo > 0) {
            // This is the turret's backward direction after the swing, taken from the difference
            // between two points 1 pixel apart in z.
            Vec3 atras = enTorreta(giro, 0, GIRO_Y, 1)
                    .subtract(enTorreta(giro, 0, GIRO_Y, 0)).normalize();
            for (int k = 0; k < 3; k++) {
                if (r.nextFloat() > ritmo)
                    continue;
                Vec3 p = enTorreta(giro, -13 + r.nextFloat() * 26, 40 + r.nextFloat() * 17, 50.5f);
                double v = 0.025 + r.nextDouble() * 0.03;
                int gris = r.nextFloat() < 0.25f ? 0x9A8E86 : 0x7E7C80;
                level.addParticle(ModParticulas.de(ModParticulas.VAPOR, gris, 0.8f + r.nextFloat() * 0.7f),
                        p.x, p.y, p.z, atras.x * v, 0.02 + r.nextDouble() * 0.02, atras.z * v);
            }
        }

        // Soplidos del tubo: cada 6 ticks durante el rayo y uno grande al terminar.
        boolean golpe = rayo && level.getGameTime() % 6 == 0;
        boolean finDisparo = enfriando == 99;
        if (golpe || finDisparo) {
            int n = finDisparo ? 22 : 4;
            for (int k = 0; k < n; k++) {
                float a = r.nextFloat() * (float) (Math.PI * 2);
                float z = -55.5f - r.nextFloat() * 6.5f;
                // The puff points lie on a ring of radius 8.8 pixels around the tube axis, between
                // 55.5 and 62 pixels forward.
                Vec3 p = enTubo(giro, elev, 8.8f * Mth.cos(a), MUNON_Y + 8.8f * Mth.sin(a), z);
                // Hacia fuera del tubo.
                Vec3 centro = enTubo(giro, elev, 0, MUNON_Y, z);
                Vec3 sale = p.subtract(centro).normalize();
                double v = (finDisparo ? 0.06 : 0.04) + r.nextDouble() * 0.04;
                level.addParticle(ModParticulas.de(ModParticulas.VAPOR, 0x8C8884,
                        (finDisparo ? 1.3f : 0.8f) + r.nextFloat() * 0.6f),
                        p.x, p.y, p.z, sale.x * v, sale.y * v + 0.01, sale.z * v);
            }
        }
    }

    // ========================================================================
    // Cámara (ConCamara)
    // ========================================================================

    @Override
    public CamaraMaquina camara() {
        return camara;
    }

    /** Puntería manual: activada en la configuración y sin mejora de puntería
     * automática. */
    public boolean manual() {
        return Configuracion.punteriaManual() && !moduloPunteria();
    }

    /** ¿Tiene mejora de puntería automática? */
    public boolean moduloPunteria() {
        return mejoras.efectos().punteriaAuto();
    }

    /** Puntería del servidor. */
    public Punteria punteriaServidor() {
        return punteria;
    }

    /** En manual, la consigna sigue a la cámara mientras apunta. */
    @Override
    public boolean sigueLaOrden() {
        return estado == EstadoCanon.APUNTANDO && manual();
    }

    /** Fija la estrella desde la cámara si el tubo apunta a ella con un error
     * de hasta {@link #TOLERANCIA_FIJAR} grados; devuelve el motivo si no. */
    @Override
    @Nullable
    public Component fijarDesdeCamara(@Nullable ServerPlayer jugador) {
        // Ya fijada.
        if (estado.conObjetivo() && estado != EstadoCanon.APUNTANDO)
            return Component.translatable("mensaje.celestech.camara.ya_fijado");
        Component motivo = motivoParaNoDisparar();
        if (motivo != null)
            return motivo;
        if (estado != EstadoCanon.APUNTANDO)
            return Component.translatable("mensaje.celestech.camara.no_desplegado");

        // Error en grados entre el tubo y la estrella.
        DatosEstrella d = objetivo();
        if (d == null)
            return Component.translatable("mensaje.celestech.canon.falta_tableta");
        // The error is the angle between two unit vectors. The dot product is clamped to [-1, 1]
        // so that a rounding slip does not give acos a NaN.
        double error = Math.toDegrees(Math.acos(Mth.clamp(
                direccionTubo(punteria.giro, punteria.elevacion)
                        .dot(direccionEstrella(d, 1)), -1, 1)));
        if (error > TOLERANCIA_FIJAR)
            return Component.translatable("mensaje.celestech.camara.fuera", String.format(java.util.Locale.ROOT, "%.1f", error));

        sonar(ModSonidos.CANON_ENCAJE.get(), 0.5f, 1f);
        cambiarEstado(EstadoCanon.CARGANDO);
        return null;
    }

    // ========================================================================
    // Geometría del apuntado
    // ========================================================================

    /** Punto de la torreta (en píxeles de la malla) girado y llevado al mundo. */
    public Vec3 enTorreta(float giro, float x, float y, float z) {
        Vector3f v = new Vector3f(x, y, z)
                .sub(0, GIRO_Y, GIRO_Z).rotateY(giro * Mth.DEG_TO_RAD).add(0, GIRO_Y, GIRO_Z);
        return enMundo(v.x, v.y, v.z);
    }

    /** Como {@link #enTorreta}, aplicando antes la elevación del tubo. */
    public Vec3 enTubo(float giro, float elevacion, float x, float y, float z) {
        Vector3f v = new Vector3f(x, y, z)
                .sub(0, MUNON_Y, MUNON_Z).rotateX(elevacion * Mth.DEG_TO_RAD).add(0, MUNON_Y, MUNON_Z);
        v.sub(0, GIRO_Y, GIRO_Z).rotateY(giro * Mth.DEG_TO_RAD).add(0, GIRO_Y, GIRO_Z);
        return enMundo(v.x, v.y, v.z);
    }

    /** Coordenadas de la malla (píxeles) al mundo, según el frente. */
    public Vec3 enMundo(float x, float y, float z) {
        float g = giroFrente() * Mth.DEG_TO_RAD;
        float cs = Mth.cos(g), sn = Mth.sin(g);
        // The offset of the mesh from the controller is added before rotating by the facing; 16
        // pixels make one block.
        float mx = x + OFFSET_X, mz = z + OFFSET_Z;
        return new Vec3(
                worldPosition.getX() + 0.5 + (mx * cs + mz * sn) / 16,
                worldPosition.getY() + y / 16,
                worldPosition.getZ() + 0.5 + (-mx * sn + mz * cs) / 16);
    }

    /** Posición de la boca del tubo en el mundo. */
    public Vec3 boca(float giro, float elevacion) {
        Vector3f v = new Vector3f(0, MUNON_Y, BOCA_Z)
                .sub(0, MUNON_Y, MUNON_Z).rotateX(elevacion * Mth.DEG_TO_RAD).add(0, MUNON_Y, MUNON_Z);
        v.sub(0, GIRO_Y, GIRO_Z).rotateY(giro * Mth.DEG_TO_RAD).add(0, GIRO_Y, GIRO_Z);
        return enMundo(v.x, v.y, v.z);
    }

    /** Hacia dónde mira la boca, en el mundo. */
    public Vec3 direccionTubo(float giro, float elevacion) {
        // In the mesh, the muzzle points along -Z; elevation rotates it around X, then the swing
        // and the facing rotate it around Y.
        Vector3f d = new Vector3f(0, 0, -1).rotateX(elevacion * Mth.DEG_TO_RAD)
                .rotateY((giro + giroFrente()) * Mth.DEG_TO_RAD);
        return new Vec3(d.x, d.y, d.z);
    }

    /** Dirección de la estrella en el cielo a la hora actual. */
    public Vec3 direccionEstrella(DatosEstrella d, float partialTick) {
        return Cielo.direccion(level == null ? 0 : level.getTimeOfDay(partialTick),
                d.ascension(), d.declinacion());
    }

    /** Giro y elevación hacia la estrella; la elevación se limita a
     * [0, ELEVACION_MAXIMA]. Sin estrella, la puntería actual. */
    public float[] angulosObjetivo(float partialTick) {
        DatosEstrella d = objetivo();
        if (d == null)
            return new float[] { punteria.giro, punteria.elevacion };
        Vec3 w = direccionEstrella(d, partialTick);
        // The star is taken into the mesh frame by undoing the facing, so the swing comes out
        // relative to the cannon.
        Vector3f m = new Vector3f((float) w.x, (float) w.y, (float) w.z)
                .rotateY(-giroFrente() * Mth.DEG_TO_RAD);
        // atan2(-x, -z) measures the swing from the mesh's -Z axis, which is the muzzle's rest
        // direction.
        float giro = (float) Math.toDegrees(Math.atan2(-m.x, -m.z));
        float elevacion = (float) Math.toDegrees(Math.asin(Mth.clamp(m.y, -1, 1)));
        // A star below the horizon aims at elevation 0; shots at low stars are held back by the
        // PAUSA_HORIZONTE pause.
        return new float[] { giro, Mth.clamp(elevacion, 0, ELEVACION_MAXIMA) };
    }

    // ========================================================================
    // Monitor y accesores
    // ========================================================================

    /** Pantalla de la consola. */
    private static final Monitor MONITOR = new Monitor(
            -7, 23, 7, 23, -10.5f);

    @Override
    public Monitor monitor() {
        return MONITOR;
    }

    /** Progreso del disparo 0..1. */
    public float progresoDisparo() {
        // Divides in float so a partial shot reads as a fraction, for example progreso 150 of
        // duracion 600 gives 0.25; duracion is kept at 1 or more, so this never divides by zero.
        return estado == EstadoCanon.DISPARANDO ? Math.min(1, (float) progreso / duracion) : 0;
    }

    // --- accesores de render ---------------------------------------------

    public EstadoCanon estado() {
        return estado;
    }

    public int pausa() {
        return pausa;
    }

    public int ticksEstado() {
        return ticksEstado;
    }

    public float giroServidor() {
        return giroServidor;
    }

    public float elevacionServidor() {
        return elevacionServidor;
    }

    /** En cliente, la puntería visual; en servidor, la real. */
    private Punteria punteriaQueSeVe() {
        // The client reports the interpolated visual aim and the server the real one, so the menu
        // shows whatever this side sees.
        return level != null && level.isClientSide ? visual.punteria : punteria;
    }

    public ContainerData datos() {
        return datos;
    }

    @Nullable
    public TipoAstro tipoObjetivo() {
        DatosEstrella d = objetivo();
        return d == null ? null : d.tipo();
    }

    // ========================================================================
    // GUI
    // ========================================================================

    @Override
    public Component getDisplayName() {
        return Component.translatable("contenedor.celestech.canon");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventarioJugador, Player jugador) {
        return new CanonMenu(id, inventarioJugador, this, datos);
    }

    // ========================================================================
    // GeckoLib
    // ========================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controladores) {
        // The transition between animations takes 4 ticks. A paused shot shows the aiming
        // animation.
        controladores.add(new AnimationController<>(this, "canon", 4, e -> e.setAndContinue(switch (estado) {
            case REPOSO -> ANIM_REPOSO;
            case DESPLEGANDO -> ANIM_DESPLEGANDO;
            case APUNTANDO, VOLVIENDO -> ANIM_APUNTANDO;
            case CARGANDO -> ANIM_CARGANDO;
            case DISPARANDO -> pausa == PAUSA_NINGUNA ? ANIM_DISPARANDO : ANIM_APUNTANDO;
            case RECOGIENDO -> ANIM_RECOGIENDO;
        })));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cacheAnimaciones;
    }

    // ========================================================================
    // Persistencia
    // ========================================================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("inventario", inventario.serializeNBT(registros));
        tag.putString("estado", estado.name());
        tag.putInt("ticksEstado", ticksEstado);
        tag.putInt("progreso", progreso);
        tag.putInt("duracion", duracion);
        tag.putInt("idDisparo", idEnDisparo);
        tag.putInt("pausa", pausa);
        tag.putBoolean("detenido", detenido);
        estadoOs.guardar(tag);
        // The key is written only when true; on load a missing key reads as false.
        if (retenido)
            tag.putBoolean("retenido", true);
        tag.putFloat("giro", punteria.giro);
        tag.putFloat("elevacion", punteria.elevacion);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registros) {
        CompoundTag tag = super.getUpdateTag(registros);
        camara.guardar(tag);
        return tag;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        if (tag.contains("mejoras"))
            mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        // The capacity is recomputed from the upgrades before the energy is read, so the stored
        // amount is loaded against the capacity those upgrades allow.
        aplicarCapacidad();
        if (tag.contains("energia"))
            energia.deserializeNBT(registros, tag.get("energia"));
        if (tag.contains("inventario"))
            inventario.deserializeNBT(registros, tag.getCompound("inventario"));
        try {
            // An unknown or empty state name falls back to REPOSO instead of failing the load.
            estado = EstadoCanon.valueOf(tag.getString("estado"));
        } catch (IllegalArgumentException e) {
            estado = EstadoCanon.REPOSO;
        }
        ticksEstado = tag.getInt("ticksEstado");
        progreso = tag.getInt("progreso");
        // A missing or zero "duracion" is read back as 1, so the progress divisions in the menu
        // data and in progresoDisparo never divide by zero.
        duracion = Math.max(1, tag.getInt("duracion"));
        // A missing tag restores -1, which tickDisparando reads as "no star fixed yet" and
        // replaces with the id of the current tablet.
        idEnDisparo = tag.contains("idDisparo") ? tag.getInt("idDisparo") : -1;
        pausa = tag.getInt("pausa");
        detenido = tag.getBoolean("detenido");
        estadoOs.cargar(tag);
        retenido = tag.getBoolean("retenido");
        // The flag tells the camera whether it is loading on the client.
        camara.cargar(tag, level != null && level.isClientSide);
        giroServidor = tag.getFloat("giro");
        elevacionServidor = tag.getFloat("elevacion");
        // Only the server, or a load with no level yet, sets the real aim from the tag; the client
        // keeps the saved angles in giroServidor and elevacionServidor and leaves its own aim to
        // the visual.
        if (level == null || !level.isClientSide)
            punteria.fijar(giroServidor, elevacionServidor);
    }

    @Override
    public boolean trabajando() {
        return estado == EstadoCanon.DISPARANDO && pausa == PAUSA_NINGUNA;
    }
}
