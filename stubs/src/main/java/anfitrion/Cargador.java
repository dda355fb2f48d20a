// Stand-in host, loader half: plays NeoForge's mod loading (neoforge.mods.toml, @Mod, @EventBusSubscriber).
package anfitrion;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Mod ids from neoforge.mods.toml, the {@code @Mod} classes built with the parameters they declare,
 * the {@code @EventBusSubscriber} methods put on the mod bus or the game bus by their event type.
 */
final class Cargador {
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final String DESC_MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String DESC_SUSCRIPTOR = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private Cargador() {}

    /** Loads every mod whose neoforge.mods.toml is on the classpath; returns their containers. */
    static List<ModContainer> cargar(Dist dist) throws IOException, ClassNotFoundException {
        List<ModContainer> mods = new ArrayList<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (URL toml : Collections.list(cl.getResources(TOML))) {
            String modId = modId(toml);
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer contenedor = new ModContainer(modId, bus);
            ModList.get().anadir(contenedor);
            List<Class<?>> entradas = new ArrayList<>();
            List<Class<?>> suscriptores = new ArrayList<>();
            for (String nombre : clases(toml)) {
                String anot = anotaciones(cl, nombre);
                if (!anot.contains(DESC_MOD) && !anot.contains(DESC_SUSCRIPTOR)) continue;
                Class<?> c = Class.forName(nombre, false, cl);
                Mod m = c.getAnnotation(Mod.class);
                if (m != null && m.value().equals(modId) && Arrays.asList(m.dist()).contains(dist)) entradas.add(c);
                EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
                if (s != null && (s.modid().isEmpty() || s.modid().equals(modId))
                        && Arrays.asList(s.value()).contains(dist)) suscriptores.add(c);
            }
            // Like FML: the entry classes are built first, then the subscribers are attached.
            for (Class<?> c : entradas) construir(c, contenedor, dist);
            for (Class<?> c : suscriptores) suscribir(c, bus);
            mods.add(contenedor);
        }
        return mods;
    }

    private static String modId(URL toml) throws IOException {
        try (InputStream in = toml.openStream()) {
            // The first modId of the [[mods]] table (the dependency tables name other mods).
            String texto = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only one mod id is taken from each toml, so a toml that declares several [[mods]]
            // entries yields a single container here, and every class under that classpath entry
            // is matched against that one id; NeoForge instead builds a container for each
            // [[mods]] entry.
            Matcher m = MOD_ID.matcher(texto.substring(Math.max(0, texto.indexOf("[[mods]]"))));
            if (!m.find()) throw new IllegalStateException("No modId in " + toml);
            return m.group(1);
        }
    }

    /** Class names under the classpath entry (folder or jar) that holds this toml. */
    static List<String> clases(URL toml) throws IOException {
        try {
            if (toml.getProtocol().equals("jar")) {
                Path jar = Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI());
                try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                    return nombres(fs.getPath("/"));
                }
            }
            return nombres(Path.of(toml.toURI()).getParent().getParent());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static List<String> nombres(Path raiz) throws IOException {
        try (Stream<Path> s = Files.walk(raiz)) {
            return s.map(p -> raiz.relativize(p).toString().replace('\\', '/'))
                    .filter(n -> n.endsWith(".class") && !n.endsWith("module-info.class"))
                    .map(n -> n.substring(0, n.length() - 6).replace('/', '.'))
                    .sorted().toList();
        }
    }

    /** The class file as text, to look for the two annotations without loading every class. */
    static String anotaciones(ClassLoader cl, String nombre) throws IOException {
        try (InputStream in = cl.getResourceAsStream(nombre.replace('.', '/') + ".class")) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Builds an entry class, passing the bus, the container and the side where it asks for them. */
    private static void construir(Class<?> c, ModContainer contenedor, Dist dist) {
        Constructor<?> k = c.getDeclaredConstructors()[0];
        Object[] args = new Object[k.getParameterCount()];
        Class<?>[] tipos = k.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (tipos[i] == IEventBus.class) args[i] = contenedor.getEventBus();
            else if (tipos[i] == ModContainer.class) args[i] = contenedor;
            else if (tipos[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException(c.getName() + ": unknown constructor parameter " + tipos[i]);
        }
        try {
            k.setAccessible(true);
            k.newInstance(args);
        } catch (InvocationTargetException e) {
            throw sinEnvolver(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + c.getName(), e);
        }
    }

    /** NeoForge 21.1 routing: each static @SubscribeEvent method goes to the bus of its event type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void suscribir(Class<?> c, IEventBus busMod) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || !Modifier.isStatic(m.getModifiers())) continue;
            Class<? extends Event> tipo = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(tipo) ? busMod : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener(s.priority(), s.receiveCanceled(), (Class) tipo, e -> invocar(m, e));
        }
    }

    private static void invocar(Method m, Object evento) {
        try {
            m.invoke(null, evento);
        } catch (InvocationTargetException e) {
            throw sinEnvolver(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RuntimeException sinEnvolver(InvocationTargetException e) {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException r) return r;
        if (t instanceof Error er) throw er;
        return new IllegalStateException(t);
    }
}
