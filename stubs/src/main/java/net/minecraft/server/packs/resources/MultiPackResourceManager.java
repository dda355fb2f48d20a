// Stand-in for Minecraft's MultiPackResourceManager (the game cannot be had here): reads files from pack roots (folders or jars holding assets/ or data/), later roots over earlier ones.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Reads folders and jar or zip files straight from disk, unlike Minecraft's class, which is built
 * from PackResources and also applies the filter sections of each pack's pack.mcmeta; no filtering
 * happens here.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final List<Path> roots;

    /** Each root holds the pack type's folder (assets/ or data/); a .jar/.zip root is opened as a file system. */
    public MultiPackResourceManager(PackType type, List<Path> roots) {
        this.type = type;
        List<Path> opened = new ArrayList<>();
        for (Path root : roots) {
            String name = root.getFileName() == null ? "" : root.getFileName().toString();
            if (Files.isRegularFile(root) && (name.endsWith(".jar") || name.endsWith(".zip"))) {
                try {
                    FileSystem fs = FileSystems.newFileSystem(root);
                    opened.add(fs.getPath("/"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                opened.add(root);
            }
        }
        this.roots = opened;
    }

    /** The roots on the class path that hold the pack type's folder, in class path order. */
    public static MultiPackResourceManager ofClasspath(PackType type, ClassLoader loader) {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources(type.getDirectory());
            for (URL url : Collections.list(urls)) {
                if (url.getProtocol().equals("file")) {
                    roots.add(Paths.get(url.toURI()).getParent());
                } else if (url.getProtocol().equals("jar")) {
                    String file = url.getPath().substring(0, url.getPath().indexOf("!/"));
                    roots.add(Paths.get(new URL(file).toURI()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the class path packs", e);
        }
        return new MultiPackResourceManager(type, roots);
    }

    private Path folder(Path root) { return root.resolve(type.getDirectory()); }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new LinkedHashSet<>();
        for (Path root : roots) {
            if (!Files.isDirectory(folder(root))) continue;
            try (Stream<Path> s = Files.list(folder(root))) {
                s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        List<Resource> stack = getResourceStack(location);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> out = new ArrayList<>();
        for (Path root : roots) {
            Path file = folder(root).resolve(location.getNamespace()).resolve(location.getPath());
            // Resources here carry no metadata, whereas Minecraft attaches each file's .mcmeta
            // sidecar to its Resource.
            if (Files.isRegularFile(file)) out.add(new Resource(root.toString(), () -> Files.newInputStream(file)));
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (Path root : roots) {
            Path base = folder(root);
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> namespaces = Files.list(base)) {
                for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = ns.getFileName().toString().replace("/", "");
                    Path dir = ns.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            String rel = ns.relativize(f).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryBuild(namespace, rel);
                            if (id != null && filter.test(id)) {
                                out.put(id, new Resource(root.toString(), () -> Files.newInputStream(f)));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }
}
