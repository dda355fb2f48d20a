// Stand-in for Minecraft's BlockState (the game cannot be had here): one combination of a block's property values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** {Name: block id, Properties: {name: value}}; unknown properties or values are left at the default. */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name").forGetter(BlockState::getBlock),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::comoTexto)
    ).apply(i, BlockState::deTexto));

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() { return this; }

    private Map<String, String> comoTexto() {
        Map<String, String> m = new LinkedHashMap<>();
        getValues().forEach((p, v) -> m.put(p.getName(), nombre(p, v)));
        return m;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nombre(Property p, Comparable v) { return p.getName(v); }

    private static BlockState deTexto(Block block, Map<String, String> props) {
        BlockState s = block.defaultBlockState();
        for (Map.Entry<String, String> e : props.entrySet()) {
            Property<?> p = block.getStateDefinition().getProperty(e.getKey());
            if (p != null) s = poner(s, p, e.getValue());
        }
        return s;
    }

    private static <T extends Comparable<T>> BlockState poner(BlockState s, Property<T> p, String valor) {
        return p.getValue(valor).map(v -> s.setValue(p, v)).orElse(s);
    }
}
