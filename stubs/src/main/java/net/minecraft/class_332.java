// Stand-in for Minecraft's DrawContext (intermediary class_332), not the game's code: it draws no pixels but
// writes down, in order, each text, widget and texture drawn, so the client stand-in can print a screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final List<String> drawn = new ArrayList<>();
    private int textures;

    /** The stand-in's own: one drawn line; the game's formatting codes (§ and a character) are not shown. */
    public void record(String line) {
        drawn.add(line.replaceAll("§.", ""));
    }

    /** The stand-in's own: what was drawn, in order. */
    public List<String> drawn() {
        return drawn;
    }

    /** The stand-in's own: how many textured quads were drawn. */
    public int textures() {
        return textures;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        record("text: " + text.getString());
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        record("text: " + text);
    }

    public void method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        record("text: " + text.text());
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        record("text: " + text.getString());
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        record("text: " + text);
    }

    /**
     * Scissor is ignored: text drawn outside the region is still recorded, where the game clips
     * it.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_25302(String pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        textures++;
    }
}
