package com.velnevex.celestech.meteorito;

import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Composición de un meteorito concreto: qué bloques forman su núcleo y su capa secundaria,
 * qué icono lo representa y con qué frecuencia cae cada tipo.
 *
 * <p>Cada tipo tiene además:
 * <ul>
 *   <li>{@link #pesoAparicion} — con qué frecuencia <i>cae</i> cada tipo (selección aleatoria).</li>
 *   <li>{@link #tierMinimo} — el tier mínimo asociado al tipo.</li>
 * </ul>
 */
public enum TipoMeteorito {

    /**
     * Constructor arguments in order: id, opaque ARGB color, core block, secondary block, icon,
     * spawn weight, rarity, minimum tier. Block and item lookups are deferred through suppliers,
     * so the mod registries are only read when the getters are called.
     */
    HIERRO("hierro", 0xFFD4D8DE, () -> Blocks.RAW_IRON_BLOCK, () -> Blocks.IRON_ORE, () -> new ItemStack(Items.RAW_IRON), 26, Rareza.COMUN, 2),
    COBRE("cobre", 0xFFE07A48, () -> Blocks.RAW_COPPER_BLOCK, () -> Blocks.COPPER_ORE, () -> new ItemStack(Items.RAW_COPPER), 26, Rareza.COMUN, 1),
    ORO("oro", 0xFFFFD700, () -> Blocks.RAW_GOLD_BLOCK, () -> Blocks.GOLD_ORE, () -> new ItemStack(Items.RAW_GOLD), 8, Rareza.RARA, 3),
    PENTLANDITA("pentlandita", 0xFF7DA88D, ModBloques.MENA_PENTLANDITA::get, ModBloques.MENA_PENTLANDITA_PROFUNDA::get, () -> new ItemStack(ModItems.PENTLANDITA.get()), 12, Rareza.POCO_COMUN, 3),
    ESPODUMENA("espodumena", 0xFFB59BD6, ModBloques.MENA_ESPODUMENA::get, ModBloques.MENA_ESPODUMENA_PROFUNDA::get, () -> new ItemStack(ModItems.ESPODUMENA.get()), 7, Rareza.RARA, 4),
    POLVO_ESTELAR("polvo_estelar", 0xFF5CF2C8, ModBloques.CRISTAL_LUZ_ESTELAR::get, () -> Blocks.OBSIDIAN, () -> new ItemStack(ModItems.POLVO_ESTELAR.get()), 4, Rareza.EPICA, 4),
    CONDRITA("condrita", 0xFF9AA6B8, ModBloques.CONDRITA_CARBONACEA::get, () -> Blocks.TUFF, () -> new ItemStack(ModItems.GRANO_PRESOLAR.get()), 16, Rareza.POCO_COMUN, 1),
    CARBON("carbon", 0xFF7E8794, () -> Blocks.COAL_BLOCK, () -> Blocks.COAL_ORE, () -> new ItemStack(Items.COAL), 30, Rareza.COMUN, 1),
    REDSTONE("redstone", 0xFFFF4A3A, () -> Blocks.REDSTONE_BLOCK, () -> Blocks.REDSTONE_ORE, () -> new ItemStack(Items.REDSTONE), 14, Rareza.POCO_COMUN, 2),
    LAPISLAZULI("lapislazuli", 0xFF3F6BFF, () -> Blocks.LAPIS_BLOCK, () -> Blocks.LAPIS_ORE, () -> new ItemStack(Items.LAPIS_LAZULI), 12, Rareza.POCO_COMUN, 2),
    ILMENITA("ilmenita", 0xFFA8947C, ModBloques.MENA_ILMENITA::get, ModBloques.MENA_ILMENITA_PROFUNDA::get, () -> new ItemStack(ModItems.ILMENITA.get()), 12, Rareza.POCO_COMUN, 2),
    DIAMANTE("diamante", 0xFF9CE8FF, () -> Blocks.DIAMOND_ORE, () -> Blocks.DEEPSLATE_DIAMOND_ORE, () -> new ItemStack(Items.DIAMOND), 2, Rareza.LEGENDARIA, 5);

    /**
     * Rareza del tipo, con su color y su clave de traducción.
     */
    public enum Rareza {
        COMUN("comun", 0xFFC4CBD6),
        POCO_COMUN("poco_comun", 0xFF6FD08C),
        RARA("rara", 0xFF5AA8FF),
        EPICA("epica", 0xFFC080FF),
        LEGENDARIA("legendaria", 0xFFFFB040);

        private final String id;
        private final int color;

        Rareza(String id, int color) {
            this.id = id;
            this.color = color;
        }

        public int color() {
            return this.color;
        }

        public String clave() {
            return "meteorito.celestech.rareza." + this.id;
        }

        public Component componente() {
            // The alpha byte is dropped so only the RGB part reaches the text color; for example
            // 0xFFFFB040 becomes 0xFFB040.
            return Component.translatable(clave()).withColor(this.color & 0xFFFFFF);
        }
    }

    /** Identificador estable y color representativo. */
    private final String id;
    private final int color;
    private final Supplier<Block> bloqueNucleo;
    private final Supplier<Block> bloqueSecundario;
    private final Supplier<ItemStack> icono;
    private final int pesoAparicion;
    private final Rareza rareza;
    /** Tier mínimo asociado a este tipo. */
    private final int tierMinimo;

    TipoMeteorito(String id, int color, Supplier<Block> nucleo, Supplier<Block> secundario,
                  Supplier<ItemStack> icono, int pesoAparicion, Rareza rareza, int tierMinimo) {
        this.id = id;
        this.color = color;
        this.bloqueNucleo = nucleo;
        this.bloqueSecundario = secundario;
        this.icono = icono;
        this.pesoAparicion = pesoAparicion;
        this.rareza = rareza;
        this.tierMinimo = tierMinimo;
    }

    /**
     * Densidad del material (g/cm³), usada para estimar la masa del bólido.
     */
    public float densidad() {
        // The switch has no default branch, so a new constant must get a case here or this method
        // will not compile.
        return switch (this) {
            case HIERRO -> 7.8f;
            case COBRE -> 5.4f;
            case ORO -> 6.4f;
            case PENTLANDITA -> 4.7f;
            case ESPODUMENA -> 3.2f;
            case POLVO_ESTELAR -> 2.9f;
            case CONDRITA -> 2.2f;
            case CARBON -> 1.4f;
            case REDSTONE -> 3.6f;
            case LAPISLAZULI -> 2.8f;
            case ILMENITA -> 4.7f;
            case DIAMANTE -> 3.5f;
        };
    }

    public String id() {
        return this.id;
    }

    public String clave() {
        return "meteorito.celestech.tipo." + this.id;
    }

    /**
     * Nombre traducido del tipo como {@code String}.
     */
    public String nombre() {
        // Resolves the translation at call time, so the text follows whatever language is active.
        return componente().getString();
    }

    public int color() {
        return this.color;
    }

    public Rareza rareza() {
        return this.rareza;
    }

    /**
     * Tier mínimo asociado a este tipo.
     */
    public int tierMinimo() {
        return this.tierMinimo;
    }

    public Block bloqueNucleo() {
        return this.bloqueNucleo.get();
    }

    public Block bloqueSecundario() {
        return this.bloqueSecundario.get();
    }

    public ItemStack icono() {
        return this.icono.get();
    }

    /**
     * Capacidad del núcleo en celdas: 18, salvo POLVO_ESTELAR, que tiene 9.
     */
    public int celdasNucleo() {
        // Changing these capacities also changes celdasBrutas and porcentajeNucleo, which derive
        // from this value.
        return this == POLVO_ESTELAR ? 9 : 18;
    }

    /**
     * Celdas con mena: ~72 % de {@link #celdasNucleo()}, redondeado.
     */
    public int celdasBrutas() {
        // For 18 cells, 18 × 0.72 = 12.96, which rounds to 13. For 9 cells, 6.48 rounds to 6.
        return Math.round(celdasNucleo() * 0.72f);
    }

    /**
     * Porcentaje entero de celdas con mena respecto a la capacidad del núcleo.
     */
    public int porcentajeNucleo() {
        // The result is not exactly 72 because of integer rounding: 13/18 gives 72, but 6/9 gives
        // 67.
        return Math.round(100f * celdasBrutas() / celdasNucleo());
    }

    /**
     * Peso de aparición relativo de cada tipo: más alto, más frecuente.
     */
    public int pesoAparicion() {
        return this.pesoAparicion;
    }

    public Component componente() {
        // Unlike Rareza.componente, the full ARGB value is passed through here without masking.
        return Component.translatable(clave()).withColor(this.color);
    }

    /**
     * Matching ignores case. An id that is unknown, or null, falls back to HIERRO instead of
     * returning null.
     */
    public static TipoMeteorito porId(String idTipo) {
        for (TipoMeteorito tipo : values()) {
            if (tipo.id.equalsIgnoreCase(idTipo)) {
                return tipo;
            }
        }
        return HIERRO;
    }

    /**
     * Elige un tipo al azar, ponderado por {@link #pesoAparicion}.
     */
    public static TipoMeteorito aleatorio(Random rnd) {
        // The weights currently add up to 169. Every weight must stay positive, because a total of
        // zero would make nextInt throw.
        int total = 0;
        for (TipoMeteorito t : values()) {
            total += t.pesoAparicion;
        }
        int r = rnd.nextInt(total);
        int acum = 0;
        for (TipoMeteorito t : values()) {
            acum += t.pesoAparicion;
            // Each type owns a half-open slice [previous sum, sum). With the current order, r
            // values 0 to 25 select HIERRO and 26 to 51 select COBRE.
            if (r < acum) {
                return t;
            }
        }
        // This line can only be reached if the weights were to change between the two loops; it is
        // a compile-time fallback.
        return HIERRO;
    }
}
