package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleGroup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class ParticulaCohete extends Particle {

  // Tope global de partículas vivas de esta clase.
  public static final int LIMITE = 700;

  // Grupo propio, con su propio tope en el motor de partículas.
  private static final ParticleGroup GRUPO = new ParticleGroup(760);

  // Contador de partículas vivas para respetar LIMITE.
  static int vivas = 0;

  private static final ResourceLocation TEX_NUBES = CelesTech.id("textures/efectos/nubes.png");

  // ¿Shader pack activo? Fijado en cada begin() del tipo de render.
  private static boolean enPack;

  /**
   * Builds a render type bound to one texture. toString names the type so it can be identified.
   */
  private static ParticleRenderType tipo(String nombre, ResourceLocation textura) {
    return new ParticleRenderType() {
      @Override
      public BufferBuilder begin(Tesselator tesselator, TextureManager texturas) {
        // Bilinear filtering without mipmaps is set on the shared texture every time a batch
        // begins.
        AbstractTexture t = texturas.getTexture(textura);
        // Filtrado bilineal, sin mipmap.
        t.setFilter(true, false);
        RenderSystem.setShaderTexture(0, textura);
        // Depth writes are off so overlapping translucent puffs do not hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // enPack is a static flag refreshed once per batch in begin(). Every particle drawn in
        // that batch reads it in dibujar.
        enPack = CompatShaders.packActivo();
        return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
      }

      @Override
      public String toString() {
        return "celestech:" + nombre;
      }
    };
  }

  public static final ParticleRenderType TIPO_NUBE = tipo("nube_cohete", TEX_NUBES);

  // Viento global; cada estilo lo modula en el tick de cada partícula.
  static float vientoX;
  static float vientoZ;

  public enum Estilo {
    // vida | azar de vida | radio inicial/final en bloques | color base → final |
    // alfa max | ticks de entrada | flota por tick | freno por tick | viento (modulador) |
    // calor inicial | enfria (velocidad de enfriado) | tinte (intensidad del tinte de calor)
    VENTEO        ( 80, 40, 0.30f, 1.50f, 0xE6F0FF, 0xD8E2F0, 0.50f, 8, 0.0010f, 0.955f, 0.80f, 0.0f, 1.6f, 0.30f),
    VAPOR_BRAZO   ( 30, 20, 0.22f, 1.10f, 0xF4F8FF, 0xE2E8F0, 0.68f, 2, 0.0008f, 0.900f, 0.50f, 0.0f, 1.6f, 0.30f),
    VAPOR_FOSO    ( 56, 30, 0.80f, 2.60f, 0xFAFCFF, 0xDCE2EA, 0.60f, 5, 0.0035f, 0.965f, 0.60f, 0.30f, 1.6f, 0.30f),
    HUMO_TUNEL    ( 85, 35, 0.80f, 2.60f, 0x6C6660, 0xB4B1AE, 0.38f, 5, 0.0022f, 0.975f, 0.90f, 1.00f, 3.2f, 0.65f),
    HUMO_MESA     ( 60, 30, 0.60f, 2.30f, 0x6A645E, 0xB0ADAA, 0.40f, 5, 0.0030f, 0.965f, 0.90f, 0.50f, 3.0f, 0.40f),
    COLUMNA       ( 85, 40, 0.70f, 2.40f, 0x77716B, 0xBDBBB9, 0.45f, 4, 0.0012f, 0.975f, 1.00f, 0.80f, 3.0f, 0.50f),
    ONDA          ( 62, 22, 0.80f, 2.40f, 0x756A5E, 0xAAA6A0, 0.60f, 3, 0.0000f, 0.940f, 0.30f, 0.20f, 1.6f, 0.30f),
    POLVO         ( 50, 25, 0.50f, 1.80f, 0x8F8372, 0xB4AEA4, 0.50f, 3, 0.0008f, 0.940f, 0.50f, 0.00f, 1.6f, 0.30f),
    ESTELA        (100, 40, 1.10f, 3.40f, 0xF4F6FA, 0xDDE2E8, 0.45f, 3, 0.0000f, 0.985f, 0.70f, 0.20f, 1.6f, 0.30f);

    final int vida;
    final int azar;
    final int c0;
    final int c1;
    final int entrada;
    final float r0;
    final float r1;
    final float alfa;
    final float flota;
    final float friccion;
    final float viento;
    final float calor;
    final float enfria;
    final float tinte;

    Estilo(int vida, int azar, float r0, float r1, int c0, int c1, float alfa,
           int entrada, float flota, float friccion, float viento,
           float calor, float enfria, float tinte) {
      this.vida = vida;
      this.azar = azar;
      this.r0 = r0;
      this.r1 = r1;
      this.c0 = c0;
      this.c1 = c1;
      this.alfa = alfa;
      this.entrada = entrada;
      this.flota = flota;
      this.friccion = friccion;
      this.viento = viento;
      this.calor = calor;
      this.enfria = enfria;
      this.tinte = tinte;
    }
  }

  private final Estilo estilo;
  private final float escala;
  private final float giro;
  private final float rIni;
  private final float rFin;
  private final boolean alSuelo;

  private final float rojo0;
  private final float verde0;
  private final float azul0;
  private final float rojo1;
  private final float verde1;
  private final float azul1;
  private final float alfaMax;
  private final int vida;

  private final float u0;
  private final float u1;
  private final float v0;
  private final float v1;

  // luz: muestreo escaso (cada 3 ticks).
  private int luz = -1;
  private int tickLuz;

  // Para no descontarse dos veces del contador global si remove() se llama más de una vez.
  private boolean contada = true;

  private ParticulaCohete(ClientLevel level, double x, double y, double z,
                          double vx, double vy, double vz, Estilo e, float escala, boolean alSuelo) {
    super(level, x, y, z);
    this.estilo = e;
    this.escala = escala;
    this.alSuelo = alSuelo;
    this.xd = vx;
    this.yd = vy;
    this.zd = vz;
    this.hasPhysics = false; // sin colisión
    this.gravity = 0.0f;
    this.xo = x;
    this.yo = y;
    this.zo = z;
    // The lifetime is vida plus 0..azar extra ticks, inclusive. For VENTEO that gives 80 to 120
    // ticks. vida keeps this value as the divisor for every t, so it is never zero.
    this.lifetime = e.vida + random.nextInt(e.azar + 1);
    this.vida = this.lifetime;

    this.rIni = e.r0 * escala;
    this.rFin = e.r1 * escala;

    // ±10% de luminosidad por partícula.
    float v = 0.90f + random.nextFloat() * 0.20f;
    // Clamping is needed because the per-particle brightness factor goes up to 1.10, which can
    // push a channel above 1.
    this.rojo0 = Mth.clamp(((e.c0 >> 16) & 0xFF) / 255f * v, 0f, 1f);
    this.verde0 = Mth.clamp(((e.c0 >> 8) & 0xFF) / 255f * v, 0f, 1f);
    this.azul0 = Mth.clamp((e.c0 & 0xFF) / 255f * v, 0f, 1f);
    this.rojo1 = Mth.clamp(((e.c1 >> 16) & 0xFF) / 255f * v, 0f, 1f);
    this.verde1 = Mth.clamp(((e.c1 >> 8) & 0xFF) / 255f * v, 0f, 1f);
    this.azul1 = Mth.clamp((e.c1 & 0xFF) / 255f * v, 0f, 1f);
    // Peak alpha varies per particle between 85% and 115% of the style value. Final alpha is
    // clamped later in cuadro.
    this.alfaMax = e.alfa * (0.85f + random.nextFloat() * 0.30f);

    // A small random spin of up to ±0.0225 radians per tick, fixed for the particle's whole life.
    this.giro = (random.nextFloat() - 0.5f) * 0.045f;
    this.roll = this.oRoll = random.nextFloat() * (float) (Math.PI * 2);

    // El freno se fija una vez por partícula.
    this.friction = e.friccion;

    // Cuadrante fijo por partícula (los cuatro frames del sprite sheet 2x2).
    int q = random.nextInt(4);
    // q picks one cell of the 2x2 sheet. Bit 0 selects the column and bit 1 the row, so q = 3
    // gives u 0.5–1 and v 0.5–1.
    this.u0 = (q & 1) * 0.5f;
    this.u1 = this.u0 + 0.5f;
    this.v0 = (q >> 1) * 0.5f;
    this.v1 = this.v0 + 0.5f;
    vivas++;
  }

  @Nullable
  public static ParticulaCohete crear(ClientLevel level, Estilo estilo, double x, double y, double z,
                                      double vx, double vy, double vz, float escala) {
    // Returns null without creating anything once LIMITE live particles exist, so callers must
    // handle null; the engine's own cap for GRUPO (760) sits above LIMITE.
    if (vivas >= LIMITE) return null;
    // Only ONDA particles stick to the ground.
    ParticulaCohete p = new ParticulaCohete(level, x, y, z, vx, vy, vz, estilo, escala, estilo == Estilo.ONDA);
    Minecraft.getInstance().particleEngine.add(p);
    return p;
  }

  @Override
  public void remove() {
    // The global counter drops only on the first remove(), even if the engine and this class both
    // call it.
    if (contada) {
      contada = false;
      if (vivas > 0) vivas--;
    }
    super.remove();
  }

  @Override
  public Optional<ParticleGroup> getParticleGroup() {
    return Optional.of(GRUPO);
  }

  @Override
  public ParticleRenderType getRenderType() {
    return TIPO_NUBE;
  }

  @Override
  public void tick() {
    // The previous position and roll are stored before moving so that render can interpolate with
    // pt.
    this.xo = this.x;
    this.yo = this.y;
    this.zo = this.z;
    this.oRoll = this.roll;

    // The post-increment compares the old age. A particle therefore runs lifetime ticks and is
    // removed on the tick after that.
    if (this.age++ >= this.lifetime) {
      this.remove();
      return;
    }

    this.roll += this.giro;

    // Flotación + arrastre del viento, con fuerza por estilo.
    this.yd += this.estilo.flota;
    // Global wind is scaled by the style modulator and by 0.0035 per tick. Damping then limits the
    // speed it can build up.
    this.xd += vientoX * this.estilo.viento * 0.0035f;
    this.zd += vientoZ * this.estilo.viento * 0.0035f;

    this.x += this.xd;
    this.y += this.yd;
    this.z += this.zd;
    // Friction is applied after moving, so this tick's velocity is used in full before it decays.
    this.xd *= this.friction;
    this.yd *= this.friction;
    this.zd *= this.friction;

    // Las de suelo se pegan al terreno real.
    if (this.alSuelo && (this.age & 1) == 0) {
      BlockPos bp = BlockPos.containing(this.x, this.y, this.z);
      if (this.level.hasChunkAt(bp)) {
        double objetivo = this.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp.getX(), bp.getZ())
                + 0.15 + rActual(0f) * 0.30;
        // Each sample closes 45% of the gap to the target. A 1-block step is about 90% covered
        // after two samples, which means four ticks.
        this.y += (objetivo - this.y) * 0.45; // amortiguado: sin saltos sobre taludes
      }
      this.yd = 0.0;
    }

    // luz < 0 forces the first sample on the first tick. After that the light is resampled every 3
    // ticks.
    if (--this.tickLuz <= 0 || this.luz < 0) {
      this.tickLuz = 3;
      BlockPos bp = BlockPos.containing(this.x, this.y, this.z);
      // Unloaded chunks fall back to full sky light and zero block light, so the particle does not
      // render black.
      this.luz = this.level.hasChunkAt(bp) ? LevelRenderer.getLightColor(this.level, bp) : LightTexture.pack(0, 15);
    }
  }

  // Radio según la vida: crece rápido al principio y se asienta.
  private float rActual(float pt) {
    // k = 1 - (1 - t)^2 is an ease-out curve. At t = 0.5, k = 0.75, so three quarters of the
    // growth happens in the first half of life.
    float t = Mth.clamp((this.age + pt) / this.vida, 0f, 1f);
    float k = 1f - (1f - t) * (1f - t);
    return Mth.lerp(k, this.rIni, this.rFin);
  }

  // Calor de una partícula según su t de vida: cae suavemente, más rápido cuanto mayor es enfria.
  private float calorActual(float t) {
    // Heat starts at calor and falls as t·enfria advances along the smooth curve. A higher enfria
    // cools faster.
    return this.estilo.calor * (1f - Curvas.suave(t * this.estilo.enfria));
  }

  // El calor sube la luz de bloque para que la partícula brille por sí misma.
  @Override
  protected int getLightColor(float pt) {
    int base = this.luz < 0 ? LightTexture.pack(0, 15) : this.luz;
    float calor = calorActual(Mth.clamp((this.age + pt) / this.vida, 0f, 1f));
    // Below 0.02 heat the ambient light is used unchanged.
    if (calor <= 0.02f) return base;
    // Heat only raises block light and never lowers the sampled value. With calor 0.5, round(7.5)
    // = 8.
    int bloque = Math.max(LightTexture.block(base), Math.round(15f * calor));
    return LightTexture.pack(bloque, LightTexture.sky(base));
  }

  @Override
  public AABB getRenderBoundingBox(float pt) {
    // The box takes the larger radius times 1.5 plus one block of margin. This covers the rotated
    // quad diagonal (r·√2) so culling does not clip it.
    float r = Math.max(this.rFin, this.rIni) * 1.50f + 1.0f;
    return new AABB(this.x - r, this.y - r, this.z - r, this.x + r, this.y + r, this.z + r);
  }

  private static final int CAT_DIBUJO = Medicion.categoria(
      "efectos_cohete_dibujo");
  private static boolean falloAvisado;

  // --- Dibujo (salida en coordenadas relativas a la cámara) ----------------
  @Override
  public void render(VertexConsumer vc, Camera camara, float pt) {
    // Un fallo al dibujar solo elimina esta partícula; se registra una sola vez.
    var medida = Medicion.empezar(CAT_DIBUJO);
    try {
      dibujar(vc, camara, pt);
    } catch (RuntimeException ex) {
      // Only the failing particle is dropped. The log flag is static, so just the first failure of
      // any particle is reported.
      this.remove();
      if (!falloAvisado) {
        falloAvisado = true;
        CelesTech.LOGGER.error("Partícula del cohete: error al dibujar", ex);
      }
    } finally {
      Medicion.acabar(CAT_DIBUJO, medida);
    }
  }

  private void dibujar(VertexConsumer vc, Camera camara, float pt) {
    float t = Mth.clamp((this.age + pt) / this.vida, 0f, 1f);

    Vec3 cam = camara.getPosition();
    float px = (float) (Mth.lerp(pt, this.xo, this.x) - cam.x);
    float py = (float) (Mth.lerp(pt, this.yo, this.y) - cam.y);
    float pz = (float) (Mth.lerp(pt, this.zo, this.z) - cam.z);

    Vector3f izq = camara.getLeftVector();
    Vector3f arriba = camara.getUpVector();

    int luzActual = getLightColor(pt);
    float r = rActual(pt);

    // Color por edad: base → final, teñido hacia naranja por el calor.
    float k = Curvas.suave(t);
    float calor = calorActual(t);
    float cr = Mth.lerp(k, this.rojo0, this.rojo1);
    float cg = Mth.lerp(k, this.verde0, this.verde1);
    float cb = Mth.lerp(k, this.azul0, this.azul1);
    // Heat pulls the colour towards orange (1, 0.55, 0.18) in proportion to tinte·calor.
    if (calor > 0.01f) {
      float tinte = this.estilo.tinte * calor;
      cr = Mth.lerp(tinte, cr, 1.00f);
      cg = Mth.lerp(tinte, cg, 0.55f);
      cb = Mth.lerp(tinte, cb, 0.18f);
    }
    // Con shader pack activo se aclaran los colores.
    if (enPack) {
      // Shader packs get brighter colours. Each channel is capped at 1.
      cr = Math.min(1f, cr * 1.22f + 0.02f);
      cg = Math.min(1f, cg * 1.22f + 0.02f);
      cb = Math.min(1f, cb * 1.22f + 0.03f);
    }

    // Alfa: abre rápido, muere al final.
    float entrada = this.estilo.entrada <= 0 ? 1f : Curvas.suave((this.age + pt) / this.estilo.entrada);
    // Fading starts at 35% of life and reaches zero at t = 1. Before 0.35 the argument is
    // negative.
    float salida = 1f - Curvas.suave((t - 0.35f) / 0.65f);
    float a = this.alfaMax * entrada * salida;

    // Desvanecido por cercanía a la cámara.
    float d = Mth.sqrt(px * px + py * py + pz * pz);
    // Alpha drops as the camera enters the puff. It is zero at d ≤ 0.3·r and fully opaque at
    // roughly 1.3·r + 0.5 away.
    a *= Curvas.suave((d - 0.30f * r) / (r + 0.5f));

    // Alpha at or below 0.004 emits no vertices at all.
    if (a <= 0.004f) return; // casi invisible: no se dibuja

    cuadro(vc, px, py, pz, izq, arriba, Mth.lerp(pt, this.oRoll, this.roll), r, cr, cg, cb, a, luzActual);
  }

  private void cuadro(VertexConsumer vc, float px, float py, float pz,
                             Vector3f izq, Vector3f arriba, float giro, float r,
                             float cr, float cg, float cb, float a, int luz) {
    // The left and up camera vectors are rotated by the roll angle and scaled by r. The quad is
    // (±u ± w), so each half side equals r.
    float c = Mth.cos(giro) * r;
    float s = Mth.sin(giro) * r;
    float ux = izq.x * c + arriba.x * s,    uy = izq.y * c + arriba.y * s,    uz = izq.z * c + arriba.z * s;
    float wx = arriba.x * c - izq.x * s,    wy = arriba.y * c - izq.y * s,    wz = arriba.z * c - izq.z * s;

    // Alfa acotada a [0, 1].
    a = Mth.clamp(a, 0f, 1f);
    // The vertices go in a consistent winding for QUADS mode. Each corner maps to the matching
    // corner of the chosen sprite quadrant.
    vc.addVertex(px - ux - wx, py - uy - wy, pz - uz - wz).setUv(u1, v1).setColor(cr, cg, cb, a).setLight(luz);
    vc.addVertex(px - ux + wx, py - uy + wy, pz - uz + wz).setUv(u1, v0).setColor(cr, cg, cb, a).setLight(luz);
    vc.addVertex(px + ux + wx, py + uy + wy, pz + uz + wz).setUv(u0, v0).setColor(cr, cg, cb, a).setLight(luz);
    vc.addVertex(px + ux - wx, py + uy - wy, pz + uz - wz).setUv(u0, v1).setColor(cr, cg, cb, a).setLight(luz);
  }
}
