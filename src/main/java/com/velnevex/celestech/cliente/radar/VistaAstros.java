package com.velnevex.celestech.cliente.radar;

import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.EstrellaCielo;
import com.velnevex.celestech.cielo.FirmamentoCliente;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.Planisferio;
import com.velnevex.celestech.cliente.comun.PuntosCardinales;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.item.TabletaEstelarItem;
import com.velnevex.celestech.radar.EstadoRadar;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.radar.RadarMenu;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Dibujo del radar estelar: el planisferio con el haz de barrido y las estrellas sobre el
 * horizonte, la vista del astro elegido y la ficha con sus datos y el progreso del radar.
 * Todo se dibuja a media escala sobre un lienzo de 600x320.
 */
final class VistaAstros {

	/** Factor entre el lienzo y la pantalla: todo se dibuja a media escala */
	static final int FINO = 2;

	static final int W = 600;
	static final int H = 320;

	private static final int CX = 162; // centro del planisferio
	private static final int CY = 172;
	private static final int R = 136;  // radio del planisferio

	private static final int VX0 = 330; // vista del astro

	private static final int VX1 = 592;
	private static final int VY0 = 8;
	private static final int VY1 = 188;

	private static final int FX0 = 330; // ficha del astro
	private static final int FY0 = 196;
	private static final int FX1 = 592;
	private static final int FY1 = 316;

	// fondos fijos (mapa y vista): aleatorios pero idénticos de un fotograma al otro
	private static final float[][] FONDO_MAPA = DibujoGui.estrellasDeFondo(190, 1L);
	private static final float[][] FONDO_VISTA = DibujoGui.estrellasDeFondo(100, 2L);

	private final Font font;
	private long inicioNs;
	private int encima = -1; // estrella bajo el puntero, -1 si no hay ninguna
	/**
	 * Starts at -2 so that the first frame always counts as a new selection, even when
	 * menu.estrella() is -1. That resets tSeleccion and makes the reticle close in.
	 */
	private int elegidoAnterior = -2;
	/**
	 * A very early start time means that, when the closing animation is computed, desde is large
	 * and the closing animation is already finished.
	 */
	private float tSeleccion = -10.0f;

	VistaAstros(Font font) {
		this.font = font;
	}

	void dibujar(GuiGraphics g, RadarMenu menu, ClientLevel level, float pt, int mx, int my, String estadoTexto, int colorEstado) {
		long ahoraNs = System.nanoTime();
		// inicioNs equal to 0 means "not yet set". The first frame fixes the time origin so that t
		// starts near 0 seconds.
		if (inicioNs == 0) {
			inicioNs = ahoraNs;
		}
		float t = (ahoraNs - inicioNs) / 1_000_000_000f;

		if (menu.estrella() != elegidoAnterior) {
			elegidoAnterior = menu.estrella();
			tSeleccion = t;
		}

		// el ratón, pasado a las coordenadas del lienzo de 600x320
		int fmx = mx * 2;
		int fmy = my * 2;
		g.pose().pushPose();
		g.pose().scale(0.5f, 0.5f, 1.0f);
		mapa(g, menu, level, pt, t, fmx, fmy);
		// Clipping ignores the pose scale, so the view rectangle is divided by FINO. For example,
		// VX0 = 330 becomes 165 on screen.
		DibujoGui.recortar(g, VX0 / FINO, VY0 / FINO, VX1 / FINO, VY1 / FINO); // el recorte va en coordenadas
		vista(g, menu, pt, t);                                                  // de pantalla, sin la media escala
		DibujoGui.soltarRecorte(g);
		ficha(g, menu, level, t, estadoTexto, colorEstado);
		g.pose().popPose();
	}

	private static int radio(float altura) {
		// Maps altitude to planisphere radius: 90º (zenith) gives 0 and 0º (horizon) gives R. For
		// example, 30º gives round(60/90 * 136) = 91.
		return Math.round((90f - altura) / 90f * R);
	}

	private static int[] posicion(Vec3 d) {
		return Planisferio.posicion(CX, CY, R, Cielo.altura(d), Cielo.acimut(d));
	}

	// ===== Mapa =====

