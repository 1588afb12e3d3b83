// Stand-in for Minecraft's RegistryKey (intermediary class_5321), not the game's code: a registry and a value.
package net.minecraft;

/**
 * A public record here; the game's keys come from factory methods that intern them.
 */
public record class_5321<T>(class_2960 registry, class_2960 value) {
}
