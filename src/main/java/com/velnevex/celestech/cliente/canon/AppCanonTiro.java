/*
 * Draws the cannon's aiming screen for the in-game OS. A scaled live camera view sits on the left,
 * a target card at the top right, and three instruments below: sky chart, compass and altitude
 * gauge. Each dibujar call first runs actualizar, which eases the shown turn and elevation toward
 * the menu's values; those smoothed angles drive the reticle, needles and readouts. The target's
 * altitude and azimuth are recomputed from the level's time of day on every frame. One camera hit
 * test feeds both the hover flag and alClic, which runs the entry callback on a left click while
 * the camera is free.
 */
package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.CanonMenu;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cliente.camara.VistaEnVivo;
import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.Planisferio;
import com.velnevex.celestech.cliente.comun.PuntosCardinales;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.os.AppOs;
import com.velnevex.celestech.cliente.os.apps.EstacionProduccionOs;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.TabletaEstelarItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Home del canon: el visor en vivo grande a la izquierda y la lectura de
 * apuntado y tiro a la derecha. Clic en la cámara viva entra al visor.
 */
public final class AppCanonTiro implements AppOs {

	public static final int ACENTO_TIRO = 0xFFFF6A3A;

	private final CanonMenu menu;
	private final OpticaCanon optica;
	/** Entrada al visor de la cámara. */
	private final Runnable alEntrar;

	public AppCanonTiro(CanonMenu menu, OpticaCanon optica, Runnable alEntrar) {
		this.menu = menu;
		this.optica = optica;
		this.alEntrar = alEntrar;
	}

	@Override
	public int id() {
		return 11;
	}

	@Override
	public String nombre() {
		return Component.translatable("gui.celestech.os.app.tiro").getString();
	}

	@Override
	public int indiceIcono() {
		return -1;
	}

	@Override
	public int colorAcento() {
		return ACENTO_TIRO;
	}

	@Override
	public void dibujarIcono(GuiGraphics g, int x, int y, int tam, float t) {
		dibujarIconoTiro(g, x, y, tam, t);
	}

	/** Icono de diana vivo. */
	public static void dibujarIconoTiro(GuiGraphics g, int x, int y, int tam, float t) {
		// Outer ring of radius tam/2-1, an inner ring at half that radius (at least 2), and four
		// tick arms from r/2 to r on each side. The centre glow mixes dark and light by
		// 0.5+0.5·sin(4t), so it pulses with a period of about 1.57 in t.
		int cx = x + tam / 2, cy = y + tam / 2, r = tam / 2 - 1;
		DibujoGui.anillo(g, cx, cy, r, ACENTO_TIRO, 1);
		DibujoGui.anillo(g, cx, cy, Math.max(2, r / 2), DibujoGui.alfa(ACENTO_TIRO, 140), 1);
		DibujoGui.lote(g, () -> {
			DibujoGui.rect(g, cx - r, cy, cx - r / 2, cy + 1, ACENTO_TIRO);
			DibujoGui.rect(g, cx + r / 2 + 1, cy, cx + r + 1, cy + 1, ACENTO_TIRO);
			DibujoGui.rect(g, cx, cy - r, cx + 1, cy - r / 2, ACENTO_TIRO);
			DibujoGui.rect(g, cx, cy + r / 2 + 1, cx + 1, cy + r + 1, ACENTO_TIRO);
		});
		DibujoGui.brillo(g, cx, cy, 1,
				DibujoGui.mezcla(0xFF3A1A0C, 0xFFFFD27A, 0.5f + 0.5f * Mth.sin(t * 4f)));
	}

	/**
	 * A zero ultimoNs means no frame has been timed yet, so the first dt is 0.
	 */
	private long ultimoNs;
	private float giroVisto, elevacionVista;
	private boolean inicializado;

