// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746), not the game's code: the player's UUID
// and the connection the player plays on.
package net.minecraft;

import java.util.UUID;

/**
 * Extends no entity class, unlike the game's player class.
 */
public class class_746 {
    private final UUID uuid;
    public final class_634 field_3944;

    public class_746(UUID uuid, class_634 networkHandler) {
        this.uuid = uuid;
        this.field_3944 = networkHandler;
    }

    public UUID method_5667() {
        return uuid;
    }
}
