/*
 * Drives a StoryCanvas in town through GameTest's key, read and await helpers, checking its
 * position, state, message and the static stats in TurnQueue. Tests set TurnQueue fields or add
 * items to gameData directly before the keys that use them.
 */
package com.dordetor.chinesepaladin;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.TurnQueue;

public class TownTest extends GameTest {
    /**
     * Places the player in a new game "2" by setting the fields directly, without walking there.
     */
    private static StoryCanvas at(int x, int y) throws Exception {
        StoryCanvas town = newGame("2");
        town.playerX = (short) x;
        town.playerY = (short) y;
        return town;
    }

    @Test
    public void walkingStopsAtBlockedTiles() throws Exception {
        StoryCanvas town = newGame("2");
        assertEquals(5, town.playerX);
        assertEquals(42, town.playerY);
        // From (5, 42), LEFT moves to x 4, and UP leaves the player where it stands.
        keys(town, LEFT, UP);
        assertEquals("the sign blocks the way", 4, town.playerX);
        assertEquals(42, town.playerY);
        keys(town, DOWN);
        assertEquals(43, town.playerY);
    }

    @Test
    public void talkingIsPagedByFive() throws Exception {
        StoryCanvas town = at(2, 42);
        // The talker is one row up at (2, 41); state 10 is a page of speech on screen.
        keys(town, UP, FIVE);
        assertEquals(10, town.state);
        assertTrue(town.message.startsWith("少女：「這是通往藥山的道路"));
        // After three more presses the state is still 10, so this speech runs over more than four
        // pages.
        keys(town, FIVE, FIVE, FIVE);
        assertEquals("a long text takes several pages", 10, town.state);
        read(town);
    }

    @Test
    public void aFirstWordThenAnother() throws Exception {
        StoryCanvas town = at(14, 31);
        keys(town, UP, FIVE);
        assertTrue(town.message.startsWith("盛尊武：「最近杭州城外"));
        // The next FIVE asks the same person again and gets a second, fixed line.
        read(town);
        keys(town, FIVE);
        assertEquals("盛尊武：「出城前先去客棧找管理員登記，不然會出不去喔！」", town.message);
    }

    @Test
    public void restingAtTheInn() throws Exception {
        StoryCanvas town = at(11, 4);
        // Setting both stats low makes the full restore visible.
        TurnQueue.hp = 1;
        TurnQueue.mp = 2;
        keys(town, RIGHT, FIVE);
        assertEquals("體力與真氣完全恢復。", town.message);
        assertEquals(TurnQueue.maxHp, TurnQueue.hp);
        assertEquals(TurnQueue.maxMp, TurnQueue.mp);
    }

    @Test
    public void itemsAreUsedEquippedAndDiscarded() throws Exception {
        StoryCanvas town = newGame("1");
        TurnQueue.hp = 10;
        TurnQueue.maxHp = 30;
        BattleActor sword = new BattleActor(1, "木劍", 4, 0, 0, 0, "武器");
        ChinesePaladinMIDlet.gameData.addItem(new BattleActor(4, "力量果", 2, 0, 7, 0, "武術"));
        keys(town, LEFT_SOFT, FIVE, FIVE, FIVE);
        assertEquals("武術提升", town.message);
        // Attack still equals base attack because no weapon is equipped yet.
        assertEquals("with no weapon", TurnQueue.baseAttack, TurnQueue.attack);
        read(town);
        ChinesePaladinMIDlet.gameData.addItem(new BattleActor(2, "金創藥", 50, 0, 2, 0, "恢復體力"));
        ChinesePaladinMIDlet.gameData.addItem(sword);
        ChinesePaladinMIDlet.gameData.addItem(new BattleActor(3, "還魂香", 10, 0, 5, 0, "體力上限"));
        keys(town, LEFT_SOFT, FIVE, FIVE);
        assertEquals(25, town.state);
        keys(town, FIVE);
        // 10 hp plus the 50 of 金創藥 would be 60, but hp stops at maxHp, 30.
        assertEquals("體力 is healed up to its limit", 30, TurnQueue.hp);
        assertEquals("恢復體力", town.message);
        read(town);
        keys(town, LEFT_SOFT, FIVE, FIVE, FIVE);
        assertSame(sword, ChinesePaladinMIDlet.gameData.weapon);
        // The sword's value of 4 is added to base attack.
        assertEquals(TurnQueue.baseAttack + 4, TurnQueue.attack);
        assertEquals("after equipping, the item list", 21, town.state);
        keys(town, FIVE, DOWN, FIVE);
        assertEquals("丟棄 takes it from the bag", 0, ChinesePaladinMIDlet.gameData.items.size());
        // maxHp stays 30 after the bag is emptied, since 還魂香 was discarded and never used.
        assertEquals(30, TurnQueue.maxHp);
    }

