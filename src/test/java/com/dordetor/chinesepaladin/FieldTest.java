/*
 * Drives a registered character out of 杭州城 onto downloaded field maps against the running game
 * server. It checks exits, the teleporter, chests, people, random and fixed battles, and saving,
 * uploading and loading there. Each test starts from onTheField or a registered town and moves the
 * player by setting playerX and playerY, then pressing keys. Downloads and battle animations
 * finish on other threads, so the tests poll the display and canvas state in 50 ms sleeps. Battle
 * fields such as gameStatus, animThread and selectedIndex are reached by reflection, and
 * TurnQueue's static fields and the shared gameData are set directly so each outcome is certain.
 */
package com.dordetor.chinesepaladin;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.TurnQueue;

import palmobile.GameServer;

public class FieldTest extends ServerTest {
    /** Downloads the map that 確定連線 on the canvas leads to, and reads its welcome. */
    private static MapLoadScreen download(GameCanvas from) throws Exception {
        // download needs the canvas to be on an exit's confirm prompt, state 40 or 41; any other
        // state means the step before it missed the exit tile.
        assertTrue(from.state == 40 || from.state == 41);
        keys(from, FIVE);
        // Waits up to 200 × 50 ms, ten seconds, for the old canvas to leave the display. Without
        // it, when from is itself a MapLoadScreen, await below would return the old map at once.
        for (int i = 0; i < 200 && current() == from; i++)
            Thread.sleep(50);
        MapLoadScreen field = await(MapLoadScreen.class);
        // State 99 is the text box; the loop waits, again for at most ten seconds, until the new
        // map shows its welcome.
        for (int i = 0; i < 200 && field.state != 99; i++)
            Thread.sleep(50);
        assertEquals(99, field.state);
        // read presses FIVE until the text box closes, which can change message, so the welcome is
        // kept and put back for the callers' asserts.
        String welcome = field.message;
        read(field);
        field.message = welcome;
        return field;
    }

    /** A registered character on 杭州城郊, come through the town's north gate. */
    private static MapLoadScreen onTheField() throws Exception {
        // nanoTime modulo a million gives each call a different suffix after PAID; for example,
        // 1234567 gives PAID234567.
        StoryCanvas town = registered("PAID" + System.nanoTime() % 1000000);
        // Standing at (1, 42) and pressing LEFT reaches the town's north gate and raises the
        // confirm prompt that download expects.
        step(town, 1, 42, LEFT);
        return download(town);
    }

