/*
 * Builds a centered portal panel whose tabs lay out a two-column grid of buttons that open data
 * screens, a map, a guide or a chat line prefilled with a server command. The tiles appear only
 * while the bridge signal captured at construction is still the current one; otherwise only a
 * close button and a connect prompt are shown. Each tick compares the captured signal with the
 * current one and replaces the screen with a fresh instance when they differ, so the layout
 * follows the live connection. Choosing a tab records its index, restarts the header animation and
 * rebuilds the widgets.
 */
package ru.zalrira.imbridge.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;

import ru.zalrira.imbridge.client.BridgeSession;
import ru.zalrira.imbridge.client.security.TrustedSignal;

/** Compact main portal for ZalriRa. */
public final class PortalScreen extends class_437 {
    private static final String[] SECTIONS = {"Обзор", "Игрок", "Экономика", "Справочник"};
    private final class_437 parent;
    /**
     * Captured once per instance and null when no signal exists, so a later connection only shows
     * up after the tick check recreates the screen.
     */
    private final TrustedSignal session = BridgeSession.get().signal().orElse(null);
    /**
     * Start time of the 200 ms reveal of the top bar, reset on every tab switch.
     */
    private long started = System.currentTimeMillis();
    /**
     * Index into SECTIONS; any value from 3 upward falls into the default branch of the tile
     * switch.
     */
    private int section;
    private int left;
    private int right;
    private int top;
    private int bottom;
    private int contentTop;
    private int contentWidth;

    public PortalScreen(class_437 parent) {
        super(class_2561.method_43470("ZalriRa"));
        this.parent = parent;
    }

    /** Open only over no screen, the portal itself or a few neutral menu screens. */
    public static boolean canOpenOver(class_437 screen) {
        // A null screen passes the check, as does an open portal.
        return screen == null
                || screen instanceof PortalScreen
                || screen instanceof class_442
                || screen instanceof class_500
                || screen instanceof class_526;
    }

    private boolean connected() {
        // Compares by identity, so a replaced signal object counts as disconnected even if it is
        // equivalent.
        return session != null && BridgeSession.get().signal().orElse(null) == session;
    }

    @Override
    protected void method_25426() {
        // Example with width 400 and height 300: contentWidth 384, left 8, right 392, top 35,
        // bottom 265, contentTop 101.
        contentWidth = Math.min(462, field_22789 - 16);
        left = (field_22789 - contentWidth) / 2;
        right = left + contentWidth;
        top = Math.max(8, (field_22790 - 230) / 2);
        bottom = Math.min(field_22790 - 8, top + 230);
        contentTop = top + 66;
        if (!connected()) {
            button("Закрыть", left + 10, bottom - 30, contentWidth - 20, this::method_25419);
            return;
        }
        int gap = 4;
        // Four tabs share the inner width minus 10 px margins and three 4 px gaps; at contentWidth
        // 462 each tab is (462 - 20 - 12) / 4 = 107 px.
        int tab = (contentWidth - 20 - 3 * gap) / 4;
        for (int i = 0; i < SECTIONS.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int index = i;
            // The active flag is false only for the selected tab's button.
            button(SECTIONS[i], left + 10 + i * (tab + gap), top + 38, tab, () -> {
                section = index;
                started = System.currentTimeMillis();
                method_41843();
            }).field_22763 = i != section;
        }
        switch (section) {
            case 0 -> {
                tile("Карта мира", 0, 0, () -> field_22787.method_1507(new SurfaceMapScreen(this)));
                tile("Мой аккаунт", 1, 0, () -> open("Мой аккаунт", "imbridge:account/overview"));
                tile("Ежедневные задания", 0, 1, () -> open("Ежедневные задания", "imbridge:daily/overview"));
                tile("События", 1, 1, () -> open("События", "imtrust:events/list"));
            }
            case 1 -> {
                tile("Проверка ImTrust", 0, 0, () -> open("Проверка ImTrust", "imtrust:attestation/status"));
                tile("Мой аккаунт", 1, 0, () -> open("Мой аккаунт", "imbridge:account/overview"));
                tile("Спавнеры", 0, 1, () -> open("Спавнеры", "imbridge:spawners/details"));
                tile("Дома", 1, 1, () -> command("/homes"));
                tile("Кланы", 0, 2, () -> command("/lands"));
                tile("События", 1, 2, () -> open("События", "imtrust:events/list"));
            }
            case 2 -> {
                tile("Состояние экономики", 0, 0, () -> open("Экономика", "imbridge:economy/overview"));
                tile("Биржа", 1, 0, () -> open("Биржа", "imbridge:exchange/overview"));
                tile("Алхимия", 0, 1, () -> open("Алхимия", "imbridge:alchemy/overview"));
                tile("Магазины", 1, 1, () -> command("/shop"));
                tile("Аукцион", 0, 2, () -> command("/ah"));
                tile("Банк", 1, 2, () -> command("/bank"));
            }
            default -> {
                tile("Статьи и команды", 0, 0, () -> field_22787.method_1507(new GuideScreen(this)));
                tile("Серверное меню", 1, 0, () -> command("/menu"));
            }
        }
        // Drawn only in the connected layout; the disconnected layout returns earlier with a
        // full-width close button.
        button("Назад", left + 10, bottom - 28, 76, this::method_25419);
    }

    private class_4185 button(String title, int x, int y, int w, Runnable action) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(title), ignored -> action.run())
                .method_46434(x, y, w, 20).method_46431());
    }

    private void tile(String title, int column, int row, Runnable action) {
        // Two columns with a 5 px gap between them; at contentWidth 384 each tile is 179 px wide.
        int w = (contentWidth - 25) / 2;
        // The row pitch is clamped to 21..30 px; with contentTop 101 and bottom 265 the raw value
        // is 136 / 3 = 45, so 30 is used.
        int stride = Math.min(30, Math.max(21, (bottom - contentTop - 28) / 3));
        button(title, left + 10 + column * (w + 5), contentTop + stride * row, w, action);
    }

    private void open(String title, String action) {
        field_22787.method_1507(new PortalDataScreen(this, title, action));
    }

    private void command(String command) {
        // Does nothing unless the session is still current and a player exists.
        if (connected() && field_22787.field_1724 != null) field_22787.method_1507(new class_408(command));
    }

    @Override
    public void method_25393() {
        // Recreating rather than re-initialising also resets the captured signal, the section and
        // the animation.
        if (session != BridgeSession.get().signal().orElse(null)) {
            field_22787.method_1507(new PortalScreen(parent));
        }
    }

    @Override
    public void method_25394(class_332 g, int x, int y, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        g.method_25294(left - 1, top - 1, right + 1, bottom + 1, 0xFF0D100D);
        g.method_25296(left, top, right, bottom, 0xF0354038, 0xFA1C241E);
        // Example: 100 ms after start with a 384 px panel, the bar is 192 px wide.
        int reveal = (int) ((right - left) * Math.min(1.0, (System.currentTimeMillis() - started) / 200.0));
        g.method_25294(left, top, left + reveal, top + 2, 0xFFA3BD85);
        g.method_27535(field_22793, method_25440(), left + 11, top + 15, 0xFFF5F2DF);
        if (!connected()) {
            g.method_25300(field_22793, "Подключитесь к серверу ZalriRa", field_22789 / 2, contentTop, 0xFFE4EDD7);
            g.method_25300(field_22793, "Портал откроется после проверки клиента", field_22789 / 2, contentTop + 16, 0xFFBDC6B5);
        }
        // Widgets are drawn after the panel so they appear on top of it.
        super.method_25394(g, x, y, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
