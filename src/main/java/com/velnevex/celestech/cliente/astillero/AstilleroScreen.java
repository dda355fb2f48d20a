package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.AstilleroMenu;
import com.velnevex.celestech.astillero.FaseEntrega;
import com.velnevex.celestech.astillero.FaseFabricacion;
import com.velnevex.celestech.astillero.GeometriaAstillero;
import com.velnevex.celestech.astillero.GuionFabricacion;
import com.velnevex.celestech.astillero.RecetaAstillero;
import com.velnevex.celestech.cliente.comun.BotonFino;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.EntradaDePantalla;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.PantallaFina;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.mejoras.BotonCandado;
import com.velnevex.celestech.cliente.mejoras.BotonMejoras;
import com.velnevex.celestech.cohete.TipoCohete;
import com.velnevex.celestech.cohete.TiposCohete;
import com.velnevex.celestech.item.ParteCoheteItem;
import com.velnevex.celestech.maquina.Materiales;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Pantalla del astillero: elegir cohete y parte, ver los materiales de la
 * receta y seguir la fabricación en vivo.
 * <p>
 * La misma pantalla se puede dibujar dentro de un monitor, sin el inventario.
 *
 * @see PantallaEnMonitor
 */
public class AstilleroScreen extends PantallaFina<AstilleroMenu> implements PantallaEnMonitor {
    /** Tamaño de la pantalla. */
    public static final int ANCHO = 300;
    public static final int ALTO = 289;

    // Columnas del panel, en coordenadas finas (el doble que las de la GUI).
    private static final int Y0 = 40, Y1 = 258;
    private static final int IZ0 = 10, IZ1 = 198;
    private static final int CE0 = 200, CE1 = 402;
    private static final int DE0 = 404, DE1 = 592;

    // Selección de tipo de cohete.
    private static final int FILA_COHETE_Y = 60;
    private static final int PASO_COHETE = 26;
    private static final int MAX_COHETES = 3;
    // Selección de parte del cohete elegido (con desplazamiento).
    private static final int FILA_PARTE_Y = 154;
    private static final int PASO_PARTE = 24;
    private static final int MAX_PARTES = 4;
    private static final int ALTO_FILA = 22;
    // Cuadrícula de materiales.
    private static final int GRID_X = 210;
    private static final int GRID_Y = 66;
    private static final int CELDA_W = 62;
    private static final int CELDA_H = 54;
    private static final int GRID_PASO_X = 64;
    private static final int GRID_PASO_Y = 56;
    private static final int GRID_COLS = 3;
    private static final int MAX_CELDAS = 9;

    private static final int CIAN = -8399105;
    private static final int ELECTRICO = -11716;

    /** Primera parte visible en la lista de partes. */
    private int desplazamiento;
    private float parcial;
    private BotonFino fabricar;
    private BotonFino cancelar;
    private BotonFino menos;
    private BotonFino mas;
    private BotonFino rellenar;
    // La nota se dibuja al final, por encima del holograma y de la lista.
    private final List<String> notaLineas = new ArrayList<>();
    private final List<Integer> notaColores = new ArrayList<>();

