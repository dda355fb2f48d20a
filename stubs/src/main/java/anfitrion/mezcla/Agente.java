// Stand-in host, Mixin half: applies the mods' mixin configs as classes load (NeoForge's launcher does it in the game).
package anfitrion.mezcla;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The Java agent (Premain-Class of the stand-ins' jar, given to the JVM with -javaagent): boots Mixin
 * with this host's service and MixinExtras, adds the configs that each neoforge.mods.toml names under
 * [[mixins]], and passes every class the application loads through the Mixin transformer.
 */
public final class Agente implements ClassFileTransformer {
    private static final Pattern CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    /** Not transformed: the JDK, the test runner, Mixin, MixinExtras, ASM and this host's Mixin half. */
    private static final String[] FUERA = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "com/llamalad7/", "org/objectweb/", "org/junit/", "org/apache/maven/", "org/opentest4j/",
            "org/codehaus/", "anfitrion/mezcla/"};

    private final IMixinTransformer transformador;

    private Agente(IMixinTransformer transformador) { this.transformador = transformador; }

    public static void premain(String args, Instrumentation inst) throws IOException, ReflectiveOperationException {
        System.setProperty("mixin.service", ServicioMezclas.class.getName());
        MixinBootstrap.init();
        for (URL toml : Collections.list(ServicioMezclas.cargador().getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = toml.openStream()) {
                Matcher m = CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) Mixins.addConfiguration(m.group(1));
            }
        }
        IMixinTransformer transformador = ServicioMezclas.fabrica.createTransformer();
        MixinExtrasBootstrap.init();
        // The launcher's last steps before the game's classes load: the INIT then DEFAULT phases.
        Method fase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        fase.setAccessible(true);
        fase.invoke(null, MixinEnvironment.Phase.INIT);
        fase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        inst.addTransformer(new Agente(transformador));
    }

    @Override
    public byte[] transform(ClassLoader cl, String nombre, Class<?> redefinida, ProtectionDomain dominio, byte[] bytes) {
        if (cl == null || nombre == null || redefinida != null) return null;
        for (String p : FUERA) if (nombre.startsWith(p)) return null;
        String punto = nombre.replace('/', '.');
        try {
            byte[] salida = transformador.transformClassBytes(punto, punto, bytes);
            return salida == bytes ? null : salida;
        } catch (Throwable t) {
            // The JVM drops a transformer's exception silently: report it, and the class loads unchanged.
            System.err.println("[mixin] " + punto + ": " + t);
            t.printStackTrace();
            return null;
        } finally {
            ServicioMezclas.CARGADAS.add(punto);
        }
    }
}
