/*
 * Starts a client host with JEI and Jade loaded and checks what the mod registers with each. For
 * JEI it reads the runtime held by Visores.actual(): categories, recipes and catalysts, info
 * pages, subtype ids and hidden ingredients. It also checks the guide's recipe and use keys, which
 * follow JEI's bindings, the view key's reading of the hovered ingredient, and the fabricator
 * screen's area and hovered stack. For Jade it builds tooltips for hit results: a cable network's
 * energy line, a tank's fluid line, a formed shipyard that names itself from any of its blocks
 * with no storage lines, and entities hidden while the visor's data view is on.
 */
package com.velnevex.celestech.visores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import anfitrion.Visores;
import com.mojang.blaze3d.platform.InputConstants;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.cliente.fabricador.FabricadorScreen;
import com.velnevex.celestech.cliente.guia.AccesoJei;
import com.velnevex.celestech.cliente.guia.TeclaVer;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.criogenia.RecetasGases;
import com.velnevex.celestech.energia.EnergiaItem;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.integracion.CategoriaFundicion;
import com.velnevex.celestech.integracion.CategoriaPanel;
import com.velnevex.celestech.integracion.PluginJei;
import com.velnevex.celestech.item.NucleoNebulosaItem;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.multibloque.BloqueFantasma;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModRecetas;
import java.util.Arrays;
import java.util.List;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import snownee.jade.api.ITooltip;
import snownee.jade.api.JadeIds;
import snownee.jade.api.ui.IBoxElement;

/** JEI and Jade loaded, in the client. */
class JeiJadeTest {
    static {
        // Set before the host starts, so these mods load and the client side runs.
        System.setProperty("anfitrion.mods", "jei,jade");
        System.setProperty("anfitrion.cliente", "true");
    }

    /**
     * Started once for the class; all tests share its world and client.
     */
    private static final Anfitrion a = Anfitrion.arrancar();

