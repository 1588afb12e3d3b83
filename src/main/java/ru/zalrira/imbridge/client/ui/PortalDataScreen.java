/*
 * Shows a scrollable panel of text rows. The rows are either a fixed list of instructions or a
 * JSON read model, loaded through the bridge RPC client and flattened into indented, labelled
 * lines. For a route screen, layout builds one button per operation listed for that route. Each
 * button parses the comma- or space-separated input into named payload fields. Reads are sent at
 * once, and mutations only after a yes/no confirmation. Requests and replies go through only while
 * the signal captured at construction is still the session's current one, and a generation counter
 * drops stale replies.
 */
package ru.zalrira.imbridge.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import ru.zalrira.imbridge.client.BridgeSession;
import ru.zalrira.imbridge.client.net.BridgeRpcClient;
import ru.zalrira.imbridge.client.security.TrustedSignal;

/** Shared secure reader and operator for portal read models. */
final class PortalDataScreen extends class_437 {
    /**
     * Maps JSON keys to display labels for addRows. Keys not listed here are shown as they arrive.
     */
    private static final Map<String, String> LABELS = Map.ofEntries(Map.entry("balance", "Баланс"),
            Map.entry("available", "Доступно"), Map.entry("state", "Состояние"), Map.entry("name", "Название"),
            Map.entry("title", "Название"),
            Map.entry("price", "Цена"), Map.entry("player", "Игрок"), Map.entry("lands", "Земли"),
            Map.entry("members", "Участники"), Map.entry("orders", "Заявки"), Map.entry("items", "Предметы"),
            Map.entry("events", "События"), Map.entry("owner", "Владелец"), Map.entry("currency", "Валюта"),
            Map.entry("completed", "Завершено"), Map.entry("id", "Код"), Map.entry("error", "Ошибка"),
            Map.entry("success", "Успешно"));
    private final class_437 parent;
    /**
     * Captured once, when the screen is built. If no signal exists then, connected() stays false
     * for the life of this screen, so nothing is ever requested.
     */
    private final TrustedSignal session = BridgeSession.get().signal().orElse(null);
    private final String action;
    private final List<String> instructions;
    /**
     * Unwrapped display lines. wrapped holds the same text split to the panel width, and scrolling
     * and drawing index into wrapped.
     */
    private List<String> rows = List.of();
    private List<class_5481> wrapped = List.of();
    private class_342 input;
    private class_4185 previous, next;
    /**
     * Last non-mutating route and payload sent. The refresh button replays these, falling back to
     * the initial action with an empty payload.
     */
    private String currentAction;
    private JsonObject currentPayload = new JsonObject();
    private String notice = "";
    private int left, right, top, bottom, scroll, bodyTop, bodyBottom;
    /**
     * Guards the initial load. Layout runs again when a confirm dialog hands control back, and
     * this flag keeps the first request from being sent twice.
     */
    private boolean requested;
    /**
     * Generation counter. It only grows, and a reply is applied only if its captured value still
     * equals this.
     */
    private long requestNumber;

