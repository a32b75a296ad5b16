/*
 * STAND-IN for Minecraft with its Fabric loader — not the game, and no rebuild of it.
 * StubServer compiles this file into the "client jar" and the "fabric-loader" library that it
 * serves, and names StubGame as the Fabric profile's main class. Started by the launcher, it
 * prints the arguments and the memory it was given, checks that its client jar and asset index
 * are there, opens each jar in <gameDir>/mods (a broken one ends it with an exception and a
 * non-zero exit), then keeps running TALVOVIA_GAME_SECONDS seconds (default 2) and exits 0.
 */

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

public class StubGame {
    public static void main(String[] args) throws Exception {
        System.out.println("[stand-in game] arguments: " + String.join(" ", args));
        System.out.println("[stand-in game] max memory: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);

        boolean client = false;
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            client |= entry.contains(File.separator + "versions" + File.separator) && Files.isRegularFile(Path.of(entry));
        }
        if (!client) throw new IllegalStateException("Client jar is missing from the class path");
        Path index = Path.of(options.get("--assetsDir"), "indexes", options.get("--assetIndex") + ".json");
        if (!Files.isRegularFile(index)) throw new IllegalStateException("Asset index is missing: " + index);

        File[] mods = Path.of(options.get("--gameDir"), "mods").toFile().listFiles((d, n) -> n.endsWith(".jar"));
        for (File mod : mods == null ? new File[0] : mods) {
            try (JarFile jar = new JarFile(mod)) {
                System.out.println("[stand-in game] loaded mod " + mod.getName() + " (" + jar.size() + " entries)");
            } catch (Exception e) {
                throw new IllegalStateException("Invalid mod jar " + mod.getName() + ": " + e.getMessage());
            }
        }
        String seconds = System.getenv().getOrDefault("TALVOVIA_GAME_SECONDS", "2");
        Thread.sleep(Long.parseLong(seconds) * 1000);
        System.out.println("[stand-in game] closed");
    }
}
