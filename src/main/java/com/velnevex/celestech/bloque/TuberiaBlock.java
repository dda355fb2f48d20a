/*
 * Pipe block for either liquids or gases, storing per face whether it joins another pipe, a fluid
 * holder or nothing, plus a glass-window flag. unir recomputes faces through conexion on placement
 * and neighbour changes, and rehacerRedes delegates to TuberiaBE.invalidarAlrededor. Clicks are
 * resolved in a fixed order: the wrench first tries to remove the sorter, otherwise cycles the
 * clicked arm's CableBE.Modo; containment glass adds the window; a filled fluid container sets
 * that face's filter; an empty hand opens the sorter. ladoPulsado and forma share the arm
 * geometry, and alQuitar drops the sorter and glass while the block entity still exists.
 */
package com.velnevex.celestech.bloque;

import com.velnevex.celestech.item.LlaveInglesaItem;
import com.velnevex.celestech.item.Multimetro;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.transporte.ClasificadorItem;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Tubería de líquidos o de gases: une sus caras con otras tuberías y con lo que
 * guarda fluidos. El fluido lo mueve su {@link com.velnevex.celestech.fluidos.RedTuberias}.
 * La llave cambia el modo de una cara (o quita el clasificador del nudo), un
 * recipiente lleno fija el filtro de la cara, el vidrio de contención le pone
 * ventana y la mano vacía abre el clasificador.
 */
public class TuberiaBlock extends BloqueConducto {

    /** Lo que hay al otro lado de una cara (también en los tubos de objetos). */
    public enum Union implements StringRepresentable {
        /**
         * Serialized lowercase names are the values stored in block states.
         */
        NADA, TUBERIA, MAQUINA;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** La unión de cada cara. */
    public static final Map<Direction, EnumProperty<Union>> LADOS = new EnumMap<>(Direction.class);
    static {
        // One property per face, each named after its direction.
        for (Direction d : Direction.values()) LADOS.put(d, EnumProperty.create(d.getName(), Union.class));
    }
    /** Ventana de vidrio de contención. */
    public static final BooleanProperty CRISTAL = BooleanProperty.create("cristal");

    /**
     * mB per tick, reported by caudal().
     */
    private final int caudal;
    private final boolean aislada;
    /**
     * Chooses between gas and liquid pipes: it drives encaja checks elsewhere and the thinner
     * shape in getShape.
     */
    private final boolean gas;

    public TuberiaBlock(int caudal, boolean aislada, boolean gas, BlockBehaviour.Properties props) {
        super(props);
        this.caudal = caudal;
        this.aislada = aislada;
        this.gas = gas;
        // Default state: no window and every face NADA.
        BlockState s = stateDefinition.any().setValue(CRISTAL, false);
        for (Direction d : Direction.values()) s = s.setValue(LADOS.get(d), Union.NADA);
        registerDefaultState(s);
    }

    /** mB por tick que deja pasar esta pieza. */
    public int caudal() {
        return caudal;
    }

    /** ¿Lleva aislamiento (puede con los criogénicos)? */
    public boolean aislada() {
        return aislada;
    }

    public boolean esDeGas() {
        return gas;
    }

    /** ¿Cabe ese fluido en una tubería de gases (gas) o de líquidos? */
    public static boolean encaja(boolean gas, Fluid f) {
        // An empty fluid fits either kind; otherwise a fluid fits only when its lighter-than-air
        // flag equals gas, so a lighter-than-air fluid fits only gas pipes.
        return f == Fluids.EMPTY || f.getFluidType().isLighterThanAir() == gas;
    }

    /** El eje de un tramo recto (unido solo por dos caras opuestas), o null. */
    @Nullable
    public static Direction.Axis ejeRecto(BlockState s) {
        // Other blocks lack the LADOS properties and getValue would throw, so they return null up
        // front.
        if (!(s.getBlock() instanceof TuberiaBlock)) return null;
        for (Direction.Axis eje : Direction.Axis.values()) {
            boolean soloEste = true;
            for (Direction d : Direction.values()) {
                // Example: only east and west joined. Only for axis X does every face's joined
                // flag match being on X, so X is returned; a T junction or a lone arm gives null.
                if ((s.getValue(LADOS.get(d)) != Union.NADA) != (d.getAxis() == eje)) soloEste = false;
            }
            if (soloEste) return eje;
        }
        return null;
    }

    /** Qué une la cara d de la tubería en p: otra tubería, algo con fluidos o nada. */
    public static Union conexion(LevelAccessor level, BlockPos p, Direction d) {
        // The mode type is shared with cables; a QUITADO face never joins, whatever is beside it.
        if (level.getBlockEntity(p) instanceof TuberiaBE be && be.modo(d) == CableBE.Modo.QUITADO) return Union.NADA;
        BlockPos v = p.relative(d);
        if (level.getBlockState(v).getBlock() instanceof TuberiaBlock) {
            // Both pipes must leave their facing arms un-removed for the join to hold.
            return level.getBlockEntity(v) instanceof TuberiaBE vb && vb.modo(d.getOpposite()) == CableBE.Modo.QUITADO
                    ? Union.NADA : Union.TUBERIA;
        }
        // Without a Level no capability lookup is possible and a non-pipe neighbour reads NADA.
        if (level instanceof Level l && l.getCapability(Capabilities.FluidHandler.BLOCK, v, d.getOpposite()) != null) {
            return Union.MAQUINA;
        }
        return Union.NADA;
    }

    @Override
    protected BlockState unir(BlockState s, LevelAccessor level, BlockPos p) {
        // Unlike cables there is no straight property in the state; ejeRecto derives it from the
        // faces on demand.
        for (Direction d : Direction.values()) s = s.setValue(LADOS.get(d), conexion(level, p, d));
        return s;
    }

