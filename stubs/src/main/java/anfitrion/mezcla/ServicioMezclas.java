// Stand-in host, Mixin half: the Mixin service of this host (NeoForge's launcher plays it in the game).
package anfitrion.mezcla;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterJava;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * Classes and their bytes come from the classpath (one class loader: the application's). The host
 * is one JVM holding the client and the server, as the game's client with its integrated server,
 * so the side is CLIENT: the config's common and client lists both apply.
 */
public class ServicioMezclas implements IMixinService, IClassProvider, IClassBytecodeProvider, IClassTracker {
    static volatile IMixinTransformerFactory fabrica;
    /** Classes already handed to the JVM (the agent records each one it sees). */
    static final Set<String> CARGADAS = ConcurrentHashMap.newKeySet();
    private static final Set<String> INVALIDAS = ConcurrentHashMap.newKeySet();
    private final ReEntranceLock cerrojo = new ReEntranceLock(1);

    static ClassLoader cargador() { return ClassLoader.getSystemClassLoader(); }

    @Override public String getName() { return "CelesTech host"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() {}
    @Override public Phase getInitialPhase() { return Phase.PREINIT; }
    @Override public void offer(IMixinInternal interno) {
        if (interno instanceof IMixinTransformerFactory f) fabrica = f;
    }
    @Override public void init() {}
    @Override public void beginPhase() {}
    @Override public void checkEnv(Object bootSource) {}
    @Override public ReEntranceLock getReEntranceLock() { return cerrojo; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault"); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public InputStream getResourceAsStream(String nombre) { return cargador().getResourceAsStream(nombre); }
    @Override public String getSideName() { return "CLIENT"; }
    @Override public CompatibilityLevel getMinCompatibilityLevel() { return CompatibilityLevel.JAVA_8; }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return CompatibilityLevel.JAVA_22; }
    @Override public ILogger getLogger(String nombre) { return new LoggerAdapterJava(nombre); }

    // IClassProvider
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String nombre) throws ClassNotFoundException { return Class.forName(nombre, true, cargador()); }
    @Override public Class<?> findClass(String nombre, boolean iniciar) throws ClassNotFoundException { return Class.forName(nombre, iniciar, cargador()); }
    @Override public Class<?> findAgentClass(String nombre, boolean iniciar) throws ClassNotFoundException { return findClass(nombre, iniciar); }

    // IClassBytecodeProvider: the class file as it is on the classpath.
    @Override public ClassNode getClassNode(String nombre) throws ClassNotFoundException, IOException { return getClassNode(nombre, true, 0); }
    @Override public ClassNode getClassNode(String nombre, boolean transformar) throws ClassNotFoundException, IOException { return getClassNode(nombre, transformar, 0); }
    /**
     * The transformar flag is ignored here, so the node is always the untransformed class file
     * read from the classpath, whereas Mixin's IClassBytecodeProvider contract asks for the
     * transformer chain to be run when that flag is true.
     */
    @Override public ClassNode getClassNode(String nombre, boolean transformar, int banderas) throws ClassNotFoundException, IOException {
        String ruta = nombre.replace('.', '/') + ".class";
        try (InputStream in = cargador().getResourceAsStream(ruta)) {
            if (in == null) throw new ClassNotFoundException(nombre);
            ClassNode nodo = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(nodo, banderas);
            return nodo;
        }
    }

    // IClassTracker
    @Override public void registerInvalidClass(String nombre) { INVALIDAS.add(nombre); }
    @Override public boolean isClassLoaded(String nombre) { return CARGADAS.contains(nombre.replace('/', '.')); }
    @Override public String getClassRestrictions(String nombre) { return ""; }

    /** Mixin's global properties, kept in a map (the game's launcher keeps them in its blackboard). */
    public static class Propiedades implements IGlobalPropertyService {
        private static final Map<String, Object> VALORES = new ConcurrentHashMap<>();

        private record Clave(String nombre) implements IPropertyKey {}

        @Override public IPropertyKey resolveKey(String nombre) { return new Clave(nombre); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey clave) { return (T) VALORES.get(((Clave) clave).nombre()); }
        @Override public void setProperty(IPropertyKey clave, Object valor) { VALORES.put(((Clave) clave).nombre(), valor); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey clave, T defecto) { return (T) VALORES.getOrDefault(((Clave) clave).nombre(), defecto); }
        @Override public String getPropertyString(IPropertyKey clave, String defecto) { return String.valueOf(VALORES.getOrDefault(((Clave) clave).nombre(), defecto)); }
    }
}
