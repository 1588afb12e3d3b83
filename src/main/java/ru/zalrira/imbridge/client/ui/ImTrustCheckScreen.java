/*
 * Draws a full-screen status panel for a client check, showing stage text, detail text and a
 * progress fraction set through updateProgress and finish. The fields are volatile, so writes from
 * any thread are seen by the next draw. Each frame reads them to draw a bordered box with a
 * heading, the stage, the detail, a progress bar and footer notes. The accents turn red once the
 * check finishes without success and are green otherwise. The screen consumes keys and ignores
 * close requests, so it stays until something else replaces it.
 */
package ru.zalrira.imbridge.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ImTrustCheckScreen extends class_437 {
    private volatile String stage = "Подготовка проверки";
    private volatile String detail = "Пожалуйста, не выходите из игры до завершения проверки.";
    /**
     * Fraction from 0 to 1 of the bar to fill.
     */
    private volatile double progress;
    private volatile boolean finished;
    private volatile boolean success;

    public ImTrustCheckScreen() {
        super(class_2561.method_43470("ImTrust — проверка клиента"));
    }

    /**
     * Only the progress argument is used; the shown stage and detail are replaced with fixed
     * wording.
     */
    public void updateProgress(String stage, String detail, double progress) {
        this.stage = "Проверка выполняется";
        this.detail = "Не выходи из игры до завершения проверки.";
        // Clamps to the range 0 to 1; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.progress = Math.max(0.0D, Math.min(1.0D, progress));
    }

    public void finish(boolean success, String detail) {
        this.finished = true;
        this.success = success;
        // On failure the bar keeps its last progress instead of filling.
        this.progress = success ? 1.0D : progress;
        this.stage = success ? "Проверка завершена" : "Проверка не завершена";
        this.detail = success ? "Можно продолжать игру." : "Модерация получила статус проверки.";
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xF2070B0E);

        // The box width is the screen width minus 48, kept between 300 and 620 pixels.
        int boxWidth = Math.min(620, Math.max(300, this.field_22789 - 48));
        int boxHeight = 238;
        int left = (this.field_22789 - boxWidth) / 2;
        int top = (this.field_22790 - boxHeight) / 2;
        int right = left + boxWidth;
        int bottom = top + boxHeight;
        graphics.method_25294(left - 1, top - 1, right + 1, bottom + 1, finished && !success ? 0xFF6E3434 : 0xFF264A38);
        graphics.method_25294(left, top, right, bottom, 0xFF0B1115);
        graphics.method_25294(left, top, right, top + 3, finished && !success ? 0xFFD97979 : 0xFF91D7A9);

        graphics.method_27534(this.field_22793, class_2561.method_43470("IMTRUST"), this.field_22789 / 2, top + 28, 0xFF91D7A9);
        graphics.method_27534(this.field_22793, class_2561.method_43470("Проводится проверка на читы"), this.field_22789 / 2, top + 58, 0xFFF2F8F5);
        graphics.method_27534(this.field_22793, class_2561.method_43470(stage), this.field_22789 / 2, top + 88, finished && !success ? 0xFFE59C9C : 0xFFC9D7D2);
        graphics.method_27534(this.field_22793, class_2561.method_43470(detail), this.field_22789 / 2, top + 110, 0xFF8FA39F);

        int barLeft = left + 44;
        int barRight = right - 44;
        int barTop = top + 146;
        int barBottom = barTop + 9;
        graphics.method_25294(barLeft, barTop, barRight, barBottom, 0xFF172126);
        // Fill width scales the bar's width; a 532-pixel bar at 0.5 fills 266 pixels.
        int fill = (int)Math.round((barRight - barLeft) * progress);
        if (fill > 0) graphics.method_25294(barLeft, barTop, barLeft + fill, barBottom, finished && !success ? 0xFFD97979 : 0xFF91D7A9);

        // The footer switches between in-progress wording and one of two finished messages.
        graphics.method_27534(this.field_22793,
                class_2561.method_43470(finished
                        ? (success ? "Проверка завершена" : "Проверка завершена с замечанием")
                        : "На время проверки движение временно ограничено"),
                this.field_22789 / 2, top + 176, 0xFF718783);
        graphics.method_27534(this.field_22793,
                class_2561.method_43470("Личные файлы, переписки, браузер и документы не читаются."),
                this.field_22789 / 2, top + 197, 0xFF596D69);

        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    // Every key press is consumed while the check screen is open.
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The client-check screen cannot be dismissed manually during the scan.
    }
}
