// Stand-in for Minecraft's TitleScreen (intermediary class_442), not the game's code: where the client starts.
package net.minecraft;

/**
 * Only the title is drawn; the game's title screen draws its logo and buttons.
 */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27535(field_22793, method_25440(), 10, 10, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
