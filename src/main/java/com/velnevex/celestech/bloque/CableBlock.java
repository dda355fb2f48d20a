/*
 * Records in the block state, for each of the six faces, whether it joins another cable, a block
 * exposing energy on the facing side, or nothing, plus a straight-run axis derived from those six
 * values. unir recomputes every face through conexion and then derives RECTO; the base class calls
 * it on placement, shape updates and neighbour changes, and rehacerRedes hands off to
 * CableBE.invalidarAlrededor. The wrench advances the CableBE mode of the clicked arm, then
 * modoCambiado reapplies unir so a QUITADO face reads NADA. getShape builds the hitbox from the
 * same face values through TuberiaBlock.forma.
 */
package com.velnevex.celestech.bloque;

import com.velnevex.celestech.item.LlaveInglesaItem;
import com.velnevex.celestech.item.Multimetro;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * Cable de energía: une sus caras con otros cables y con las máquinas que
 * tienen energía. La energía la mueve su {@link com.velnevex.celestech.energia.RedCables};
 * la llave inglesa cambia el {@link CableBE.Modo} de la cara pulsada.
 */
public class CableBlock extends BloqueConducto {

    /** Lo que hay al otro lado de una cara. */
    public enum Conexion implements StringRepresentable {
        /**
         * getSerializedName lowercases the constant name, and those names are the values stored in
         * block states, so renaming a constant changes what is saved.
         */
        NADA, CABLE, MAQUINA;

        /** ¿Da a una máquina (un extremo de la red)? */
        public boolean maquina() {
            return this == MAQUINA;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Tramo recto: NO si se dobla o se cruza, si no el eje (X, Y, Z en el orden de Direction.Axis). */
    public enum Recto implements StringRepresentable {
        /**
         * recto maps an axis to values()[ordinal + 1], so X, Y and Z must follow NO in the same
         * order as Direction.Axis.
         */
        NO, X, Y, Z;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** La conexión de cada cara. */
    public static final Map<Direction, EnumProperty<Conexion>> LADOS = new EnumMap<>(Direction.class);
    static {
        // Each property is named after its direction, giving one property per face.
        for (Direction d : Direction.values()) LADOS.put(d, EnumProperty.create(d.getName(), Conexion.class));
    }
    public static final EnumProperty<Recto> RECTO = EnumProperty.create("recto", Recto.class);

    private final int capacidad;

    public CableBlock(int capacidad, BlockBehaviour.Properties props) {
        super(props);
        this.capacidad = capacidad;
        // Default state: every face NADA and not straight; createBlockStateDefinition must
        // register all six face properties plus RECTO for these setValue calls to work.
        BlockState s = stateDefinition.any().setValue(RECTO, Recto.NO);
        for (Direction d : Direction.values()) s = s.setValue(LADOS.get(d), Conexion.NADA);
        registerDefaultState(s);
    }

    /** FE por tick que deja pasar esta pieza. */
    public int capacidad() {
        return capacidad;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        LADOS.values().forEach(b::add);
        b.add(RECTO);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBE(pos, state);
    }

    /** Qué une la cara d del cable en p: otro cable, una máquina con energía o nada. */
    public static Conexion conexion(LevelAccessor level, BlockPos p, Direction d) {
        // This cable's own face in QUITADO is checked first, so a removed face never joins
        // anything, not even a machine.
        if (level.getBlockEntity(p) instanceof CableBE be && be.modo(d) == CableBE.Modo.QUITADO) return Conexion.NADA;
        BlockPos v = p.relative(d);
        BlockState otro = level.getBlockState(v);
        if (otro.getBlock() instanceof CableBlock) {
            // A cable-to-cable join needs both sides: if the neighbour's opposite face is QUITADO
            // the link reads NADA here too, so both cables agree.
            return level.getBlockEntity(v) instanceof CableBE vb && vb.modo(d.getOpposite()) == CableBE.Modo.QUITADO
                    ? Conexion.NADA : Conexion.CABLE;
        }
        // The capability lookup needs a Level; with a plain LevelAccessor a non-cable neighbour
        // always reads NADA.
        if (level instanceof Level l && l.getCapability(Capabilities.EnergyStorage.BLOCK, v, d.getOpposite()) != null) {
            return Conexion.MAQUINA;
        }
        return Conexion.NADA;
    }

    @Override
    protected BlockState unir(BlockState s, LevelAccessor level, BlockPos p) {
        // Faces are written into s first because recto reads them back from s.
        for (Direction d : Direction.values()) s = s.setValue(LADOS.get(d), conexion(level, p, d));
        return s.setValue(RECTO, recto(s));
    }

    private static Recto recto(BlockState s) {
        // Example: only north and south joined. For X, north is joined but not on X, so it fails;
        // Y fails the same way; for Z every face's joined flag matches being on Z, giving
        // values()[2 + 1] = Z. A cable joined on a single face is never straight.
        for (Direction.Axis eje : Direction.Axis.values()) {
            boolean soloEste = true;
            for (Direction d : Direction.values()) {
                boolean unido = s.getValue(LADOS.get(d)) != Conexion.NADA;
                if (unido != (d.getAxis() == eje)) soloEste = false;
            }
            if (soloEste) return Recto.values()[eje.ordinal() + 1];
        }
        return Recto.NO;
    }

    @Override
    protected void rehacerRedes(Level level, BlockPos pos) {
        CableBE.invalidarAlrededor(level, pos);
    }

    /** La llave inglesa pasa la cara pulsada al siguiente modo. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack pila, BlockState s, Level level, BlockPos pos,
                                              Player jugador, InteractionHand mano, BlockHitResult golpe) {
        // Any other item, or a wrench in multimeter mode, falls through to the default
        // interaction.
        if (!(pila.getItem() instanceof LlaveInglesaItem) || Multimetro.activo(pila))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client only reports success; the mode change happens on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof CableBE be)) return ItemInteractionResult.FAIL;
        Direction d = TuberiaBlock.ladoPulsado(pos, golpe);
        // The ordinal + 1 modulo the number of modes wraps the last mode back to the first.
        CableBE.Modo modo = CableBE.Modo.values()[(be.modo(d).ordinal() + 1) % CableBE.Modo.values().length];
        be.setModo(d, modo);
        // modoCambiado writes the recomputed state and rebuilds the networks before the face and
        // its new mode are shown in the action bar.
        modoCambiado(s, level, pos);
        jugador.displayClientMessage(Component.literal(d.getName() + ": " + modo.nombre()), true);
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Indexed by get3DDataValue, the same index forma reads; cables use a core half-thickness
        // of 3 pixels.
        boolean[] unido = new boolean[6];
        for (Direction d : Direction.values()) unido[d.get3DDataValue()] = s.getValue(LADOS.get(d)) != Conexion.NADA;
        return TuberiaBlock.forma(3, unido);
    }
}