	private void mapa(GuiGraphics g, RadarMenu menu, ClientLevel level, float pt, float t, int mx, int my) {
		g.fill(6, 6, 318, 318, 0xFF0A0705); // fondo del mapa

		// el cielo en degradado del cénit al horizonte, más claro cuanto menos brillan las estrellas
		float dia = 1.0f - net.minecraft.util.Mth.clamp(level.getStarBrightness(pt) * 2.0f, 0.0f, 1.0f);
		int cenit = DibujoGui.mezcla(0xFF24180C, 0xFF3E2812, dia);
		int horizonte = DibujoGui.mezcla(0xFF080605, 0xFF1A1008, dia);
		// Discs are drawn from the outside in, so each smaller disc paints over the previous one.
		// k = 14 is the full radius with the horizon colour, and smaller k mixes toward the zenith
		// colour.
		for (int k = 14; k >= 1; k--) {
			DibujoGui.disco(g, CX, CY, R * k / 14, DibujoGui.mezcla(cenit, horizonte, k / 14f));
		}

		// las estrellas de fondo y los radios de acimut en una sola tanda
		DibujoGui.lote(g, () -> {
			for (float[] fondo : FONDO_MAPA) {
				int x = Math.round(CX + fondo[0] * R * 0.97f);
				int y = Math.round(CY + fondo[1] * R * 0.97f);
				float b = 0.35f + 0.65f * (0.5f + 0.5f * net.minecraft.util.Mth.sin(t * fondo[3] + fondo[2] * 10f));
				DibujoGui.punto(g, x, y, DibujoGui.alfa(0xFFFFFFFF, (int) (fondo[2] * 160 * b)));
			}
			for (int grados = 0; grados < 360; grados += 30) {
				float ra = grados * net.minecraft.util.Mth.DEG_TO_RAD;
				for (int r = 10; r < R; r += 4) {
					DibujoGui.punto(g, CX + Math.round(net.minecraft.util.Mth.sin(ra) * r), CY - Math.round(net.minecraft.util.Mth.cos(ra) * r), 0x34FFB070);
				}
			}
		});

		// círculos de altura 30º y 60º, y el de 25º, por debajo del cual la estrella se ve débil
		DibujoGui.anillo(g, CX, CY, radio(30f), 0x40FFB070, FINO);
		DibujoGui.anillo(g, CX, CY, radio(60f), 0x40FFB070, FINO);
		DibujoGui.anillo(g, CX, CY, radio(25f), 0x90FF5A5A, 3);

		// el haz de barrido en degradado: una cuña que arrastra la estela tras el hilo
		float barrido = t * 1.4f;
		int rebanadas = 20;
		float ancho = 1.0f;
		// The wedge starts at the sweep line and steps backward by ancho/rebanadas radians each
		// slice. Alpha fades with f squared, so the trail dies off quickly behind the line.
		float[] anterior = {CX + net.minecraft.util.Mth.sin(barrido) * R, CY - net.minecraft.util.Mth.cos(barrido) * R};
		for (int k = 1; k <= rebanadas; k++) {
			float a = barrido - ancho * k / rebanadas;
			float[] borde = {CX + net.minecraft.util.Mth.sin(a) * R, CY - net.minecraft.util.Mth.cos(a) * R};
			float f = 1.0f - (float) k / rebanadas;
			triangulo(g, CX, CY, anterior[0], anterior[1], borde[0], borde[1], DibujoGui.alfa(0xFFFF9A3A, (int) (48 * f * f)));
			anterior = borde;
		}
		DibujoGui.linea(g, CX, CY, CX + net.minecraft.util.Mth.sin(barrido) * R, CY - net.minecraft.util.Mth.cos(barrido) * R, DibujoGui.alfa(0xFFFFC080, 120));

		// el borde del planisferio en tres anillos cada vez más tenues, y los puntos cardinales
		DibujoGui.anillo(g, CX, CY, R, 0xFFFF9A3A, 1);
		DibujoGui.anillo(g, CX, CY, R + 2, 0x70FF9A3A, 1);
		DibujoGui.anillo(g, CX, CY, R + 4, 0x30FF9A3A, 1);
		TextoFino.centrado(g, font, PuntosCardinales.norte(), CX, 44, 0xFFFF9A3A, 1.8f);
		TextoFino.centrado(g, font, PuntosCardinales.sur(), CX, 286, 0xFFFF9A3A, 1.8f);
		TextoFino.dibujar(g, font, PuntosCardinales.oeste(), 36, 164, 0xFFFF9A3A, 1.8f);
		TextoFino.dibujar(g, font, PuntosCardinales.este(), 276, 164, 0xFFFF9A3A, 1.8f);

		// la cabecera: título y tier del radar
		TextoFino.dibujar(g, font, Component.translatable("gui.celestech.radar.titulo").getString(), 16, 14, 0xFFFFB35C, 2.1f);
		TextoFino.derecha(g, font, "T" + menu.tier(), 306, 14, DibujoGui.COLOR_TIER[net.minecraft.util.Mth.clamp(menu.tier(), 0, 5)], 2.1f);

		// las estrellas sobre el horizonte, con su color si ya se conoce y su eco al barrerla
		float hora = level.getTimeOfDay(pt);
		encima = -1;
		// The best squared distance starts at 324, which is 18 squared, so a star is picked only
		// when the pointer is within 18 canvas units of it. When two stars are in range, the
		// closer one wins.
		float mejor = 324;
		int[] elegida = null;
		for (EstrellaCielo e : FirmamentoCliente.estrellas()) {
			Vec3 d = Cielo.direccion(hora, e);
			float alt = Cielo.altura(d);
			if (alt < 0) {
				continue;
			}
			int[] p = posicion(d);
			boolean conocida = FirmamentoCliente.descubierto(e.tipo());
			int color = conocida ? 0xFF000000 | e.tipo().color() : 0xFFB8BEC8;
			float luz = alt < 25f ? 0.45f : 1.0f; // cerca del horizonte se ve más débil
			// The angle is measured clockwise from north, which is screen up and therefore uses
			// -dy. This matches the sin/cos convention used for the sweep, so tras is the time
			// elapsed since the beam passed the star.
			float angulo = (float) Math.atan2(p[0] - CX, -(p[1] - CY));
			// positiveModulo keeps tras in [0, 2π), so a star just ahead of the beam counts as
			// almost a full turn behind and gets no ping.
			float tras = net.minecraft.util.Mth.positiveModulo(barrido - angulo, (float) (Math.PI * 2));
			float ping = tras < 0.7f ? 1.0f - tras / 0.7f : 0.0f; // recién barrida, brilla y se va apagando
			int tam = e.tipo().tier() >= 3 ? 4 : 3;
			DibujoGui.brilloSuave(g, p[0], p[1], tam * 2 + 6 + Math.round(ping * 6), color, (int) (60 * luz + 90 * ping));
			DibujoGui.disco(g, p[0], p[1], tam - 1, DibujoGui.alfa(color, (int) (255 * luz)));
			DibujoGui.disco(g, p[0], p[1], 1, DibujoGui.alfa(0xFFFFFFFF, (int) (240 * luz)));
			if (ping > 0.05f) {
				DibujoGui.anillo(g, p[0], p[1], tam + 3 + Math.round((1.0f - ping) * 10), DibujoGui.alfa(color, (int) (170 * ping)), 1);
			}
			if (!conocida) {
				TextoFino.dibujar(g, font, "?", p[0] + 6, p[1] - 12, DibujoGui.alfa(0xFFFFFFFF, 190), 1.1f);
			}
			if (e.id() == menu.estrella()) {
				elegida = p;
			}
			// Both the pointer and p are in canvas coordinates because mx and my arrive already
			// doubled. Comparing squared distances avoids a square root on every star.
			float dist = (mx - p[0]) * (mx - p[0]) + (my - p[1]) * (my - p[1]);
			if (dist < mejor) {
				mejor = dist;
				encima = e.id();
			}
		}

		if (elegida != null) {
			reticula(g, elegida, t, menu);
		}
		// la estrella bajo el puntero, con esquinas y etiqueta, salvo que ya sea la elegida: esa habla por la retícula
		if (encima >= 0 && encima != menu.estrella()) {
			EstrellaCielo e = FirmamentoCliente.porId(encima);
			if (e != null) {
				int[] p = posicion(Cielo.direccion(hora, e));
				DibujoGui.esquinasCaja(g, p[0] - 10, p[1] - 10, p[0] + 10, p[1] + 10, 5, 0xC0FFFFFF);
				etiqueta(g, p[0], p[1], nombreConTier(e), bloqueada(e, menu) ? 0xFFFF8A7A : 0xFFFFFFFF, 0.9f);
			}
		}
	}

