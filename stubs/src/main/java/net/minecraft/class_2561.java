// Stand-in for Minecraft's Text (intermediary class_2561), not the game's code: plain literal text only.
package net.minecraft;

public interface class_2561 {
    /** The stand-in's own: the text as a string. */
    String getString();

    static class_2561 method_43470(String text) {
        return () -> text;
    }
}
