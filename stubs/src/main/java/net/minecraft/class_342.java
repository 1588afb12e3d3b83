// Stand-in for Minecraft's TextFieldWidget (intermediary class_342), not the game's code: text, a placeholder,
// a maximum length (32 unless set) and a listener told of every change.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    /**
     * A current text longer than the new maximum is kept here; the game cuts it to the new maximum
     * and tells the listener.
     */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected void onClick() {
    }

    @Override
    public void render(class_332 context) {
        if (field_22764) context.record("field: " + (text.isEmpty() && placeholder != null ? "(" + placeholder.getString() + ")" : text));
    }
}