	/** La mira sobre la elegida: línea de puntos al centro, esquinas que se cierran sobre ella y pulsos mientras el radar trabaja */
	private void reticula(GuiGraphics g, int[] p, float t, RadarMenu menu) {
		float dx = p[0] - CX, dy = p[1] - CY;
		float largo = net.minecraft.util.Mth.sqrt(dx * dx + dy * dy);
		// línea de puntos desde el centro hasta cerca de la estrella
		DibujoGui.lote(g, () -> {
			// The dotted line stops 12 units short of the star so it does not run into the star's
			// own glow.
			for (float s = 0; s < largo - 12; s += 4) {
				DibujoGui.punto(g, Math.round(CX + dx * s / largo), Math.round(CY + dy * s / largo), 0x78FF9A3A);
			}
		});

		// al elegir una estrella la retícula nace grande y se cierra sobre ella en medio segundo
		float desde = t - tSeleccion;
		// cierre goes from 1 to 0 during the first 0.5 seconds after a selection. The radius
		// shrinks from 13+36 toward 13, and the small sin wobble appears only once the reticle has
		// closed.
		float cierre = 1.0f - Curvas.suave(desde / 0.5f);
		int r = Math.round(13 + 36 * cierre * cierre + 2.4f * net.minecraft.util.Mth.sin(t * 5) * (1.0f - cierre));
		EstrellaCielo fijada = FirmamentoCliente.porId(menu.estrella());
		boolean sinTier = fijada != null && bloqueada(fijada, menu);
		DibujoGui.esquinasCaja(g, p[0] - r, p[1] - r, p[0] + r, p[1] + r, 6, sinTier ? 0xFFFF6A5A : 0xFFFF9A3A);
		if (sinTier) { // anillo palpitante si el radar no llega al tier de la estrella
			DibujoGui.anillo(g, p[0], p[1], 22 + Math.round(2.0f * net.minecraft.util.Mth.sin(t * 6)), DibujoGui.alfa(0xFFFF6A5A, 150), 1);
		}

		// destello al fijar la estrella
		if (desde < 0.6f) {
			DibujoGui.anillo(g, p[0], p[1], Math.round(46 * (1 - cierre) + 6), DibujoGui.alfa(sinTier ? 0xFFFF6A5A : 0xFFFFC24D, (int) (180 * (1 - desde / 0.6f))), 2);
		}

		// pulsos hacia la estrella mientras el radar no está en reposo
		if (menu.estado() != EstadoRadar.REPOSO) {
			float f = (t * 0.9f) % 1.0f;
			DibujoGui.anillo(g, p[0], p[1], Math.round(28 - 20 * f), DibujoGui.alfa(0xFFFF9A3A, (int) (220 * (1 - f))), 1);
		}

		EstrellaCielo e = FirmamentoCliente.porId(menu.estrella());
		if (e != null) {
			etiqueta(g, p[0], p[1], nombreConTier(e), bloqueada(e, menu) ? 0xFFFF6A5A : 0xFFFF9A3A, 1.0f);
		}
	}

