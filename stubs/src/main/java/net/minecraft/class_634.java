// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634), not the game's code: the
// connection to the game server, with the payload channels that server advertised.
package net.minecraft;

import java.util.Set;
import java.util.function.BiConsumer;

public class class_634 {
    private final Set<class_2960> channels;
    private final BiConsumer<class_2960, byte[]> server;

    /**
     * Built from a channel set and a callback, whereas the game's handler is built from a client
     * connection.
     */
    public class_634(Set<class_2960> channels, BiConsumer<class_2960, byte[]> server) {
        this.channels = Set.copyOf(channels);
        this.server = server;
    }

    /** The stand-in's own: the channels the server said it receives. */
    public Set<class_2960> channels() {
        return channels;
    }

    /** The stand-in's own: hands an encoded payload to the server. */
    public void send(class_2960 channel, byte[] bytes) {
        server.accept(channel, bytes);
    }
}
