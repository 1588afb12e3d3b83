// Stand-in for Minecraft's KeyBinding (intermediary class_304), not the game's code: a key code, and the
// presses queued for it until the mod takes them.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> BOUND = new CopyOnWriteArrayList<>();
    private final int code;
    private int timesPressed;

    /**
     * Only the code is kept; unlike the game, the constructor indexes nothing, so presses reach
     * the binding only after bind.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.code = code;
    }

    /** The stand-in's own: the game's key options take this binding, so presses of its key reach it. */
    public static void bind(class_304 binding) {
        BOUND.add(binding);
    }

    /** The stand-in's own: a key press, queued on every bound binding of that key. */
    public static void onKeyPressed(int code) {
        for (class_304 binding : BOUND) {
            if (binding.code == code) binding.timesPressed++;
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == code;
    }
}
