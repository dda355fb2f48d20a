package com.velnevex.celestech.cliente.guia;

import com.velnevex.celestech.cliente.guia.wiki.Wiki;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Las teclas de la holotableta. Cuando apuntas algo y mantienes {@link #VER} (en pantallas) o
 * {@link #VER_MUNDO} (en el mundo), un anillo se va dibujando; cuando se cierra, se abre la
 * holotableta directamente en la página de ese objeto. Soltarla antes cancela.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class TeclaVer {

    /** La tecla en pantallas con objetos; por defecto W. */
    public static final KeyMapping VER = new KeyMapping("key.celestech.ver",
            KeyConflictContext.GUI, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W,
            "key.categories.celestech");

    /** La tecla en el mundo, sin pantalla abierta: el bloque apuntado o el objeto en la mano. Por defecto Y. */
    public static final KeyMapping VER_MUNDO = new KeyMapping("key.celestech.ver_mundo",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y,
            "key.categories.celestech");

    /** Lo que hay bajo el cursor en JEI, si hay alguno. */
    public static Supplier<ItemStack> objetoJei = () -> ItemStack.EMPTY;

    /** Cuánto hay que mantenerla para que abra. */
    private static final long MANTENER_MS = 450;

    private static final int NARANJA = 0xFFFF8A1F;
    private static final int AMBAR = 0xFFFFB35C;
    private static final int APAGADO = 0x55FFFFFF;

    /** Sobre qué se está manteniendo y desde cuándo, en reloj de pared. {@code null}: nada. */
    private static @Nullable String objetivo;
    private static long desde;

    private TeclaVer() {}

    @SubscribeEvent
    static void registrar(RegisterKeyMappingsEvent evento) {
        evento.register(VER);
        evento.register(VER_MUNDO);
    }

    /**
     * El anillo sobre los objetos de las pantallas: el cuadro bajo el cursor o, si no hay, lo que
     * JEI tiene apuntado. En la propia holotableta no se hace nada.
     */
    @SubscribeEvent
    static void enPantalla(ScreenEvent.Render.Post evento) {
        Screen pantalla = evento.getScreen();
        if (pantalla instanceof HolotabletaScreen) return;
        // Hay un campo de texto con foco: la tecla se usa para escribir, no para abrir páginas.
        if (pantalla.getFocused() instanceof EditBox caja && caja.isFocused()) {
            // Clearing here keeps a hold started before the text box took focus from carrying over
            // once focus leaves it.
            soltar();
            return;
        }

        // Primero el cuadro del inventario; y si no hay, lo que JEI tiene apuntado.
        ItemStack objeto = ItemStack.EMPTY;
        if (pantalla instanceof AbstractContainerScreen<?> contenedor) {
            Slot ranura = contenedor.getSlotUnderMouse();
            if (ranura != null && ranura.hasItem()) objeto = ranura.getItem();
        }
        if (objeto.isEmpty()) objeto = objetoJei.get();

        String pagina = pagina(objeto);
        // avanzar runs even when pagina is null so that pointing at nothing, or releasing the key,
        // clears the hold state; returning before it would leave a stale target and a later hold
        // could finish at once.
        float avance = avanzar(pagina, pulsada(VER));
        if (pagina == null) return;

        if (avance >= 1f) {
            abrir(pagina);
            return;
        }
        if (avance > 0f) {
            anillo(evento.getGuiGraphics(), Minecraft.getInstance().font,
                    evento.getMouseX() + 14, evento.getMouseY() - 6, avance, pagina);
        }
    }

    /** El anillo en el mundo: el bloque apuntado o el objeto que se tiene en la mano. */
    @SubscribeEvent
    static void enMundo(RenderGuiEvent.Post evento) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null || mc.level == null || mc.options.hideGui) {
            // Only with no screen open is the hold dropped; while a screen is open the screen
            // handler owns the state, and clearing here every frame would reset its hold.
            if (mc.screen == null) soltar();
            return;
        }

        // Apuntar manda sobre la mano.
        String pagina = null;
        // The aimed block wins over the held item; a block with no page falls back to the main
        // hand.
        if (mc.hitResult instanceof BlockHitResult golpe && golpe.getType() == HitResult.Type.BLOCK) {
            pagina = pagina(new ItemStack(
                    mc.level.getBlockState(golpe.getBlockPos()).getBlock().asItem()));
        }
        if (pagina == null) pagina = pagina(mc.player.getMainHandItem());

        float avance = avanzar(pagina, pulsada(VER_MUNDO));
        if (pagina == null) return;

        if (avance >= 1f) {
            abrir(pagina);
            return;
        }
        if (avance > 0f) {
            anillo(evento.getGuiGraphics(), mc.font,
                    evento.getGuiGraphics().guiWidth() / 2 + 14,
                    evento.getGuiGraphics().guiHeight() / 2 + 8, avance, pagina);
        }
    }

    /** En el tooltip se cuenta qué tecla usar; en la tableta, las teclas de recetas y usos de JEI. */
    @SubscribeEvent
    static void nota(ItemTooltipEvent evento) {
        Screen pantalla = Minecraft.getInstance().screen;
        if (pantalla == null) return;
        if (pantalla instanceof HolotabletaScreen) {
            if (AccesoJei.disponible) {
                evento.getToolTip().add(Component.translatable("tooltip.celestech.jei_ru",
                        AccesoJei.nombreRecetas(), AccesoJei.nombreUsos())
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
            return;
        }
        if (pagina(evento.getItemStack()) == null) return;
        evento.getToolTip().add(Component.translatable("tooltip.celestech.ver", VER.getTranslatedKeyMessage())
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    /** La página de la wiki para el objeto, o {@code null} si está vacío o no tiene. */
    private static @Nullable String pagina(ItemStack objeto) {
        if (objeto.isEmpty()) return null;
        Item item = objeto.getItem();
        // Empty or air stacks never have a page, and neither gets a hold or a tooltip note.
        return item == Items.AIR ? null : Wiki.paginaDe(item);
    }

    /**
     * Lleva la cuenta de sobre qué se está manteniendo y cuánto. Se reinicia al apuntar a otra
     * página, o al soltar la tecla.
     */
    private static float avanzar(@Nullable String pagina, boolean pulsada) {
        if (pagina == null || !pulsada) {
            soltar();
            return 0f;
        }
        long ahora = Util.getMillis();
        // Switching to another page restarts the timer, so the hold counts only while the same
        // page stays aimed at.
        if (!pagina.equals(objetivo)) {
            objetivo = pagina;
            desde = ahora;
        }
        // Progress is wall-clock time over MANTENER_MS, clamped to 0..1; for example 225 ms held
        // gives 0.5, and 450 ms or more gives 1, which opens the page.
        return Mth.clamp((ahora - desde) / (float) MANTENER_MS, 0f, 1f);
    }

    private static void soltar() {
        objetivo = null;
    }

    private static void abrir(String pagina) {
        // Cleared before the screen opens so the next frame does not start a new hold on the same
        // key.
        soltar();
        HolotabletaScreen tableta = HolotabletaScreen.enWiki(pagina);
        // La tableta ignora la tecla con la que se abrió mientras siga pulsada.
        for (KeyMapping tecla : new KeyMapping[] { VER, VER_MUNDO })
            if (tecla.getKey().getType() == InputConstants.Type.KEYSYM && pulsada(tecla))
                tableta.ignorarMientrasSeMantenga(tecla.getKey().getValue(), () -> pulsada(tecla));
        Minecraft.getInstance().setScreen(tableta);
    }

    private static boolean pulsada(KeyMapping tecla) {
        InputConstants.Key clave = tecla.getKey();
        long ventana = Minecraft.getInstance().getWindow().getWindow();
        return switch (clave.getType()) {
            // The key state is read straight from GLFW rather than from KeyMapping, so it stays
            // current while a screen is open and regardless of the binding's conflict context.
            case KEYSYM -> InputConstants.isKeyDown(ventana, clave.getValue());
            case MOUSE -> GLFW.glfwGetMouseButton(ventana, clave.getValue()) == GLFW.GLFW_PRESS;
            default -> false;
        };
    }

    private static void anillo(GuiGraphics graficos, Font font, int cx, int cy, float avance, String id) {
        Wiki.Pagina paginaWiki = Wiki.pagina(id);
        graficos.pose().pushPose();
        // Pushed to z 500 so the ring draws above the slot items and tooltips already drawn in the
        // screen.
        graficos.pose().translate(0f, 0f, 500f);

        // El anillo de puntos: se encienden según el avance, empezando arriba.
        final int segmentos = 40;
        final int radio = 9;
        graficos.fill(cx - radio - 3, cy - radio - 3, cx + radio + 3, cy + radio + 3, 0xB0101216);
        for (int i = 0; i < segmentos; i++) {
            double angulo = -Math.PI / 2 + 2 * Math.PI * i / segmentos;
            int x = cx + (int) Math.round(Math.cos(angulo) * radio);
            int y = cy + (int) Math.round(Math.sin(angulo) * radio);
            // Dot i is lit while i < avance·40; for example avance 0.25 lights dots 0 to 9, a
            // quarter of the ring clockwise from the top.
            graficos.fill(x - 1, y - 1, x + 1, y + 1, i < avance * segmentos ? NARANJA : APAGADO);
        }

        if (paginaWiki != null) {
            Component titulo = Component.literal(paginaWiki.titulo());
            int ancho = font.width(titulo);
            graficos.fill(cx - ancho / 2 - 3, cy + radio + 5, cx + ancho / 2 + 3, cy + radio + 17, 0xB0101216);
            graficos.drawString(font, titulo, cx - ancho / 2, cy + radio + 7, AMBAR, false);
        }

        graficos.pose().popPose();
    }
}
