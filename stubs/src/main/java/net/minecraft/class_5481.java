// Stand-in for Minecraft's OrderedText (intermediary class_5481), not the game's code: one wrapped line.
package net.minecraft;

/**
 * Holds one string; the game's OrderedText is an interface over styled characters.
 */
public record class_5481(String text) {
}
