// Stand-in for Minecraft's NativeImage (intermediary class_1011), not the game's code: ARGB pixels in memory.
package net.minecraft;

public class class_1011 {
    private final int width;
    private final int[] pixels;

    /**
     * The useStb flag is ignored here.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void method_61941(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }
}
