package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.InstrumentosFinos;
import com.velnevex.celestech.cliente.comun.Numeros;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.procesado.KitFino;
import com.velnevex.celestech.criogenia.CentrifugadoraBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosBE;
import com.velnevex.celestech.criogenia.MaquinaFluidosMenu;
import com.velnevex.celestech.util.Curvas;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * App «Producción» del OS de la centrifugadora. Columna izquierda: la entrada con su cantidad y su botón de
 * venteo. Centro: la cámara con su rotor vivo, que gira según la velocidad de la máquina y separa las
 * partículas por especies. Columna derecha: los tres depósitos de salida con su venteo.
 */
public final class AppCentrifugadoraProd implements AppOs {
	private static final int ACENTO = 0xFF5CE0FF;
	private static final int PARTICULAS = 240;
	/** Tanques que muestran las tres columnas de salida. */
	private static final int[] DEPOSITO_COLUMNA = {1, 2, 3};
	/** Radio (fracción del aparato) de cada depósito al que migran las especies separadas. */
	private static final float[] RADIO_DESTINO = {0.38F, 0.65F, 0.9F};

	private final MaquinaFluidosMenu menu;
	/** Partículas del rotor: {fase inicial, radio inicial, especie, jitter de radio, mult de velocidad}. */
	private final float[][] particulas = new float[PARTICULAS][];
	private float angulo;
	/** La velocidad visual sigue suavemente la velocidad real de arranque/parada. */
	private float vSuave;
	/** 0 = remolino mezclado, 1 = especies en su radio de destino; sigue a la velocidad con una rampa más
	 * lenta que la de vSuave. */
	private float separacion;
	private long ultimoNs;

	public AppCentrifugadoraProd(MaquinaFluidosMenu menu) {
		this.menu = menu;
		// Fixed seed: the particle layout is the same on every open of the app and across
		// instances, so the swirl never jumps between screens.
		Random azar = new Random(11);
		for (int i = 0; i < PARTICULAS; i++) {
			float sorteo = azar.nextFloat();
			// Species 0/1/2 map to the three output columns via DEPOSITO_COLUMNA and
			// RADIO_DESTINO; draws below 0.55 give species 0, below 0.89 species 1, the rest
			// species 2.
			int especie = sorteo < 0.55F ? 0 : sorteo < 0.89F ? 1 : 2; // ~55/34/11
			particulas[i] = new float[] {
					azar.nextFloat() * (float) (Math.PI * 2), // fase
					0.10F + 0.88F * (float) Math.sqrt(azar.nextFloat()), // radio inicial
					especie,
					(azar.nextFloat() - 0.5F) * 0.12F, // jitter de radio
					0.85F + 0.30F * azar.nextFloat()}; // multiplicador de velocidad
		}
	}

	@Override
	public int id() {
		return 1;
	}

	@Override
	public String nombre() {
		return Component.translatable("gui.celestech.os.app.produccion").getString();
	}

	@Override
	public int indiceIcono() {
		return 0;
	}

	@Override
	public int colorAcento() {
		return ACENTO;
	}

	/** Color del estado de la máquina. */
	public static int colorEstado(int estado) {
		return switch (estado) {
			case 1 -> ACENTO;
			case 2 -> 0xFFFF6A5A;
			case 3 -> 0xFFFFD27A;
			case 5 -> 0xFFFFD27A;
			case 9 -> 0xFF7D8A99;
			default -> 0xFF58D68D;
		};
	}

	@Override
	public boolean alClic(double mouseX, double mouseY, int boton) {
		if (boton != 0) {
			return false;
		}
		// Disyuntor compartido de la estación de producción.
		if (EstacionProduccionOs.clicDisyuntor(menu.maquina.getBlockPos(), menu.estadoOsPack(), mouseX, mouseY, boton)) {
			return true;
		}
		// Botón VENT de la entrada.
		if (mouseX >= 38 && mouseX <= 114 && mouseY >= 152 && mouseY <= 165) {
			ventear(0);
			return true;
		}
		// Botones VENT de las tres columnas de depósitos.
		for (int k = 0; k < 3; k++) {
			int bx = 430 + k * 48;
			// Same geometry as the output VENT buttons in dibujar: columns 48 px apart starting at
			// x = 430, 42 px wide.
			if (mouseX >= bx && mouseX <= bx + 42 && mouseY >= 134 && mouseY <= 147) {
				ventear(DEPOSITO_COLUMNA[k]);
				return true;
			}
		}
		return false;
	}

