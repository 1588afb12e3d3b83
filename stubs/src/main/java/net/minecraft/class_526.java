// Stand-in for Minecraft's SelectWorldScreen (intermediary class_526), not the game's code.
package net.minecraft;

public class class_526 extends class_437 {
    /**
     * Takes no parent screen, unlike the game's constructor.
     */
    public class_526() {
        super(class_2561.method_43470("Select World"));
    }
}