    /** La cara del brazo pulsado (la del golpe si cae en el nudo). */
    public static Direction ladoPulsado(BlockPos pos, BlockHitResult golpe) {
        // r is the hit point measured from the block centre, each component in the range -0.5 to
        // 0.5.
        Vec3 r = golpe.getLocation().subtract(Vec3.atCenterOf(pos));
        double ax = Math.abs(r.x), ay = Math.abs(r.y), az = Math.abs(r.z);
        double m = Math.max(ax, Math.max(ay, az));
        // Within 0.25 of the centre on every axis the hit lies on the core, so the face struck is
        // used instead of an arm.
        if (m < 0.25) return golpe.getDirection();
        // The largest component picks the arm, with ties going to x, then y. Example: r = (0.4,
        // 0.1, 0) gives m = 0.4 = ax, so EAST.
        if (m == ax) return r.x > 0 ? Direction.EAST : Direction.WEST;
        if (m == ay) return r.y > 0 ? Direction.UP : Direction.DOWN;
        return r.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** El nudo central de medio grosor g (en píxeles) más un brazo por cada cara unida. */
    public static VoxelShape forma(int g, boolean[] unido) {
        // Example with g = 4: a = 0.25, b = 0.75, a core from 0.25 to 0.75 on every axis.
        double a = (8 - g) / 16.0, b = (8 + g) / 16.0;
        VoxelShape forma = Shapes.box(a, a, a, b, b, b);
        for (Direction d : Direction.values()) {
            if (!unido[d.get3DDataValue()]) continue;
            // On an arm's own axis the box runs 0 to a for a negative step or b to 1 for a
            // positive one; the other axes stay a to b. For UP with g = 4: x 0.25–0.75, y 0.75–1,
            // z 0.25–0.75.
            double x0 = d.getStepX() < 0 ? 0 : d.getStepX() > 0 ? b : a;
            double x1 = d.getStepX() < 0 ? a : d.getStepX() > 0 ? 1 : b;
            double y0 = d.getStepY() < 0 ? 0 : d.getStepY() > 0 ? b : a;
            double y1 = d.getStepY() < 0 ? a : d.getStepY() > 0 ? 1 : b;
            double z0 = d.getStepZ() < 0 ? 0 : d.getStepZ() > 0 ? b : a;
            double z1 = d.getStepZ() < 0 ? a : d.getStepZ() > 0 ? 1 : b;
            forma = Shapes.or(forma, Shapes.box(x0, y0, z0, x1, y1, z1));
        }
        return forma;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        LADOS.values().forEach(b::add);
        b.add(CRISTAL);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TuberiaBE(pos, state);
    }

    @Override
    protected void rehacerRedes(Level level, BlockPos pos) {
        TuberiaBE.invalidarAlrededor(level, pos);
    }

    /** Al romperse suelta su clasificador y su ventana. */
    @Override
    protected void alQuitar(BlockState s, Level level, BlockPos pos) {
        // Runs before super.onRemove, so the block entity is still there to give up its sorter.
        ClasificadorItem.soltar(level, pos, level.getBlockEntity(pos));
        // Glass comes back only if a window was fitted.
        if (s.getValue(CRISTAL)) Block.popResource(level, pos, new ItemStack(ModItems.VIDRIO_CONTENCION.get()));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player jugador, BlockHitResult golpe) {
        // Opening the sorter succeeds on both sides; otherwise the click passes on.
        return ClasificadorItem.abrir(level, pos, jugador)
                ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack pila, BlockState s, Level level, BlockPos pos,
                                              Player jugador, InteractionHand mano, BlockHitResult golpe) {
        // Without its block entity the pipe has no modes or filters to change.
        if (!(level.getBlockEntity(pos) instanceof TuberiaBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        Direction d = ladoPulsado(pos, golpe);
        if (pila.getItem() instanceof LlaveInglesaItem && !Multimetro.activo(pila)) {
            // Removing the sorter is tried before the client check and ahead of mode cycling.
            if (ClasificadorItem.quitarConLlave(level, pos, jugador, golpe)) return ItemInteractionResult.SUCCESS;
            if (level.isClientSide) return ItemInteractionResult.SUCCESS;
            // Same wrap-around cycle as cables: the last mode goes back to the first.
            CableBE.Modo modo = CableBE.Modo.values()[(be.modo(d).ordinal() + 1) % CableBE.Modo.values().length];
            be.setModo(d, modo);
            modoCambiado(s, level, pos);
            jugador.displayClientMessage(Component.literal(d.getName() + ": " + modo.nombre()), true);
            return ItemInteractionResult.SUCCESS;
        }
        // Only a pipe without a window takes glass; one item is used unless the player builds
        // instantly.
        if (pila.is(ModItems.VIDRIO_CONTENCION.get()) && !s.getValue(CRISTAL)) {
            if (!level.isClientSide) {
                level.setBlock(pos, s.setValue(CRISTAL, true), Block.UPDATE_ALL);
                if (!jugador.getAbilities().instabuild) pila.shrink(1);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Any item holding a non-empty fluid sets the clicked face's filter to that fluid; the
        // item itself is not used up.
        var contenido = FluidUtil.getFluidContained(pila);
        if (contenido.isPresent() && !contenido.get().isEmpty()) {
            if (!level.isClientSide) be.setFiltro(d, contenido.get().getFluid());
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        boolean[] unido = new boolean[6];
        for (Direction d : Direction.values()) unido[d.get3DDataValue()] = s.getValue(LADOS.get(d)) != Union.NADA;
        // Gas pipes are drawn thinner, with a core half-thickness of 3 pixels instead of 4.
        return forma(gas ? 3 : 4, unido);
    }
}
