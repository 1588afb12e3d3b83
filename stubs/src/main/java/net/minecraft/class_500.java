// Stand-in for Minecraft's MultiplayerScreen (intermediary class_500), not the game's code.
package net.minecraft;

public class class_500 extends class_437 {
    /**
     * Takes no parent screen, unlike the game's constructor.
     */
    public class_500() {
        super(class_2561.method_43470("Multiplayer"));
    }
}
