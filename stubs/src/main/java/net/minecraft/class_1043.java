// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043), not the game's code: a named
// texture that holds its image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    private final Supplier<String> name;
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.name = name;
        this.image = image;
    }
}