	private static boolean bloqueada(EstrellaCielo e, RadarMenu menu) {
		return e.tipo().tier() > menu.tier();
	}

	/** Nombre de la estrella seguido de su tier */
	private static String nombreConTier(EstrellaCielo e) {
		return e.nombre() + "  T" + e.tipo().tier();
	}

	/** Rótulo sobre fondo oscuro junto a la estrella; se pasa al otro lado si no cabe */
	private void etiqueta(GuiGraphics g, int x, int y, String nombre, int color, float escala) {
		float e = escala * 1.4f;
		int w = Math.round(font.width(nombre) * e);
		int nx = x + 20;
		int ny = y - 26;
		// Flips to the left of the star if the label would come within 40 units of the view
		// column. It moves below the star if it would rise too near the top.
		if (nx + w > VX0 - 40) {
			nx = x - 20 - w;
		}
		if (ny < VY0 + 28) {
			ny = y + 14;
		}
		// fondo oscuro y una franja del color a la izquierda
		g.fill(nx - 5, ny - 4, nx + w + 5, ny + Math.round(9 * e) + 3, 0xC014100C);
		g.fill(nx - 5, ny - 4, nx - 3, ny + Math.round(9 * e) + 3, DibujoGui.alfa(color, 220));
		TextoFino.dibujar(g, font, nombre, nx, ny, color, e);
	}