	private void actualizar() {
		long ahora = System.nanoTime();
		// dt is capped at 0.1 s, so a long gap between frames cannot make the needles jump.
		float dt = ultimoNs == 0L ? 0f : Math.min(0.1f, (ahora - ultimoNs) / 1e9f);
		ultimoNs = ahora;
		// The first call snaps to the menu's angles, so the needles do not sweep in from 0.
		if (!inicializado) {
			giroVisto = menu.giro();
			elevacionVista = menu.elevacion();
			inicializado = true;
		}
		// The gain k = 4·dt is capped at 1 so the value never overshoots. At 60 fps dt≈0.0167
		// gives k≈0.067, closing about 6.7% of the gap per frame; with dt capped, k never exceeds
		// 0.4.
		float k = Math.min(1f, dt * 4f);
		// The turn error is wrapped before scaling, so going from 170° to -170° moves 20° through
		// 180° instead of 340° back. Elevation has no wrap.
		giroVisto = Mth.wrapDegrees(giroVisto + Mth.wrapDegrees(menu.giro() - giroVisto) * k);
		elevacionVista += (menu.elevacion() - elevacionVista) * k;
	}

	@Override
	public void dibujar(GuiGraphics g, Font font, int mxf, int myf, float t, float pt, boolean enMonitor) {
		actualizar();
		EstacionProduccionOs.tarjeta(g, 262, 46, 576, 266, ACENTO_TIRO);
		DibujoGui.vaciar(g);

		// Cámara viva grande a la izquierda
		boolean encima = !enMonitor && sobreLaCamara(mxf, myf);
		Component[] aviso = avisoDeTableta();
		g.pose().pushPose();
		g.pose().translate(CX0, CY0, 0);
		g.pose().scale(2f * CAM_ESC, 2f * CAM_ESC, 1f);
		// 14 and 25 are CX0 and CY0 halved, passed with the same scale as the pose so clipping
		// follows the camera view.
		DibujoGui.anidarRecortes(14f, 25f, CAM_ESC);
		try {
			VistaEnVivo.dibujar(g, optica, 0, 0, CAM_W, CAM_H, pt, t, encima,
					menu.canon.camara().ocupada(),
					aviso == null ? null : aviso[0], aviso == null ? null : aviso[1],
					estrellaDeMasTier());
		} finally {
			// The reset and popPose sit in finally, so a failure inside the camera draw cannot
			// leave the transform or clipping on the later panels.
			DibujoGui.anidarRecortes(0, 0, 1f);
			g.pose().popPose();
		}

		ficha(g, font);
		instrumentos(g, font);
	}

	private boolean sobreLaCamara(double mxf, double myf) {
		// Inverts the pose transform: subtract the origin, then divide by 2·CAM_ESC ≈ 1.452. A
		// mouse at (28+145.2, 50) maps to (100, 0) in camera units.
		return VistaEnVivo.enBoton((mxf - CX0) / (2f * CAM_ESC), (myf - CY0) / (2f * CAM_ESC), CAM_W, CAM_H);
	}

	/** Por qué no hay imagen (null = todo en orden), con título y detalle. */
	private net.minecraft.network.chat.Component @org.jetbrains.annotations.Nullable [] avisoDeTableta() {
		boolean hay = !menu.canon.inventario().getStackInSlot(0).isEmpty();
		DatosEstrella d = menu.canon.objetivo();
		// The first match wins: no tablet in slot 0, then no target data, then a destroyed target,
		// then a star tier above the cannon's. Only "tier" passes arguments (star tier, cannon
		// tier) to the detail text.
		String clave = !hay ? "sin_tableta" : d == null ? "vacia"
				: d.deshecha() ? "deshecha" : d.tipo().tier() > menu.tier() ? "tier" : null;
		if (clave == null) return null;
		var args = clave.equals("tier") ? new Object[]{d.tipo().tier(), menu.tier()} : new Object[0];
		return new net.minecraft.network.chat.Component[]{
				net.minecraft.network.chat.Component.translatable("gui.celestech.canon.aviso." + clave + ".titulo"),
				net.minecraft.network.chat.Component.translatable("gui.celestech.canon.aviso." + clave + ".texto", args)};
	}

	/** Hay objetivo vigente pero su tier supera el del canon. */
	private boolean estrellaDeMasTier() {
		DatosEstrella d = menu.canon.objetivo();
		// Same condition as the "tier" warning; it is reused to tint the card red.
		return d != null && !d.deshecha() && d.tipo().tier() > menu.tier();
	}