    @Test
    void jeiMuestraLasCategoriasRecetasCatalizadoresFichasSubtiposOcultosYLosEnlacesDeLaGuia() {
        IJeiRuntime r = Visores.actual().jei;
        // 17 categories, each with its recipes and its machines as catalysts.
        assertEquals(17, r.categorias.categories.size());
        // Equal key sets mean every category has recipes and catalysts, and nothing is registered
        // under a type that has no category.
        assertEquals(r.categorias.categories.keySet(), r.recetas.recipes.keySet());
        assertEquals(r.categorias.categories.keySet(), r.catalizadores.catalysts.keySet());
        // An empty list fails with its category's type in the message.
        r.recetas.recipes.forEach((t, l) -> assertFalse(l.isEmpty(), t.toString()));
        // The foundry's are the recipes of data/ the recipe manager read.
        assertEquals(a.servidor().getRecipeManager().getAllRecipesFor(ModRecetas.FUNDICION.get()).stream()
                .map(RecipeHolder::value).toList(), r.recetas.recipes.get(CategoriaFundicion.TIPO));
        // Ties the test to the seven foundry recipes in the data files.
        assertEquals(7, r.recetas.recipes.get(CategoriaFundicion.TIPO).size());
        // The foundry core item must be among the foundry category's catalysts.
        assertTrue(r.catalizadores.catalysts.get(CategoriaFundicion.TIPO).stream()
                .anyMatch(s -> s.is(ModBloques.NUCLEO_FUNDICION.get().asItem())));
        // Info pages: 11 of items, 1 of a fluid.
        assertEquals(12, r.recetas.info.size());
        assertEquals(1, r.recetas.info.stream().filter(i -> i.type() == NeoForgeTypes.FLUID_STACK).count());
        // Subtypes: by astro, and rocket parts by rocket and part.
        ItemStack enana = NucleoNebulosaItem.de(ModItems.NUCLEO_NEBULOSA.get(), TipoAstro.ENANA_ROJA);
        ItemStack pulsar = NucleoNebulosaItem.de(ModItems.NUCLEO_NEBULOSA.get(), TipoAstro.PULSAR);
        // Cores with different astros must give distinct subtype ids, so JEI lists them as
        // separate entries.
        assertNotEquals(r.subtipos.subtipo(enana, UidContext.Ingredient), r.subtipos.subtipo(pulsar, UidContext.Ingredient));
        assertNotEquals(r.subtipos.subtipo(ParteCoheteItem.minero(0), UidContext.Ingredient),
                r.subtipos.subtipo(ParteCoheteItem.minero(1), UidContext.Ingredient));
        // Hidden: every implant table but the first, and the cores no condenser recipe gives.
        var lista = r.getIngredientManager().getAllIngredients(VanillaTypes.ITEM_STACK);
        assertTrue(lista.stream().anyMatch(s -> s.is(ModBloques.MESAS_IMPLANTES.get(0).get().asItem())));
        assertFalse(lista.stream().anyMatch(s -> s.is(ModBloques.MESAS_IMPLANTES.get(1).get().asItem())));
        // Compares item and components, so only the quasar variant of the core counts, not the
        // core item as a whole.
        assertTrue(r.getIngredientManager().quitados.stream().anyMatch(o -> o instanceof ItemStack s
                && ItemStack.isSameItemSameComponents(s, NucleoNebulosaItem.de(ModItems.NUCLEO_NEBULOSA.get(), TipoAstro.CUASAR))));
        assertFalse(r.getIngredientManager().quitados.stream().anyMatch(o -> o instanceof ItemStack s
                && ItemStack.isSameItemSameComponents(s, pulsar)));

        // The guide's R and U keys open JEI on the recipes or the uses of what is under the mouse.
        assertTrue(AccesoJei.disponible);
        IRecipesGui gui = r.getRecipesGui();
        ItemStack ilmenita = new ItemStack(ModItems.ILMENITA.get());
        // R with ilmenite opens a focus with the OUTPUT role, the recipes that make it.
        assertTrue(AccesoJei.pulsar(GLFW.GLFW_KEY_R, 0, ilmenita, FluidStack.EMPTY));
        IFocus<?> f = assertInstanceOf(IFocus.class, gui.ultimo);
        assertEquals(RecipeIngredientRole.OUTPUT, f.getRole());
        assertTrue(ItemStack.matches(ilmenita, (ItemStack) f.getTypedValue().getIngredient()));
        // U with no item and a water stack uses the fluid and opens an INPUT focus, the recipes
        // that use it.
        assertTrue(AccesoJei.pulsar(GLFW.GLFW_KEY_U, 0, ItemStack.EMPTY, new FluidStack(Fluids.WATER, 1000)));
        f = assertInstanceOf(IFocus.class, gui.ultimo);
        assertEquals(RecipeIngredientRole.INPUT, f.getRole());
        assertEquals(NeoForgeTypes.FLUID_STACK, f.getTypedValue().getType());
        // A key bound to neither action returns false.
        assertFalse(AccesoJei.pulsar(GLFW.GLFW_KEY_A, 0, ilmenita, FluidStack.EMPTY));
        // They follow JEI's key mappings: rebound to Y, R no longer opens anything.
        Arrays.stream(Minecraft.getInstance().options.keyMappings).filter(k -> k.getName().equals("key.jei.showRecipe"))
                .findFirst().orElseThrow().setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_Y));
        assertFalse(AccesoJei.pulsar(GLFW.GLFW_KEY_R, 0, ilmenita, FluidStack.EMPTY));
        // Clears the last opened view, so the next assertion sees only what Y opens.
        gui.ultimo = null;
        assertTrue(AccesoJei.pulsar(GLFW.GLFW_KEY_Y, 0, ilmenita, FluidStack.EMPTY));
        assertEquals(RecipeIngredientRole.OUTPUT, assertInstanceOf(IFocus.class, gui.ultimo).getRole());
        // The view key reads what JEI has under the mouse; a gas recipe opens in its category.
        r.getIngredientListOverlay().bajoRaton = ilmenita;
        assertTrue(ItemStack.matches(ilmenita, TeclaVer.objetoJei.get()));
        // Keeps this exact recipe object, so recetas() can be compared with List.of(licuado).
        RecetasGases.Receta licuado = RecetasGases.LICUADOS.get(0).vista();
        PluginJei.mostrarRecetaGases("licuado", licuado);
        var recetas = assertInstanceOf(IRecipesGui.Recetas.class, gui.ultimo);
        // The recipes open in the gas panel category for the same name, "licuado".
        assertEquals(CategoriaPanel.tipoGases("licuado"), recetas.categoria().getRecipeType());
        assertEquals(List.of(licuado), recetas.recetas());
    }

    @Test
    void jeiTomaElAreaRealDeLasPantallasFinasYElObjetoBajoElRatonDelFabricador() {
        FabricadorScreen s = PantallaFabricador.abrir(a, new BlockPos(380, 80, 380));
        var gui = Visores.actual().jei.pantallas;
        // The first extra area JEI receives for the screen must match its real area, compared
        // value by value.
        Rect2i area = gui.areasExtra(s).get(0), real = s.areaReal();
        assertEquals(List.of(real.getX(), real.getY(), real.getWidth(), real.getHeight()),
                List.of(area.getX(), area.getY(), area.getWidth(), area.getHeight()));
        // A point that lies over one of the screen's item zones.
        double[] p = PantallaFabricador.puntoConZona(s);
        var ing = gui.ingredienteBajo(s, p[0], p[1]).orElseThrow();
        // The ingredient JEI finds at that point is the stack of the screen's own zone there.
        assertTrue(ItemStack.matches(s.zonaBajo(p[0], p[1]).stack(), (ItemStack) ing.getTypedIngredient().getIngredient()));
        // Ten pixels above and left of the real area, JEI finds no ingredient.
        assertTrue(gui.ingredienteBajo(s, real.getX() - 10, real.getY() - 10).isEmpty());
    }

    /**
     * Uses the stack as the player, on the top face at the centre of pos; the stack is put in hand
     * first, then used through the server's game mode.
     */
    static void usar(ItemStack pila, BlockPos pos) {
        var j = a.jugador();
        j.setItemInHand(InteractionHand.MAIN_HAND, pila);
        j.gameMode.useItemOn(j, a.nivel(), pila, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Jade's tooltip box for a look at the centre of the block's north face.
     */
    static IBoxElement mirar(BlockPos pos) {
        return Visores.actual().jade(new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    /**
     * The tag of each tooltip line, in order.
     */
    static List<ResourceLocation> etiquetas(IBoxElement caja) {
        return caja.getTooltip().lines().stream().map(ITooltip.Linea::tag).toList();
    }

    /**
     * Text of the line tagged object_name; throws if there is none.
     */
    static String nombre(IBoxElement caja) {
        return caja.getTooltip().lines().stream().filter(l -> l.tag().getPath().equals("object_name"))
                .findFirst().orElseThrow().text().getString();
    }

    @Test
    void jadeMuestraLaRedDelCableElControladorSinAlmacenesYCallaConElVisorDeDatos() {
        ServerLevel n = a.nivel();
        // A cable network fed by a source: Jade shows its stored energy against its capacity.
        BlockPos f = new BlockPos(300, 80, 300);
        // A creative source at f, then three copper cables at one to three blocks east of it.
        usar(new ItemStack(ModBloques.FUENTE_CREATIVA.get()), f);
        for (int i = 1; i <= 3; i++) usar(new ItemStack(ModBloques.CABLE_COBRE.get()), f.offset(i, 0, 0));
        // Gives the network time to form and take in energy.
        a.tick(20);
        var red = ((CableBE) n.getBlockEntity(f.offset(2, 0, 0))).red();
        var energia = mirar(f.offset(2, 0, 0)).getTooltip().lines().stream()
                .filter(l -> l.tag().equals(ResourceLocation.fromNamespaceAndPath("celestech", "cable_energy"))).toList();
        assertEquals(1, energia.size());
        // Splits the line on spaces; words 0 and 2 are read as stored energy and capacity.
        String[] v = energia.get(0).text().getString().split(" ");
        assertEquals(red.capacidad(), Long.parseLong(v[2]));
        // Stored energy must be above zero and no more than the capacity.
        assertTrue(Long.parseLong(v[0]) > 0 && Long.parseLong(v[0]) <= red.capacidad(), energia.get(0).text().getString());

        // A tank keeps Jade's fluid line; the shipyard, its walls and its ghosts show the shipyard without them.
        BlockPos t = new BlockPos(320, 80, 300);
        usar(new ItemStack(ModBloques.TANQUES.get(0).get()), t);
        assertTrue(etiquetas(mirar(t)).contains(JadeIds.UNIVERSAL_FLUID_STORAGE));
        BlockPos c = new BlockPos(340, 80, 340);
        // Assembled directly at c, facing north, from the shipyard blueprint.
        ControladorBE astillero = ComandoConstruir.montar(n, c, Direction.NORTH, Plano.porId("astillero_cohetes"), 1);
        // Gives the structure time to form.
        a.tick(200);
        assertTrue(astillero.isFormado());
        // (it does hold items and fluids: Jade's storage lines would show)
        assertNotNull(n.getCapability(Capabilities.ItemHandler.BLOCK, c, null));
        assertNotNull(n.getCapability(Capabilities.FluidHandler.BLOCK, c, null));
        String suNombre = n.getBlockState(c).getBlock().getName().getString();
        BlockPos pared = astillero.paredes().get(0);
        // Searches the box from -8 to 8 east, -2 to 8 up and -8 to 8 south of the controller for
        // the first ghost block; immutable() is needed because betweenClosed reuses one mutable
        // position.
        BlockPos fantasma = java.util.stream.StreamSupport.stream(BlockPos.betweenClosed(c.offset(-8, -2, -8), c.offset(8, 8, 8)).spliterator(), false)
                .filter(p -> n.getBlockState(p).getBlock() instanceof BloqueFantasma).findFirst().orElseThrow().immutable();
        // The controller, a wall and a ghost must each show the shipyard's name and neither
        // storage line.
        for (BlockPos p : List.of(c, pared, fantasma)) {
            IBoxElement caja = mirar(p);
            assertEquals(suNombre, nombre(caja), p.toString());
            assertFalse(etiquetas(caja).contains(JadeIds.UNIVERSAL_ITEM_STORAGE), p.toString());
            assertFalse(etiquetas(caja).contains(JadeIds.UNIVERSAL_FLUID_STORAGE), p.toString());
        }
        // The wall block's own name differs, so the name shown for it does not come from the wall.
        assertNotEquals(suNombre, n.getBlockState(pared).getBlock().getName().getString());

        // Entities: shown, until the neural visor's data view is on (worn, switched on, charged).
        HitResult entidad = new EntityHitResult(a.jugador());
        // A non-null box means Jade shows the entity.
        assertNotNull(Visores.actual().jade(entidad));
        ItemStack visor = new ItemStack(ModItems.GAFAS_ESTELARES.get());
        // Charged and worn, the data view is on and Jade shows nothing for the entity.
        EnergiaItem.fijar(visor, 1000);
        Minecraft.getInstance().player.setItemSlot(EquipmentSlot.HEAD, visor);
        assertNull(Visores.actual().jade(entidad));
        // With no energy the data view is off and the entity's box comes back.
        EnergiaItem.fijar(visor, 0);
        assertNotNull(Visores.actual().jade(entidad));
    }

}