	// ===== Vista del astro =====

	private void vista(GuiGraphics g, RadarMenu menu, float pt, float t) {
		EstrellaCielo e = FirmamentoCliente.porId(menu.estrella());
		boolean conocida = e != null && FirmamentoCliente.descubierto(e.tipo());
		// With no star chosen the tint is a fixed dark colour, and an undiscovered star gets a
		// grey tint. The star's own colour is used only once its type has been discovered.
		int tinte = e == null ? 0xFF2A1A0C : conocida ? 0xFF000000 | e.tipo().color() : 0xFF5A6070;

		// el fondo teñido del color de la estrella, con estrellas y líneas de horizonte
		g.fillGradient(VX0, VY0, VX1, VY1, DibujoGui.mezcla(0xFF03050A, tinte, 0.10f), DibujoGui.mezcla(0xFF03050A, tinte, 0.30f));
		DibujoGui.lote(g, () -> {
			for (float[] s : FONDO_VISTA) {
				int x = VX0 + Math.round((s[0] * 0.5f + 0.5f) * (VX1 - VX0));
				int y = VY0 + Math.round((s[1] * 0.5f + 0.5f) * (VY1 - VY0));
				float b = 0.4f + 0.6f * (0.5f + 0.5f * net.minecraft.util.Mth.sin(t * s[3] + s[2] * 9f));
				DibujoGui.punto(g, x, y, DibujoGui.alfa(0xFFFFFFFF, (int) (s[2] * 180 * b)));
			}
			for (int i = 1; i < 7; i++) { // líneas de horizonte, más juntas abajo
				int y = VY1 - i * i * 3;
				DibujoGui.rect(g, VX0, y, VX1, y + 1, DibujoGui.alfa(tinte, 28));
			}
		});

		int cx = (VX0 + VX1) / 2; // centro del astro en la franja
		int cy = 104;

		if (e == null) { // sin estrella elegida
			TextoFino.centrado(
				g,
				font,
				Component.translatable("gui.celestech.radar.sin_objetivo").getString(),
				cx,
				cy - 8,
				0xFF8A919B,
				2.0f
			);
		} else if (!conocida) {
			senalDesconocida(g, cx, cy, t);
		} else {
			// el halo suave tras el astro
			DibujoGui.brilloSuave(g, cx, cy, 68, tinte, 70);
			DibujoGui.astro(g, e.tipo(), cx, cy, 136f, pt, t);
		}

		// líneas de barrido y, al analizar, una franja de luz que baja
		for (int y = VY0; y < VY1; y += 3) {
			g.fill(VX0, y, VX1, y + 1, 0x14000000);
		}
		if (menu.estado() == EstadoRadar.ANALIZANDO) {
			int y = VY0 + Math.round((t * 0.6f) % 1.0f * (VY1 - VY0));
			g.fillGradient(VX0, y - 12, VX1, y, 0x00FF9A3A, 0x40FF9A3A);
			g.fill(VX0, y, VX1, y + 1, 0xB0FF9A3A);
		}
	}

	/** La señal sin procesar: estática y una interrogación que parpadea */
	private void senalDesconocida(GuiGraphics g, int cx, int cy, float t) {
		int cuadro = (int) (t * 12);
		// The seed depends only on the frame number, so the static stays the same for 1/12 of a
		// second before changing, instead of flickering every frame.
		java.util.Random r = new java.util.Random(cuadro * 31L); // la estática cambia 12 veces por segundo
		DibujoGui.lote(g, () -> {
			for (int i = 0; i < 420; i++) {
				// The bounds keep each 4x1 stroke inside the view rectangle.
				int x = VX0 + r.nextInt(VX1 - VX0 - 4);
				int y = VY0 + r.nextInt(VY1 - VY0 - 1);
				int v = 60 + r.nextInt(140);
				DibujoGui.rect(g, x, y, x + 4, y + 1, 0x50000000 | v << 16 | v << 8 | v);
			}
		});
		int parpadeo = net.minecraft.util.Mth.sin(t * 7) > -0.6f ? 0xFFB8BEC8 : 0xFF6A707A;
		TextoFino.centrado(g, font, "?", cx, cy - 36, parpadeo, 7f);
		TextoFino.centrado(g, font, Component.translatable("gui.celestech.radar.senal_desconocida").getString(), cx, cy + 30, 0xFFB8BEC8, 1.8f);
	}