	/** Ficha del objetivo arriba a la derecha. */
	private void ficha(GuiGraphics g, Font font) {
		DatosEstrella d = menu.canon.objetivo();
		TextoFino.dibujar(g, font,
				net.minecraft.network.chat.Component.translatable("gui.celestech.condensador.objetivo").getString(),
				FX, 54, 0xFF8A919B, 0.85f);
		if (d == null) {
			TextoFino.dibujar(g, font,
					net.minecraft.network.chat.Component.translatable("gui.celestech.canon.mete_tableta").getString(),
					FX, 68, 0xFF8A919B, 1f);
			return;
		}
		// Tier values outside 0..5 are clamped before indexing the palette.
		int colorTier = estrellaDeMasTier() ? 0xFFFF6A5A
				: DibujoGui.COLOR_TIER[Mth.clamp(d.tipo().tier(), 0, 5)];
		DibujoGui.lote(g, () -> {
			// Five 8-px squares on a 12-px pitch, ending at FX1-4. The first tier-count squares
			// are lit, so tier 3 lights i=0..2.
			for (int i = 0; i < 5; i++) {
				DibujoGui.rect(g, FX1 - (5 - i) * 12, 56, FX1 - (5 - i) * 12 + 8, 64,
						i < d.tipo().tier() ? colorTier : 0xFF2A2E35);
			}
		});
		// The label is right-aligned at FX1-66, just left of the first square at FX1-60.
		TextoFino.derecha(g, font, "T" + d.tipo().tier(), FX1 - 66, 54, colorTier, 0.85f);
		TextoFino.ajustado(g, font, d.nombre(), FX, 68, FX1 - FX, 0xFFFFFFFF, 1.3f);
		TextoFino.dibujar(g, font, d.tipo().nombre().getString(), FX, 86, 0xFF000000 | d.tipo().color(), 1f);
		TextoFino.ajustado(g, font, TabletaEstelarItem.coordenadas(d.ascension(), d.declinacion()),
				FX, 100, FX1 - FX, 0xFFB08A60, 0.9f);
		ClientLevel level = Minecraft.getInstance().level;
		// With no client level, no sky position can be computed and the line is skipped.
		if (level != null) {
			net.minecraft.world.phys.Vec3 dir = Cielo.direccion(level.getTimeOfDay(1f),
					d.ascension(), d.declinacion());
			float alt = Cielo.altura(dir);
			// The position line turns red when the target is below CanonBE.alturaMinima.
			TextoFino.ajustado(g, font,
					net.minecraft.network.chat.Component.translatable("gui.celestech.canon.posicion",
							Math.round(alt), Math.round(Cielo.acimut(dir))).getString(),
					FX, 113, FX1 - FX,
					alt < CanonBE.alturaMinima() ? 0xFFFF6A5A : 0xFFC8CDD3, 0.9f);
		}
	}

	/** Abajo: planisferio, brújula y medidor de altura. */
	private void instrumentos(GuiGraphics g, Font font) {
		DatosEstrella d = menu.canon.objetivo();
		ClientLevel level = Minecraft.getInstance().level;
		// NaN marks an unknown target; each instrument checks for it and skips the target marker.
		float altObj = Float.NaN, azObj = Float.NaN;
		if (d != null && level != null) {
			net.minecraft.world.phys.Vec3 dir = Cielo.direccion(level.getTimeOfDay(1f),
					d.ascension(), d.declinacion());
			altObj = Cielo.altura(dir);
			azObj = Cielo.acimut(dir);
		}
		planisferio(g, font, altObj, azObj);
		brujula(g, font, azObj);
		medidorAltura(g, font, altObj);
	}

	private static final int PLANI_X = 318, PLANI_Y = 198, PLANI_R = 46;

