/*
 * These tests cover the portal screens on the shared client, each run after a fresh session join.
 * A helper backs out to the world with Escape, opens the portal with Z and clicks a section. Each
 * test then clicks tiles and buttons, types into fields and checks the printed screen. It uses
 * awaitScreen wherever the content arrives through a server request.
 */
package ru.zalrira.imbridge.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The portal with a session: every tile, the data screens, the guide and the world map. */
class PortalIT {
    @BeforeAll
    static void start() throws Exception {
        StandIn.start();
    }

    @BeforeEach
    void session() throws Exception {
        // A new session per test, so state left by one test, such as an open screen or a pending
        // order, does not carry over.
        StandIn.joinWithSession();
    }

    /** Opens the portal from the world at a section. */
    private static String portal(String section) throws Exception {
        while (!StandIn.run("screen").contains("screen: none")) StandIn.run("key escape");
        // Z opens the portal at Обзор, so that section needs no click and only the screen is
        // printed.
        String out = StandIn.run("key z", "tick 2");
        return out + StandIn.run(section.equals("Обзор") ? "screen" : "click " + section, "screen");
    }

    private static String open(String section, String tile) throws Exception {
        portal(section);
        return StandIn.run("click " + tile, "screen");
    }

    @Test
    void everyTileOfEverySectionOpensItsScreen() throws Exception {
        String overview = portal("Обзор");
        // The current section is printed as inactive, and the others as plain buttons.
        for (String section : new String[]{"[Обзор] (inactive)", "[Игрок]", "[Экономика]", "[Справочник]"}) {
            assertTrue(overview.contains(section), overview);
        }
        // Each row gives a section, a tile, and text the screen must show once the tile opens. A
        // "field:" entry shows a command field filled with that text.
        String[][] tiles = {
                {"Обзор", "Карта мира", "screen: SurfaceMapScreen"}, {"Обзор", "Мой аккаунт", "Название · imbridge:account/overview"},
                {"Обзор", "Ежедневные задания", "Название · imbridge:daily/overview"}, {"Обзор", "События", "Название · imtrust:events/list"},
                {"Игрок", "Проверка ImTrust", "baselineReceived · Да"}, {"Игрок", "Мой аккаунт", "Игрок · Steve"},
                {"Игрок", "Спавнеры", "Название · imbridge:spawners/details"}, {"Игрок", "Дома", "field: /homes"},
                {"Игрок", "Кланы", "field: /lands"}, {"Игрок", "События", "Название · imtrust:events/list"},
                {"Экономика", "Состояние экономики", "Название · imbridge:economy/overview"},
                {"Экономика", "Биржа", "Название · imbridge:exchange/overview"}, {"Экономика", "Алхимия", "Название · imbridge:alchemy/overview"},
                {"Экономика", "Магазины", "field: /shop"}, {"Экономика", "Аукцион", "field: /ah"}, {"Экономика", "Банк", "field: /bank"},
                {"Справочник", "Статьи и команды", "screen: GuideScreen"}, {"Справочник", "Серверное меню", "field: /menu"}};
        for (String[] tile : tiles) {
            portal(tile[0]);
            StandIn.run("click " + tile[1]);
            // Polled rather than read once, since data screens fill in when the server's answer
            // arrives.
            StandIn.awaitScreen(tile[2]);
        }
    }

    @Test
    void dataScreenQueriesAndConfirmedChanges() throws Exception {
        open("Экономика", "Биржа");
        // A typed symbol becomes the query's parameter, and the answer echoes it back as "symbol ·
        // GOLD".
        String query = StandIn.run("type GOLD", "click Заявки", "tick 3", "screen");
        assertTrue(query.contains("Название · imbridge:exchange/orderbook") && query.contains("symbol · GOLD"), query);
        // A change asks for confirmation first, in a "Создать?" dialog.
        assertTrue(StandIn.run("type GOLD, buy, market, 10", "click Создать", "screen").contains("screen: class_410 \"Создать?\""));
        StandIn.run("click Да");
        String placed = StandIn.awaitScreen("Состояние · принято");
        assertTrue(placed.contains("type · market") && placed.contains("Цена · ") && placed.contains("orderId · 1"), placed);
        // Too few fields are refused locally with the list of required fields, and the data screen
        // stays open.
        String refused = StandIn.run("type GOLD, buy", "click Создать", "screen");
        assertTrue(refused.contains("Укажите symbol, side, type, quantity, price") && refused.contains("screen: PortalDataScreen"), refused);
        // Answering Нет to the cancel prompt must leave the order in place, so nothing reads
        // "отменено".
        String declined = StandIn.run("type 1", "click Отменить", "click Нет", "tick 3", "screen");
        assertTrue(declined.contains("Укажите") && !declined.contains("отменено"), declined);
        StandIn.run("click Заявки");
        // The market order placed above now shows as completed.
        assertTrue(StandIn.awaitScreen("Завершено").contains("orderId · 1"));

        open("Игрок", "Спавнеры");
        StandIn.awaitScreen("Название · imbridge:spawners/details");
        // "maybe" is refused as a value for enabled, while "да" below is read as Yes.
        assertTrue(StandIn.run("type 3, maybe", "click Продажа", "screen").contains("Проверьте значение поля enabled"));
        StandIn.run("type 3, да", "click Продажа", "click Да");
        assertTrue(StandIn.awaitScreen("Состояние · принято").contains("enabled · Да"));
    }

    @Test
    void guideListsSearchesAndOpensArticles() throws Exception {
        String list = open("Справочник", "Статьи и команды");
        assertTrue(list.contains("[Портал ZalriRa]") && list.contains("[Проверка клиента ImTrust]"), list);
        String found = StandIn.run("type КОМАНД", "screen");
        // The search ignores case: "КОМАНД" finds "Команды чата" and filters out the others.
        assertTrue(found.contains("[Команды чата]") && !found.contains("[Карта мира]"), found);
        assertTrue(StandIn.run("type нет такого", "screen").contains("Статьи не найдены"));
        // A bare "type" clears the field, so the full list returns and the article can be clicked.
        String article = StandIn.run("type", "click Команды чата", "screen");
        assertTrue(article.contains("screen: PortalDataScreen \"Команды чата\"") && article.contains("text: /homes"), article);
    }

    @Test
    void mapDrawsTilesAndFFitsTheWorld() throws Exception {
        open("Обзор", "Карта мира");
        // The map opens with 4 tile textures.
        StandIn.awaitScreen("textures: 4");
        StandIn.run("scroll 10", "tick 10", "drag -2000 -2000", "tick 20");
        int zoomed = textures(StandIn.run("screen"));
        // After zooming in and dragging far off, F fits the whole world, which must need more
        // textures than the zoomed view.
        int fitted = textures(StandIn.run("key f", "screen"));
        assertTrue(fitted > zoomed, zoomed + " then " + fitted);
        assertFalse(StandIn.run("key escape", "screen").contains("SurfaceMapScreen"));
    }

    private static int textures(String screen) {
        Matcher matcher = Pattern.compile("textures: (\\d+)").matcher(screen);
        assertTrue(matcher.find(), screen);
        return Integer.parseInt(matcher.group(1));
    }
}