	// ===== Ficha =====

	private void ficha(GuiGraphics g, RadarMenu menu, ClientLevel level, float t, String estadoTexto, int colorEstado) {
		EstrellaCielo e = FirmamentoCliente.porId(menu.estrella());

		// esquinas sobre la vista y fondo de la ficha
		DibujoGui.esquinasCaja(g, FX0 + 3, FY0 - 185, FX1 - 4, FY1 - 132, 12, 0xC0FF9A3A);
		g.fill(FX0, FY0, FX1, FY1, 0xFF161A21);
		g.fill(FX0, FY0, FX1, FY0 + 2, 0xFF2A2F37); // línea superior

		if (e == null) {
			TextoFino.ajustado(
				g,
				font,
				Component.translatable("gui.celestech.radar.sin_estrella").getString(),
				FX0 + 12,
				FY0 + 12,
				FX1 - FX0 - 24,
				0xFF8A919B,
				1.8f
			);
		} else {
			boolean conocida = FirmamentoCliente.descubierto(e.tipo());
			TextoFino.dibujar(g, font, e.nombre(), FX0 + 10, FY0 - 180, 0xFFFF9A3A, 2.1f);

			// las muescas del tier a la derecha y, al lado, su número
			boolean sinTier = bloqueada(e, menu);
			int colorTier = sinTier ? 0xFFFF6A5A : DibujoGui.COLOR_TIER[net.minecraft.util.Mth.clamp(e.tipo().tier(), 0, 5)];
			for (int i = 0; i < 5; i++) {
				int px = FX1 - 16 - (4 - i) * 14;
				g.fill(px - 5, FY0 - 174, px + 5, FY0 - 164, i < e.tipo().tier() ? colorTier : 0xFF2A2E36);
			}
			TextoFino.derecha(g, font, "T" + e.tipo().tier(), FX1 - 82, FY0 - 177, colorTier, 1.8f);

			// el aviso de tier parpadea; cuando no se ve, ocupan su hueco las coordenadas
			boolean avisoVisible = sinTier && net.minecraft.util.Mth.sin(t * 5) > -0.4f;
			if (avisoVisible) {
				int y0 = FY0 - 36;
				g.fill(FX0 + 10, y0, FX1 - 10, y0 + 18, 0xB0300A0A);
				DibujoGui.esquinasCaja(g, FX0 + 10, y0, FX1 - 10, y0 + 18, 5, 0xFFFF6A5A);
				TextoFino.centrado(
					g,
					font,
					Component.translatable("gui.celestech.radar.aviso_tier", e.tipo().tier(), menu.tier()).getString(),
					(FX0 + FX1) / 2,
					y0 + 3,
					0xFFFFB0A0,
					1.5f
				);
			}
			if (!avisoVisible) {
				TextoFino.dibujar(g, font, TabletaEstelarItem.coordenadas(e.ascension(), e.declinacion()), FX0 + 10, FY0 - 28, 0xFFB08A60, 1.1f);
			}
			TextoFino.dibujar(
				g,
				font,
				conocida
					? e.tipo().nombre().getString()
					: Component.translatable("gui.celestech.radar.senal_desconocida").getString(),
				FX0 + 12,
				FY0 + 12,
				conocida ? 0xFFFFFFFF : 0xFFB8BEC8,
				2.0f
			);

			// altura y acimut actuales
			Vec3 d = Cielo.direccion(level.getTimeOfDay(1.0f), e);
			TextoFino.dibujar(
				g,
				font,
				Component.translatable("gui.celestech.radar.posicion", Math.round(Cielo.altura(d)), Math.round(Cielo.acimut(d))).getString(),
				FX0 + 12,
				FY0 + 32,
				0xFFC8CDD3,
				1.5f
			);

			// cuándo sale o se pone
			TextoFino.dibujar(g, font, visibilidad(level, e), FX0 + 12, FY0 + 48, 0xFFD89A5F, 1.5f);

			// consumo por tick según el tier de la estrella
			TextoFino.dibujar(
				g,
				font,
				Component.translatable("gui.celestech.radar.consumo", RadarBE.consumoPorTick(e.tipo().tier())).getString(),
				FX0 + 12,
				FY0 + 64,
				0xFF8A919B,
				1.5f
			);
		}

		// estado del radar
		TextoFino.ajustado(g, font, estadoTexto, FX0 + 12, FY0 + 84, FX1 - FX0 - 24, colorEstado, 1.6f);
		// barra de progreso por segmentos; el último segmento lleno palpita
		int by = FY0 + 102;
		g.fill(FX0 + 10, by, FX1 - 10, by + 10, 0xFF0E1116);
		int seg = 32;
		// progreso is rounded onto 32 segments. For example, 0.5 fills 16, and the 16th segment
		// pulses.
		int lleno = Math.round(menu.progreso() * seg);
		// With an inner width of 238, each segment is 7 units wide. The x position is computed
		// from the exact division, so rounding leftovers are spread across the segments.
		int ancho = (FX1 - FX0 - 24) / seg;
		for (int i = 0; i < seg; i++) {
			int x = FX0 + 12 + i * (FX1 - FX0 - 24) / seg;
			int color = i < lleno
				? (i == lleno - 1 ? DibujoGui.mezcla(0xFFFF9A3A, 0xFFFFE6C0, 0.5f + 0.5f * net.minecraft.util.Mth.sin(t * 4)) : 0xFFFF9A3A)
				: 0xFF2A1E14;
			g.fill(x, by + 2, x + ancho - 1, by + 8, color);
		}

	}

