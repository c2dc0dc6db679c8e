/*
 * Plays the inn's counters in 杭州城 against the game server. The tests cover registering a new
 * account and backing out of it, registering an old account and downloading its character,
 * extending an account, and sending and reading mail. A counter is reached with counter(town, x,
 * y, key); the test then waits for the AccountForm or MainMenu it opens, types into that form's
 * private fields by name and chooses commands by label. Refusals are read from the Alert shown,
 * and results that arrive on other threads are awaited by polling gold or the form's worker.
 */
package com.dordetor.chinesepaladin;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.TurnQueue;

public class InnTest extends ServerTest {
    @Test
    public void registerANewAccount() throws Exception {
        StoryCanvas town = newGame("1");
        counter(town, 16, 6, RIGHT);
        AccountForm form = await(AccountForm.class);
        // 222334 is refused on the form as a mismatch; 222333 passes it and reaches the server,
        // which rejects the unpaid code.
        type("confirmField", "222334");
        command("確定送出");
        assertNotNull("passwords that differ", await(Alert.class));
        assertSame(form, await(AccountForm.class));
        type("confirmField", "222333");
        command("確定送出");
        assertEquals("an unpaid code", "註冊碼無效或尚未付費", await(Alert.class).getString());

        town = registered("PAID000002");
        assertTrue(TurnQueue.accountId > 0);
        // The reg record holds name, gender, account id and password in that order, as
        // loadARegisteredPhone writes it, so index 2 is the id.
        assertEquals(String.valueOf(TurnQueue.accountId), midlet.loadRecordStore("reg", 4)[2]);
        assertTrue(town.message.startsWith("註冊成功"));
    }

    @Test
    public void backBeforeRegistering() throws Exception {
        StoryCanvas town = newGame("1");
        counter(town, 16, 6, RIGHT);
        await(AccountForm.class);
        command("回去");
        assertSame(town, await(StoryCanvas.class));
        assertEquals("你還沒註冊完成喔", town.message);
        // State 99 means the canvas is showing the 你還沒註冊完成喔 message.
        assertEquals(99, town.state);
    }

    /** Registers the phone to that account at the 註冊舊帳號 counter, with that password and choice. */
    private static void oldAccount(StoryCanvas town, String account, String password, String choice) throws Exception {
        counter(town, 16, 8, RIGHT);
        await(AccountForm.class);
        type("nameField", account);
        type("passField", password);
        // At this counter confirmField carries the choice, 1 or 2, and not a repeated password.
        type("confirmField", choice);
        command("確定送出");
    }