    /** Uso normal: como interfaz del astillero. */
    public AstilleroScreen(AstilleroMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo, ANCHO, ALTO);
    }

    /**
     * Uso como monitor: la misma pantalla, armada sobre el astillero dado.
     */
    public static AstilleroScreen enMonitor(AstilleroBE astillero) {
        Minecraft mc = Minecraft.getInstance();
        Inventory inv = mc.player.getInventory();
        AstilleroScreen s = new AstilleroScreen(
                new AstilleroMenu(0, inv, astillero, astillero.datos()), inv, astillero.getDisplayName());
        // Calls init directly because there is no screen stack to do it. Without it the buttons
        // would be null and the layout unset.
        s.init(mc, ANCHO, ALTO);
        return s;
    }

    @Override
    public int anchoEnMonitor() {
        return ANCHO;
    }

    @Override
    public int altoEnMonitor() {
        // Window height without the inventory strip, so the monitor crops it.
        return 197; // sin el inventario
    }

    @Override
    public void dibujarEnMonitor(GuiGraphics g, float partialTick) {
        // Cursor far outside, so no note or hover highlight shows on the monitor.
        dibujarFondo(g, partialTick, -1000, -1000);
        // Vacía lo dibujado antes de los ítems.
        DibujoGui.vaciar(g);
        // Ítems de las ranuras de la máquina.
        for (Slot s : menu.slots) {
            // Only machine slots; the player's inventory is never drawn on the monitor.
            if (s instanceof SlotItemHandler && s.hasItem()) {
                g.renderFakeItem(s.getItem(), leftPos + s.x, topPos + s.y);
            }
        }
    }

    @Override
    public void tickEnMonitor() {
        // Without the usual screen loop, this call is the only thing that updates the buttons.
        containerTick(); // mantiene al día el estado de los botones
    }

    @Nullable
    private TipoCohete tipo() {
        int i = menu.cohete();
        // An index out of range, including -1, gives no type. Later code treats it as "nothing
        // chosen".
        return i >= 0 && i < TiposCohete.cantidad() ? TiposCohete.todos().get(i) : null;
    }

    private TipoCohete.@Nullable Parte parte() {
        TipoCohete t = tipo();
        int i = menu.parte();
        return t != null && i >= 0 && i < t.partes().size() ? t.partes().get(i) : null;
    }

    /** Receta del cohete y la parte dados, o null si no hay. */
    @Nullable
    private RecetaAstillero receta(@Nullable TipoCohete t, TipoCohete.@Nullable Parte p) {
        // Without a level the recipe cannot be looked up, so it returns null, as if there were
        // none.
        if (t == null || p == null || minecraft == null || minecraft.level == null) return null;
        RecipeHolder<RecetaAstillero> h = AstilleroBE.recetaDe(minecraft.level, t.id(), p.id(), menu.astillero.getTier());
        return h == null ? null : h.value();
    }

    @Nullable
    private RecetaAstillero receta() {
        return receta(tipo(), parte());
    }

    /** Puede fabricar la parte con lo que hay en la entrada y en los tanques. */
    private boolean listo(@Nullable TipoCohete t, TipoCohete.Parte p) {
        RecetaAstillero r = receta(t, p);
        // Only recipes within the shipyard's tier count as ready. The material check is for a
        // single unit, not the whole order.
        return r != null && r.tier() <= menu.astillero.getTier()
                && r.alcanza(menu.astillero.entradas(), 1)
                && r.fluidosBastan(menu.astillero.fluidosEnTanques());
    }

    /** Motivo a mostrar: el de la máquina trabajando, o el que bloquearía un inicio. */
    private AstilleroBE.Motivo motivoVisible() {
        // While building, the reason comes from the machine. When idle, it is the reason that
        // would block a start, which decides whether "fabricar" can be pressed.
        if (menu.fabricando()) return menu.motivo();
        return menu.astillero.motivoDeInicio();
    }

    private static int colorMotivo(AstilleroBE.Motivo m) {
        return switch (m) {
            case LISTA -> -7347288;
            case FABRICANDO -> -26054;
            case FALTAN_MATERIALES, SALIDA_LLENA -> -11654;
            case SIN_RECETA -> -7695973;
            case TIER_INSUFICIENTE, ESTRUCTURA_INCOMPLETA, SIN_ENERGIA -> -38310;
        };
    }

    private String tr(String clave, Object... args) {
        return Component.translatable("astillero.celestech." + clave, args).getString();
    }

    private static String tiempo(int segundos) {
        // Minutes:seconds with two-digit seconds: 125 gives "2:05". Locale.ROOT keeps the digits
        // the same in every language.
        return String.format(Locale.ROOT, "%d:%02d", segundos / 60, segundos % 60);
    }

    @Override
    protected void init() {
        super.init();
        // Botón que abre la pantalla de mejoras.
        addRenderableWidget(BotonMejoras.de(menu.astillero));
        addRenderableWidget(com.velnevex.celestech.cliente.mejoras.BotonTier.de(menu.astillero));
        // Candado, si corresponde.
        BotonCandado candado = BotonCandado.de(menu.astillero);
        if (candado != null) addRenderableWidget(candado);
        // Barra de fabricación: uno de los dos modos, nunca ambos.
        fabricar = addRenderableWidget(new BotonFino(IZ0 + 196, 100, 88, 14,
                () -> Component.translatable("astillero.celestech.fabricar"),
                BotonFino.Icono.PLAY, 1.3F, () -> accion(3, 0), () -> false));
        cancelar = addRenderableWidget(new BotonFino(IZ0 + 196, 100, 88, 14,
                () -> Component.translatable("astillero.celestech.cancelar"),
                BotonFino.Icono.CANCELAR, 1.3F, () -> accion(4, 0), () -> false));
        // Cantidad del encargo: de 1 a 8 unidades.
        menos = addRenderableWidget(new BotonFino(IZ0 + 240, 77, 14, 11, () -> Component.literal("-"),
                BotonFino.Icono.NINGUNO, 1.4F,
                () -> accion(2, Math.max(1, menu.cantidad() - 1)), () -> false));
        mas = addRenderableWidget(new BotonFino(IZ0 + 270, 77, 14, 11, () -> Component.literal("+"),
                BotonFino.Icono.NINGUNO, 1.4F,
                () -> accion(2, Math.min(8, menu.cantidad() + 1)), () -> false));
        // Rellenar: solo se activa con una receta elegida.
        rellenar = addRenderableWidget(new BotonFino(166, 118, 34, 11,
                () -> Component.translatable("astillero.celestech.rellenar"),
                BotonFino.Icono.NINGUNO, 1.0F, () -> accion(5, 0), () -> false));
        actualizarBotones();
    }

    /**
     * ¿Mostrar la vista en vivo en la columna central? Solo mientras fabrica una
     * parte concreta.
     */
    private boolean enVivo() {
        return menu.fabricando() && menu.astillero.parteEnCurso() >= 0;
    }

    private void accion(int accion, int valor) {
        AccionMaquinaPayload.enviar(menu.posicionMaquina(), accion, valor);
    }

    private void actualizarBotones() {
        // init may not have run yet (containerTick before init). Without this check the buttons
        // would be null.
        if (fabricar == null) return;
        // Con un encargo en curso o en cola no se ofrece encarar otro.
        boolean enMarcha = menu.fabricando() || menu.pendientes() > 0;
        fabricar.visible = !enMarcha;
        // The build button is active only when the start reason is LISTA. The server still
        // decides; this only avoids sending a request that is bound to fail.
        fabricar.active = !enMarcha && motivoVisible() == AstilleroBE.Motivo.LISTA;
        cancelar.visible = enMarcha;
        menos.active = !enMarcha && menu.cantidad() > 1;
        mas.active = !enMarcha && menu.cantidad() < 8;
        rellenar.active = receta() != null;
        // In live view the fill button would sit on top of the live build, so it is hidden, not
        // just disabled.
        rellenar.visible = !enVivo(); // en vivo la columna central muestra la fabricación
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        actualizarBotones();
    }

    private void sonido(Holder<SoundEvent> s, float tono) {
        if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(s, tono));
    }

    /** Fila de la columna "tipo de cohete" bajo el cursor, o -1. */
    private int filaCohete(double fx, double fy) {
        int n = Math.min(MAX_COHETES, TiposCohete.cantidad());
        for (int k = 0; k < n; k++) {
            int y = FILA_COHETE_Y + k * PASO_COHETE;
            if (fx >= IZ0 + 4 && fx < IZ1 - 4 && fy >= y && fy < y + ALTO_FILA) return k;
        }
        return -1;
    }

    /** Fila de la columna "parte" bajo el cursor (índice real tras el scroll), o -1. */
    private int filaParte(double fx, double fy) {
        TipoCohete t = tipo();
        if (t == null) return -1;
        int n = Math.min(MAX_PARTES, t.partes().size());
        for (int k = 0; k < n; k++) {
            int y = FILA_PARTE_Y + k * PASO_PARTE;
            // Returns the real part index, not the visible row. With desplazamiento = 2, the first
            // visible row gives 2.
            if (fx >= IZ0 + 4 && fx < IZ1 - 4 && fy >= y && fy < y + ALTO_FILA) return desplazamiento + k;
        }
        return -1;
    }

    @Override
    protected boolean alClic(double mx, double my, int boton) {
        // alClic takes GUI coordinates; doubling them puts them in the same fine space as the row
        // constants.
        double fx = mx * 2.0, fy = my * 2.0;
        if (boton == 0) {
            int c = filaCohete(fx, fy);
            if (c >= 0) {
                accion(0, c);
                // Choosing another rocket resets the parts scroll. Otherwise an offset valid for a
                // long list could point past the end of a shorter one.
                desplazamiento = 0;
                sonido(SoundEvents.UI_BUTTON_CLICK, 1.2F);
                return true;
            }
            int p = filaParte(fx, fy);
            if (p >= 0) {
                accion(1, p);
                sonido(SoundEvents.UI_BUTTON_CLICK, 1.4F);
                return true;
            }
        }
        return super.alClic(mx, my, boton);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Converts the window cursor into fine coordinates: remove the screen offset, undo the
        // scale, then double. alClic gets its coordinates already in GUI space and only doubles
        // them. Forgetting the offset here would make scrolling miss the parts list.
        double fx = (mx - desX) / escala * 2.0, fy = (my - desY) / escala * 2.0;
        TipoCohete t = tipo();
        // Scrolling is only handled when there are more parts than rows; otherwise the event goes
        // on to the parent class. The lower bound uses IZ1 + 60 as written, measured from the top
        // of the column.
        if (t != null && t.partes().size() > MAX_PARTES
                && fx >= IZ0 && fx < IZ1 && fy >= FILA_PARTE_Y - 16 && fy < IZ1 + 60) {
            // Scroll hacia abajo (negativo) baja la lista.
            desplazamiento = Math.max(0, Math.min(t.partes().size() - MAX_PARTES,
                    desplazamiento - (int) Math.signum(sy)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Celda de materiales: un ítem o un fluido de la receta.
     */
    private record Celda(ItemStack icono, Component nombre, int hay, int hace, boolean fluido) {
        boolean basta() {
            return hay >= hace;
        }
    }

    /**
     * Unidades cuyos materiales se muestran: durante la fabricación, las que
     * quedan en cola tras la actual; si no, la cantidad elegida.
     */
    private int cantidadNecesaria() {
        // While building, the unit in progress is already paid for, so only the ones still queued
        // count. pendientes = 3 shows materials for 2. When idle it is at least 1, so the grid
        // never asks for zero.
        return menu.fabricando() ? Math.max(0, menu.pendientes() - 1) : Math.max(1, menu.cantidad());
    }

    /** Celdas de materiales: lo que hay frente a lo que pide la receta. */
    private List<Celda> celdas() {
        List<Celda> l = new ArrayList<>();
        RecetaAstillero r = receta();
        if (r == null) return l;
        int n = cantidadNecesaria();
        // Whole seconds of wall-clock time. For ingredients with several possible items, it picks
        // which one is shown, changing each second. floorMod keeps the index in range even if the
        // value is negative.
        int giro = (int) (System.currentTimeMillis() / 1000L); // rota la entrada que muestra
        List<ItemStack> entradas = menu.astillero.entradas();
        for (SizedIngredient e : r.entradas()) {
            ItemStack[] posibles = e.getItems();
            // An ingredient with no possible items shows an empty icon. iconos skips drawing it,
            // but the cell and its count are still added.
            ItemStack icono = posibles.length == 0 ? ItemStack.EMPTY : posibles[Math.floorMod(giro, posibles.length)].copyWithCount(1);
            l.add(new Celda(icono, icono.getHoverName(),
                    Materiales.hay(e, entradas), e.count() * n, false));
        }
        List<FluidStack> tanques = menu.astillero.fluidosEnTanques();
        for (SizedFluidIngredient f : r.fluidos()) {
            FluidStack[] posibles = f.getFluids();
            // A fluid with no variants adds no cell, unlike items. The item and fluid grids can
            // therefore be different sizes.
            if (posibles.length == 0) continue;
            FluidStack fluido = posibles[Math.floorMod(giro, posibles.length)];
            // "Hay" es el nivel del tanque más cargado que cumple la receta.
            int hay = 0;
            // Only the fullest tank that matches counts. Tanks are not added up, so two tanks of
            // 500 mB show 500, not 1000.
            for (FluidStack t : tanques) if (f.ingredient().test(t)) hay = Math.max(hay, t.getAmount());
            // A fluid cell is shown by its bucket as an item; the quantity stays in mB.
            l.add(new Celda(new ItemStack(fluido.getFluid().getBucket()), fluido.getHoverName(),
                    hay, f.amount() * n, true));
        }
        return l;
    }

    private static int celdaX(int k) {
        // Cells are laid out in rows of GRID_COLS. k = 4 goes in column 1, row 1: x = 210 + 64, y
        // = 66 + 56.
        return GRID_X + (k % GRID_COLS) * GRID_PASO_X;
    }

    private static int celdaY(int k) {
        return GRID_Y + (k / GRID_COLS) * GRID_PASO_Y;
    }

    @Override
    protected void dibujarFondo(GuiGraphics g, float partialTick, int mx, int my) {
        DibujoGui.vaciar(g);
        // Saved for vistaEnVivo, which is called from inside the drawing and does not receive the
        // partial tick.
        parcial = partialTick;
        int mxf = mx * 2, myf = my * 2; // ratón al espacio fino
        // The note is rebuilt on every frame. If no row is under the cursor, it stays empty and is
        // not drawn.
        notaLineas.clear();
        notaColores.clear();
        AstilleroBE.Motivo motivo = motivoVisible();
        TipoCohete tipo = tipo();
        TipoCohete.Parte parte = parte();
        RecetaAstillero receta = receta();
        List<Celda> celdas = celdas();

        // Read before entering fine space, which changes the transform.
        boolean enMonitor = DibujoGui.fueraDeVentana();
        // Todo el panel se dibuja en coordenadas finas, al doble.
        ChasisFino.enFino(g, () -> {
        // En el monitor no se dibuja el inventario.
        ChasisFino.marco(g, 0, 0, 600, 578);
        ChasisFino.hueco(g, 5, 5, 595, Y1 + 4);
        ChasisFino.hueco(g, 5, Y1 + 4, 595, Y1 + 4 + 118);
        ChasisFino.franjaDeAviso(g, 4, Y1 + 122, 596, Y1 + 136);
        // The inventory area and its slots are drawn only in the normal window.
        if (!enMonitor) {
            ChasisFino.chapa(g, 5, Y1 + 136, 595, 573);
            TextoFino.dibujar(g, font, Component.translatable("container.inventory").getString(),
                    140, Y1 + 141, -3617325, 1.45F);
            ChasisFino.ranurasInventario(g, 69, 209);
        }
        TextoFino.dibujar(g, font, tr("titulo"), IZ0 + 8, 12, -26054, 1.55F);
        // Carátula del estado: cápsula con la tinta del motivo. Sin energía late
        // en rojo, la advertencia más urgente del panel.
        int color = colorMotivo(motivo);
        if (motivo == AstilleroBE.Motivo.SIN_ENERGIA) {
            // Fondo que late.
            float latido = 0.5F + 0.5F * Mth.sin(
                    (float) ((System.nanoTime() / 1.0e9) % 1000.0) * (float) Math.PI * 2 / 1.6F);
            g.fill(212, 7, 592, Y0 - 3, DibujoGui.alfa(-30086, 210));
            g.fill(214, 9, 590, Y0 - 5, DibujoGui.mezcla
                    (-10874864, -4186080, 0.30F + 0.70F * latido));
            // Rayo.
            int bx = 224;
            g.fill(bx + 6, 12, bx + 10, 16, -7558);
            g.fill(bx + 4, 16, bx + 8, 20, -7558);
            g.fill(bx + 1, 20, bx + 12, 23, -7558);
            g.fill(bx + 5, 23, bx + 9, 27, -7558);
            g.fill(bx + 3, 27, bx + 7, 31, -7558);
            // Aviso centrado.
            TextoFino.centradoAjustado(g, font, tr("estado.sin_energia").toUpperCase(Locale.ROOT),
                    410, 15, 330, 0xFFFFFFFF, 1.9F);
        } else {
            ChasisFino.capsula(g, 330, 10, DE1 - 2, Y0 - 6, color);
            TextoFino.centradoAjustado(g, font, tr("estado." + motivo.name().toLowerCase(Locale.ROOT)).toUpperCase(Locale.ROOT),
                    460, 17, 236, color, 1.35F);
        }

        // Las tres columnas, cada una con su velo de entrada.
        ChasisFino.panel(g, IZ0, Y0, IZ1, Y1);
        ChasisFino.panel(g, CE0, Y0, CE1, Y1);
        ChasisFino.panel(g, DE0, Y0, DE1, Y1);
        columnaIzquierda(g, tipo, mxf, myf);
        // Each reveal veil is drawn after its column so it covers it during the entry animation.
        EntradaDePantalla.velo(g, entrada.panel(1), IZ0, Y0, IZ1, Y1);
        columnaCentral(g, receta, celdas, mxf, myf);
        EntradaDePantalla.velo(g, entrada.panel(2), CE0, Y0, CE1, Y1);
        columnaDerecha(g, tipo, parte, receta, motivo);
        EntradaDePantalla.velo(g, entrada.panel(3), DE0, Y0, DE1, Y1);

        // Ranuras de máquina: entrada con letrero y salida con su contador.
        TextoFino.dibujar(g, font, tr("entrada"), IZ0 + 14, Y1 + 10, -7695973, 1.15F);
        TextoFino.dibujar(g, font, tr("salida"), CE0 + 200, Y1 + 10, -7695973, 1.15F);
        // Ranuras de salida ocupadas (de la 12 a la 19).
        int guardadas = 0;
        // Output slots are 12 to 19 of the machine's inventory; 8/8 turns the counter to the
        // warning colour.
        for (int s = 0; s < 8; s++) {
            if (!menu.astillero.inventario().getStackInSlot(12 + s).isEmpty()) guardadas++;
        }
        TextoFino.dibujar(g, font, guardadas + "/8", DE0 + 134, Y1 + 10,
                guardadas >= 8 ? -11654 : -26054, 1.15F);
        for (Slot s : menu.slots) {
            if (s instanceof SlotItemHandler) {
                ChasisFino.ranura(g, s.x, s.y);
            }
        }

        // Tornillos del marco.
        ChasisFino.tornillos(g, 0, 0, 600, 578, 14);
        });

        // Items are drawn outside fine space because renderFakeItem uses GUI coordinates.
        iconos(g, tipo, parte, receta, celdas);
        // La nota se dibuja de última, por encima de todo.
        if (!notaLineas.isEmpty()) {
            g.pose().pushPose();
            // Raised in depth so the note stays above the items drawn just before it.
            g.pose().translate(0, 0, 300);
            ChasisFino.enFino(g, () -> ChasisFino.nota(g, font, mxf, myf, notaLineas, notaColores, 600, 578));
            g.pose().popPose();
        }
    }

    /** Guarda la nota si el cursor está dentro del rectángulo, en coordenadas finas. */
    private void nota(int mxf, int myf, int x0, int y0, int x1, int y1,
                      List<String> lineas, List<Integer> colores) {
        // El cursor ya viene al doble (ventana fina).
        if (mxf < x0 || mxf >= x1 || myf < y0 || myf >= y1) return;
        notaLineas.clear();
        notaColores.clear();
        notaLineas.addAll(lineas);
        notaColores.addAll(colores);
    }

    private void columnaIzquierda(GuiGraphics g, @Nullable TipoCohete elegido, int mxf, int myf) {
        // Sección 1: qué cohete.
        TextoFino.dibujar(g, font, tr("cohete").toUpperCase(Locale.ROOT), IZ0 + 8, Y0 + 7, -7695973, 1.1F);
        if (TiposCohete.cantidad() == 0) {
            TextoFino.ajustado(g, font, tr("sin_cohetes"), IZ0 + 8, FILA_COHETE_Y + 12, IZ1 - IZ0 - 18, -11654, 1.2F);
            return;
        }
        int n = Math.min(MAX_COHETES, TiposCohete.cantidad());
        for (int k = 0; k < n; k++) {
            TipoCohete t = TiposCohete.todos().get(k);
            boolean sel = k == menu.cohete();
            int y = FILA_COHETE_Y + k * PASO_COHETE;
            // filaCohete is called per row and compares against k, so only the row under the
            // cursor is highlighted.
            fila(g, IZ0 + 4, y, IZ1 - 4, y + ALTO_FILA, sel, filaCohete(mxf, myf) == k);
            TextoFino.ajustado(g, font, t.texto().getString(), IZ0 + 24, y + 6, IZ1 - IZ0 - 70,
                    sel ? -1 : -3617325, 1.2F);
            TextoFino.derecha(g, font, "T" + t.tier(), IZ1 - 12, y + 6,
                    DibujoGui.COLOR_TIER[Math.max(1, Math.min(5, t.tier()))], 1.2F);
            InstrumentosFinos.led(g, IZ0 + 16, y + 11, 3, sel ? -26054 : -7695973, sel);
            if (filaCohete(mxf, myf) == k) {
                List<String> lineas = new ArrayList<>(List.of(t.texto().getString(),
                        tr("tier_cohete", t.tier())));
                List<Integer> colores = new ArrayList<>(List.of(-26054, -3617325));
                if (!t.descripcion().isEmpty()) {
                    lineas.add(Component.translatable(t.descripcion()).getString());
                    colores.add(-7695973);
                }
                nota(mxf, myf, IZ0, y, IZ1, y + ALTO_FILA, lineas, colores);
            }
        }
        // Sección 2: qué parte del cohete va a fabricar.
        TextoFino.dibujar(g, font, tr("partes").toUpperCase(Locale.ROOT), IZ0 + 8, FILA_PARTE_Y - 13, -7695973, 1.1F);
        if (elegido == null) return;
        if (elegido.partes().size() > MAX_PARTES) {
            // Rango visible, p. ej. "1–4/6".
            TextoFino.derecha(g, font, (desplazamiento + 1) + "\u2013" + Math.min(elegido.partes().size(), desplazamiento + MAX_PARTES)
                    + "/" + elegido.partes().size(), IZ1 - 12, FILA_PARTE_Y - 13, -7695973, 1.0F);
        }
        int visibles = Math.min(MAX_PARTES, elegido.partes().size());
        // La parte que está fabricando ahora: para marcarla en la lista.
        RecetaAstillero enCurso = menu.fabricando() ? menu.astillero.recetaEnCurso() : null;
        for (int v = 0; v < visibles; v++) {
            int k = desplazamiento + v;
            // Guards against an offset left over from another rocket with fewer parts.
            if (k >= elegido.partes().size()) break;
            TipoCohete.Parte p = elegido.partes().get(k);
            boolean sel = k == menu.parte();
            int y = FILA_PARTE_Y + v * PASO_PARTE;
            boolean encima = filaParte(mxf, myf) == k;
            fila(g, IZ0 + 4, y, IZ1 - 4, y + ALTO_FILA, sel, encima);
            boolean listo = listo(elegido, p);
            // LED: ámbar si se está fabricando, verde si hay materiales, gris si no.
            boolean ahora = enCurso != null && enCurso.resultado().cohete().equals(elegido.id())
                    && enCurso.resultado().parte().equals(p.id());
            InstrumentosFinos.led(g, IZ0 + 16, y + 11, 3,
                    ahora ? -26054 : listo ? -7347288 : -7695973, ahora || listo);
            TextoFino.ajustado(g, font, (k + 1) + "  " + p.texto().getString(), IZ0 + 24, y + 6,
                    ahora ? IZ1 - IZ0 - 92 : IZ1 - IZ0 - 38, sel ? -1 : -3617325, 1.2F);
            if (ahora) TextoFino.derecha(g, font, tr("en_curso").toUpperCase(Locale.ROOT), IZ1 - 10, y + 8, -26054, 0.85F);
            if (encima) {
                RecetaAstillero r = receta(elegido, p);
                List<String> lineas = new ArrayList<>(List.of(p.texto().getString()));
                List<Integer> colores = new ArrayList<>(List.of(-26054));
                if (r == null) {
                    lineas.add(tr("sin_receta"));
                    colores.add(-11654);
                } else {
                    lineas.add(tr(listo ? "hay_materiales" : "faltan_materiales"));
                    colores.add(listo ? -7347288 : -11654);
                    // Duration is in ticks; dividing by 20 gives seconds (600 ticks → "0:30").
                    lineas.add(tr("coste", Numeros.miles(r.energia()), tiempo(r.duracion() / 20)));
                    colores.add(-7695973);
                }
                nota(mxf, myf, IZ0, y, IZ1, y + ALTO_FILA, lineas, colores);
            }
        }
    }

    /** Fila de lista: fondo y orilla según esté elegida o bajo el cursor. */
    private static void fila(GuiGraphics g, int x0, int y0, int x1, int y1, boolean elegida, boolean encima) {
        g.fill(x0, y0, x1, y1, elegida ? DibujoGui.alfa(-26054, 190)
                : encima ? -11906725 : -14012102);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, elegida ? -14017518 : encima ? -14999513 : -15657701);
    }

    private void columnaCentral(GuiGraphics g, @Nullable RecetaAstillero receta, List<Celda> celdas, int mxf, int myf) {
        if (enVivo()) {
            vistaEnVivo(g, receta);
            return;
        }
        // Con más de una unidad, la cuadrícula muestra lo que pide el encargo
        // entero y el título lo dice.
        TextoFino.dibujar(g, font, tr("materiales").toUpperCase(Locale.ROOT)
                + (cantidadNecesaria() > 1 ? "  ×" + cantidadNecesaria() : ""), GRID_X, Y0 + 7, -7695973, 1.1F);
        if (receta == null) {
            TextoFino.ajustado(g, font, tr("sin_receta"), GRID_X, GRID_Y + 6, CE1 - GRID_X - 8, -11654, 1.2F);
            return;
        }
        // At most MAX_CELDAS cells are drawn. Any extra items or fluids in the recipe do not
        // appear in the grid, and iconos uses the same limit.
        int n = Math.min(MAX_CELDAS, celdas.size());
        for (int k = 0; k < n; k++) {
            Celda c = celdas.get(k);
            int x = celdaX(k), y = celdaY(k);
            // hace is 0 when no units are left to order (for example, building the last one of the
            // order). The cell then uses a neutral colour and shows only what is on hand.
            boolean neutra = c.hace() == 0; // nada pendiente que pedir
            boolean basta = c.basta();
            int tono = neutra ? -7695973 : basta ? -7347288 : -38310;
            g.fill(x, y, x + CELDA_W, y + CELDA_H,
                    DibujoGui.alfa(tono, 120));
            g.fill(x + 1, y + 1, x + CELDA_W - 1, y + CELDA_H - 1, -15789545);
            g.fill(x + 1, y + 1, x + CELDA_W - 1, y + 3,
                    DibujoGui.alfa(tono, 60)); // orilla que anuncia el estado
            g.fill(x + 15, y + 6, x + 47, y + 38, -15262943);
            // Sin nada que pedir, el contador es solo lo que hay.
            String cifra = neutra ? Numeros.miles(c.hay()) : Numeros.miles(c.hay()) + "/" + Numeros.miles(c.hace());
            TextoFino.ajustado(g, font, cifra, x + 4, y + CELDA_H - 12, CELDA_W - 8, tono, 1.15F);
            if (c.fluido()) TextoFino.dibujar(g, font, "mB", x + CELDA_W - 16, y + 8, -7695973, 0.9F);
            nota(mxf, myf, x, y, x + CELDA_W, y + CELDA_H,
                    neutra ? List.of(c.nombre().getString(), Numeros.miles(c.hay()) + (c.fluido() ? " mB" : ""))
                            : List.of(c.nombre().getString(), tr("hay_hace", Numeros.miles(c.hay()),
                            Numeros.miles(c.hace()) + (c.fluido() ? " mB" : ""))),
                    List.of(-26054, tono));
        }
        TextoFino.ajustado(g, font, tr("coste", Numeros.miles(receta.energia()), tiempo(receta.duracion() / 20)),
                GRID_X, Y1 - 17, CE1 - GRID_X - 68, -3617325, 1.1F);
    }

    /**
     * Vista en vivo: la parte armándose dentro del tubo, con la grúa, los brazos
     * y la telemetría de la fabricación. El dibujo de la nave escala con
     * {@code escala}.
     */
    private void vistaEnVivo(GuiGraphics g, @Nullable RecetaAstillero receta) {
        AstilleroBE a = menu.astillero;
        int m = a.parteEnCurso();
        float p = a.avance(parcial);
        float t = minecraft != null && minecraft.level != null
                ? RelojAnimacion.segundos(minecraft.level.getGameTime(), parcial) : 0;
        TextoFino.dibujar(g, font, tr("vivo").toUpperCase(Locale.ROOT), GRID_X, Y0 + 7, -7695973, 1.1F);

        // Ventana de la vista, con su cuadrícula de fondo.
        int x0 = 208, y0 = 60, x1 = 318, y1 = 242;
        g.fill(x0, y0, x1, y1, -15986924);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, -15723237);
        for (int y = 64; y < 240; y += 8) {
            g.fill(x0 + 1, y, x1 - 1, y + 1, 352321535);
        }
        for (int x = 213; x < 316; x += 8) {
            g.fill(x, y0 + 1, x + 1, y1 - 1, 285212671);
        }
        // La nave se achica para caber en la ventana, con un tope.
        float escala = Math.min(SiluetaParte.escala(m, 160.0F, 40.0F), 0.85227275F);
        float cx = (x0 + x1) / 2f;
        float yCima0 = 70;

        // Pose de la entrega: desplazamiento de la nave, piso, grúa y escotillas.
        boolean entrega = a.entregando();
        float u = entrega ? a.faseEntrega(parcial) : 0f;
        var pose = FaseEntrega.calcular(u,
                GeometriaAstillero.altoModulo(m));
        // The ship's base drops as the delivery offset dy grows, in model units multiplied by the
        // scale.
        float yBase = yCima0
                + ((float) GeometriaAstillero.altoModulo(m) - (float) pose.dy())
                * escala;
        float plano = yCima0 + 114 * escala; // nivel de la plataforma
        float suelo = yCima0 + 176 * escala; // piso del tubo
        int xc = Math.round(cx), py = Math.round(plano), pf = Math.round(suelo);
        int semi = Math.round(32 * escala), ancho = Math.round(44 * escala);
        // Plataforma con su orilla y dos reflejos a los lados del tubo.
        g.fill(xc - ancho, py, xc + ancho, y1 - 1, -14538703);
        g.fill(xc - ancho, py, xc + ancho, py + 1, -11905696); // orilla
        g.fill(xc - ancho + 2, py + 3, xc - semi - 2, py + 4, 1728023071);
        g.fill(xc + semi + 2, py + 3, xc + ancho - 2, py + 4, 1728023071);
        // Tubo abierto abajo: dos paredes, el piso, y la nave que baja por dentro.
        g.fill(xc - semi, py, xc + semi, pf, -16316147); // interior primero: tapa la plataforma
        g.fill(xc - semi - 1, py, xc - semi, pf + 2, -12959156);
        g.fill(xc + semi, py, xc + semi + 1, pf + 2, -12959156);
        // El piso se abre según la pose.
        {
            // piso() sets the opening: 0 leaves the floor closed, 1 opens it the full half-width.
            int hueco = Math.round(semi * pose.piso());
            g.fill(xc - semi, pf, xc - hueco, pf + 2, -11905696);
            g.fill(xc + hueco, pf, xc + semi, pf + 2, -11905696);
        }

        // Grúa: cable al tope y garra a la altura del gancho.
        int yCima = Math.round(yCima0 + (38 - (float) pose.gancho()) * escala);
        // La garra se abre cuanto menos agarra.
        int abre = Math.round(3 * (1f - pose.agarre()));
        g.fill(xc, 62, xc + 1, yCima - 5, -9800576);
        g.fill(xc - 5 - abre, yCima - 6, xc + 6 + abre, yCima - 2, -12959156);
        g.fill(xc - 5 - abre, yCima - 6, xc + 6 + abre, yCima - 5, -30177);
        g.fill(xc - 2 - abre, yCima - 2, xc + 3 + abre, yCima, -7431256);

        // La nave: pieza a pieza según el guion, o entera durante la entrega.
        SiluetaParte.Rect rellena = (ax, ay, bx, by, color) -> {
            // Anything below the tube floor is hidden, and the bottom edge is clipped to it.
            // Minimum width and height are 1 pixel so thin pieces do not vanish.
            if (ay >= suelo) return; // lo que queda bajo el piso no se dibuja
            g.fill(Math.round(ax), Math.round(ay), Math.round(Math.max(bx, ax + 1)),
                    Math.round(Math.min(Math.max(by, ay + 1), suelo)), color);
        };
        // With a script and not delivering, pieces are drawn one by one at the script's second;
        // otherwise the part is drawn whole by progress.
        if (a.guion() != null && !entrega) {
            SiluetaParte.dibujarPiezas(rellena, m, a.guion(), a.guion().segundo(p), cx, yBase, escala, 1f, t, 1f);
        } else {
            SiluetaParte.dibujar(rellena, m, p, cx, yBase, escala, 1f, t, 1f);
        }

        // Escotillas a los lados: se alzan según la pose.
        int alto = Math.round(30 * escala * pose.escotilla());
        for (int lado = -1; lado <= 1; lado += 2) {
            int bx = xc + lado * (ancho - 3);
            // A nearly closed hatch (height ≤ 1) is drawn as a flat bar toward the centre, not as
            // a post.
            if (alto <= 1) g.fill(Math.min(xc, bx) - (lado > 0 ? 0 : 0), py - 1, Math.max(xc, bx) + 1, py + 1, -7431256);
            else g.fill(bx - 1, py - alto, bx + 1, py + 1, -7431256);
        }
        g.fill(xc - 1, py - 1, xc + 1, py, pose.escotilla() > 0.02f ? -16447476 : -30177);

        GuionFabricacion guion = a.guion();
        double tg = guion == null ? 0 : guion.segundo(p);
        // Hay soldadura si trabaja y, con guion, algún arco está activo; sin
        // guion, según la fase de fabricación.
        boolean suelda = a.trabajando() && (guion == null
                ? FaseFabricacion.soldando(p)
                : (a.visual.arco[0] + a.visual.arco[1] + a.visual.arco[2] + a.visual.arco[3]) > 0);

        // Cuatro brazos: 0 y 1 a la derecha, 2 y 3 a la izquierda.
        for (int n = 0; n < 4; n++) {
            double yAst = a.visual.alturaBrazo[n];
            double yCohete = GeometriaAstillero.yCohete(m, yAst);
            float yf = SiluetaParte.fila(m, yCohete, yBase, escala);
            // Arms whose height falls outside the window or below the platform are skipped.
            if (yf < 62 || yf > plano - 2) continue; // fuera de la vista
            float rad = GeometriaAstillero.radio(m, yCohete) * escala; // radio de la nave a esa altura
            boolean derecha = n == 0 || n == 1;
            float borde = cx + (derecha ? rad : -rad);
            float pared = derecha ? x1 - 5 : x0 + 5;
            float sentido = derecha ? 1 : -1;
            // Brazo desde la pared hasta la nave, con la punta resaltada.
            float punta = borde + sentido * 3;
            int ya = Math.round(yf);
            g.fill(Math.round(Math.min(pared, punta)), ya - 1, Math.round(Math.max(pared, punta)), ya + 1, -11905696);
            g.fill(Math.round(Math.min(punta - sentido * 3, punta)), ya - 2,
                    Math.round(Math.max(punta - sentido * 3, punta)), ya + 2, -30177);
            if (suelda) {
                // The hash changes 12 times a second per arm, so the sparks flicker without random
                // state.
                float h = SiluetaParte.hash((long) (t * 12), n);
                // Arco de soldadura y, a veces, una chispa.
                g.fill(Math.round(borde - sentido * 1), ya - 1, Math.round(borde + sentido * 2), ya + 1, -7256);
                if (h > 0.4F) g.fill(Math.round(borde + sentido * 3), ya - 3 - Math.round(h * 3),
                        Math.round(borde + sentido * 4), ya - 1, -19620);
            }
        }

        // === Telemetría ===
        AstilleroBE.Motivo motivo = menu.motivo();
        // While delivering, the script phase is ignored even if a script exists.
        GuionFabricacion.Fase fg = guion == null || entrega ? null : guion.fase(tg);
        String fase;
        int colorFase;
        // A stopped reason takes priority over delivery and the phase when labelling the
        // telemetry.
        if (motivo.parada()) {
            fase = tr("estado." + motivo.name().toLowerCase(Locale.ROOT));
            colorFase = colorMotivo(motivo);
        } else if (entrega) {
            fase = tr("fase_entrega");
            colorFase = CIAN;
        } else if (fg != null) {
            // Phases with pieza() < 0 are not tied to a piece and are translated with an empty
            // argument.
            String pieza = fg.pieza() >= 0 ? tr("pieza." + guion.piezas.get(fg.pieza()).id()) : "";
            fase = tr("fase_" + fg.clave(), pieza);
            colorFase = switch (fg.clave()) {
                case "suelda", "puntea", "costura", "bisagras", "atornilla" -> -26054;
                case "cierre", "inspecciona" -> -7347288;
                default -> CIAN;
            };
        } else {
            fase = tr("fase_bloqueo");
            colorFase = -7347288; // verde de lista
        }
        TextoFino.ajustado(g, font, fase, 324, Y0 + 26, 74, colorFase, 1.05F);
        InstrumentosFinos.led(g, 328, 92, 3, colorFase, suelda);

        // Piezas ya sentadas.
        int total = guion == null ? 1 : guion.piezas.size();
        int puestas = 0;
        if (guion != null) {
            // During delivery every piece counts as placed.
            for (int i = 0; i < total; i++) if (entrega || guion.estado(i, tg) == GuionFabricacion.Estado.SENTADA) puestas++;
        }
        TextoFino.dibujar(g, font, tr("piezas").toUpperCase(Locale.ROOT), 324, 104, -7695973, 0.95F);
        TextoFino.derecha(g, font, puestas + "/" + total, 396, 104, -15795, 1.0F);
        InstrumentosFinos.barraSegmentada(g, 324, 116, 396, 126,
                total, (float) puestas / total, puestas >= total ? -7347288 : -26054);

        // Avance de la fabricación: 0–100%.
        float avance = entrega ? 1f : Mth.clamp(p, 0, 1);
        TextoFino.dibujar(g, font, tr("fabricacion").toUpperCase(Locale.ROOT), 324, 160, -7695973, 0.95F);
        TextoFino.derecha(g, font, Math.round(avance * 100) + "%", 396, 160, -15795, 1.0F);
        InstrumentosFinos.barraSegmentada(g, 324, 172, 396, 182,
                12, avance, -26054);

        // Tiempo restante y consumo.
        TextoFino.dibujar(g, font, tr("restan").toUpperCase(Locale.ROOT), 324, 194, -7695973, 0.95F);
        TextoFino.ajustado(g, font, tiempo(entrega
                ? (int) Math.ceil((1f - u) * menu.astillero.ticksDeEntrega() / 20f)
                : menu.segundosRestantes()), 324, 205, 72, -1, 1.5F);
        if (receta != null) {
            TextoFino.ajustado(g, font, Numeros.miles(receta.energia()) + " FE/t", 324, 226, 74, ELECTRICO, 1.0F);
        }
    }

    private void columnaDerecha(GuiGraphics g, @Nullable TipoCohete tipo, TipoCohete.@Nullable Parte parte,
                                @Nullable RecetaAstillero receta, AstilleroBE.Motivo motivo) {
        // La parte elegida.
        TextoFino.dibujar(g, font, tr("parte").toUpperCase(Locale.ROOT), DE0 + 8, Y0 + 7, -7695973, 1.1F);
        // Recuadro del ícono de la parte.
        int rx = DE0 + 10, ry = 58;
        g.fill(rx, ry, rx + 36, ry + 36, -15262943);
        String nombre = parte == null ? "---" : parte.texto().getString();
        TextoFino.ajustado(g, font, nombre, rx + 44, 62, DE1 - rx - 50, -1, 1.2F);
        if (tipo != null && parte != null) {
            TextoFino.ajustado(g, font, tipo.texto().getString(), rx + 44, 76, DE1 - rx - 50, -7695973, 1.0F);
            TextoFino.ajustado(g, font, tr("posicion", menu.parte() + 1, tipo.partes().size()),
                    rx + 44, 87, DE1 - rx - 50,
                    DibujoGui.COLOR_TIER[Math.max(1, Math.min(5, tipo.tier()))], 1.0F);
        }

        // Progreso del encargo en curso.
        boolean enCurso = menu.fabricando();
        float avance = enCurso ? menu.progreso() : 0;
        TextoFino.dibujar(g, font, tr("progreso").toUpperCase(Locale.ROOT), DE0 + 8, 104, -7695973, 1.1F);
        TextoFino.derecha(g, font, Math.round(avance * 100) + "%", DE1 - 8, 104, enCurso ? -15795 : -7695973, 1.1F);
        InstrumentosFinos.barraSegmentada(g, DE0 + 8, 116, DE1 - 8, 130,
                24, avance, motivo.parada() && enCurso ? -11654 : -26054);
        // Tiempo que queda, o la duración de la receta si no fabrica.
        String linea = enCurso
                ? tr("quedan", tiempo(menu.segundosRestantes()))
                : receta == null ? "" : tr("duracion", tiempo(receta.duracion() / 20));
        TextoFino.ajustado(g, font, linea, DE0 + 8, 135, DE1 - DE0 - 16,
                enCurso ? -3617325 : -7695973, 1.0F);

        // Cantidad del encargo, y la cola o el estado.
        TextoFino.dibujar(g, font, tr("cantidad").toUpperCase(Locale.ROOT), DE0 + 8, 158, -7695973, 1.1F);
        TextoFino.centrado(g, font, String.valueOf(menu.cantidad()), 544, 157, 0xFFFFFFFF, 1.6F);
        // With orders queued, the queue is shown in place of the reason.
        if (menu.pendientes() > 0) {
            TextoFino.ajustado(g, font, tr("en_cola", menu.pendientes()), DE0 + 8, 182, DE1 - DE0 - 16, CIAN, 1.15F);
        } else {
            TextoFino.ajustado(g, font, tr("estado." + motivo.name().toLowerCase(Locale.ROOT)),
                    DE0 + 8, 182, DE1 - DE0 - 16, colorMotivo(motivo), 1.0F);
        }

        // Energía almacenada.
        TextoFino.dibujar(g, font, "FE", DE0 + 8, 238, -7695973, 1.0F);
        InstrumentosFinos.barraSegmentada(g, DE0 + 26, 234, DE1 - 38, 248,
                20, menu.energia(), ELECTRICO, -3936);
        TextoFino.derecha(g, font, Math.round(menu.energia() * 100) + "%", DE1 - 8, 238, -3617325, 1.0F);
    }

    private void iconos(GuiGraphics g, @Nullable TipoCohete tipo, TipoCohete.@Nullable Parte parte,
                        @Nullable RecetaAstillero receta, List<Celda> celdas) {
        // Los ítems van en coordenadas de GUI: la mitad de las finas.
        int rx = DE0 + 10, ry = 58;
        if (tipo != null && parte != null) {
            // Half the fine coordinates, with a 2-pixel margin, puts the item inside the box drawn
            // in columnaDerecha.
            g.renderFakeItem(ParteCoheteItem.de(tipo.id(), parte.id()), (rx + 2) / 2, (ry + 2) / 2);
        }
        // No icons in live view, matching columnaCentral, which does not draw the grid there.
        if (enVivo()) return; // en vivo no hay cuadrícula de materiales
        for (int k = 0, n = Math.min(MAX_CELDAS, celdas.size()); k < n; k++) {
            ItemStack icono = celdas.get(k).icono();
            if (icono.isEmpty()) continue;
            g.renderFakeItem(icono, (celdaX(k) + 15) / 2, (celdaY(k) + 6) / 2);
        }
    }
}