	private void ventear(int deposito) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.gameMode != null) {
			// The button id equals the tank index: 0 is the input, 1–3 are the outputs taken from
			// DEPOSITO_COLUMNA.
			mc.gameMode.handleInventoryButtonClick(menu.containerId, 0 + deposito);
		}
	}

	@Override
	public void dibujar(GuiGraphics g, Font font, int mouseX, int mouseY, float t, float pt, boolean enMonitor) {
		long ahora = System.nanoTime();
		// First frame (ultimoNs still 0) advances nothing; later frames cap dt at 0.1 s so a stall
		// or pause does not make the rotor and ramps leap.
		float dt = ultimoNs == 0L ? 0F : Math.min(0.1F, (ahora - ultimoNs) / 1.0e9F);
		ultimoNs = ahora;
		float velObjetivo = menu.barra();
		// Exponential approach at rate 5/s: with dt = 0.02 each frame closes 10% of the gap to the
		// real speed; min(1, ...) keeps it from overshooting.
		vSuave += (velObjetivo - vSuave) * Math.min(1F, dt * 5F);
		// At full speed (vSuave = 1) this is 2.4 turns per second of the visual rotor.
		angulo += vSuave * 2.4F * (float) (Math.PI * 2) * dt;
		// La separación acompaña a la velocidad con una rampa más lenta.
		float sepObj = Curvas.suave(0.6F, 1.0F, vSuave);
		// Rate 1.5/s against vSuave's 5/s, so the species settle after the rotor has spun up and
		// remix more slowly after it stops.
		separacion += (sepObj - separacion) * Math.min(1F, dt * 1.5F);

		int est = menu.estado();
		boolean trabaja = est == 1 || est == 5;
		boolean sinEnergia = est == 2;
		boolean salidaLlena = est == 3;
		int colEstado = colorEstado(est);
		int feTick = menu.consumoFE();
		MaquinaFluidosBE.DepositoInfo[] info = CentrifugadoraBE.info(menu.libre());
		FluidTank[] tanques = menu.maquina.tanques();
		// At least 1 so a zero-capacity tank cannot divide by zero; the fraction is then clamped
		// to 0..1.
		int capEntrada = Math.max(1, tanques[0].getCapacity());
		int cantEntrada = menu.cantidad(0);
		float fracEntrada = Mth.clamp((float) cantEntrada / capEntrada, 0F, 1F);

		// === superficies (lote) ===
		DibujoGui.lote(g, () -> {
			// Columna izquierda: la entrada y el panel de consumo/estado
			EstacionProduccionOs.tarjeta(g, 24, 46, 128, 266, ACENTO);
			DibujoGui.rect(g, 34, 74, 118, 168, 0xFF12161C); // fondo de la entrada
			DibujoGui.rect(g, 34, 174, 118, 254, 0xFF12161C); // panel inferior
			DibujoGui.rect(g, 34, 174, 118, 176, 0xFF28303C);
			// La entrada: relleno según los mB
			DibujoGui.rect(g, 42, 82, 110, 136, 0xFF0B0E13);
			DibujoGui.rect(g, 43, 83, 109, 135, 0xFF18202B);
			// The input fill spans at most 50 px, from y = 134 upward; e.g. a half-full tank gives
			// 25 px.
			int hIn = Math.round(50F * fracEntrada);
			if (hIn > 0) {
				int colIn = info[0].color();
				DibujoGui.rect(g, 44, 134 - hIn, 108, 134, colIn);
				// Lighter band about 2 px high at the top edge of the fluid, bounded by 134 so it
				// never spills below the fill.
				DibujoGui.rect(g, 44, 134 - hIn, 108, Math.min(134, 136 - hIn), DibujoGui.mezcla(colIn, 0xFFFFFFFF, 0.35F));
			}
			// Botón bajo la entrada: VENT
			boolean hoverIn = !enMonitor && mouseX >= 38 && mouseX <= 114 && mouseY >= 152 && mouseY <= 165;
			DibujoGui.rect(g, 38, 152, 114, 165, cantEntrada > 0 ? (hoverIn ? 0xFF3A4A5E : 0xFF232C38) : 0xFF161B22);
			DibujoGui.rect(g, 38, 152, 114, 153, cantEntrada > 0 ? ACENTO : 0xFF28303C);
			EstacionProduccionOs.dibujarEcualizadorYDisyuntor(g, sinEnergia, trabaja, Mth.clamp(vSuave, 0.25F, 1F), t,
					EstacionProduccionOs.apagada(menu.estadoOsPack()), !enMonitor && EstacionProduccionOs.enDisyuntor(mouseX, mouseY));

			// Centro: la cámara centrifugadora
			EstacionProduccionOs.tarjeta(g, 136, 46, 412, 266, ACENTO);
			DibujoGui.rect(g, 148, 74, 400, 220, 0xFF0B0E13); // oquedad de la cámara
			DibujoGui.rect(g, 148, 74, 400, 76, 0xFF363E4A); // zócalo
			DibujoGui.rect(g, 148, 228, 400, 254, 0xFF0B0E13); // losa de la barra de potencia
			// El rotor se dibuja aparte

			// Columna derecha: los tres depósitos de salida
			EstacionProduccionOs.tarjeta(g, 420, 46, 576, 154, salidaLlena ? 0xFFFF6A5A : 0xFF58D68D);
			for (int k = 0; k < 3; k++) {
				int dep = DEPOSITO_COLUMNA[k];
				int bx = 430 + k * 48;
				// Same guard as the input: capacity at least 1 before dividing.
				int capDep = Math.max(1, tanques[dep].getCapacity());
				int cantDep = menu.cantidad(dep);
				float fracDep = Mth.clamp((float) cantDep / capDep, 0F, 1F);
				int colDep = info[dep].color();
				// el depósito con su relleno
				DibujoGui.rect(g, bx, 72, bx + 42, 122, 0xFF0B0E13);
				DibujoGui.rect(g, bx + 1, 73, bx + 41, 121, 0xFF18202B);
				// Output fill spans at most 46 px upward from y = 120.
				int alto = Math.round(46F * fracDep);
				if (alto > 0) {
					DibujoGui.rect(g, bx + 2, 120 - alto, bx + 40, 120, colDep);
					DibujoGui.rect(g, bx + 2, 120 - alto, bx + 40, Math.min(120, 122 - alto), DibujoGui.mezcla(colDep, 0xFFFFFFFF, 0.35F));
				}
				boolean hoverVent = !enMonitor && mouseX >= bx && mouseX <= bx + 42 && mouseY >= 134 && mouseY <= 147;
				DibujoGui.rect(g, bx, 134, bx + 42, 147, cantDep > 0 ? (hoverVent ? 0xFF3A4A5E : 0xFF232C38) : 0xFF161B22);
				DibujoGui.rect(g, bx, 134, bx + 42, 135, cantDep > 0 ? colDep : 0xFF28303C);
			}
			// Cadena de procesos
			EstacionProduccionOs.tarjeta(g, 420, 158, 576, 266, 0xFF5CA8E6);
		});

		// === rotor vivo (geometría + partículas) ===
		dibujarRotor(g, info, menu.cantidad(0) > 0 || trabaja);

		// === barra de potencia ===
		InstrumentosFinos.barraSegmentada(g, 154, 234, 394, 248, 20, vSuave, colEstado, DibujoGui.mezcla(colEstado, 0xFFFFFFFF, 0.45F));

		// === textos ===
		TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.entrada").getString(), 32F, 52F, 88F, ACENTO, 1.05F);
		TextoFino.centradoAjustado(g, font, cantEntrada + " mB", 76F, 139F, 76F, cantEntrada > 0 ? 0xFFEBF1F7 : 0xFF7D8A99, 0.9F);
		TextoFino.centradoAjustado(g, font, "VENT", 76F, 155F, 68F, cantEntrada > 0 ? 0xFFEBF1F7 : 0xFF556070, 0.85F);
		// consumo y estado
		TextoFino.centradoAjustado(g, font, (feTick > 0 ? "-" + feTick : "0") + " FE/t", 76F, 223F, 76F, feTick > 0 ? ACENTO : 0xFF8F9DAE, 1.0F);
		TextoFino.centradoAjustado(g, font, Component.translatable("gui.celestech.fluidos.estado." + est).getString(), 76F, 239F, 76F, colEstado, 0.9F);
		InstrumentosFinos.led(g, 147, 57, 3, colEstado, trabaja);

		TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.camara.centrifugadora").getString(), 156F, 52F, 196F, 0xFFEBF1F7, 1.05F);
		TextoFino.derechaAjustado(g, font, Math.round(vSuave * 100F) + "%", 404F, 52F, 46F, colEstado, 1.05F);

		// Depósitos: nombre corto + botón de venteo
		TextoFino.ajustado(g, font, Component.translatable("gui.celestech.os.prod.salida").getString(), 428F, 52F, 140F, salidaLlena ? 0xFFFF6A5A : 0xFF58D68D, 1.05F);
		for (int k = 0; k < 3; k++) {
			int dep = DEPOSITO_COLUMNA[k];
			int bx = 430 + k * 48;
			int cant = menu.cantidad(dep);
			String nombreCorto = Component.translatable("gui.celestech.fluidos.corto." + info[dep].fluido()).getString();
			TextoFino.centradoAjustado(g, font, nombreCorto, bx + 21F, 123F, 42F, info[dep].color(), 0.95F);
			TextoFino.centradoAjustado(g, font,
					cant > 0 ? Component.translatable("gui.celestech.fluidos.ventear").getString().toUpperCase(Locale.ROOT) : "0",
					bx + 21F, 137F, 38F, cant > 0 ? 0xFFEBF1F7 : 0xFF556070, 0.8F);
		}

		CadenaPasos.dibujar(g, font, menu, false, t);
		if (!enMonitor) {
			tooltipDeposito(g, font, mouseX, mouseY, info, tanques);
		}
		// Tooltips and the breaker label are only drawn on the interactive screen, never on the
		// monitor, which has no real mouse.
		if (!enMonitor) {
			EstacionProduccionOs.rotuloDisyuntor(g, font, mouseX, mouseY, menu.estadoOsPack());
		}
	}

	private void dibujarRotor(GuiGraphics g, MaquinaFluidosBE.DepositoInfo[] info, boolean conGas) {
		int cx = 274;
		int cy = 148;
		int rExt = 64; // borde de la cámara
		// Particles are scaled by 52 px; with the largest destination radius plus jitter (0.9 +
		// 0.06) they reach about 50 px plus 2 px of size, inside rCam.
		int rCam = 56; // radio útil geométrico (las partículas no lo sobrepasan)
		// borde + hueco oscuro de la cámara
		KitFino.disco(g, cx, cy, rExt, 0xFF28303B);
		KitFino.disco(g, cx, cy, rExt - 3, 0xFF14181F);
		KitFino.disco(g, cx, cy, rCam, 0xFF0A0D12);
		// partículas: se calculan en "radio normalizado" (0 eje → 1 pared) y se pintan en px
		if (conGas || vSuave > 0.05F) {
			int[] cols = {info[DEPOSITO_COLUMNA[0]].color(), info[DEPOSITO_COLUMNA[1]].color(), info[DEPOSITO_COLUMNA[2]].color()};
			DibujoGui.lote(g, () -> {
				for (float[] p : particulas) {
					int especie = (int) p[2];
					// Each particle slides from its random starting radius to its species' radius
					// plus its own jitter, so a ring keeps some thickness when separated.
					float rNorm = Mth.lerp(separacion, p[1], RADIO_DESTINO[especie] + p[3]);
					float rad = rNorm * 52F;
					// The per-particle speed multiplier (0.85–1.15) shears the ring so particles
					// do not turn as a rigid block.
					float ang = p[0] + angulo * p[4];
					int px = cx + Math.round(Mth.cos(ang) * rad);
					int py = cy + Math.round(Mth.sin(ang) * rad);
					int col = cols[especie];
					DibujoGui.rect(g, px, py, px + 2, py + 2, col);
					if (vSuave > 0.35F) { // estela detrás de la partícula
						// The trail grows with speed: at vSuave = 1 it lags 0.14 rad behind the
						// particle.
						float angCola = ang - 0.14F * vSuave;
						int pxCola = cx + Math.round(Mth.cos(angCola) * rad);
						int pyCola = cy + Math.round(Mth.sin(angCola) * rad);
						DibujoGui.rect(g, pxCola, pyCola, pxCola + 2, pyCola + 2, DibujoGui.alfa(col, 130));
					}
				}
			});
		}
		// las seis aspas (segmentos radiales finos) y el cubo central
		for (int k = 0; k < 6; k++) {
			// Six blades 60° apart turn with the same angle as the particles, without a
			// multiplier.
			float ang = angulo + k * (float) (Math.PI / 3.0);
			KitFino.linea(g, cx, cy, cx + Mth.cos(ang) * 52F, cy + Mth.sin(ang) * 52F, 2, 0xFF475160);
		}
		KitFino.disco(g, cx, cy, 10, 0xFF3A4350);
		KitFino.disco(g, cx, cy, 5, vSuave > 0.5F ? ACENTO : 0xFF6B7788);
	}

	private void tooltipDeposito(GuiGraphics g, Font font, int mouseX, int mouseY, MaquinaFluidosBE.DepositoInfo[] info, FluidTank[] tanques) {
		int dep = -1;
		if (mouseX >= 42 && mouseX <= 110 && mouseY >= 82 && mouseY <= 136) {
			dep = 0;
		}
		// A hover over the output tanks is checked after the input one; the regions do not
		// overlap, so at most one matches.
		for (int k = 0; k < 3; k++) {
			int bx = 430 + k * 48;
			if (mouseX >= bx && mouseX <= bx + 42 && mouseY >= 72 && mouseY <= 122) {
				dep = DEPOSITO_COLUMNA[k];
			}
		}
		if (dep < 0) {
			return;
		}
		// An empty tank has no fluid to name, so the short name of its expected fluid is shown
		// instead.
		String nombre = tanques[dep].isEmpty()
				? Component.translatable("gui.celestech.fluidos.corto." + info[dep].fluido()).getString()
				: tanques[dep].getFluid().getHoverName().getString();
		String cant = Numeros.miles(menu.cantidad(dep)) + " / " + Numeros.miles(tanques[dep].getCapacity()) + " mB";
		g.renderTooltip(font, List.of(Component.literal(nombre), Component.literal(cant)), Optional.empty(), mouseX, mouseY);
	}
}