    /**
     * Route screen: loads data for action and offers that route's operations.
     */
    PortalDataScreen(PortalScreen parent, String title, String action) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.action = action;
        this.instructions = List.of();
    }

    /**
     * Instruction screen: shows a copy of the given lines and never talks to the server.
     */
    PortalDataScreen(class_437 parent, String title, List<String> instructions) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.instructions = List.copyOf(instructions);
        this.action = null;
    }

    @Override
    protected void method_25426() {
        // Centres a 466×284 panel, keeping at least 8 px side and 6 px top margins on small
        // windows. The body starts 35 px below the top and ends 32 px above the bottom, which
        // leaves room for the bottom buttons.
        left = Math.max(8, (field_22789 - 466) / 2);
        right = field_22789 - left;
        top = Math.max(6, (field_22790 - 284) / 2);
        bottom = field_22790 - top;
        bodyTop = top + 35;
        bodyBottom = bottom - 32;
        if (action != null) {
            List<Operation> ops = operations();
            if (!ops.isEmpty()) {
                input = new class_342(field_22793, left + 10, top + 32, right - left - 20, 18, class_2561.method_43470("Параметры"));
                input.method_1880(120);
                input.method_47404(class_2561.method_43470(inputHint()));
                method_37063(input);
                // Splits the inner width evenly with 4 px gaps. For example, 446 px and 5
                // operations give (446 − 16) / 5 = 86 px per button.
                int width = (right - left - 20 - (ops.size() - 1) * 4) / ops.size();
                for (int index = 0; index < ops.size(); index++) {
                    Operation operation = ops.get(index);
                    button(operation.label, left + 10 + index * (width + 4), top + 53, width, () -> submit(operation));
                }
                // Pushes the body below the input field and the operation row.
                bodyTop = top + 80;
            }
            // Shown even when the route has no operations.
            button("Обновить", left + 77, bottom - 25, 70, () -> request(currentAction == null ? action : currentAction, currentPayload));
            if (!requested) {
                requested = true;
                request(action, new JsonObject());
            }
        } else {
            rows = instructions;
        }
        button("Назад", left + 10, bottom - 25, 62, () -> method_25419());
        previous = button("▲", right - 57, bottom - 25, 21, () -> scroll(-pageSize()));
        next = button("▼", right - 31, bottom - 25, 21, () -> scroll(pageSize()));
        // Wraps the current rows and sets the arrow buttons' enabled state for the new layout.
        wrap();
    }

    private class_4185 button(String label, int x, int y, int width, Runnable action) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(label), ignored -> action.run())
                .method_46434(x, y, width, 20).method_46431());
    }

    /**
     * Placeholder text describing the expected input order for each route that has operations.
     */
    private String inputHint() {
        return switch (action) {
            case "imbridge:exchange/overview" -> "Символ, сторона, тип, количество, цена или код заявки";
            case "imbridge:alchemy/overview" -> "Код товара · тип и страница для каталога";
            case "imbridge:spawners/details" -> "Номер спавнера · параметр для изменения";
            case "imtrust:events/list" -> "Код события";
            case "imbridge:economy/overview" -> "Код товара для истории цены";
            default -> "Параметры";
        };
    }

    /**
     * Operations available for this screen's route. The order of fields in each one is the order
     * in which input parts are read.
     */
    private List<Operation> operations() {
        return switch (action) {
            case "imbridge:exchange/overview" -> List.of(op("График", "imbridge:exchange/candles", "symbol", "timeframe"),
                    op("Заявки", "imbridge:exchange/orderbook", "symbol"), op("Сделки", "imbridge:exchange/trades", "symbol"),
                    change("Создать", "imbridge:exchange/order/place", "symbol", "side", "type", "quantity", "price"),
                    change("Отменить", "imbridge:exchange/order/cancel", "orderId"));
            case "imbridge:alchemy/overview" -> List.of(op("Каталог", action, "kind", "page"),
                    change("Купить", "imbridge:alchemy/purchase", "id"), change("Выставить предмет", "imbridge:alchemy/publish"));
            case "imbridge:spawners/details" -> List.of(op("Данные", action, "selector"), op("Хранилище", "imbridge:spawners/storage", "selector"),
                    change("Улучшить", "imbridge:spawners/upgrade", "selector", "upgrade"),
                    change("Продажа", "imbridge:spawners/autosell", "selector", "enabled"),
                    change("Воронка", "imbridge:spawners/hopper", "selector", "enabled"));
            case "imbridge:economy/overview" -> List.of(op("История цен", "imbridge:economy/price_history", "itemKey"));
            case "imtrust:events/list" -> List.of(change("Участвовать", "imtrust:events/join", "id"));
            default -> List.of();
        };
    }

    private static Operation op(String label, String action, String... fields) {
        return new Operation(label, action, false, fields);
    }

    private static Operation change(String label, String action, String... fields) {
        return new Operation(label, action, true, fields);
    }

    /**
     * Builds a payload from the input field and sends it, or asks for confirmation first. input is
     * non-null here because the operation buttons only exist when the input field was created.
     */
    private void submit(Operation operation) {
        if (!connected()) {
            return;
        }
        String value = input.method_1882().strip();
        // Splits on commas with optional spaces around them, or on runs of whitespace. For
        // example, "BTC, buy limit 2 10" becomes [BTC, buy, limit, 2, 10].
        String[] parts = value.isBlank() ? new String[0] : value.split("\\s*,\\s*|\\s+");
        // A market order may omit the price. "BTC buy market 3" is padded to [BTC, buy, market, 3,
        // ""], so it passes the exact-count check below.
        if (operation.action.endsWith("/order/place") && parts.length == 4 && parts[2].equalsIgnoreCase("market")) {
            parts = new String[]{parts[0], parts[1], "market", parts[3], ""};
        }
        // Mutations need exactly one part per field. Reads accept fewer parts, filling only the
        // leading fields, and ignore any extra parts. An operation with no fields therefore needs
        // an empty input.
        if (operation.mutation && parts.length != operation.fields.length) {
            notice = "Укажите " + String.join(", ", operation.fields);
            return;
        }
        JsonObject payload = new JsonObject();
        for (int index = 0; index < parts.length && index < operation.fields.length; index++) {
            String field = operation.fields[index];
            try {
                switch (field) {
                    case "enabled" -> {
                        // Accepts English or Russian yes/no words, or 1/0, in any case. Anything
                        // else is reported as a bad value.
                        if (!parts[index].matches("(?iu)true|false|on|off|1|0|да|нет")) {
                            throw new IllegalArgumentException();
                        }
                        payload.addProperty(field, parts[index].matches("(?iu)true|on|1|да"));
                    }
                    // Integer.parseInt throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so a non-numeric page or timeframe lands in the
                    // catch below.
                    case "page", "timeframe" -> payload.addProperty(field, Integer.parseInt(parts[index]));
                    default -> payload.addProperty(field, parts[index]);
                }
            } catch (IllegalArgumentException error) {
                notice = "Проверьте значение поля " + field;
                return;
            }
        }
        if (!operation.mutation) {
            request(operation.action, payload);
            return;
        }
        // Shows a yes/no dialog titled with the operation label and showing the raw input. Either
        // answer returns to this screen. The request is sent only on yes, and only if the session
        // is still the same.
        field_22787.method_1507(new class_410(confirmed -> {
            field_22787.method_1507(this);
            if (confirmed && connected()) {
                request(operation.action, payload);
            }
        }, class_2561.method_43470(operation.label + "?"), class_2561.method_43470(value)));
    }

    private boolean connected() {
        // Identity comparison: a new signal object, even one equal in value, counts as
        // disconnected.
        return session != null && BridgeSession.get().signal().orElse(null) == session;
    }

    private void request(String route, JsonObject payload) {
        if (!connected()) {
            return;
        }
        // Mutations are not remembered, so refreshing never repeats them.
        if (operations().stream().noneMatch(operation -> operation.action.equals(route) && operation.mutation)) {
            currentAction = route;
            currentPayload = payload;
        }
        // Each request takes a new generation number. A reply is dropped if a newer request was
        // sent, if the session changed, or if this screen is no longer the one shown (a confirm
        // dialog, which returns to it, still lets the reply through). This keeps a slow reply from
        // overwriting newer rows.
        final long generation = ++requestNumber;
        notice = "Загрузка…";
        BridgeRpcClient.get().request(route, payload).whenComplete((result, error) ->
            field_22787.execute(() -> {
                // The && binds tighter than ||, so the screen check fails only when the shown
                // screen is neither this one nor a confirm dialog.
                if (generation != requestNumber || !connected() || field_22787.field_1755 != this && !(field_22787.field_1755 instanceof class_410)) {
                    return;
                }
                // A transport error, a missing result, or a result without data all end here. Only
                // the security_rejected code gets its own message.
                if (error != null || result == null || !result.has("data")) {
                    String code = result == null || !result.has("error") ? "" : result.get("error").getAsString();
                    notice = code.equals("security_rejected") ? "Дождитесь завершения проверки ImTrust"
                            : "Не удалось получить данные";
                    return;
                }
                List<String> output = new ArrayList<>();
                addRows(output, result.get("data"), "", 0);
                // A successful reply replaces all rows and resets scrolling to the top.
                rows = output.isEmpty() ? List.of("Нет данных") : output;
                notice = "";
                scroll = 0;
                wrap();
            }));
    }

    /**
     * Flattens JSON into display lines, indenting two spaces per depth. It stops past depth 6 or
     * at 240 lines, and clips each value to 240 characters. For example,
     * {"balance":5,"items":[{"name":"x"}]} yields "Баланс · 5", a green "Предметы" header, "  1"
     * under it, then "    Название · x".
     */
    private void addRows(List<String> output, JsonElement value, String label, int depth) {
        if (depth > 6 || output.size() >= 240 || value == null || value.isJsonNull()) {
            return;
        }
        if (value.isJsonPrimitive()) {
            String text = value.getAsString();
            if (value.getAsJsonPrimitive().isBoolean()) {
                text = value.getAsBoolean() ? "Да" : "Нет";
            }
            output.add("  ".repeat(depth) + (label.isEmpty() ? "" : label + " · ") + text.substring(0, Math.min(240, text.length())));
            return;
        }
        if (!label.isEmpty()) {
            // The section sign followed by a is a green colour code for headers.
            output.add("  ".repeat(depth) + "§a" + label);
        }
        // The unlabelled top-level element adds no indent, so its children start at depth 0.
        int nextDepth = label.isEmpty() ? depth : depth + 1;
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> item : value.getAsJsonObject().entrySet()) {
                if (output.size() >= 240) {
                    return;
                }
                addRows(output, item.getValue(), LABELS.getOrDefault(item.getKey(), item.getKey()), nextDepth);
            }
        } else {
            int number = 0;
            for (JsonElement item : value.getAsJsonArray()) {
                if (output.size() >= 240) {
                    return;
                }
                // Objects inside arrays get running numbers starting at 1 as their headers.
                // Primitives and nested arrays get no label and no extra indent.
                String name = item.isJsonObject() ? String.valueOf(++number) : "";
                addRows(output, item, name, nextDepth);
            }
        }
    }

    private void wrap() {
        // Wrap width is the panel's inner width minus 24, but never below 20 px.
        wrapped = rows.stream().flatMap(line -> field_22793.method_1728(class_2561.method_43470(line), Math.max(20, right - left - 24)).stream()).toList();
        scroll(0);
    }

    private int pageSize() {
        // Lines of 12 px that fit in the body after a 6 px inset, at least one. With a 284 px
        // panel that is 17 lines, or 13 lines when the operation row is shown.
        return Math.max(1, (bodyBottom - bodyTop - 6) / 12);
    }

    private void scroll(int amount) {
        // Clamps the scroll so the last page is full. A list shorter than one page always stays at
        // 0.
        scroll = Math.clamp(scroll + amount, 0, Math.max(0, wrapped.size() - pageSize()));
        if (previous != null) {
            previous.field_22763 = scroll > 0;
        }
        if (next != null) {
            next.field_22763 = scroll + pageSize() < wrapped.size();
        }
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Each wheel notch moves three lines, and scrolling up gives a negative amount. Only
        // vertical movement counts as handled.
        scroll((int) Math.signum(-vertical) * 3);
        return vertical != 0;
    }

    @Override
    public void method_25394(class_332 context, int x, int y, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        context.method_25294(left, top, right, bottom, 0xF0222D24);
        context.method_25294(left, top, right, top + 2, 0xFF9AB679);
        context.method_27535(field_22793, method_25440(), left + 10, top + 12, 0xFFF5F2DF);
        context.method_25294(left + 8, bodyTop, right - 8, bodyBottom, 0xFF151C17);
        // A non-blank notice, including the loading text, hides the rows until a reply clears it.
        if (!notice.isBlank()) {
            context.method_25303(field_22793, field_22793.method_27523(notice, right - left - 26), left + 13, bodyTop + 5, 0xFFFFDF98);
        } else {
            for (int line = scroll; line < Math.min(wrapped.size(), scroll + pageSize()); line++) {
                context.method_35720(field_22793, wrapped.get(line), left + 13, bodyTop + 5 + (line - scroll) * 12, 0xFFEEEADE);
            }
        }
        // Widgets are drawn last, so they sit above the panel.
        super.method_25394(context, x, y, delta);
    }

    @Override
    public void method_25393() {
        // Returns a route screen to its parent as soon as its session is gone or replaced.
        // Instruction screens are never closed this way.
        if (action != null && !connected()) {
            method_25419();
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * mutation marks operations that need an exact field count, a confirmation, and are left out
     * of what refresh replays.
     */
    private record Operation(String label, String action, boolean mutation, String[] fields) {}
}
