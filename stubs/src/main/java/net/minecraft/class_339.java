// Stand-in for Minecraft's ClickableWidget (intermediary class_339), not the game's code: bounds, a message,
// and the visible and active flags.
package net.minecraft;

public abstract class class_339 {
    private final int x, y, width, height;
    protected class_2561 message;
    public boolean field_22764 = true;
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** The stand-in's own: the label. */
    public String label() {
        return message.getString();
    }

    /** The stand-in's own: the centre, where a click lands. */
    public double centerX() {
        return x + width / 2.0;
    }

    public double centerY() {
        return y + height / 2.0;
    }

    /** A left click on a visible, active widget under the pointer presses it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!field_22764 || !field_22763 || button != 0
                || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) return false;
        onClick();
        return true;
    }

    protected abstract void onClick();

    /** The stand-in's own: draws the widget as a line of text. */
    public abstract void render(class_332 context);
}