    /**
     * Casting through Number reads the private field whether it is declared as a byte, a short or
     * an int.
     */
    private static int battle(BattleCanvas battle, String field) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(battle)).intValue();
    }

    /** Presses the keys, each once the battle's animation is over and drawn. */
    private static void press(BattleCanvas battle, int... codes) throws Exception {
        Field animation = BattleCanvas.class.getDeclaredField("animThread");
        animation.setAccessible(true);
        // Runs codes.length + 1 rounds, each waiting up to five seconds for animThread to become
        // null and then repainting. Only the first codes.length rounds press a key, so the last
        // round lets the final key's animation finish. press(battle) with no codes only waits and
        // repaints.
        for (int k = 0; k <= codes.length; k++) {
            for (int i = 0; i < 100 && animation.get(battle) != null; i++)
                Thread.sleep(50);
            // Makes the pending paint happen now, so the screen is drawn before the next key
            // arrives.
            battle.serviceRepaints();
            if (k < codes.length)
                battle.keyPressed(codes[k]);
        }
    }

    /** The battle's screen as drawn in that status. */
    private static int[] drawn(BattleCanvas battle, int status) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField("gameStatus");
        f.setAccessible(true);
        // gameStatus is a byte field, so the int status is cast before it is set.
        f.set(battle, (byte) status);
        Image screen = Image.createImage(128, 128);
        battle.paint(screen.getGraphics());
        // getRGB with a scan length of 128 copies the whole 128 × 128 image row by row; two such
        // arrays compare the screens that two statuses draw.
        int[] pixels = new int[128 * 128];
        screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    /** The robber's fixed battle, entered with a full bag and the strength to win it. */
    private static BattleCanvas robber(MapLoadScreen field) throws Exception {
        // An attack of 1000 wins the fight, and twelve herbs fill the bag, so the robber's drop
        // must take the full-bag path.
        strong(1000);
        for (int i = 0; i < 12; i++)
            ChinesePaladinMIDlet.gameData.addItem(HERB);
        // From (15, 15) facing UP, the robber stands at column 15, row 14, where tileMap[14][15]
        // is checked after the battle.
        step(field, 15, 15, UP);
        keys(field, FIVE);
        read(field);
        return await(BattleCanvas.class);
    }

    /**
     * Only attack, defense and HP are set, with HP full at 100; callers use 1000 to win at once or
     * 1 to keep the fight going.
     */
    private static void strong(int attack) {
        TurnQueue.attack = (short) attack;
        TurnQueue.defense = 100;
        TurnQueue.hp = TurnQueue.maxHp = 100;
    }

    @Test
    public void leavingTownThroughTheGate() throws Exception {
        StoryCanvas town = registered("PAID100001");
        step(town, 1, 42, LEFT);
        assertEquals("確定連線", 40, town.state);
        // RIGHT moves the prompt to 取消 and FIVE chooses it, so the player stays in town at state
        // 30.
        keys(town, RIGHT, FIVE);
        assertEquals("取消 stays in town", 30, town.state);
        // Back at x 1, so LEFT reaches the gate again and raises the prompt that download
        // requires.
        town.playerX = 1;
        keys(town, LEFT);
        MapLoadScreen field = download(town);
        assertEquals("歡迎來到-杭州城郊-。", field.message);
        assertEquals("at the exit back to the town", 0, field.playerX);
        assertEquals(10, field.playerY);
        assertFalse(TurnQueue.inTown);
        // With createIfNecessary false, openRecordStore throws for an absent store, so the loop
        // asserts that all seven stores were written.
        for (String store : new String[] {"822", "842", "852", "862", "872", "MapImage", "BGImage"})
            RecordStore.openRecordStore(store, false).closeRecordStore();
        assertEquals("1", midlet.loadRecordStore("char", 19)[13]);
        // From x 0, RIGHT moves the player to x 1, showing that the field map takes movement.
        keys(field, RIGHT);
        assertEquals(1, field.playerX);
    }

    @Test
    public void theTeleporter() throws Exception {
        MapLoadScreen field = onTheField();
        step(field, 10, 10, UP);
        keys(field, FIVE);
        assertEquals("the list of maps reached", 35, field.state);
        // DOWN picks the second entry of the teleporter's list, and download fetches that map.
        keys(field, DOWN, FIVE);
        field = download(field);
        assertEquals("at its teleporter", 10, field.playerX);
        assertEquals(9, field.playerY);
        step(field, 10, 10, UP);
        // Two FIVEs on the new map's teleporter pick its list's first entry; the asserts show that
        // it leads back to 杭州城 and a StoryCanvas.
        keys(field, FIVE, FIVE);
        assertTrue("杭州城", TurnQueue.inTown);
        assertNotNull(await(StoryCanvas.class));
    }

    @Test
    public void treasuresPeopleAndExits() throws Exception {
        MapLoadScreen field = onTheField();
        int gold = TurnQueue.gold;
        step(field, 14, 6, UP);
        keys(field, FIVE);
        assertEquals("獲得100的金幣", field.message);
        read(field);
        assertEquals(gold + 100, TurnQueue.gold);
        // tileMap is indexed [y][x]; the chest faced from (14, 6) is at row 5, column 14.
        assertEquals("the chest opens", -6, GameCanvas.tileMap[5][14]);

        // With twelve herbs the bag is full, so the chest faced from (5, 6) offers 道具已滿 instead of
        // adding its item.
        for (int i = 0; i < 12; i++)
            ChinesePaladinMIDlet.gameData.addItem(HERB);
        step(field, 5, 6, UP);
        keys(field, FIVE);
        assertTrue(field.message.startsWith("道具已滿請選擇丟棄項目"));
        // While state is 12 the text is still paging; up to 30 FIVEs reach the discard choice,
        // state 120.
        for (int i = 0; i < 30 && field.state == 12; i++)
            keys(field, FIVE);
        assertEquals("a full bag: the item to leave", 120, field.state);
        keys(field, FIVE);
        assertEquals("木劍", ((BattleActor) ChinesePaladinMIDlet.gameData.items.lastElement()).name);

        // Facing DOWN from (8, 13) talks to the person at (8, 14), whose text starts with 樵夫.
        step(field, 8, 13, DOWN);
        keys(field, FIVE);
        assertTrue(field.message.startsWith("樵夫"));
        read(field);

        // Stepping RIGHT from x 18 on row 10 reaches the east exit, and download fetches 藥山.
        step(field, 18, 10, RIGHT);
        MapLoadScreen next = download(field);
        assertEquals("歡迎來到-藥山-。", next.message);
        assertEquals("at the exit back to 杭州城郊", 0, next.playerX);
        step(next, 1, 8, LEFT);
        download(next);
        // The west exit at (0, 10) enters the town without a confirm key or a download.
        step(await(MapLoadScreen.class), 1, 10, LEFT);
        assertNotNull("the exit to the town", await(StoryCanvas.class));
    }

    @Test
    public void aRandomBattleWonWithADropAndANewLevel() throws Exception {
        MapLoadScreen field = onTheField();
        strong(1000);
        // At level 1 the threshold is (1 + 1)^3 = 8; the win gives at least 10 experience, so the
        // level rises to 2.
        TurnQueue.level = 1;
        TurnQueue.experience = 0;
        int gold = TurnQueue.gold;
        // A stepCount of 1000 makes the next step start a random battle.
        field.stepCount = 1000;
        keys(field, RIGHT);
        BattleCanvas battle = await(BattleCanvas.class);
        press(battle, FIVE);
        assertEquals("won", 20, battle(battle, "gameStatus"));
        assertTrue(TurnQueue.experience >= 10);
        assertTrue(TurnQueue.gold > gold);
        int experience = TurnQueue.experience, carried = ChinesePaladinMIDlet.gameData.items.size();
        // A second paint of the won screen must not pay again; experience and the bag's size are
        // taken before it and compared after.
        battle.repaint();
        press(battle);
        assertEquals("a repaint rewards nothing more", experience, TurnQueue.experience);
        assertEquals(carried, ChinesePaladinMIDlet.gameData.items.size());
        press(battle, FIVE);
        assertEquals("past (1 + 1)^3 experience", 2, TurnQueue.level);
        press(battle, FIVE);
        assertSame(field, await(MapLoadScreen.class));
        // tileImages is static on GameCanvas, so the check waits for state 30 and then expects the
        // field's tiles loaded again.
        for (int i = 0; i < 100 && field.state != 30; i++)
            Thread.sleep(50);
        assertNotNull("its tiles reloaded", GameCanvas.tileImages[0]);
    }

    @Test
    public void aFixedBattleThatCannotBeFled() throws Exception {
        BattleCanvas battle = robber(onTheField());
        // DOWN and FIVE try to flee; the robber's battle answers with status 23.
        press(battle, DOWN, FIVE);
        assertEquals("不能逃跑", 23, battle(battle, "gameStatus"));
        press(battle, FIVE, UP, FIVE, FIVE);
        assertEquals("the dropped 木劍 and a full bag", 41, battle(battle, "gameStatus"));
        // Status 41 must draw exactly the pixels of status 10, the bag's list.
        assertArrayEquals("the bag's list", drawn(battle, 10), drawn(battle, 41));
        press(battle, FIVE);
        assertEquals("木劍", ((BattleActor) ChinesePaladinMIDlet.gameData.items.lastElement()).name);
        await(MapLoadScreen.class);
        assertEquals("the robber is gone", 1, GameCanvas.tileMap[14][15]);
    }

    @Test
    public void backOnAFullBagLeavesTheDrop() throws Exception {
        BattleCanvas battle = robber(onTheField());
        // RIGHT_SOFT (-7) on the full-bag choice must leave the drop and stay on the won status
        // 20.
        press(battle, FIVE, FIVE, RIGHT_SOFT);
        assertEquals("not the menu of a won battle", 20, battle(battle, "gameStatus"));
        TurnQueue.experience = 0;
        press(battle, FIVE);
        assertNotNull(await(MapLoadScreen.class));
        // The bag still ends with HERB, so backing out left the 木劍 behind.
        assertSame(HERB, ChinesePaladinMIDlet.gameData.items.lastElement());
    }

    @Test
    public void skillsItemsDefeatAndEscape() throws Exception {
        MapLoadScreen field = onTheField();
        // An attack of 1 keeps the enemy alive through the skill and item checks below.
        strong(1);
        TurnQueue.skillCount = 1;
        TurnQueue.mp = 10;
        field.stepCount = 1000;
        keys(field, RIGHT);
        BattleCanvas battle = await(BattleCanvas.class);
        press(battle, LEFT, FIVE, FIVE);
        assertEquals("仙術 without enough 真氣", 11, battle(battle, "gameStatus"));
        TurnQueue.mp = 20;
        TurnQueue.hp = 10;
        // The heal is traced as 10 + 45 − 1 = 54 HP and 20 − 15 = 5 真氣.
        press(battle, FIVE, LEFT, FIVE, FIVE);
        assertEquals("氣療術 heals 45, less the enemy's blow of 1", 54, TurnQueue.hp);
        assertEquals("and takes its 真氣", 5, TurnQueue.mp);
        TurnQueue.skillCount = 11;
        TurnQueue.mp = 40;
        press(battle, LEFT, FIVE);
        // Ten DOWNs move from the first skill to the eleventh, which costs 50, more than the 40
        // set.
        for (int i = 0; i < 10; i++)
            press(battle, DOWN);
        press(battle, FIVE);
        assertEquals("the eleventh skill needs 50 真氣", 11, battle(battle, "gameStatus"));
        press(battle, FIVE);

        ChinesePaladinMIDlet.gameData.items.removeAllElements();
        press(battle, RIGHT, FIVE);
        assertEquals("道具 with an empty bag", 11, battle(battle, "gameStatus"));
        ChinesePaladinMIDlet.gameData.addItem(new BattleActor(5, "止血草", 30, 10, 3, 0, "恢復體力30"));
        ChinesePaladinMIDlet.gameData.addItem(HERB);
        // FIVE closes the notice, RIGHT and FIVE open the bag, and DOWN moves to its second entry.
        press(battle, FIVE, RIGHT, FIVE, DOWN);
        assertEquals("the bag's list", 10, battle(battle, "gameStatus"));
        press(battle, RIGHT_SOFT);
        assertEquals("返回", 0, battle(battle, "gameStatus"));
        press(battle, LEFT, FIVE);
        // After 返回, the skills list opens again at index 0.
        assertEquals("the skills from the first", 0, battle(battle, "selectedIndex"));
        press(battle, RIGHT_SOFT);
        ChinesePaladinMIDlet.gameData.items.removeElement(HERB);
        TurnQueue.hp = 40;
        press(battle, RIGHT, FIVE, FIVE);
        assertEquals("taken from the bag", 0, ChinesePaladinMIDlet.gameData.items.size());
        // With only 止血草 left, HP goes 40 + 30 − 1 = 69.
        assertEquals("its effect, then the enemy's turn", 69, TurnQueue.hp);

        // At 1 HP, the enemy's blow of 1 ends the fight in defeat, status 21.
        TurnQueue.hp = 1;
        TurnQueue.experience = 0;
        press(battle, UP, FIVE);
        assertEquals("beaten", 21, battle(battle, "gameStatus"));
        press(battle, FIVE);
        assertSame(field, await(MapLoadScreen.class));

        keys(field, RIGHT);
        battle = await(BattleCanvas.class);
        // Fleeing a random battle succeeds with status 22, unlike the robber's 23.
        press(battle, DOWN, FIVE);
        assertEquals("fled", 22, battle(battle, "gameStatus"));
        press(battle, FIVE);
        assertSame(field, await(MapLoadScreen.class));
    }

    @Test
    public void saveUploadAndLoadOnAFieldMap() throws Exception {
        MapLoadScreen field = onTheField();
        step(field, 18, 10, RIGHT);
        field = download(field);
        step(field, 5, 8, RIGHT);
        // LEFT_SOFT opens the menu, and the keys after it reach 存檔.
        keys(field, LEFT_SOFT, DOWN, FIVE, DOWN, DOWN, FIVE);
        assertEquals("存檔完成。", field.message);
        read(field);
        keys(field, LEFT_SOFT);
        for (int i = 0; i < 200 && field.state != 99; i++)
            Thread.sleep(50);
        assertTrue(field.state + field.message, field.message.startsWith("~~上傳成功~~"));
        read(field);

        // With the server stopped, the load can only rebuild the map from the record stores.
        server.stop();
        try {
            midlet.showTitle();
            menu(1);
            MapLoadScreen saved = await(MapLoadScreen.class);
            assertNotSame(field, saved);
            assertEquals("rebuilt from the record stores", "歡迎來到-藥山-。", saved.message);
            // x 6 is one step right of the x 5 set before saving.
            assertEquals(6, saved.playerX);
            assertEquals(8, saved.playerY);
            assertNotNull(GameCanvas.tileImages[0]);
        } finally {
            // The server is restarted in finally so that later tests can reach it even when an
            // assert fails.
            server = GameServer.start(8080);
        }
        // Deleting three of the stores leaves the saved map incomplete, so the load downloads it
        // again and places the player at its teleporter.
        for (String store : new String[] {"872", "MapImage", "BGImage"})
            RecordStore.deleteRecordStore(store);
        midlet.showTitle();
        menu(1);
        MapLoadScreen again = await(MapLoadScreen.class);
        for (int i = 0; i < 200 && again.state != 99; i++)
            Thread.sleep(50);
        assertEquals("a download cut short is made again", "歡迎來到-藥山-。", again.message);
        assertEquals("at its teleporter", 8, again.playerX);
    }
}
