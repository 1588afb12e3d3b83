// Stand-in for Minecraft's TextureManager (intermediary class_1060), not the game's code: textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture);
    }

    /**
     * Drops the texture without closing it, unlike the game.
     */
    public void method_4615(class_2960 id) {
        textures.remove(id);
    }
}