	/** Cuándo sale o se pone la estrella (sobre 25º), buscando el cambio en el día siguiente de 100 en 100 ticks */
	private static String visibilidad(ClientLevel level, EstrellaCielo e) {
		long ahora = level.getDayTime();
		boolean arriba = altura(level, e, ahora) >= 25f;
		// Scans one full day ahead in steps of 100 ticks and reports the first tick at which the
		// star crosses 25º of altitude. At 1200 ticks per minute, a change found 3000 ticks ahead
		// is reported as 3 minutes. Anything under 600 ticks would round to 0, so it is raised to
		// 1. If no crossing is found within 24000 ticks, the star counts as always above or never
		// above.
		for (int t = 100; t <= 24000; t += 100) {
			if ((altura(level, e, ahora + t) >= 25f) != arriba) {
				// Example: t = 100 gives Math.round(0.083) = 0, which Math.max turns into 1
				// minute.
				int min = Math.max(1, Math.round(t / 1200f));
				return Component.translatable(arriba ? "gui.celestech.radar.se_pone" : "gui.celestech.radar.sale", min).getString();
			}
		}
		return Component.translatable(arriba ? "gui.celestech.radar.siempre" : "gui.celestech.radar.nunca").getString();
	}

	private static float altura(ClientLevel level, EstrellaCielo e, long dia) {
		return Cielo.altura(Cielo.direccion(level.dimensionType().timeOfDay(dia), e));
	}

	/** Triángulo relleno a líneas horizontales, para la cuña del barrido */
	private void triangulo(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, int color) {
		int ymin = (int) Math.floor(Math.min(y0, Math.min(y1, y2)));
		int ymax = (int) Math.ceil(Math.max(y0, Math.max(y1, y2)));
		float[][] v = {{x0, y0}, {x1, y1}, {x2, y2}};
		DibujoGui.lote(g, () -> { // cada fila es un rectángulo de una línea de alto, todas en un mismo lote
			for (int y = ymin; y <= ymax; y++) {
				float menor = Float.MAX_VALUE;
				float mayor = -Float.MAX_VALUE;
				for (int i = 0; i < 3; i++) {
					float[] a = v[i];
					float[] b = v[(i + 1) % 3];
					// Horizontal edges are skipped to avoid dividing by zero, and edges that do
					// not span this row are skipped too. The row covers the span between the
					// smallest and largest crossing.
					if (y < Math.min(a[1], b[1]) || y > Math.max(a[1], b[1]) || a[1] == b[1]) {
						continue;
					}
					float x = a[0] + (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]);
					menor = Math.min(menor, x);
					mayor = Math.max(mayor, x);
				}
				// A row with no crossing keeps menor at MAX and mayor at -MAX, so nothing is drawn
				// for it.
				if (mayor >= menor) {
					DibujoGui.rect(g, Math.round(menor), y, Math.round(mayor) + 1, y + 1, color);
				}
			}
		});
	}

	/** Estrella bajo el puntero en el último dibujo, o -1 */
	int bajoRaton() {
		return encima;
	}
}
