// Stand-in for Minecraft's TextRenderer (intermediary class_327), not the game's code: every character is
// 6 pixels wide, as most are in the game's default font, and lines wrap at spaces.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    private static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        return CHAR_WIDTH * text.length();
    }

    public String method_27523(String text, int width) {
        return text.substring(0, Math.clamp(width / CHAR_WIDTH, 0, text.length()));
    }

    public List<class_5481> method_1728(class_2561 text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        String rest = text.getString();
        while (rest.length() > max) {
            int cut = rest.lastIndexOf(' ', max);
            if (cut <= 0) cut = max;
            lines.add(new class_5481(rest.substring(0, cut)));
            rest = rest.substring(cut).stripLeading();
        }
        lines.add(new class_5481(rest));
        return lines;
    }
}