    @Test
    public void anItemAskedForIsLookedForOnce() throws Exception {
        StoryCanvas town = at(5, 5);
        // at (5, 4) item 3 is asked for: carried, it is taken and 1 restores; else 2 gives 100 gold
        town.eventTable = new int[][] {{5, 4, 8, 3, 1, 1, 2}, {-1, -1, 7}, {-1, -1, 2, -100, -1}};
        // Facing 1 points at (5, 4), one row up, where the table's first row sits.
        town.facing = 1;
        int gold = TurnQueue.gold;
        // Low hp makes the restore of event 1 show at the end.
        TurnQueue.hp = 1;
        // Two other items come first, so the search must look past them; two are left at the end.
        ChinesePaladinMIDlet.gameData.addItem(new BattleActor(1, "木劍", 4, 0, 0, 0, "武器"));
        ChinesePaladinMIDlet.gameData.addItem(new BattleActor(2, "金創藥", 50, 0, 2, 0, "恢復體力"));
        keys(town, FIVE);
        assertEquals("not carried: its event once", gold + 100, TurnQueue.gold);
        read(town);
        ChinesePaladinMIDlet.gameData.addItem(new BattleActor(3, "信物", 0, 0, 4, 0, "陳大媽的信物"));
        keys(town, FIVE);
        // Gold is unchanged, so the not-carried event of 100 gold did not run a second time.
        assertEquals("carried: only its own event", gold + 100, TurnQueue.gold);
        assertEquals(TurnQueue.maxHp, TurnQueue.hp);
        assertEquals("and taken", 2, ChinesePaladinMIDlet.gameData.items.size());
    }

    @Test
    public void statusSystemAndSkills() throws Exception {
        StoryCanvas town = newGame("1");
        keys(town, LEFT_SOFT, RIGHT, FIVE);
        assertEquals("狀態", 22, town.state);
        keys(town, RIGHT_SOFT, DOWN, FIVE);
        assertEquals("系統", 23, town.state);
        keys(town, FIVE);
        assertFalse(midlet.soundEnabled);
        keys(town, DOWN, FIVE);
        assertFalse(midlet.vibrationEnabled);
        keys(town, DOWN, FIVE);
        assertEquals("存檔 needs an account", 23, town.state);
        // The save was refused: the state stays 23 and no record store exists.
        assertNull(RecordStore.listRecordStores());
        keys(town, RIGHT_SOFT, LEFT, FIVE, FIVE);
        assertEquals("仙術 with no skill learnt", 20, town.state);
        TurnQueue.skillCount = 1;
        TurnQueue.mp = 20;
        TurnQueue.hp = 10;
        TurnQueue.maxHp = 100;
        // With one skill learnt, casting spends 15 mp (20 to 5) and restores 45 hp (10 to 55,
        // under maxHp 100).
        keys(town, LEFT, FIVE, FIVE);
        assertEquals("恢復體力。", town.message);
        assertEquals(5, TurnQueue.mp);
        assertEquals(55, TurnQueue.hp);
        read(town);
        keys(town, LEFT_SOFT, LEFT, FIVE, FIVE);
        // A second cast with only 5 mp left, below the 15 the first cast spent, is refused.
        assertEquals("無法使用。", town.message);
    }

    @Test
    public void leavingForTheTitle() throws Exception {
        StoryCanvas town = newGame("1");
        keys(town, RIGHT_SOFT);
        // RIGHT_SOFT asks to leave (state 28); LEFT_SOFT confirms, and the splash canvas appears.
        assertEquals(28, town.state);
        keys(town, LEFT_SOFT);
        assertNotNull(await(SplashCanvas.class));
    }

    @Test
    public void teleporterAndGatesNeedAnAccount() throws Exception {
        StoryCanvas town = at(9, 42);
        keys(town, UP, FIVE);
        assertEquals("我是地圖傳送員，您還未註冊無法使用此功能。", town.message);
        read(town);
        town.playerX = 1;
        // Stepping left from x 1 onto the edge, x 0, shows the gate's message.
        keys(town, LEFT);
        assertEquals(0, town.playerX);
        assertEquals("您將進入杭州城郊，但您還未註冊無法使用此功能。", town.message);
    }
}