	/** Proyección acimutal equidistante (cénit al centro, horizonte al borde, norte arriba). */
	private void planisferio(GuiGraphics g, Font font, float altObj, float azObj) {
		int cx = PLANI_X, cy = PLANI_Y, r = PLANI_R;
		// Filled discs drawn largest first, each smaller one covering the centre, make an
		// eight-step radial gradient.
		for (int k = 8; k >= 1; k--) {
			DibujoGui.disco(g, cx, cy, r * k / 8, DibujoGui.mezcla(0xFF1E140A, 0xFF080605, k / 8f));
		}
		// With the (90-alt)/90·r mapping used by the red ring, these rings fall at 30° and 60° of
		// altitude.
		DibujoGui.anillo(g, cx, cy, r * 2 / 3, 0x40FFB070, 3);
		DibujoGui.anillo(g, cx, cy, r / 3, 0x40FFB070, 3);
		// Casquete inaccesible (bajo la altura mínima).
		DibujoGui.anillo(g, cx, cy, Math.round((90f - CanonBE.alturaMinima()) / 90f * r),
				0x90FF5A5A, 4);
		DibujoGui.anillo(g, cx, cy, r, 0xFFFF9A3A, 1);
		DibujoGui.anillo(g, cx, cy, r + 2, 0x50FF9A3A, 1);
		TextoFino.centrado(g, font, PuntosCardinales.norte(), cx, cy - r + 4, 0xFFFF9A3A, 1f);
		// The target is marked only when known and above the horizon.
		if (!Float.isNaN(altObj) && altObj > 0f) {
			int[] p = posicion(cx, cy, r, altObj, azObj);
			DibujoGui.esquinasCaja(g, p[0] - 7, p[1] - 7, p[0] + 7, p[1] + 7, 4, 0xFFFFFFFF);
			DibujoGui.brillo(g, p[0], p[1], 2, 0xFFFFFFFF);
		}
		// La mira siguiendo los motores.
		int[] m = posicion(cx, cy, r, elevacionVista, giroVisto);
		// Four arms from 4 to 9 px out leave the centre open over the aim point.
		DibujoGui.lote(g, () -> {
			for (int k = 4; k <= 9; k++) {
				DibujoGui.rect(g, m[0] - k, m[1], m[0] - k + 1, m[1] + 2, 0xFFFF9A3A);
				DibujoGui.rect(g, m[0] + k, m[1], m[0] + k + 1, m[1] + 2, 0xFFFF9A3A);
				DibujoGui.rect(g, m[0], m[1] - k, m[0] + 2, m[1] - k + 1, 0xFFFF9A3A);
				DibujoGui.rect(g, m[0], m[1] + k, m[0] + 2, m[1] + k + 1, 0xFFFF9A3A);
			}
		});
		TextoFino.centrado(g, font,
				net.minecraft.network.chat.Component.translatable("gui.celestech.canon.os.blanco").getString(),
				cx, cy + r + 8, 0xFF8A919B, 0.95f);
	}

	private static final int BRUJULA_X = 430;

	/** Compás vivo: aguja = giro del canon, pieza blanca = objetivo. */
	private void brujula(GuiGraphics g, Font font, float azObj) {
		int cx = BRUJULA_X, cy = PLANI_Y, r = 38;
		// Graduación cada 5°.
		DibujoGui.lote(g, () -> {
			// 72 ticks at 5°: a long tick every 30° (i%6) and orange every 90° (i%18). x uses sin
			// and y uses -cos, so 0° points up and angles run clockwise.
			for (int i = 0; i < 72; i++) {
				float a = i * 5 * Mth.DEG_TO_RAD;
				int largo = i % 6 == 0 ? 8 : 4;
				for (int k = 0; k < largo; k++) {
					int px = Math.round(cx + (r - k) * Mth.sin(a));
					int py = Math.round(cy - (r - k) * Mth.cos(a));
					DibujoGui.rect(g, px, py, px + 2, py + 2, i % 18 == 0 ? 0xFFFF9A3A : 0xFF5A626C);
				}
			}
		});
		TextoFino.centrado(g, font, PuntosCardinales.norte(), cx, cy - r - 12, 0xFFFF9A3A, 1f);
		if (!Float.isNaN(azObj)) {
			float a = azObj * Mth.DEG_TO_RAD;
			DibujoGui.lote(g, () -> {
				for (int k = 0; k < 12; k++) {
					int px = Math.round(cx + (r - 3 - k) * Mth.sin(a));
					int py = Math.round(cy - (r - 3 - k) * Mth.cos(a));
					DibujoGui.rect(g, px, py, px + 3, py + 3, 0xFFFFFFFF);
				}
			});
		}
		// The needle is r-10 = 28 px long; past k=14 it turns orange toward the tip.
		float a = giroVisto * Mth.DEG_TO_RAD;
		DibujoGui.lote(g, () -> {
			for (int k = 0; k < r - 10; k++) {
				int px = Math.round(cx + k * Mth.sin(a));
				int py = Math.round(cy - k * Mth.cos(a));
				DibujoGui.rect(g, px, py, px + 2, py + 2, k > r - 24 ? 0xFFFF9A3A : 0xFFB0B8C2);
			}
		});
		DibujoGui.disco(g, cx, cy, 4, 0xFF0A0C10);
		// positiveModulo keeps the label in 0..360, so -30 reads 330°.
		TextoFino.centrado(g, font, String.format("%.0f°", Mth.positiveModulo(giroVisto, 360f)),
				cx, cy + 12, 0xFFC8CDD3, 1.1f);
		TextoFino.centrado(g, font,
				net.minecraft.network.chat.Component.translatable("gui.celestech.canon.os.acimut").getString(),
				cx, cy + r + 8, 0xFF8A919B, 0.95f);
	}

