// The stand-in host, not Minecraft's or Fabric's code: it loads the mods as Fabric does, starts the client
// stand-in on its own thread and the game-server stand-in on another, and drives the client with one command a
// line from standard input. Standard input and output are UTF-8 whatever the locale.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class Launcher {
    private final class_310 client;
    private final GameServer server;
    private final String username;
    private final UUID uuid;

    private Launcher(class_310 client, GameServer server, String username, UUID uuid) {
        this.client = client;
        this.server = server;
        this.username = username;
        this.uuid = uuid;
    }

    /** Options: --gameDir DIR, --username NAME, --uuid UUID (the offline-mode UUID of the name by default). */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        Map<String, String> options = new HashMap<>();
        // Only --gameDir, --username and --uuid are read, whereas the game's own launcher takes
        // many more options. Arguments are taken in pairs: any other pair is stored and ignored,
        // and a trailing odd argument is dropped.
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        String username = options.getOrDefault("--username", "Player");
        UUID uuid = options.containsKey("--uuid") ? UUID.fromString(options.get("--uuid"))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        Launcher launcher = start(Path.of(options.getOrDefault("--gameDir", ".")), username, uuid);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && launcher.command(line); ) {
        }
        // The loop ends on quit or at the end of input. Exiting kills the daemon render and server
        // threads.
        System.exit(0);
    }

    /** Loads the mods, then starts the client on the "Render thread" with the mods initialized, at the title screen. */
    public static Launcher start(Path gameDir, String username, UUID uuid) throws Exception {
        Loader loader = new Loader(gameDir);
        CompletableFuture<class_310> started = new CompletableFuture<>();
        // The game renames its main thread to Render thread. Here a new daemon thread takes that
        // name instead, and start waits on the future until the mods are initialized or have
        // failed.
        Thread thread = new Thread(() -> {
            class_310 client = new class_310();
            try {
                loader.initializeClients();
                client.method_1507(null);
                started.complete(client);
            } catch (Throwable error) {
                started.completeExceptionally(error);
                return;
            }
            client.run();
        }, "Render thread");
        thread.setDaemon(true);
        thread.start();
        return new Launcher(started.join(), new GameServer(), username, uuid);
    }

    /** Runs one command line; false after quit. */
    public boolean command(String line) throws InterruptedException {
        String[] words = line.strip().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "quit" -> {
                    client.stop();
                    return false;
                }
                case "tick" -> client.awaitTicks(rest.isEmpty() ? 1 : Long.parseLong(rest));
                case "wait" -> Thread.sleep(Long.parseLong(rest));
                case "server" -> server.command(rest);
                default -> CompletableFuture.runAsync(() -> onClient(words[0], rest), client::execute).join();
            }
        } catch (RuntimeException error) {
            System.out.println("error: " + (error.getCause() != null ? error.getCause() : error));
        }
        return true;
    }

    private void onClient(String command, String argument) {
        switch (command) {
            case "join" -> join(!"nobridge".equals(argument));
            case "disconnect" -> disconnect();
            case "key" -> {
                int code = keyCode(argument);
                class_304.onKeyPressed(code);
                if (client.field_1755 != null) client.field_1755.method_25404(code, 0, 0);
            }
            case "click" -> click(argument);
            case "type" -> screen().children().stream().filter(class_342.class::isInstance).map(class_342.class::cast)
                    .findFirst().orElseThrow(() -> new IllegalStateException("the screen has no text field"))
                    .method_1852(argument);
            case "scroll" -> screen().method_25401(centerX(), centerY(), 0.0, Double.parseDouble(argument));
            case "drag" -> {
                String[] delta = argument.split("\\s+");
                double dx = Double.parseDouble(delta[0]), dy = Double.parseDouble(delta[1]);
                // One press, one drag event and one release are sent from the screen centre. In
                // the game, a drag event comes for each cursor movement.
                screen().method_25402(centerX(), centerY(), 0);
                screen().method_25403(centerX() + dx, centerY() + dy, 0, dx, dy);
                screen().method_25406(centerX() + dx, centerY() + dy, 0);
            }
            case "screen" -> printScreen();
            default -> System.out.println("unknown command: " + command
                    + " (join [nobridge], disconnect, tick [N], wait MS, key NAME, click LABEL, type TEXT, scroll N, drag DX DY, screen, server …, quit)");
        }
    }

    private void join(boolean bridge) {
        if (client.field_1724 != null) throw new IllegalStateException("already in game");
        // No login or game-join packets pass. The handler, world and player are set directly, and
        // Fabric's JOIN event is fired by hand afterwards.
        class_634 connection = new class_634(server.join(username, uuid, bridge, ClientPlayNetworking::receive), server::receive);
        client.field_1687 = new class_638(new class_5321<>(class_2960.method_60655("minecraft", "dimension"),
                class_2960.method_60655("minecraft", "overworld")));
        client.field_1724 = new class_746(uuid, connection);
        client.method_1507(null);
        System.out.println("Joined the server stand-in as " + username + (bridge ? "." : ", which has no bridge channel."));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, client);
    }

    private void disconnect() {
        class_634 connection = client.method_1562();
        if (connection == null) throw new IllegalStateException("not in game");
        // DISCONNECT is fired by hand while the player and world are still set, and both are
        // cleared only afterwards.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
        server.leave();
        client.field_1724 = null;
        client.field_1687 = null;
        client.method_1507(null);
        System.out.println("Disconnected.");
    }

    private void click(String label) {
        class_339 button = screen().children().stream()
                .filter(child -> child instanceof class_4185 && child.field_22764 && child.field_22763 && child.label().equals(label))
                .findFirst().orElseThrow(() -> new IllegalStateException("no active button [" + label + "]"));
        // The press and release go straight to the screen at the button's centre, not through the
        // game's mouse handler. The release goes to whichever screen is open after the press,
        // which may be a new one.
        screen().method_25402(button.centerX(), button.centerY(), 0);
        if (client.field_1755 != null) client.field_1755.method_25406(button.centerX(), button.centerY(), 0);
    }

    private void printScreen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("screen: none, in the world");
            return;
        }
        class_332 frame = client.render();
        StringBuilder out = new StringBuilder("screen: " + screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\"");
        frame.drawn().forEach(line -> out.append("\n  ").append(line));
        System.out.println(out.append("\n  textures: ").append(frame.textures()));
    }

    private class_437 screen() {
        if (client.field_1755 == null) throw new IllegalStateException("no screen is open");
        return client.field_1755;
    }

    private double centerX() {
        return screen().field_22789 / 2.0;
    }

    private double centerY() {
        return screen().field_22790 / 2.0;
    }

    /** GLFW key codes: a letter or digit is its ASCII capital, F1 is 290, Escape 256. */
    private static int keyCode(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.matches("[a-z0-9]")) return Character.toUpperCase(key.charAt(0));
        if (key.matches("f([1-9]|1[0-2])")) return 289 + Integer.parseInt(key.substring(1));
        if (key.equals("escape")) return 256;
        throw new IllegalArgumentException("unknown key " + name);
    }
}
