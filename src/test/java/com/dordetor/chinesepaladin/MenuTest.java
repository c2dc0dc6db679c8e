/*
 * Checks the title, the main menu and its entries: the splash leading to the title and menu, help,
 * the sound and vibration settings, creating a character, and loading with nothing saved, a
 * registered phone or a character saved in town. Saved data are written straight into the record
 * stores with saveRecordStore or buildSaveData before the menu's second entry is chosen.
 */
package com.dordetor.chinesepaladin;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.TurnQueue;

public class MenuTest extends GameTest {
    @Test
    public void titleAfterTheSplashThenTheMenuOnAKey() throws Exception {
        SplashCanvas title = title();
        assertNotNull("the title's music", midlet.currentSound);
        // A key other than the 5 that menu uses also opens the menu.
        title.keyPressed('1');
        MainMenu menu = await(MainMenu.class);
        assertEquals(4, menu.size());
        assertEquals("新的冒險", menu.getString(0));
    }

    @Test
    public void helpAndBack() throws Exception {
        menu(3);
        InfoForm help = await(InfoForm.class);
        assertTrue(((StringItem) help.get(0)).getText().startsWith("仙劍Mobile測試版"));
        command("返回");
        assertEquals(4, await(MainMenu.class).size());
    }

    @Test
    public void settingsAreKept() throws Exception {
        menu(2);
        MainMenu settings = await(MainMenu.class);
        assertEquals("聲音設定", settings.getString(0));
        // toTitle enables sound, so the sound list opens with 開 selected.
        command("選擇");
        assertEquals("開", settings.getString(settings.getSelectedIndex()));
        settings.setSelectedIndex(1, true);
        command("選擇");
        assertFalse(midlet.soundEnabled);
        // Index 1 of the main settings list is 振動設定, and index 1 of its list turns vibration off.
        settings.setSelectedIndex(1, true);
        command("選擇");
        settings.setSelectedIndex(1, true);
        command("選擇");
        assertFalse(midlet.vibrationEnabled);
        assertEquals("振動設定", settings.getString(1));
        // 回去 refills the same MainMenu with the main entries.
        command("回去");
        assertEquals("新的冒險", settings.getString(0));
        settings.setSelectedIndex(2, true);
        command("選擇");
        // Opening settings and then 聲音設定 again shows 關, so the choice is kept.
        command("選擇");
        assertEquals("關", settings.getString(settings.getSelectedIndex()));
    }

    @Test
    public void newCharacterEntersTheTown() throws Exception {
        menu(0);
        AccountForm form = await(AccountForm.class);
        type("nameField", "李逍遙");
        type("passField", "3");
        command("確定送出");
        assertNotNull("a gender outside 0 to 2", await(Alert.class));
        assertSame("the alert times out back to the form", form, await(AccountForm.class));
        type("passField", "");
        command("確定送出");
        // An empty gender brings no alert and keeps the same form on screen.
        assertSame(form, current());
        type("passField", "1");
        command("確定送出");
        StoryCanvas town = await(StoryCanvas.class);
        assertEquals("李逍遙", TurnQueue.playerName);
        assertEquals(1, ChinesePaladinMIDlet.gameData.gender);
        assertEquals(30, town.state);
        assertTrue(TurnQueue.inTown);
    }

    @Test
    public void backFromTheCharacterFormIsTheTitle() throws Exception {
        menu(0);
        await(AccountForm.class);
        command("回去");
        assertNotNull(await(SplashCanvas.class));
    }

    @Test
    public void loadWithNothingSaved() throws Exception {
        menu(1);
        InfoForm form = await(InfoForm.class);
        assertEquals("您沒有舊的回憶可以玩", ((StringItem) form.get(0)).getText());
    }

    @Test
    public void loadARegisteredPhone() throws Exception {
        // The reg record's fields are name, gender, account id and password.
        midlet.saveRecordStore("reg", new String[] {"趙靈兒", "2", "1234", "222333"});
        menu(1);
        await(StoryCanvas.class);
        assertEquals("趙靈兒", TurnQueue.playerName);
        assertEquals(2, ChinesePaladinMIDlet.gameData.gender);
        assertEquals(1234, TurnQueue.accountId);
    }

    @Test
    public void loadAGameSavedInTown() throws Exception {
        StoryCanvas town = newGame("1");
        ChinesePaladinMIDlet.gameData.addItem(new BattleActor(3, "金創藥", 50, 0, 2, 0, "恢復體力50"));
        TurnQueue.accountId = 77;
        TurnQueue.gold = 321;
        midlet.saveRecordStore("char", town.buildSaveData());
        // A fresh gameData and zero gold ensure that the asserts pass only if the load restored
        // them.
        ChinesePaladinMIDlet.gameData = new TurnQueue();
        TurnQueue.gold = 0;
        midlet.showTitle();
        menu(1);
        await(StoryCanvas.class);
        assertEquals(321, TurnQueue.gold);
        assertEquals(77, TurnQueue.accountId);
        assertEquals("金創藥", ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(0)).name);
    }
}