	private static final int ALTURA_X = 528;

	/** Medidor de altura: arco de 0° a 90° con los dos brazos. */
	private void medidorAltura(GuiGraphics g, Font font, float altObj) {
		int cx = ALTURA_X, cy = 220, r = 34;
		DibujoGui.lote(g, () -> {
			for (int i = 0; i <= 18; i++) { // i=0 → 180° (horizonte), i=18 → 0° (cenit)
				// Screen y grows downward, so angles 180°..360° draw the upper half arc from left
				// to right.
				float a = (180 + i * 10) * Mth.DEG_TO_RAD;
				int largo = i % 3 == 0 ? 8 : 4;
				for (int k = 0; k < largo; k++) {
					int px = Math.round(cx + (r - k) * Mth.cos(a));
					int py = Math.round(cy + (r - k) * Mth.sin(a));
					DibujoGui.rect(g, px, py, px + 2, py + 2, i == 0 ? 0xFFFF6A5A : 0xFF5A626C);
				}
			}
		});
		if (!Float.isNaN(altObj) && altObj >= 0f) {
			// Altitude is doubled to span the half circle, so 0° points left, 45° → 270° points
			// straight up, and 90° points right.
			float a = (180f + Mth.clamp(altObj, 0f, 90f) * 2f) * Mth.DEG_TO_RAD;
			DibujoGui.lote(g, () -> {
				for (int k = 0; k < 12; k++) {
					int px = Math.round(cx + (r - 3 - k) * Mth.cos(a));
					int py = Math.round(cy + (r - 3 - k) * Mth.sin(a));
					DibujoGui.rect(g, px, py, px + 3, py + 3, 0xFFFFFFFF);
				}
			});
		}
		// The hand is clamped to the arc, but the label below prints the unclamped elevation.
		float a = (180f + Mth.clamp(elevacionVista, 0f, 90f) * 2f) * Mth.DEG_TO_RAD;
		DibujoGui.lote(g, () -> {
			for (int k = 0; k < r - 8; k++) {
				int px = Math.round(cx + k * Mth.cos(a));
				int py = Math.round(cy + k * Mth.sin(a));
				DibujoGui.rect(g, px, py, px + 2, py + 2, k > r - 22 ? 0xFFFF9A3A : 0xFFB0B8C2);
			}
		});
		DibujoGui.disco(g, cx, cy, 4, 0xFF0A0C10);
		TextoFino.centrado(g, font, String.format("%.0f°", elevacionVista), cx, cy + 10, 0xFFC8CDD3, 1.1f);
		TextoFino.centrado(g, font,
				net.minecraft.network.chat.Component.translatable("gui.celestech.canon.os.altura").getString(),
				cx, cy + 24, 0xFF8A919B, 0.95f);
	}

	private static int[] posicion(int cx, int cy, int r, float altura, float acimut) {
		// Clamping sends a negative altitude to the rim rather than outside the chart.
		return Planisferio.posicion(cx, cy, r, Mth.clamp(altura, 0f, 90f), acimut);
	}

	@Override
	public boolean alClic(double mxf, double myf, int boton) {
		// Only the left button enters, and only while the camera is not occupied; returning true
		// consumes the click.
		if (boton == 0 && sobreLaCamara(mxf, myf) && !menu.canon.camara().ocupada()) {
			alEntrar.run();
			return true;
		}
		return false;
	}

	/**
	 * At 2·CAM_ESC ≈ 1.452, the 150×146 view spans about 218×212 px from (28, 50).
	 */
	private static final int CAM_W = 150, CAM_H = 146, CX0 = 28, CY0 = 50;
	private static final float CAM_ESC = 0.72602737f;
	private static final int FX = 270, FX1 = 572;

}
