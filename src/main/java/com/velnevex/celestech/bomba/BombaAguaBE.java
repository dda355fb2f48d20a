package com.velnevex.celestech.bomba;

import com.velnevex.celestech.maquina.ConAcciones;
import com.velnevex.celestech.maquina.TierMaquina;
import com.velnevex.celestech.mejoras.Mejorable;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.multibloque.BloqueMiembro;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Bomba de agua: busca una fuente de agua en reposo cercana con línea libre
 * (sin pathfinding), la bombea a su depósito interno gastando energía y la
 * empuja a los vecinos que tengan manejador de fluidos.
 */
public class BombaAguaBE extends ControladorBE
        implements GeoBlockEntity, MenuProvider, Mejorable, TierMaquina.ConTier, ConAcciones {
    /** FE por tick mientras bombea. */
    public static final int CONSUMO = 40;
    /** mB de agua por tick. */
    public static final int CAUDAL = 100;
    /** Capacidad interna de agua (mB). */
    public static final int CAPACIDAD_AGUA = 4000;
    /** Buffer interno de energía. */
    public static final int CAPACIDAD_ENERGIA = 10_000;

    /**
     * Index of the water tank inside tanques(); it is the only tank.
     */
    public static final int AGUA = 0;

    /** Alcance base de búsqueda (sin mejora de alcance). */
    public static final double RADIO = 8.0;
    /** Alcance con la mejora de alcance. */
    public static final double RADIO_AMPLIADO = 14.0;
    /** Altura máxima de la superficie del agua por encima del acople. */
    public static final double SUBIDA_MAXIMA = 2.0;
    /** Altura del arco, en bloques por encima de la superficie del agua. */
    private static final double ARCO = 0.35;
    /** Candidatas más cercanas a las que se comprueba la línea libre. */
    private static final int CANDIDATAS = 6;
    /** Re-búsqueda del depósito cada estos ticks si no hay conexión. */
    private static final int PERIODO_BUSQUEDA = 40;
    /** Revisión del objetivo cada estos ticks. */
    private static final int PERIODO_REVISION = 20;

    /** Offset local de la salida. */
    public static final float ACOPLE_Y = -0.6f, ACOPLE_Z = -12.6f;

    /**
     * Number of menu data slots; it must match the cases 0 to 9 handled in datos.get.
     */
    public static final int DATOS = 10;
    private static final com.velnevex.celestech.multibloque.Multibloque ESTRUCTURA =
            com.velnevex.celestech.multibloque.Multibloque.porCapas(new String[][]{{"M"}});
    /** Monitor inclinado, en coordenadas locales, sobre el cubo. */
    private static final com.velnevex.celestech.maquina.Monitor MONITOR =
            com.velnevex.celestech.maquina.Monitor.inclinado(-6f, 6f, 7.8f, 14.2f, -9.4f, 25f, 11f, -7.8f);

    /**
     * GeckoLib animation cache for this block entity; it is returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The energy transfer rate is a tenth of the buffer, and the store does not extract.
     * aplicarCapacidad resizes both values later.
     */
    private final com.velnevex.celestech.energia.AlmacenEnergia energia =
            new com.velnevex.celestech.energia.AlmacenEnergia(CAPACIDAD_ENERGIA, CAPACIDAD_ENERGIA / 10, 0, this::marcarSucio);

    /** 3 zócalos. Acepta velocidad, eficiencia, capacidad y alcance; al
     * instalar o quitar una se recalcula la capacidad. */
    public static final int ZOCALOS = 3;
    /**
     * Only these four upgrade types fit the slots. Any change to the slots updates the capacity
     * and resynchronises the client.
     */
    private final com.velnevex.celestech.mejoras.AlmacenMejoras mejoras =
            new com.velnevex.celestech.mejoras.AlmacenMejoras(ZOCALOS, t -> switch (t) {
                case VELOCIDAD, EFICIENCIA, CAPACIDAD, ALCANCE -> true;
                default -> false;
            }, () -> {
                setChanged();
                aplicarCapacidad();
                sincronizar();
            }).sinSobrecarga();

    @Override public com.velnevex.celestech.mejoras.AlmacenMejoras mejoras() { return mejoras; }
    /** Estado de la interfaz de la bomba (se sincroniza con la pantalla). */
    private final com.velnevex.celestech.maquina.os.EstadoOs estadoOs = new com.velnevex.celestech.maquina.os.EstadoOs();

    /** Kits de tier: al subir de nivel recalcula la capacidad y suena el montaje. */
    private final com.velnevex.celestech.maquina.TierMaquina kits = new com.velnevex.celestech.maquina.TierMaquina(() -> {
        // The buffer multiplier of the tier grows, so the energy capacity is recalculated before
        // the sound and the sync.
        aplicarCapacidad(); // el kit sube el búfer máximo
        float vol = 0.8f * estadoOs.escalaVolumen();
        // The pitch rises by 0.1 per kit level. At volume 0 no sound is played.
        if (level != null && vol > 0f) level.playSound(null, worldPosition,
                ModSonidos.COHETE_MONTAJE_TRAMO.get(),
                net.minecraft.sounds.SoundSource.BLOCKS, vol, 0.9f + 0.1f * kitsNivel());
        setChanged(); sincronizar();
    });
    @Override public com.velnevex.celestech.maquina.TierMaquina tierMaquina() { return kits; }
    private int kitsNivel() { return kits.nivel(); }
    @Override public int getTier() { return kits.nivel(); }

    /** Caudal efectivo (mB/tick): base × ritmo de las mejoras × ritmo del tier. */
    public int caudal() {
        // At least 1 mB per tick. For example, with a rate of 1.5 from the upgrades and 1.0 from
        // the tier, 100 × 1.5 = 150 mB per tick.
        return Math.max(1, (int) Math.round(CAUDAL * mejoras.efectos().ritmo() * kits.ritmo()));
    }
    /** Consumo efectivo (FE/tick): base ajustada por las mejoras × ritmo del tier. */
    public int consumo() {
        // At least 1 FE per tick, even if the upgrades push it lower.
        return Math.max(1, Math.round(mejoras.consumo(CONSUMO) * kits.ritmo()));
    }

    @Override public net.neoforged.neoforge.items.IItemHandler inventarioParaSoltar() { return mejoras; }
    @Override public int nivelMejora() { return kits.nivel(); }
    @Override public boolean mejoraPorEstructura() { return false; }
    @Override @Nullable public String subirNivelPropio(int nuevo) { return kits.mejorarCon(nuevo); }

    /**
     * (Re)aplica la capacidad y la transferencia de energía según las mejoras
     * y el búfer del tier.
     */
    private void aplicarCapacidad() {
        // Both values scale with the tier buffer. With buffer 2, the base capacity is 20,000 FE
        // and the base transfer is 2,000 FE per tick, before the capacity upgrades.
        energia.fijarCapacidad(mejoras.capacidad(CAPACIDAD_ENERGIA * kits.bufer()), mejoras.capacidad((CAPACIDAD_ENERGIA / 10) * kits.bufer()));
    }
    /**
     * Only water is accepted. The pump fills this tank directly; outside access goes through
     * Acceso.
     */
    private final FluidTank agua = new FluidTank(CAPACIDAD_AGUA, f -> f.is(Fluids.WATER));
    private final FluidTank[] tanques = {agua};
    private final IFluidHandler acceso = new Acceso();

    /** Lado servidor: 0=parada, 1=bombeando, 2=sin energía, 3=depósito lleno,
     * 7=sin agua, 9=apagada. Lo lee la animación. */
    private int estado = 0;
    /** Fuente de agua en reposo conectada (server). null si no hay depósito en rango. */
    @Nullable private BlockPos objetivo;
    /**
     * Game tick of the next allowed search. It is not saved, so after loading it is 0 and the
     * search runs on the first tick.
     */
    private long proximaBusqueda;
    /**
     * Starts at -1 so that the first tick normally sends a sync.
     */
    private int ultimoEnviado = -1;
    private final ContainerData datos = new ContainerData() {
        @Override public int get(int i) {
            return switch (i) {
                case 0 -> com.velnevex.celestech.maquina.DatosMenu.permil(energia.getEnergyStored(), energia.getMaxEnergyStored());
                case 1 -> estado;
                // The water amount is split into a low and a high part because a menu data slot
                // only carries 16 bits.
                case 2 -> com.velnevex.celestech.maquina.DatosMenu.bajo(agua.getFluidAmount());
                case 3 -> com.velnevex.celestech.maquina.DatosMenu.alto(agua.getFluidAmount());
                case 4 -> objetivo != null ? 1 : 0;
                // Distance in tenths of a block. For example, 5.34 blocks is sent as 53.
                case 5 -> objetivo != null ? (int) Math.round(distancia(objetivo) * 10) : 0;
                // Height difference offset by 64 so it stays non-negative. A value of 64 means the
                // same height as the pump, or no target.
                case 6 -> objetivo != null ? objetivo.getY() - worldPosition.getY() + 64 : 64;
                case 7 -> estadoOs.packEstado();
                // Stored energy is split into two parts, like the water.
                case 8 -> com.velnevex.celestech.maquina.DatosMenu.bajo(energia.getEnergyStored());
                case 9 -> com.velnevex.celestech.maquina.DatosMenu.alto(energia.getEnergyStored());
                default -> 0;
            };
        }
        // Read only: the client cannot write these values.
        @Override public void set(int i, int v) {}
        @Override public int getCount() { return DATOS; }
    };

    public BombaAguaBE(BlockPos pos, BlockState estadoBloque) {
        super(ModBlockEntities.BOMBA_AGUA.get(), pos, estadoBloque);
        // A single block with no structure to form, so it counts as formed from the start.
        formado = true; // pieza suelta, sin multibloque que montar
    }

    @Override protected com.velnevex.celestech.multibloque.Multibloque estructura() { return ESTRUCTURA; }

    @Override @Nullable public com.velnevex.celestech.maquina.Monitor monitor() { return MONITOR; }

    @Override public IEnergyStorage energia() { return energia; }
    @Override public IFluidHandler fluidos() { return acceso; }
    public FluidTank[] tanques() { return tanques; }
    public int estado() { return estado; }
    public com.velnevex.celestech.maquina.os.EstadoOs estadoOs() { return estadoOs; }
    public ContainerData datos() { return datos; }
    /** Depósito conectado (server). null = sin agua en rango. */
    @Nullable public BlockPos objetivo() { return objetivo; }
    /** ¿Hay agua conectada? */
    public boolean hayAgua() { return objetivo != null; }

    /** Nivel del depósito para las viñetas del monitor: 0=vacío, 1-4=cuartos ocupados. */
    public int nivelDeposito() {
        int a = agua.getFluidAmount();
        // Rounds up to quarters of CAPACIDAD_AGUA. 1 to 1000 mB gives 1, 1001 gives 2, and 4000
        // gives 4.
        return a <= 0 ? 0 : Math.min(4, 1 + (a * 4 - 1) / CAPACIDAD_AGUA);
    }

    // --- Geometría ------------------------------------------------------------

    /** Punto de acople de la salida, en coordenadas del mundo. */
    public Vec3 acople() { return acople(worldPosition, frente()); }
    /**
     * Punto de acople para una posición y orientación dadas.
     */
    public static Vec3 acople(BlockPos pos, Direction frente) {
        // 12.6 / 16 = 0.7875 blocks forward from the centre. The Y offset -0.0375 is -0.6 / 16.
        double d = 0.7875f; // -ACOPLE_Z / 16, calculado en float
        return new Vec3(pos.getX() + 0.5 + frente.getStepX() * d, pos.getY() + (-0.0375f), pos.getZ() + 0.5 + frente.getStepZ() * d);
    }

    /** Punto de la superficie del agua de una fuente. */
    public Vec3 superficie(BlockPos fuente) {
        // Without a level it uses a fixed height of 0.888 for the water surface.
        double altura = level != null ? level.getFluidState(fuente).getHeight(level, fuente) : 0.888;
        return new Vec3(fuente.getX() + 0.5, fuente.getY() + altura, fuente.getZ() + 0.5);
    }

    private double distancia(BlockPos fuente) { return acople().distanceTo(superficie(fuente)); }

    /** Fuente de agua en reposo (no corriente) en un chunk cargado. */
    private boolean esFuente(BlockPos pos) {
        if (level == null || !level.isLoaded(pos)) return false;
        FluidState f = level.getFluidState(pos);
        return f.isSource() && f.is(FluidTags.WATER);
    }

    /** ¿El canal al depósito alcanza? Sin pathfinding: dos tramos rectos por el arco. */
    private boolean alcanza(BlockPos fuente) {
        if (!esFuente(fuente)) return false;
        Vec3 desde = acople(), hasta = superficie(fuente);
        // Rejects sources beyond the radius, and surfaces more than SUBIDA_MAXIMA blocks above the
        // coupling point.
        if (desde.distanceTo(hasta) > radio() || hasta.y > desde.y + SUBIDA_MAXIMA) return false;
        // The channel runs from just above the outlet to a point ARCO above the surface, then
        // drops straight down to the surface.
        Vec3 salida = desde.add(0, 0.15, 0), arco = hasta.add(0, ARCO, 0);
        return libre(salida, arco, fuente) && libre(arco, hasta, fuente);
    }

    /** Radio de alcance; mayor con la mejora de alcance. */
    public double radio() { return mejoras.efectos().alcance() ? RADIO_AMPLIADO : RADIO; }

    /**
     * Only solid colliders block the line; fluids are ignored. Hitting the source itself or the
     * pump's own block still counts as clear.
     */
    private boolean libre(Vec3 de, Vec3 a, BlockPos fuente) {
        BlockHitResult impacto = level.clip(new ClipContext(de, a,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return impacto.getType() == HitResult.Type.MISS
                || impacto.getBlockPos().equals(fuente)
                || impacto.getBlockPos().equals(worldPosition);
    }

    /** Busca fuentes de agua bombeables alcanzables. null si no hay. */
    @Nullable BlockPos buscar() {
        Vec3 desde = acople();
        double radio = radio();
        // The scan reaches one block past the radius. Upwards it only covers 3 blocks, enough for
        // the SUBIDA_MAXIMA limit.
        int r = (int) Math.ceil(radio) + 1;
        BlockPos centro = BlockPos.containing(desde);
        List<BlockPos> candidatas = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(centro.offset(-r, -r, -r), centro.offset(r, 3, r))) {
            if (!esFuente(p)) continue;
            if (superficie(p).distanceTo(desde) <= radio) candidatas.add(p.immutable());
        }
        // Nearest first. Only the first CANDIDATAS get the line test, so a reachable source
        // further down the list is never picked.
        candidatas.sort(Comparator.comparingDouble(p -> superficie(p).distanceToSqr(desde)));
        for (int i = 0; i < Math.min(CANDIDATAS, candidatas.size()); i++) {
            if (alcanza(candidatas.get(i))) return candidatas.get(i);
        }
        return null;
    }

    /**
     * Marca el bloque del controlador como OCULTO si aún no lo está.
     */
    private void ocultarCubo() {
        BlockState s = getBlockState();
        // Flag 3 updates neighbours and clients. The block state is only written when the value
        // actually changes.
        if (s.hasProperty(BloqueMiembro.OCULTO) && !s.getValue(BloqueMiembro.OCULTO))
            level.setBlock(worldPosition, s.setValue(BloqueMiembro.OCULTO, true), 3);
    }

    @Override
    public void tickServidor() {
        super.tickServidor();
        if (level == null) return;
        ocultarCubo();
        long t = level.getGameTime();
        // Revisa periódicamente que el objetivo siga alcanzable.
        if (objetivo != null && (t % PERIODO_REVISION == 0) && !alcanza(objetivo)) objetivo = null;
        if (objetivo == null && t >= proximaBusqueda) {
            objetivo = buscar();
            proximaBusqueda = t + PERIODO_BUSQUEDA;
        }
        // Pushing out before pumping frees space in the tank for this tick's fill.
        empujar();
        int antes = estado;
        estado = trabajar();
        if (antes != estado) setChanged();
        // Solo re-sincroniza cuando cambia lo que se muestra en el cliente.
        int clave = estado | (nivelDeposito() << 4) | (energia.getEnergyStored() >= CONSUMO ? 0x100 : 0)
                | (objetivo != null ? 0x200 : 0);
        // The target's position is included so that switching to another source also triggers a
        // sync.
        int hash = clave * 31 + (objetivo != null ? objetivo.hashCode() : 0);
        if (hash != ultimoEnviado) {
            ultimoEnviado = hash;
            sincronizar();
        }
    }

    /** Un paso de bombeo por tick. Devuelve el estado. */
    private int trabajar() {
        // Checked before the power-off tests, so the pulse is watched even while the pump is off.
        if (level != null && estadoOs.vigilarPulso(level, worldPosition)) setChanged();
        if (estadoOs.apagada) return 9;                 // apagada
        if (level != null && estadoOs.parada(level, worldPosition)) return 0; // parada por el sistema
        if (objetivo == null) return 7;                       // sin agua conectada
        if (agua.getSpace() <= 0) return 3;                   // depósito lleno
        // Energy is spent before filling. Without enough energy, nothing is pumped this tick.
        if (!energia.consumir(consumo())) return 2;            // sin energía
        // Never fills beyond the free space, so the last tick before full uses less than the flow
        // rate.
        agua.fill(new FluidStack(Fluids.WATER, Math.min(caudal(), agua.getSpace())),
                IFluidHandler.FluidAction.EXECUTE);
        return 1;                                             // bombeando
    }

    /** Saca el agua por los 6 lados hacia cualquier bloque con fluid handler. */
    private void empujar() {
        if (agua.isEmpty()) return;
        // Each tick it pushes at most one flow rate's worth of water, shared among all neighbours.
        int restante = Math.min(caudal(), agua.getFluidAmount());
        // Rota la cara inicial cada tick para repartir entre vecinos.
        int inicio = (int) (level.getGameTime() % 6);
        for (int k = 0; k < 6 && restante > 0; k++) {
            Direction d = Direction.from3DDataValue((k + inicio) % 6);
            BlockPos vecino = worldPosition.relative(d);
            if (!level.isLoaded(vecino)) continue;
            // Each neighbour is asked for its capability on the face that points back at the pump.
            IFluidHandler manejador = level.getCapability(Capabilities.FluidHandler.BLOCK, vecino, d.getOpposite());
            if (manejador == null) continue;
            int metido = manejador.fill(new FluidStack(Fluids.WATER, restante), IFluidHandler.FluidAction.EXECUTE);
            if (metido > 0) {
                agua.drain(metido, IFluidHandler.FluidAction.EXECUTE);
                setChanged();
                restante -= metido;
            }
        }
    }

    /** Gancho de tick en cliente (por defecto no hace nada). */
    public static java.util.function.Consumer<BombaAguaBE> alTickEnCliente = b -> {};

    // --- Cliente: partículas ---------------------------------------------------

    @Override public void tickCliente() {
        if (level != null) alTickEnCliente.accept(this);
        // Only the synced state 1 (pumping) with a target shows particles.
        if (level == null || objetivo == null || estado != 1) return;
        RandomSource azar = level.random;
        // Roughly one tick in five, and only if a player is within 24 blocks.
        if (azar.nextInt(5) != 0) return;
        if (level.getNearestPlayer(worldPosition.getX(), worldPosition.getY(),
                worldPosition.getZ(), 24, false) == null) return;
        Vec3 s = superficie(objetivo);
        level.addParticle(ParticleTypes.BUBBLE,
                s.x + (azar.nextDouble() - 0.5) * 0.3, s.y - 0.1,
                s.z + (azar.nextDouble() - 0.5) * 0.3, 0, 0.04, 0);
        if (azar.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.SPLASH,
                    s.x + (azar.nextDouble() - 0.5) * 0.3, s.y + 0.02,
                    s.z + (azar.nextDouble() - 0.5) * 0.3, 0, 0.1, 0);
        }
    }

    // --- Menú ------------------------------------------------------------------

    @Override public Component getDisplayName() {
        return Component.translatable("block.celestech.water_pump");
    }

    @Nullable @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player jugador) {
        return new BombaAguaMenu(id, inv, this, datos);
    }

    // Clic derecho sin ítem: abre el menú de la app activa (mejoras o tier)
    // o, si no, la interfaz de la bomba.
    @Override protected void usarSinItem(Player jugador) {
        if (jugador instanceof net.minecraft.server.level.ServerPlayer sp) {
            if (estadoOs.osIniciado) {
                // Position of the menu on screen. The buffer writes position, then x, then y, and
                // the menus must read them back in that same order.
                final int ix = 69, iy = 176;
                if (estadoOs.appActivaId == 3) {
                    sp.openMenu(new SimpleMenuProvider((id, inv, jug) -> new MejorasMenu(id, inv, this, ix, iy),
                                    Component.translatable("gui.celestech.mejoras.titulo", getDisplayName())),
                            buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(ix); buf.writeInt(iy); });
                } else if (estadoOs.appActivaId == 4) {
                    sp.openMenu(new SimpleMenuProvider((id, inv, jug) -> new TierMenu(id, inv, this, ix, iy),
                                    Component.translatable("gui.celestech.tier.titulo", getDisplayName())),
                            buf -> { buf.writeBlockPos(worldPosition); buf.writeInt(ix); buf.writeInt(iy); });
                } else {
                    // With any other app active, the pump's own interface opens.
                    sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
                }
                return;
            }
            sp.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
            return;
        }
    }

    // --- Persistencia ----------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.saveAdditional(tag, registros);
        tag.put("energia", energia.serializeNBT(registros));
        tag.put("mejoras", mejoras.serializeNBT(registros));
        tag.put("deposito0", agua.writeToNBT(registros, new CompoundTag()));
        tag.putInt("estado", estado);
        if (objetivo != null) tag.putLong("objetivo", objetivo.asLong());
        kits.guardar(tag);
        estadoOs.guardar(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registros) {
        super.loadAdditional(tag, registros);
        // Tier and upgrades load first so the capacity is correct before reading the energy.
        // Otherwise stored energy above the base buffer would be cut off.
        kits.cargar(tag, level);
        if (tag.contains("mejoras")) mejoras.deserializeNBT(registros, tag.getCompound("mejoras"));
        aplicarCapacidad(); // con tier y mejoras ya cargados, antes de leer la energía
        if (tag.contains("energia")) energia.deserializeNBT(registros, tag.get("energia"));
        agua.readFromNBT(registros, tag.getCompound("deposito0"));
        estado = tag.getInt("estado");
        objetivo = tag.contains("objetivo") ? BlockPos.of(tag.getLong("objetivo")) : null;
        estadoOs.cargar(tag);
        // Forced back to true even if the parent class loaded something else.
        formado = true; // pieza suelta: siempre formada
    }

    /** Acciones de la interfaz de la bomba. */
    @Override public void accion(net.minecraft.server.level.ServerPlayer jugador, int accion, int valor) {
        // Saves and syncs only when the interface reports that the action changed something.
        if (jugador != null && estadoOs.manejarAccion(jugador, accion, valor)) { marcarSucio(); sincronizar(); }
    }

    // --- Animación -------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The animation is chosen from the synced state: a loop while pumping, and rest for any
        // other state.
        controllers.add(new AnimationController<>(this, "bomba", 5, state ->
                state.setAndContinue(RawAnimation.begin()
                        .thenLoop(estado == 1 ? "animation.bomba_agua.bombeando" : "animation.bomba_agua.reposo"))));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // --- Acceso por cara -------------------------------------------------------

    /** Acceso externo al depósito: solo permite sacar agua, no acepta llenado. */
    private final class Acceso implements IFluidHandler {
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int i) { return agua.getFluid(); }
        @Override public int getTankCapacity(int i) { return agua.getCapacity(); }
        @Override public boolean isFluidValid(int i, FluidStack f) { return false; } // no recibe agua
        @Override public int fill(FluidStack f, FluidAction accion) { return 0; }
        @Override public FluidStack drain(FluidStack f, FluidAction accion) {
            // Drains only if the requested fluid and components match the tank's contents;
            // otherwise returns empty.
            return FluidStack.isSameFluidSameComponents(agua.getFluid(), f)
                    ? agua.drain(f, accion) : FluidStack.EMPTY;
        }
        @Override public FluidStack drain(int cantidad, FluidAction accion) {
            return agua.isEmpty() ? FluidStack.EMPTY : agua.drain(cantidad, accion);
        }
    }
}