    @Test
    public void registerAnOldAccountAndDownloadItsCharacter() throws Exception {
        StoryCanvas town = registered("PAID000003");
        String account = String.valueOf(TurnQueue.accountId);
        TurnQueue.gold = 555;
        ChinesePaladinMIDlet.gameData.addItem(HERB);
        keys(town, LEFT_SOFT, DOWN, FIVE, DOWN, DOWN, FIVE);
        read(town);
        // State 26 is the prompt that offers the upload, and LEFT_SOFT accepts it.
        assertEquals("存檔 asks to upload", 26, town.state);
        keys(town, LEFT_SOFT);
        for (int i = 0; i < 200 && town.state != 99; i++)
            Thread.sleep(50);
        assertTrue(town.message.startsWith("~~上傳成功~~"));

        // toTitle empties the record stores and zeroes accountId, so the second character starts
        // on a phone with nothing saved.
        toTitle();
        town = newGame("2");
        TurnQueue.gold = 0;
        oldAccount(town, account, "654321", "654321");
        assertEquals("a wrong password", "帳號或密碼錯誤", await(Alert.class).getString());
        assertEquals(0, TurnQueue.accountId);
        await(AccountForm.class);
        type("passField", "222333");
        type("confirmField", "1");
        command("確定送出");
        // Choice 1 only registers the phone; gold stays 0 and the same town stays on screen.
        assertSame("1 registers the phone", town, await(StoryCanvas.class));
        assertEquals(account, String.valueOf(TurnQueue.accountId));
        assertEquals("and leaves the character on the server", 0, TurnQueue.gold);
        read(town);

        oldAccount(town, account, "222333", "2");
        // Choice 2 fetches the character on another thread, so the test polls for up to ten
        // seconds until the uploaded 555 gold appears.
        for (int i = 0; i < 200 && TurnQueue.gold != 555; i++)
            Thread.sleep(50);
        assertEquals(account, String.valueOf(TurnQueue.accountId));
        assertEquals(555, TurnQueue.gold);
        assertEquals(1, ChinesePaladinMIDlet.gameData.gender);
        assertEquals("金創藥", ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(0)).name);
        // The downloaded character comes back in a new StoryCanvas, not the old town.
        assertNotSame(town, await(StoryCanvas.class));
    }

    @Test
    public void extendAnAccount() throws Exception {
        StoryCanvas town = registered("PAID000004");
        counter(town, 16, 10, RIGHT);
        AccountForm form = await(AccountForm.class);
        type("nameField", "SHORT");
        command("確定送出");
        assertNotNull("a code that is not ten long", await(Alert.class));
        await(AccountForm.class);
        type("nameField", "UNPAID0001");
        command("確定送出");
        // worker is polled to null, so the server's answer has arrived before the form is checked.
        for (int i = 0; i < 200 && form.worker != null; i++)
            Thread.sleep(50);
        assertSame("refused, the form stays", form, current());
        command("回去");
        assertSame(town, await(StoryCanvas.class));
    }

    /** Writes to that account from the counter at the inn's left, at row y, with the bag's first entry. */
    private static void write(StoryCanvas town, int y, String to) throws Exception {
        // The counter to the inn's left; nameField takes the recipient and passField the letter's
        // text.
        counter(town, 8, y, LEFT);
        await(AccountForm.class);
        type("nameField", to);
        type("passField", "明天見");
        command("下一步");
        MainMenu bag = await(MainMenu.class);
        // The chooser lists the bag's entries and then 不加道具 last; index 0 picks the bag's first
        // entry.
        assertEquals("不加道具", bag.getString(bag.size() - 1));
        bag.setSelectedIndex(0, true);
        command("送信");
    }

    @Test
    public void mailWithAnItemAndTheMailbox() throws Exception {
        // The first registration supplies the reader's id; the second one replaces accountId as
        // the sender.
        registered("PAID000005");
        String reader = String.valueOf(TurnQueue.accountId);
        StoryCanvas town = registered("PAID000006");
        ChinesePaladinMIDlet.gameData.addItem(HERB);
        write(town, 6, "99999999");
        assertNotNull("an unknown recipient", await(Alert.class));
        await(MainMenu.class);
        command("取消");
        assertSame("取消 on the chooser", town, await(StoryCanvas.class));
        assertEquals("the item stays in the bag", 1, ChinesePaladinMIDlet.gameData.items.size());
        write(town, 6, reader);
        assertSame(town, await(StoryCanvas.class));
        assertEquals("the item leaves the bag", 0, ChinesePaladinMIDlet.gameData.items.size());
        // The bag is now empty, so index 0 is 不加道具 and this letter carries no item.
        write(town, 8, reader);
        assertSame("道具交易", town, await(StoryCanvas.class));

        // Setting accountId to the reader's makes the mailbox counter ask the server for the
        // reader's mail.
        TurnQueue.accountId = Integer.parseInt(reader);
        counter(town, 8, 10, LEFT);
        MainMenu box = await(MainMenu.class);
        assertEquals(2, box.size());
        box.setSelectedIndex(0, true);
        command("選擇");
        // A letter's text is shown with the name of its item on a second line.
        assertEquals("明天見\n金創藥", ((StringItem) await(InfoForm.class).get(0)).getText());
        command("返回");
        await(MainMenu.class);
        box.setSelectedIndex(1, true);
        command("選擇");
        assertEquals("道具交易 sends no item", "明天見", ((StringItem) await(InfoForm.class).get(0)).getText());
        command("返回");
        assertSame(box, await(MainMenu.class));
        command("回去");
        assertSame(town, await(StoryCanvas.class));
    }

    @Test
    public void saveThenDeclineTheUpload() throws Exception {
        StoryCanvas town = registered("PAID000007");
        keys(town, LEFT_SOFT, DOWN, FIVE, DOWN, DOWN, FIVE);
        assertNotNull(midlet.loadRecordStore("char", 19));
        read(town);
        // RIGHT moves the upload prompt to its other choice, and LEFT_SOFT then returns to the
        // town at state 30.
        keys(town, RIGHT, LEFT_SOFT);
        assertEquals(30, town.state);
    }
}
