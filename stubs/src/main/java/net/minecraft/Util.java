// Stand-in for Minecraft's Util (the game cannot be had here): clocks, memoize and the platform; only what CelesTech calls.
package net.minecraft;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.LongSupplier;

public class Util {
    /** Where the clocks read nanoseconds from (a cinematic clock may swap it). */
    public static LongSupplier timeSource = System::nanoTime;

    public static long getMillis() { return getNanos() / 1000000L; }

    public static long getNanos() { return timeSource.getAsLong(); }

    public static long getEpochMillis() { return System.currentTimeMillis(); }

    public static <T, R> Function<T, R> memoize(Function<T, R> function) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> {
            R r = cache.get(t);
            if (r == null) {
                r = function.apply(t);
                cache.put(t, r);
            }
            return r;
        };
    }

    /**
     * This is always UNKNOWN here; Minecraft detects the running system from the os.name property.
     */
    public static OS getPlatform() { return OS.UNKNOWN; }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** No browser here: the address is only printed. */
        public void openUri(String uri) { System.out.println("[open] " + uri); }

        public void openUri(URI uri) { openUri(uri.toString()); }
    }
}
