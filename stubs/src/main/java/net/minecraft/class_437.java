// Stand-in for Minecraft's Screen (intermediary class_437), not the game's code: its widgets, its size, and
// the game's default handling of clicks, keys and closing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private static final int KEY_ESCAPE = 256;
    private final class_2561 title;
    private final List<class_339> children = new ArrayList<>();
    private boolean initialized;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Screen.init(client, width, height): the first time a screen is shown it builds its widgets. */
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.textRenderer;
        field_22789 = width;
        field_22790 = height;
        if (!initialized) method_41843();
        initialized = true;
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        children.clear();
        method_25426();
    }

    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    /** The stand-in's own: the widgets, in the order they were added. */
    public List<class_339> children() {
        return children;
    }

    public class_2561 method_25440() {
        return title;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : children) child.render(context);
    }

    public void method_25393() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25432() {
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen even if method_25421 returns false; the game checks that first.
        if (keyCode == KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Other keys reach no widget here, where the game passes them to the focused one.
        return false;
    }
}
