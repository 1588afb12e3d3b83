// Stand-in for Minecraft's Window (intermediary class_1041), not the game's code: no native window, the
// game's default size of 854 x 480 at GUI scale 1.
package net.minecraft;

public class class_1041 {
    public long method_4490() {
        return 0L;
    }

    public int method_4489() {
        return 854;
    }

    public int method_4506() {
        return 480;
    }
}
