/*
 * Shows a searchable, paged list of guide articles loaded once from a bundled JSON resource.
 * Choosing a title opens its paragraphs in a PortalDataScreen, and closing returns to the parent
 * screen. The search box matches each article by substring against a lower-cased title-plus-body
 * string. Layout builds as many fixed row buttons as fit the panel height. refresh then relabels
 * or hides those rows for the current offset into the filtered results, and enables the arrow
 * buttons only when more rows lie that way. A load failure logs a warning and leaves the list
 * empty.
 */
package ru.zalrira.imbridge.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import ru.zalrira.imbridge.client.ImBridgeClient;

final class GuideScreen extends class_437 {
    /**
     * Loaded once when the class initialises and shared by every instance as an immutable list.
     */
    private static final List<Article> ARTICLES = loadArticles();

    private final class_437 parent;
    private final List<class_4185> entries = new ArrayList<>();
    /**
     * offset is the index in results shown on the first row; refresh keeps it in range.
     */
    private int left, right, top, bottom, offset;
    private String search = "";
    /**
     * Starts as the full list, so an empty query shows every article.
     */
    private List<Article> results = ARTICLES;
    private class_4185 previous;
    private class_4185 next;

    GuideScreen(class_437 parent) {
        super(class_2561.method_43470("Справочник ZalriRa"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The panel is at most 390 pixels wide, keeps an 8-pixel margin on each side on narrow
        // screens, and is centred horizontally.
        int panel = Math.min(this.field_22789 - 16, 390);
        left = (this.field_22789 - panel) / 2;
        right = left + panel;
        // Centres a 335-pixel panel vertically but never closer than 6 pixels to the top; on short
        // screens bottom mirrors top, so the panel shrinks.
        top = Math.max(6, (this.field_22790 - 335) / 2);
        bottom = this.field_22790 - top;
        class_342 field = new class_342(this.field_22793, left + 10, top + 25, panel - 20, 20,
                class_2561.method_43470("Поиск"));
        field.method_47404(class_2561.method_43470("Поиск по справочнику"));
        // Restores the stored query so rebuilding the widgets keeps the current search.
        field.method_1852(search);
        field.method_1863(value -> {
            search = value;
            offset = 0;
            // A blank query matches every article because every string contains the empty string.
            String query = value.strip().toLowerCase(Locale.ROOT);
            results = ARTICLES.stream().filter(article -> article.searchable.contains(query)).toList();
            refresh();
        });
        method_37063(field);

        // Cleared because the rows are rebuilt from scratch on each layout pass.
        entries.clear();
        // Rows are 23 pixels apart, and 82 pixels are reserved for the header, search box and
        // bottom bar; a 335-pixel panel gives (335-82)/23 = 11 rows.
        int slots = Math.max(0, (bottom - top - 82) / 23);
        for (int i = 0; i < slots; i++) {
            int slot = i;
            entries.add(button("", left + 10, top + 50 + i * 23, panel - 20, () -> {
                // The index is computed on click, so the row follows the current offset and
                // filter; a row past the end does nothing.
                int index = offset + slot;
                if (index >= results.size()) return;
                Article article = results.get(index);
                field_22787.method_1507(new PortalDataScreen(this, article.title, article.body));
            }));
        }
        button("Назад", left + 10, bottom - 27, 76, this::method_25419);
        // The arrow buttons move by a full page of rows.
        previous = button("▲", right - 58, bottom - 27, 21, () -> scroll(-entries.size()));
        next = button("▼", right - 32, bottom - 27, 21, () -> scroll(entries.size()));
        refresh();
    }

    private class_4185 button(String title, int x, int y, int width, Runnable action) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(title), ignored -> action.run())
                .method_46434(x, y, width, 20).method_46431());
    }

    private void refresh() {
        // Clamps offset so the last page is full where possible; 30 results with 11 rows allow
        // offsets 0 to 19, and fewer results than rows force 0.
        offset = Math.clamp(offset, 0, Math.max(0, results.size() - entries.size()));
        for (int i = 0; i < entries.size(); i++) {
            class_4185 button = entries.get(i);
            // Rows with no article are hidden rather than left blank.
            button.field_22764 = offset + i < results.size();
            if (button.field_22764) button.method_25355(class_2561.method_43470(results.get(offset + i).title));
        }
        previous.field_22763 = offset > 0;
        // Down stays enabled only while results remain below the last visible row.
        next.field_22763 = offset + entries.size() < results.size();
    }

    private void scroll(int delta) {
        offset += delta;
        refresh();
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Moves two rows per wheel step, opposite to the sign of vertical, so a positive amount
        // moves the offset back. The event counts as handled only when vertical is non-zero.
        scroll((int)Math.signum(-vertical) * 2);
        return vertical != 0;
    }

    @Override
    public void method_25394(class_332 graphics, int x, int y, float delta) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);
        graphics.method_25294(left, top, right, bottom, 0xF0222D24);
        graphics.method_25294(left, top, right, top + 2, 0xFF9AB679);
        graphics.method_27535(this.field_22793, method_25440(), left + 10, top + 10, 0xFFF5F2DF);
        if (results.isEmpty()) graphics.method_25300(this.field_22793,
                "Статьи не найдены", this.field_22789 / 2, top + 57, 0xFFCAD5C4);
        super.method_25394(graphics, x, y, delta);
    }

    private static List<Article> loadArticles() {
        try (InputStream stream = GuideScreen.class.getResourceAsStream("/assets/imbridge/guide.json")) {
            // A missing resource is thrown into the catch below, so it ends the same way as
            // malformed JSON.
            if (stream == null) throw new IllegalStateException("missing guide.json");
            List<Article> result = new ArrayList<>();
            for (JsonElement element : JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                String title = entry.get("title").getAsString();
                List<String> lines = new ArrayList<>();
                entry.getAsJsonArray("paragraphs").forEach(line -> lines.add(line.getAsString()));
                result.add(new Article(title, List.copyOf(lines),
                        (title + " " + String.join(" ", lines)).toLowerCase(Locale.ROOT)));
            }
            return List.copyOf(result);
        } catch (Exception error) {
            ImBridgeClient.LOGGER.warn("Could not load the ZalriRa guide", error);
            return List.of();
        }
    }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }

    private record Article(String title, List<String> body, String searchable) {}
}
