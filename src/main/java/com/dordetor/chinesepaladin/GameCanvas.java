/*
 * Runs the overworld screen of the game: it keeps a tile map and an event table filled from server
 * data, draws a 9x9 tile window with the player sprite at its centre, and turns keypad input into
 * moves, menus and events. Everything hangs on the integer state: keyPressed changes it per key,
 * and paint draws the screen for it; in the text-box states paint also advances the box and then
 * picks the next state or event. Events are rows of eventTable found by position in moveAndTrigger
 * and carried out by runEvent, which may chain to further rows. Player stats live in TurnQueue
 * statics and the bag in ChinesePaladinMIDlet.gameData, while tileMap, tileImages, itemList and
 * textTable are static and shared by every instance. Saving writes buildSaveData to a record
 * store, and uploads and map changes go out through the Connection and come back in onResponse.
 */
package com.dordetor.chinesepaladin;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.dordetor.lib.net.client.Connection;
import com.dordetor.lib.net.client.MailData;
import com.dordetor.lib.net.client.MessageHandler;
import com.dordetor.lib.net.client.RequestBuilder;
import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.TurnQueue;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas that is also the network reply handler and the timeout watchdog thread;
 * subclasses can override the empty hooks onMapLoaded and onStepTaken.
 */
public class GameCanvas extends FullCanvas implements MessageHandler, Runnable {
    protected ChinesePaladinMIDlet midlet;
    protected Connection connection;
    /**
     * Indexed [row][column], that is [playerY][playerX]. Positive values can be walked on, zero or
     * negative values block a step, and paint draws the absolute value n with tileImages[n-1] when
     * 1 <= n <= 124; the filler 125 written by loadMap is therefore never drawn.
     */
    protected static byte[][] tileMap = new byte[80][80];
    /**
     * Sixteen-by-sixteen tiles cut from a sheet by loadTiles; slot n-1 holds the picture for tile
     * value n. While slot 0 is null, paint draws only the black background.
     */
    protected static Image[] tileImages = new Image[56];
    /**
     * Item prototypes (BattleActor) that pickup and swap events address by the index in column 3
     * of an event row; set to null whenever the screen is left for the story or the title.
     */
    public static Vector itemList;
    /**
     * Dialogue texts, looked up by the absolute value of column 3 of a type-3 event row.
     */
    protected static String[] textTable = null;
    protected static Image playerImage;
    /**
     * One row of 16 ints per event: column 0 is x, column 1 is y, column 2 the event type, and the
     * rest depend on the type (see runEvent). Writing -10 or -100 into column 0 takes a row off
     * the map, so moveAndTrigger no longer finds it.
     */
    protected int[][] eventTable;
    /**
     * Static value with several uses: 9000 after a local save makes closing the next text box open
     * the upload prompt (state 26), 10000 marks a pickup with a full bag, and in states 35, 40 and
     * 41 it holds the chosen destination that the 801 request sends.
     */
    protected static int resultCode = 1;
    /**
     * Index of the message line shown in the top row of the text box; drawTextBox moves it on by
     * one line per paint.
     */
    protected int pageIndex;
    protected int mapRows;
    protected int mapCols;
    /**
     * Player position in tiles; playerX is the column and playerY the row of tileMap.
     */
    protected short playerX = 5;
    protected short playerY = 42;
    /**
     * Top-left tile of the 9x9 window, kept four tiles up and left of the player so the player
     * sits in window column and row 4.
     */
    protected int viewX = 0;
    protected int viewY = 0;
    /**
     * Direction the player looks: 0 down, 1 up, 2 left, 3 right, as set by the arrow keys. paint
     * also uses it to pick the 32-pixel column of the sprite sheet, and moveAndTrigger uses it to
     * find the tile ahead.
     */
    protected int facing = 0;
    /**
     * Flipped on each arrow press to switch between the two 16-pixel walking frames of the current
     * facing.
     */
    private boolean stepToggle = false;
    /**
     * Screen mode: 30 walking, 20 main menu, 21 bag, 22 status, 23 system, 24 spells, 25
     * use/discard, 26 upload prompt, 27 waiting for the upload reply, 28 quit prompt, 35 teleport
     * list, 40/41 map-change confirm, 120 full-bag swap, and 10-12 and 99 text boxes; paint draws
     * nothing in state 2.
     */
    public int state;
    /**
     * Highlighted entry of whichever menu the state shows; each state clamps it to its own range.
     */
    protected int cursor;
    /**
     * Choice in the state-25 pop-up: 0 uses the selected item, 1 discards it.
     */
    protected int actionIndex;
    /**
     * Text of the current text box, split into 10-character lines by drawTextBox; it must be set
     * before entering states 10-12 or 99.
     */
    protected String message;
    /**
     * Row of eventTable being handled; 201 (any value above 200) marks a system message that
     * belongs to no row, so drawTextBox runs no follow-up event for it.
     */
    protected int eventIndex;
    /**
     * Read from the map data; loadTiles cuts mapId - 1 tiles and derives the sheet width from it.
     */
    protected int mapId;
    /**
     * Counts steps that landed on a free tile.
     */
    protected int stepCount = 0;
    /**
     * The run loop keeps going only while the running thread is the one stored here; setting it to
     * null stops the countdown.
     */
    protected Thread timerThread;
    /**
     * Seconds counted by run since the last reply or error; reaching 20 ends the wait as a
     * timeout.
     */
    protected byte idleSeconds;
    protected String mapName = "";

    /**
     * Screen captions picked by index: 0-1 soft keys while walking, 2-3 soft keys in menus, 4-7
     * main menu entries, 10-14 system menu, 15-21 prompt titles and choices, 22-23 the two parts
     * of a gain message.
     */
    private String[] labels = {"選單", "結束", "選擇", "返回", "道具", "狀態", "系統", "仙術", "使用", "下頁", "音效：", "震動：", "存檔", "開", "關", "確定離開", "是", "否", "上傳角色", "確定連線", "下載", "取消", "獲得", "的金幣"

    };
    /**
     * Status screen captions in the order paint draws them: level, experience, hp, mp, attack,
     * defense, gold, weapon, armor.
     */
    private String[] statusLabels = {"修行", "經歷", "體力", "真氣", "武術", "防禦", "金錢", "武器", "防具"

    };
    /**
     * Title and text of the InfoForm shown when run counts 20 seconds without a reply.
     */
    private String errorTitle = "錯誤訊息";
    private String timeoutMessage = "作業逾時，請再試一次";

    /**
     * Clears the shared tile pictures left by an earlier instance and starts a fresh itemList
     * before any map is loaded.
     */
    public GameCanvas(ChinesePaladinMIDlet midlet, Connection connection) {
        this.midlet = midlet;

        this.connection = connection;
        for (int i = 0; i < tileImages.length; i++) tileImages[i] = null;
        itemList = new Vector();
        try {
            // Gender 1 loads /res/male.png, any other value /res/female.png; an IOException is
            // swallowed and leaves playerImage as it was.
            playerImage = Image.createImage(new StringBuffer().append("/res/").append(ChinesePaladinMIDlet.gameData.gender == 1 ? "" : "fe").append("male.png").toString());
        } catch (IOException ex) {
        }
    }

    /**
     * Reads the map reply in this order: a name, row count, column count, rows*cols tile values
     * row by row, the map id and the name again. A bad number makes Integer.parseInt or
     * Byte.parseByte throw NumberFormatException part way through, leaving tileMap partly filled.
     */
    protected void loadMap(MailData data, int requestId) {
        System.out.println(new StringBuffer().append("updateMap: ").append(requestId).append(" ").append(TurnQueue.inTown).toString());
        this.mapName = data.next();
        repaint();
        // serviceRepaints forces the paint now, so the screen is redrawn before the long parse of
        // the tile values starts.
        serviceRepaints();
        System.out.println("break 2");

        int rows = Integer.parseInt(data.next());
        int cols = Integer.parseInt(data.next());
        // Checked before anything is written, because the static array is fixed at 80x80; for
        // example 81 rows are rejected, while 0x0 passes and leaves only filler tiles.
        if ((rows < 0) || (rows > tileMap.length) || (cols < 0) || (cols > tileMap[0].length)) {
            throw new IllegalArgumentException(new StringBuffer().append("map size ").append(rows).append("x").append(cols).toString());
        }
        this.mapRows = rows;
        this.mapCols = cols;

        System.out.println("break 3");
        // Resets every cell to 125, which both blocks nothing and is never drawn, so tiles of a
        // larger previous map don't show beyond the new map's edge.
        for (int i = 0; i < 80; i++) {
            for (int j = 0; j < 80; j++) tileMap[i][j] = 125;
        }
        System.out.println("break 4");

        // Values arrive row-major: with 20 columns the 21st value is tileMap[1][0].
        for (int i = 0; i < this.mapRows; i++) {
            for (int j = 0; j < this.mapCols; j++) {
                byte b = Byte.parseByte(data.next());
                tileMap[i][j] = b;
            }
        }
        System.out.println("break 5");

        this.mapId = Integer.parseInt(data.next());
        this.mapName = data.next();

        repaint();
        serviceRepaints();
        System.out.println("break 6");
        Object response = null;

        // Only a reply to request 822 outside state 98 calls the hook, with 841.
        if ((requestId == 822) && (this.state != 98)) onMapLoaded(841);

        System.out.println("break 7");
    }

    /**
     * Empty hook for subclasses, called at the end of loadMap.
     */
    protected void onMapLoaded(int mapNumber) {
    }

    /**
     * The first value is the row count; each row then starts with its own column count followed by
     * that many values. Columns not sent stay 0, and a row with more than 16 values throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void loadEvents(MailData data) {
        this.eventTable = new int[Integer.parseInt(data.next())][16];
        for (int i = 0; i < this.eventTable.length; i++) {
            int numColumns = Integer.parseInt(data.next());
            for (int j = 0; j < numColumns; j++) {
                this.eventTable[i][j] = Integer.parseInt(data.next());
            }
        }
    }

    /**
     * Must run after loadMap, since it uses mapId. An OutOfMemoryError during cutting is caught,
     * so the tiles cut so far stay and the rest remain null.
     */
    protected void loadTiles(Image img) {
        // Rounds (mapId - 1) / 4 up and uses that as the number of tiles per sheet row: mapId 17
        // gives 16 / 4 = 4, mapId 18 gives 4 + 1 = 5. With mapId 1 it is 0, but then the loop
        // below runs zero times, so the modulo by it never happens.
        int maxTileIndex = (this.mapId - 1) / 4 + ((this.mapId - 1) % 4 == 0 ? 0 : 1);
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
        // Cut the tile sheet into 16x16 tiles
        try {
            for (int c = 0; c < this.mapId - 1; c++) {
                tileImages[c] = Image.createImage(16, 16);
                // Drawing the sheet at a negative offset puts the wanted cell at the new image's
                // origin: with 4 tiles per row, c = 6 is drawn at (-32, -16), i.e. sheet column 2,
                // row 1.
                tileImages[c].getGraphics().drawImage(img, -(c % maxTileIndex) * 16, -(c / maxTileIndex) * 16, Graphics.TOP | Graphics.LEFT);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the flat save record: 19 fixed fields (name, gender, password, account, stats, map
     * data, position) followed by 7 fields per carried item. For 2 items that is 19 + 14 = 33
     * fields, the second item taking fields 26 to 32. The same array is written to the record
     * store "char" and sent in the 1001 upload.
     */
    protected String[] buildSaveData() {
        String[] fields = new String[19 + ChinesePaladinMIDlet.gameData.items.size() * 7];
        fields[0] = TurnQueue.playerName;
        fields[1] = String.valueOf(ChinesePaladinMIDlet.gameData.gender);
        fields[2] = String.valueOf(ChinesePaladinMIDlet.gameData.password);
        fields[3] = String.valueOf(TurnQueue.accountId);
        fields[4] = String.valueOf(TurnQueue.level);
        fields[5] = String.valueOf(TurnQueue.experience);
        fields[6] = String.valueOf(TurnQueue.hp);
        fields[7] = String.valueOf(TurnQueue.mp);
        fields[8] = String.valueOf(TurnQueue.baseAttack);
        fields[9] = String.valueOf(TurnQueue.baseDefense);
        fields[10] = String.valueOf(TurnQueue.gold);
        // Stored inverted: 0 means in town, 1 means outside.
        fields[11] = String.valueOf(TurnQueue.inTown ? 0 : 1);
        fields[12] = String.valueOf(TurnQueue.mapCount);
        fields[13] = String.valueOf(TurnQueue.currentMap);
        fields[14] = String.valueOf(TurnQueue.skillCount);
        fields[15] = String.valueOf(TurnQueue.maxHp);
        fields[16] = String.valueOf(TurnQueue.maxMp);
        fields[17] = String.valueOf(this.playerX);
        fields[18] = String.valueOf(this.playerY);
        // seven fields per carried item
        for (int i = 0; i < ChinesePaladinMIDlet.gameData.items.size(); i++) {
            fields[(19 + i * 7)] = String.valueOf(((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(i)).index);
            fields[(19 + i * 7 + 1)] = ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(i)).name;
            fields[(19 + i * 7 + 2)] = String.valueOf(((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(i)).value);
            fields[(19 + i * 7 + 3)] = String.valueOf(((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(i)).turnDelay);
            fields[(19 + i * 7 + 4)] = String.valueOf(((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(i)).kind);
            fields[(19 + i * 7 + 5)] = String.valueOf(((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(i)).cooldown);
            fields[(19 + i * 7 + 6)] = String.valueOf(((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(i)).description);
        }
        return fields;
    }

    /**
     * A held key acts like repeated presses, so holding an arrow keeps walking.
     */
    public void keyRepeated(int i) {
        keyPressed(i);
    }

    /**
     * Key codes follow the Nokia FullCanvas values (-1..-4 arrows, -6 left soft key, -7 right soft
     * key) and the keypad character codes 50, 52, 53, 54 and 56 for 2, 4, 5, 6 and 8. Every branch
     * that doesn't return ends in the repaint below, which in text-box states is what moves the
     * box on.
     */
    public void keyPressed(int i) {
        switch (this.state) {
            case 10:
            case 11:
            case 12:
                // Text boxes 10-12 ignore all keys but 5; the repaint then makes paint move the
                // box one line.
                if (i != 53) {
                    return;
                }
                break;
            case 99:
                // State 99 takes any key, except while the message is empty.
                if (this.message.equals("")) return;
                break;

            case 40:
            case 41:
            case 42:
                // In the map-change confirm, cursor 0 sends the request and returns without a
                // repaint, leaving the prompt up until onResponse answers; cursor 1 or the right
                // soft key goes back to walking.
                if ((i == -6) || (i == 53)) {
                    if (this.cursor == 0) {
                        sendSaveRequest();
                        return;
                    } else
                        this.state = 30;
                } else if (i == -7) {
                    this.state = 30;
                } else if ((i == -3) || (i == 52)) {
                    this.cursor = 0;
                } else if ((i == -4) || (i == 54)) {
                    this.cursor = 1;
                }
                break;
            case 20:
                switch (i) {
                    case -7:
                        this.state = 30;
                        break;
                    case -6:
                    case 53:
                        // The four main-menu entries lead to consecutive states: cursor 0 opens 21
                        // (bag), 1 opens 22 (status), 2 opens 23 (system), 3 opens 24 (spells).
                        // The cursor is picked by direction: up 0, right 1, down 2, left 3.
                        this.state += this.cursor + 1;
                        this.cursor = 0;
                        break;
                    case -1:
                    case 50:
                        this.cursor = 0;
                        break;
                    case -3:
                    case 52:
                        this.cursor = 3;
                        break;
                    case -4:
                    case 54:
                        this.cursor = 1;
                        break;
                    case -2:
                    case 56:
                        this.cursor = 2;
                        break;
                }
                break;

            case 21:
                if (i == -7) {
                    this.state = 20;
                    this.cursor = 0;
                } else if (ChinesePaladinMIDlet.gameData.items.size() == 0) {
                    this.state = (this.state == 21 ? 20 : 21);
                    this.cursor = 0;
                } else if ((i == -1) || (i == 50)) {
                    this.cursor = (this.cursor == 0 ? 0 : this.cursor - 1);
                } else if ((i == -2) || (i == 56)) {
                    // Stops at the last item, so size 5 keeps the cursor in 0..4.
                    this.cursor = (this.cursor == ChinesePaladinMIDlet.gameData.items.size() - 1 ? this.cursor : this.cursor + 1);
                } else if ((i == -6) || (i == 53)) {
                    this.actionIndex = 0;
                    this.state = 25;
                }
                break;
            case 22:
                if (i == -7) this.state = 20;
                break;

            case 24:
                if (i != -7) {
                    // With no spells known, any key except the right soft key returns to the menu.
                    if (TurnQueue.skillCount == 0) {
                        this.state = 20;
                    } else {
                        if ((i == -6) || (i == 53)) {
                            // Success or not, the result is shown in a state-99 box, so closing it
                            // goes to walking (or to the upload prompt if resultCode is still
                            // 9000), not back to the spell list.
                            if (restoreVitality(this.cursor)) {
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "恢復體力。";
                            } else {
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "無法使用。";
                            }
                        } else if ((i == -1) || (i == 50)) {
                            this.cursor = (this.cursor == 0 ? 0 : this.cursor - 1);
                        } else if ((i == -2) || (i == 56)) {
                            this.cursor = (this.cursor == TurnQueue.skillCount - 1 ? this.cursor : this.cursor + 1);
                        }
                    }
                } else
                    this.state = 20;
                break;
            case 23:
                if ((i == -6) || (i == 53)) {
                    if (this.cursor == 0) {
                        // Turning sound off stops and drops a playing sound; in every other case
                        // the town music is started.
                        this.midlet.soundEnabled = (!this.midlet.soundEnabled);
                        if ((this.midlet.currentSound != null) && (!this.midlet.soundEnabled)) {
                            this.midlet.currentSound.stop();
                            this.midlet.currentSound = null;
                        } else {
                            this.midlet.playSound("/res/04_hangzhoucity.ott", true);
                        }
                    } else if (this.cursor == 1) {
                        this.midlet.vibrationEnabled = (!this.midlet.vibrationEnabled);
                    } else if ((this.cursor == 2) && (TurnQueue.accountId != 0)) {
                        try {
                            this.midlet.saveRecordStore("char", buildSaveData());
                            this.state = 99;
                            this.eventIndex = 201;
                            this.pageIndex = 0;
                            // 9000 makes closing the "saved" box lead into the upload prompt
                            // (state 26); the failure branch leaves resultCode unchanged.
                            resultCode = 9000;
                            this.message = "存檔完成。";
                            this.cursor = 0;
                        } catch (Exception e) {
                            this.state = 99;
                            this.eventIndex = 201;
                            this.pageIndex = 0;
                            this.message = "存檔失敗，請檢查記憶體";
                        }
                        try {
                            // Runs after both the success and the failure branch; a
                            // RecordStoreException, such as for a store that doesn't exist, is
                            // ignored.
                            RecordStore.deleteRecordStore("reg");
                        } catch (RecordStoreException e) {
                        }
                    }
                } else if (i == -7) {
                    this.state = 20;
                } else if ((i == -1) || (i == 50)) {
                    this.cursor = (this.cursor == 0 ? 0 : this.cursor - 1);
                } else if ((i == -2) || (i == 56)) {
                    // The system menu has three entries, so the cursor stays in 0..2.
                    this.cursor = (this.cursor == 2 ? this.cursor : this.cursor + 1);
                }
                break;

            case 25:
                if ((i == -1) || (i == 50) || (i == -2) || (i == 56)) {
                    // Up or down flips between use (0) and discard (1).
                    this.actionIndex = (this.actionIndex == 0 ? 1 : 0);
                } else if ((i == -6) || (i == 53)) {
                    if (this.actionIndex == 0) {
                        // the item's kind decides its effect
                        switch (((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(this.cursor)).kind) {
                            case 2:
                                // The value is read before removeElementAt, since removal shifts
                                // the next item into this slot. The sum is cut down to maxHp: hp
                                // 90, maxHp 100 and value 30 give 120, stored as 100.
                                TurnQueue.hp = (short) (TurnQueue.hp + ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(this.cursor)).value);
                                TurnQueue.hp = (short) (TurnQueue.hp > TurnQueue.maxHp ? TurnQueue.maxHp : TurnQueue.hp);
                                ChinesePaladinMIDlet.gameData.items.removeElementAt(this.cursor);
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "恢復體力";
                                break;
                            case 3:
                                TurnQueue.mp = (short) (TurnQueue.mp + ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(this.cursor)).value);
                                TurnQueue.mp = (short) (TurnQueue.mp > TurnQueue.maxMp ? TurnQueue.maxMp : TurnQueue.mp);
                                ChinesePaladinMIDlet.gameData.items.removeElementAt(this.cursor);
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "恢復真氣";
                                break;
                            case 0:
                            case 1:
                                // Kinds 0 and 1 go to gameData.equipItem and return to the bag
                                // list with the cursor at the top.
                                ChinesePaladinMIDlet.gameData.equipItem(this.cursor);
                                this.state = 21;
                                this.cursor = 0;
                                break;
                            case 5:
                                // Unlike kinds 2 and 3, the raised maximum isn't clamped and the
                                // current value isn't changed.
                                TurnQueue.maxHp = (short) (TurnQueue.maxHp + ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(this.cursor)).value);
                                ChinesePaladinMIDlet.gameData.items.removeElementAt(this.cursor);
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "體力上限提升";
                                break;
                            case 6:
                                TurnQueue.maxMp = (short) (TurnQueue.maxMp + ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(this.cursor)).value);
                                ChinesePaladinMIDlet.gameData.items.removeElementAt(this.cursor);
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "真氣上限提升";
                                break;
                            case 7:
                                TurnQueue.baseAttack = (short) (TurnQueue.baseAttack + ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(this.cursor)).value);
                                ChinesePaladinMIDlet.gameData.items.removeElementAt(this.cursor);
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "武術提升";
                                // The effective attack is recomputed as base plus the equipped
                                // weapon's value (0 without a weapon), so the rise takes effect at
                                // once.
                                TurnQueue.attack = (short) (TurnQueue.baseAttack + (ChinesePaladinMIDlet.gameData.weapon == null ? 0 : ChinesePaladinMIDlet.gameData.weapon.value));
                                break;
                            case 8:
                                TurnQueue.baseDefense = (short) (TurnQueue.baseDefense + ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(this.cursor)).value);
                                ChinesePaladinMIDlet.gameData.items.removeElementAt(this.cursor);
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "防禦提升";
                                TurnQueue.defense = (short) (TurnQueue.baseDefense + (ChinesePaladinMIDlet.gameData.armor == null ? 0 : ChinesePaladinMIDlet.gameData.armor.value));
                                break;
                            case 4:
                                this.state = 99;
                                this.eventIndex = 201;
                                this.pageIndex = 0;
                                this.message = "無法使用。";
                                break;
                            case 9:
                                // Kind 9 is not removed here; it fires the event on the tile the
                                // player faces, as pressing 5 while walking does.
                                moveAndTrigger(true);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Discard removes the item without any check of its kind.
                        ChinesePaladinMIDlet.gameData.items.removeElementAt(this.cursor);
                        this.state = 21;
                        this.cursor = 0;
                    }
                } else if (i == -7) {
                    this.state = 21;
                    this.cursor = 0;
                }
                break;

            case 35:
                switch (i) {
                    case -7:
                        this.state = 30;
                        break;

                    case -6:
                    case 53:
                        // The chosen list position becomes the destination: 0 drops the shared map
                        // data and goes to the story screen, any other entry opens confirm state
                        // 41, whose 801 request sends resultCode.
                        resultCode = this.cursor;
                        if (resultCode == 0) {
                            for (int j = 0; j < tileImages.length; j++) tileImages[j] = null;
                            itemList = null;
                            textTable = null;
                            this.midlet.showStory();
                            return;
                        }
                        this.state = 41;
                        this.cursor = 0;
                        break;

                    case -2:
                    case 56:
                        // mapCount entries, so the cursor stays in 0..mapCount-1.
                        this.cursor = (this.cursor == TurnQueue.mapCount - 1 ? this.cursor : this.cursor + 1);
                        break;
                    case -1:
                    case 50:
                        this.cursor = (this.cursor == 0 ? 0 : this.cursor - 1);
                        break;
                    default:
                        break;
                }
                break;

            case 26:
                // Cleared on any key, so the 9000 set by a save opens this prompt only once.
                resultCode = 0;
                // Only the left soft key confirms here; key 5 does nothing in this prompt.
                if (i == -6) {
                    if (this.cursor == 0) {
                        String[] fields = buildSaveData();
                        RequestBuilder request = new RequestBuilder();
                        request.add("1001");
                        request.add(String.valueOf(TurnQueue.accountId));
                        // The item count goes before the fields, so the receiver can work out the
                        // length of the item part.
                        request.add(String.valueOf(ChinesePaladinMIDlet.gameData.items.size()));
                        for (int j = 0; j < fields.length; j++) {
                            request.add(fields[j]);
                        }
                        try {
                            this.connection.send(request.build(), this);
                            // waits for 1002: on a field map, 98 would take the answer for the battle image
                            this.state = 27;
                        } catch (IOException e) {
                            showError(e.toString());
                        }
                    } else {
                        this.state = 30;
                    }
                } else if (i == -7) {
                    this.state = 30;
                } else if ((i == -3) || (i == 52)) {
                    this.cursor = 0;
                } else if ((i == -4) || (i == 54)) {
                    this.cursor = 1;
                }
                break;

            // Leaving for the title drops the player sprite as well as the shared map data, since
            // the next game may use the other gender's sprite.
            case 28:
                if ((i == -6) || (i == 53)) {
                    if (this.cursor == 0) {
                        playerImage = null;
                        for (int j = 0; j < tileImages.length; j++) tileImages[j] = null;

                        itemList = null;
                        textTable = null;
                        this.midlet.showTitle();
                    } else {
                        this.state = 30;
                    }
                } else if (i == -7) {
                    this.state = 30;
                } else if ((i == -3) || (i == 52)) {
                    this.cursor = 0;
                } else if ((i == -4) || (i == 54)) {
                    this.cursor = 1;
                }
                break;

            case 30:
                // walking on the map; a step onto a blocked tile is undone
                switch (i) {
                    case -7:
                        this.state = 28;
                        this.cursor = 0;
                        break;
                    case -6:
                        // The left soft key opens the main menu and keeps the last cursor, so the
                        // previous choice stays highlighted.
                        this.state = 20;
                        break;
                    case -4:
                    case 54:
                        this.facing = 3;
                        this.stepToggle = (!this.stepToggle);
                        this.playerX = (short) (this.playerX + 1);
                        // Walking off the edge puts the player back on the last column without
                        // counting a step: with 20 columns, x 19 goes to 20 and then back to 19.
                        if (this.playerX >= this.mapCols) {
                            this.playerX = (short) (this.mapCols - 1);
                        } else if (tileMap[this.playerY][this.playerX] <= 0) {
                            this.playerX = (short) (this.playerX - 1);
                        } else {
                            // A successful step counts, calls the step hook with -1 and then looks
                            // for an event on the new tile.
                            this.stepCount++;
                            onStepTaken(-1);
                            moveAndTrigger(false);
                        }
                        break;
                    case -3:
                    case 52:
                        this.facing = 2;
                        this.stepToggle = (!this.stepToggle);
                        this.playerX = (short) (this.playerX - 1);
                        if (this.playerX < 0) {
                            this.playerX = 0;
                        } else if (tileMap[this.playerY][this.playerX] <= 0) {
                            this.playerX = (short) (this.playerX + 1);
                        } else {
                            this.stepCount++;
                            onStepTaken(-1);
                            moveAndTrigger(false);
                        }
                        break;
                    case -2:
                    case 56:
                        this.facing = 0;
                        this.stepToggle = (!this.stepToggle);
                        this.playerY = (short) (this.playerY + 1);
                        if (this.playerY >= this.mapRows) {
                            this.playerY = (short) (this.mapRows - 1);
                        } else if (tileMap[this.playerY][this.playerX] <= 0) {
                            this.playerY = (short) (this.playerY - 1);
                        } else {
                            this.stepCount++;
                            onStepTaken(-1);
                            moveAndTrigger(false);
                        }
                        break;
                    case -1:
                    case 50:
                        this.facing = 1;
                        this.stepToggle = (!this.stepToggle);
                        this.playerY = (short) (this.playerY - 1);
                        if (this.playerY < 0) {
                            this.playerY = 0;
                        } else if (tileMap[this.playerY][this.playerX] <= 0) {
                            this.playerY = (short) (this.playerY + 1);
                        } else {
                            this.stepCount++;
                            onStepTaken(-1);
                            moveAndTrigger(false);
                        }
                        break;
                    case 53:
                        // Key 5 checks the tile ahead instead of the one underneath; runEvent
                        // repaints, so the method returns without its own repaint.
                        moveAndTrigger(true);
                        return;
                    default:
                        break;
                }
                break;

            case 120:
                switch (i) {
                    case -1:
                    case 50:
                        this.cursor = (this.cursor == 0 ? 0 : this.cursor - 1);
                        break;
                    case -2:
                    case 56:
                        // The swap list allows twelve positions, 0..11.
                        this.cursor = (this.cursor == 11 ? this.cursor : this.cursor + 1);
                        break;

                    case -6:
                    case 53:
                        // Kind 10 items can't be swapped out; otherwise the chosen bag item makes
                        // room for the item from the pickup event in eventIndex.
                        if (((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(this.cursor)).kind == 10) break;
                        ChinesePaladinMIDlet.gameData.items.removeElementAt(this.cursor);
                        ChinesePaladinMIDlet.gameData.addItem((BattleActor) itemList.elementAt(this.eventTable[this.eventIndex][3]));
                        resultCode = 0;
                        this.state = 30;
                        break;
                    case -7:
                        // Backing out gives up the new item, except when it is kind 10, which
                        // blocks leaving, so the player must make room.
                        if (((BattleActor) itemList.elementAt(this.eventTable[this.eventIndex][3])).kind == 10) break;
                        resultCode = 0;
                        this.state = 30;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics graphics) {
        // Nothing at all is drawn in state 2.
        if (this.state == 2) return;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // Small system font, plain style.
        graphics.setFont(Font.getFont(0, 0, 8));

        this.viewX = (this.playerX - 4);
        this.viewY = (this.playerY - 4);

        // Stops after the black fill until loadTiles has cut at least the first tile.
        if (tileImages[0] == null) {
            System.out.println("NNNNNNNNNNN");
            return;
        }
        int j = 0;
        // draw the 9x9 tile window around the player
        for (int k = 0; k < 9; k++) {
            for (int m = 0; m < 9; m++) {
                // Cells outside the 80x80 array are skipped, so near the top-left edge part of the
                // window stays black.
                if ((this.viewX + m < 0) || (this.viewY + k < 0) || (this.viewX + m >= tileMap[0].length) || (this.viewY + k >= tileMap.length)) {
                    continue;
                }

                // Blocked tiles are stored negated, so the absolute value picks the same picture
                // for them.
                int n = Math.abs(tileMap[(this.viewY + k)][(this.viewX + m)]);
                if ((n <= '|') && (n != 0)) {
                    // x is shifted left by 8 pixels so the nine 16-pixel columns (144 pixels) are
                    // centred on the 128-pixel screen: window column 4 spans x 56 to 72, where the
                    // sprite is drawn. Anchor 20 is TOP|LEFT.
                    graphics.drawImage(tileImages[(n - 1)], m * 16 - 8, k * 16, 20);
                }
            }
        }

        // The sprite is 16x32 with its lower half on the player's tile (row 4 starts at y 64). The
        // clip shows one frame; the sheet holds two 16-pixel frames per facing, so facing 2 with
        // stepToggle false draws the sheet at x 56 - 64 - 16 = -24, showing its pixels 80 to 96.
        graphics.clipRect(56, 48, 16, 32);
        graphics.drawImage(playerImage, 56 - this.facing * 32 + (this.stepToggle ? 0 : -16), 48, 20);

        // Drops the sprite clip again, assuming a 128x128 screen.
        graphics.setClip(0, 0, 128, 128);
        if ((this.state == 10) || (this.state == 11)) {
            // Once the dialogue box is finished, columns 3-6 of the event row decide what follows.
            // A negative column 3 means a two-stage text: column 4 becomes the text for the next
            // visit, and column 5 == 1 chains straight to row column 6. With column 3 at -5 and
            // column 4 at 7, text 5 shows now, then the row holds 7 and 0, and the next visit
            // shows text 7 and returns to walking.
            if (drawTextBox(graphics)) {
                if (this.eventTable[this.eventIndex][3] < 0) {
                    this.eventTable[this.eventIndex][3] = this.eventTable[this.eventIndex][4];
                    this.eventTable[this.eventIndex][4] = 0;
                    if (this.eventTable[this.eventIndex][5] == 1) {
                        this.eventIndex = this.eventTable[this.eventIndex][6];
                        runEvent(this.playerX, this.playerY, this.eventIndex);
                    } else {
                        this.state = 30;
                    }
                } else if (this.eventTable[this.eventIndex][4] == 1) {
                    this.eventTable[this.eventIndex][4] = 0;
                    this.eventIndex = this.eventTable[this.eventIndex][5];
                    runEvent(this.playerX, this.playerY, this.eventIndex);
                } else if (this.eventTable[this.eventIndex][4] == 2) {
                    this.eventTable[this.eventIndex][0] = -10;
                    this.state = 30;
                } else if (this.eventTable[this.eventIndex][4] == 3) {
                    this.eventTable[this.eventIndex][0] = -10;
                    this.eventIndex = this.eventTable[this.eventIndex][5];
                    runEvent(this.playerX, this.playerY, this.eventIndex);
                } else {
                    this.state = 30;
                }
                repaint();
                serviceRepaints();
            }

        } else if (this.state == 12) {
            if (drawTextBox(graphics)) {
                // drawTextBox may already have run a follow-up event that changed the state, so
                // this reads the state afresh: with resultCode 10000 a state of 120 set by a
                // tile-change event is kept and a state still at 12 stays 12; otherwise 9000 leads
                // to the upload prompt 26 and any other value to walking.
                this.state = (resultCode == 10000 ? (this.state == 12 ? 12 : 120) : resultCode == 9000 ? 26 : 30);

                repaint();
                serviceRepaints();
            }

        } else if (this.state == 99) {
            if (drawTextBox(graphics)) {
                // A finished system message returns to walking, or to the upload prompt 26 right
                // after a save.
                this.state = (resultCode == 9000 ? 26 : 30);

                repaint();
                serviceRepaints();
            }
        }
        else
            if (this.state == 20) {
                // The main menu is drawn by the midlet with one of the four entries highlighted;
                // the soft key captions use anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) at the
                // bottom corners.
                midlet.drawTitleLogo(graphics, directGraphics, labels[4], labels[5], labels[6], labels[7], cursor == 0, cursor == 1, cursor == 2, cursor == 3);

                midlet.drawOutlinedText(graphics, labels[2], 0, 128, 255, 229, 141, 88, 36, 23, 36, false);
                midlet.drawOutlinedText(graphics, labels[3], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);

            } else if ((this.state == 21) || (this.state == 25)) {
                // List mode 0 shows the bag; it is also used for the swap list in state 120, while
                // the spells use 1 and the teleport list 2.
                midlet.drawSelectionList(graphics, this.cursor, 0);

                midlet.drawOutlinedText(graphics, labels[2], 0, 128, 255, 229, 141, 88, 36, 23, 36, false);
                midlet.drawOutlinedText(graphics, labels[3], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);

                if (this.state == 25) {
                    graphics.setColor(7, 29, 72);
                    graphics.fillRect(100, 0, 28, 30);
                    graphics.setColor(92, 113, 168);
                    graphics.drawRect(101, 0, 26, 30);
                    graphics.drawString("使用", 102, 2, 20);
                    graphics.drawString("丟棄", 102, 16, 20);
                    graphics.setColor(255, 255, 255);
                    // The chosen entry of the use/discard pop-up is drawn again in white over its
                    // grey copy, 14 pixels lower for discard.
                    graphics.drawString(this.actionIndex == 0 ? "使用" : "丟棄", 102, 2 + (this.actionIndex == 0 ? 0 : 14), 20);
                }

            } else
                if (this.state == 22) {
                    graphics.setColor(7, 29, 72);
                    graphics.fillRect(0, 0, 128, 111);

                    graphics.setColor(92, 113, 168);
                    graphics.drawRect(1, 2, 125, 107);

                    graphics.setColor(255, 255, 255);
                    // An account id of 0 shows as N/A. Numbers are drawn with anchor 24
                    // (TOP|RIGHT), so they end at x 60 and 123 beside their captions.
                    graphics.drawString(new StringBuffer().append(TurnQueue.playerName).append("(").append(TurnQueue.accountId == 0 ? "N/A" : String.valueOf(TurnQueue.accountId)).append(")").toString(), 6, 5, 20);
                    graphics.drawString(this.statusLabels[0], 6, 20, 20);
                    graphics.drawString(String.valueOf(TurnQueue.level), 60, 20, 24);
                    graphics.drawString(this.statusLabels[1], 64, 20, 20);
                    graphics.drawString(String.valueOf(TurnQueue.experience), 123, 20, 24);
                    graphics.drawString(this.statusLabels[2], 6, 35, 20);
                    graphics.drawString(String.valueOf(TurnQueue.hp), 60, 35, 24);
                    graphics.drawString(this.statusLabels[3], 64, 35, 20);
                    graphics.drawString(String.valueOf(TurnQueue.mp), 123, 35, 24);
                    graphics.drawString(this.statusLabels[4], 6, 50, 20);
                    graphics.drawString(String.valueOf(TurnQueue.attack), 60, 50, 24);
                    graphics.drawString(this.statusLabels[5], 64, 50, 20);
                    graphics.drawString(String.valueOf(TurnQueue.defense), 123, 50, 24);
                    graphics.drawString(this.statusLabels[6], 64, 65, 20);
                    graphics.drawString(String.valueOf(TurnQueue.gold), 123, 65, 24);
                    graphics.drawString(this.statusLabels[7], 6, 80, 20);
                    if (ChinesePaladinMIDlet.gameData.weapon != null) {
                        graphics.drawString(ChinesePaladinMIDlet.gameData.weapon.name, 45, 80, 20);
                    }
                    graphics.drawString(this.statusLabels[8], 6, 95, 20);
                    if (ChinesePaladinMIDlet.gameData.armor != null) {
                        graphics.drawString(ChinesePaladinMIDlet.gameData.armor.name, 45, 95, 20);
                    }

                    this.midlet.drawOutlinedText(graphics, this.labels[3], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);

                } else if (this.state == 23) {
                    graphics.setColor(31, 65, 132);
                    graphics.fillRect(22, 26, 83, 64);
                    graphics.setColor(92, 112, 168);
                    graphics.fillRect(23, 27, 80, 61);

                    graphics.setColor(255, 255, 255);
                    this.midlet.drawOutlinedText(graphics, this.labels[10], 27, 31, 255, 229, 141, 88, 36, 23, 20, this.cursor == 0);
                    // The on and off words are highlighted by the current setting, not by the
                    // cursor, so the active setting stays visible.
                    this.midlet.drawOutlinedText(graphics, this.labels[13], 60, 31, 255, 229, 141, 88, 36, 23, 20, this.midlet.soundEnabled);
                    this.midlet.drawOutlinedText(graphics, "/", 77, 31, 255, 229, 141, 88, 36, 23, 20, false);
                    this.midlet.drawOutlinedText(graphics, this.labels[14], 87, 31, 255, 229, 141, 88, 36, 23, 20, !this.midlet.soundEnabled);

                    this.midlet.drawOutlinedText(graphics, this.labels[11], 27, 51, 255, 229, 141, 88, 36, 23, 20, this.cursor == 1);
                    this.midlet.drawOutlinedText(graphics, this.labels[13], 60, 51, 255, 229, 141, 88, 36, 23, 20, this.midlet.vibrationEnabled);
                    this.midlet.drawOutlinedText(graphics, "/", 77, 51, 255, 229, 141, 88, 36, 23, 20, false);
                    this.midlet.drawOutlinedText(graphics, this.labels[14], 87, 51, 255, 229, 141, 88, 36, 23, 20, !this.midlet.vibrationEnabled);

                    this.midlet.drawOutlinedText(graphics, this.labels[12], 27, 71, 255, 229, 141, 88, 36, 23, 20, this.cursor == 2);

                    this.midlet.drawOutlinedText(graphics, this.labels[2], 0, 128, 255, 229, 141, 88, 36, 23, 36, false);
                    this.midlet.drawOutlinedText(graphics, this.labels[3], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);

                } else if (this.state == 24) {
                    this.midlet.drawSelectionList(graphics, this.cursor, 1);

                    this.midlet.drawOutlinedText(graphics, this.labels[2], 0, 128, 255, 229, 141, 88, 36, 23, 36, false);
                    this.midlet.drawOutlinedText(graphics, this.labels[3], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);

                } else if ((this.state == 26) || (this.state == 28) || (this.state == 40) || (this.state == 41)) {
                    graphics.setColor(31, 65, 132);
                    graphics.fillRect(22, 26, 83, 64);
                    graphics.setColor(92, 112, 168);
                    graphics.fillRect(23, 27, 80, 61);
                    graphics.setColor(255, 255, 255);
                    // One dialog serves several prompts: state 26 shows caption 18, state 28
                    // caption 15, and states 40/41 caption 19; the two choices are labels 20/21
                    // for the map change and 16/17 otherwise.
                    this.midlet.drawOutlinedText(graphics, this.state == 26 ? this.labels[18] : this.state == 28 ? this.labels[15] : this.labels[19], 64, 64, 255, 229, 141, 88, 36, 23, 33, false);

                    if ((this.state == 40) || (this.state == 41)) {
                        this.midlet.drawOutlinedText(graphics, this.labels[20], 50, 48, 255, 229, 141, 88, 36, 23, 33, this.cursor == 0);
                        this.midlet.drawOutlinedText(graphics, this.labels[21], 78, 48, 255, 229, 141, 88, 36, 23, 33, this.cursor == 1);
                    } else {
                        this.midlet.drawOutlinedText(graphics, this.labels[16], 56, 48, 255, 229, 141, 88, 36, 23, 33, this.cursor == 0);
                        this.midlet.drawOutlinedText(graphics, this.labels[17], 72, 48, 255, 229, 141, 88, 36, 23, 33, this.cursor == 1);
                    }
                    this.midlet.drawOutlinedText(graphics, this.labels[2], 0, 128, 255, 229, 141, 88, 36, 23, 36, false);
                    this.midlet.drawOutlinedText(graphics, this.labels[3], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);

                } else if (this.state == 30) {
                    this.midlet.drawOutlinedText(graphics, this.labels[0], 0, 128, 255, 229, 141, 88, 36, 23, 36, false);
                    this.midlet.drawOutlinedText(graphics, this.labels[1], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);

                } else
                    if (this.state == 35) {
                        this.midlet.drawSelectionList(graphics, this.cursor, 2);

                        this.midlet.drawOutlinedText(graphics, this.labels[2], 0, 128, 255, 229, 141, 88, 36, 23, 36, false);
                        this.midlet.drawOutlinedText(graphics, this.labels[3], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);

                    } else if (this.state == 120) {
                        this.midlet.drawSelectionList(graphics, this.cursor, 0);

                        this.midlet.drawOutlinedText(graphics, this.labels[2], 0, 128, 255, 229, 141, 88, 36, 23, 36, false);
                        this.midlet.drawOutlinedText(graphics, this.labels[3], 128, 128, 255, 229, 141, 88, 36, 23, 40, false);
                    }
    }

    /**
     * Each call draws two lines starting at pageIndex, advances pageIndex by one and returns false
     * while more lines remain; it returns true once the last line has reached the top row. A
     * 25-character message has 3 lines and finishes on the third call; a message of up to 10
     * characters is given a blank second line, so it waits for one key instead of finishing on the
     * first paint.
     */
    public boolean drawTextBox(Graphics graphics) {
        char[] chars = this.message.toCharArray();
        int i = chars.length / 10 + (chars.length % 10 == 0 ? 0 : 1);
        if (i == 1) i = 2;
        String[] lines = new String[i];
        for (int j = 0; j < lines.length; j++) lines[j] = "";
        // split the message into lines of ten characters
        split:
        for (int j = 0; j < i; j++) {
            for (int k = 0; k < 10; k++) {
                // The labelled break stops at the end of the text, so the last line may be shorter
                // than ten characters.
                if (j * 10 + k == chars.length) break split;
                lines[j] = new StringBuffer().append(lines[j]).append(chars[(j * 10 + k)]).toString();
            }
        }

        graphics.setColor(31, 65, 132);
        // A 128x32 box below the screen centre with a one-pixel frame, room for two lines.
        graphics.fillRect(getWidth() / 2 - 64, getHeight() / 2 + 19, 128, 32);
        graphics.setColor(92, 112, 168);
        graphics.fillRect(getWidth() / 2 - 64 + 1, getHeight() / 2 + 19 + 1, 126, 30);
        graphics.setColor(255, 255, 255);
        graphics.drawString(lines[this.pageIndex], getWidth() / 2 - 64 + 3 + 2, getHeight() / 2 + 19 + 2, 20);

        this.pageIndex += 1;
        if ((i > 1) && (this.pageIndex != i)) {
            graphics.drawString(lines[this.pageIndex], getWidth() / 2 - 64 + 3 + 3, getHeight() / 2 + 19 + 16 + 1, 20);
            return false;
        }
        // On completion pageIndex is stepped back to the last line, so a further paint before the
        // state changes finishes again at once.
        if (this.eventIndex > 200) {
            this.pageIndex -= 1;
            return true;
        }

        // Dialogue rows (type 3) leave their follow-up to paint; for any other row, column 4 names
        // the event run on completion, e.g. after a pickup message.
        if (this.eventTable[this.eventIndex][2] == 3) {
            this.pageIndex -= 1;
            return true;
        }
        runEvent(this.playerX, this.playerY, this.eventTable[this.eventIndex][4]);

        this.pageIndex -= 1;
        return true;
    }

    /**
     * Empty hook for subclasses: called with -1 after each successful step and with column 3 of a
     * type-5 event.
     */
    public void onStepTaken(int eventId) {
    }

    /**
     * With ahead false it looks at the player's own tile, with ahead true at the neighbour the
     * facing points to (0 down adds 1 to y, 3 right adds 1 to x). Only the first matching row is
     * run, so for two rows on one tile the earlier row wins.
     */
    protected void moveAndTrigger(boolean ahead) {
        short s1 = this.playerX;
        short s2 = this.playerY;
        if (ahead) {
            switch (this.facing) {
                case 0:
                    s2 = (short) (s2 + 1);
                    break;
                case 1:
                    s2 = (short) (s2 - 1);
                    break;
                case 3:
                    s1 = (short) (s1 + 1);
                    break;
                case 2:
                    s1 = (short) (s1 - 1);
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < this.eventTable.length; i++) {
            if ((this.eventTable[i][0] == s1) && (this.eventTable[i][1] == s2)) {
                runEvent(s1, s2, i);
                return;
            }
        }
    }

    /**
     * Carries out one event row by its type in column 2. A negative index, used by rows that name
     * no follow-up, just returns to walking.
     */
    private void runEvent(short x, short y, int index) {
        if (index < 0) {
            this.state = 30;
            repaint();
            return;
        }
        switch (this.eventTable[index][2]) {
            case 0:
                // Type 0 moves the player within the map to (column 3, column 4) and leaves the
                // state as it is.
                this.playerX = (short) this.eventTable[index][3];
                this.playerY = (short) this.eventTable[index][4];
                break;
            case 1:
                // Type 1 is a map exit: without an account a message is shown; otherwise column 3
                // is the destination, where 0 leaves for the story screen and any other value
                // opens confirm state 40.
                if (TurnQueue.accountId == 0) {
                    this.state = 99;
                    this.eventIndex = 201;
                    this.pageIndex = 0;
                    this.message = "您將進入杭州城郊，但您還未註冊無法使用此功能。";
                } else {
                    this.cursor = 0;
                    resultCode = this.eventTable[index][3];

                    if (resultCode != 0) {
                        this.state = 40;
                    } else {
                        for (int i = 0; i < tileImages.length; i++) tileImages[i] = null;
                        itemList = null;
                        textTable = null;
                        this.midlet.showStory();
                    }
                }
                break;
            case 2:
                this.eventIndex = index;
                // Pickups happen once: the row is removed from the map before the item is handed
                // out.
                this.eventTable[index][0] = -100;
                if (this.eventTable[index][3] >= 0) {
                    // When addItem reports a full bag, resultCode 10000 carries the pickup on to
                    // the swap list through a follow-up tile-change event (type 6).
                    if (!ChinesePaladinMIDlet.gameData.addItem((BattleActor) itemList.elementAt(this.eventTable[index][3]))) {
                        this.state = 12;
                        this.pageIndex = 0;
                        this.message = new StringBuffer().append("道具已滿請選擇丟棄項目，獲得").append(((BattleActor) itemList.elementAt(this.eventTable[index][3])).name).toString();
                        resultCode = 10000;
                    } else {
                        this.state = 12;
                        this.pageIndex = 0;
                        this.message = new StringBuffer().append(this.labels[22]).append(((BattleActor) itemList.elementAt(this.eventTable[index][3])).name).toString();
                    }
                } else {
                    // a negative value is an amount of gold
                    this.state = 12;
                    TurnQueue.gold += Math.abs(this.eventTable[index][3]);
                    this.pageIndex = 0;
                    this.message = new StringBuffer().append(this.labels[22]).append(Math.abs(this.eventTable[index][3])).append(this.labels[23]).toString();
                }
                break;
            case 3:
                // Type 3 is dialogue: state 10 shows the text, and paint handles the follow-up
                // when it closes.
                this.state = 10;
                this.pageIndex = 0;
                this.eventIndex = index;
                this.message = textTable[Math.abs(this.eventTable[this.eventIndex][3])];
                break;
            case 4:
                this.cursor = 0;
                // Type 4 is the teleporter; it needs an account id, otherwise a message is shown
                // instead of the list.
                if (TurnQueue.accountId == 0) {
                    this.state = 99;
                    this.eventIndex = 201;
                    this.pageIndex = 0;
                    this.message = "我是地圖傳送員，您還未註冊無法使用此功能。";
                } else {
                    this.state = 35;
                }
                break;
            case 5:
                onStepTaken(this.eventTable[index][3]);
                // Type 5 calls the hook and moves eventIndex to column 4 without running that row.
                this.eventIndex = this.eventTable[index][4];
                break;
            case 6:
                // each changed tile takes three values: column, row, new tile
                for (int i = 0; i < this.eventTable[index][3]; i++) {
                    // Triples start at column 4 as (column, row, value) and are written to
                    // tileMap[row][column]; with a count of 2 they take columns 4-9. A 16-int row
                    // holds at most four triples, the fourth ending in column 15.
                    tileMap[this.eventTable[index][(5 + i * 3)]][this.eventTable[index][(4 + i * 3)]] = (byte) this.eventTable[index][(6 + i * 3)];
                }
                // A tile change reached from a full-bag pickup opens the swap list instead of
                // returning to walking.
                if (resultCode == 10000)
                    this.state = 120;
                else
                    this.state = 30;
                break;
            case 7:
                this.state = 99;
                this.eventIndex = 201;
                this.pageIndex = 0;
                this.message = "體力與真氣完全恢復。";
                // Type 7 refills hp and mp to their maximums and shows a system message.
                TurnQueue.hp = TurnQueue.maxHp;
                TurnQueue.mp = TurnQueue.maxMp;
                break;
            case 8:
                // the first carried item of that index, if any
                int i = 0;
                while (i < ChinesePaladinMIDlet.gameData.items.size() && ((BattleActor) ChinesePaladinMIDlet.gameData.items.elementAt(i)).index != this.eventTable[index][3]) i++;
                if (i < ChinesePaladinMIDlet.gameData.items.size()) {
                    // Column 4 == 1 takes the found item away before running the row in column 5;
                    // with no such item, column 6 runs if it is positive, else the player walks
                    // on.
                    if (this.eventTable[index][4] == 1) ChinesePaladinMIDlet.gameData.items.removeElementAt(i);

                    runEvent(this.playerX, this.playerY, this.eventTable[index][5]);
                } else if (this.eventTable[index][6] > 0) {
                    runEvent(this.playerX, this.playerY, this.eventTable[index][6]);
                } else {
                    this.state = 30;
                }
                break;
            default:
                break;
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Runs the current event again, if eventIndex is above 0. It then takes the first row whose
     * column 4 names that event and removes from the map the first row whose column 5 names that
     * row.
     */
    public void replayEvent() {
        if (this.eventIndex > 0) {
            runEvent(this.playerX, this.playerY, this.eventIndex);
            for (int i = 0; i < this.eventTable.length; i++) {
                if (this.eventTable[i][4] != this.eventIndex)
                    continue;
                for (int j = 0; j < this.eventTable.length; j++) {
                    if (this.eventTable[j][5] != i) continue;
                    this.eventTable[j][0] = -100;
                    break;
                }
                break;
            }
        } else {
            this.state = 30;
            repaint();
        }
    }

    public boolean restoreVitality(int spell) {
        // Only spell slots 0, 6 and 10 heal: they cost 15, 38 or 50 mp and heal 45, 100 or 160 hp,
        // capped at maxHp. With mp 40 and slot 6, mp drops to 2 and hp rises by 100; with mp 30
        // the same slot fails and nothing is spent. Any other slot returns false.
        if (((spell == 0) || (spell == 6) || (spell == 10)) && (TurnQueue.mp >= (spell == 0 ? 15 : spell == 6 ? 38 : 50))) {
            TurnQueue.mp = (short) (TurnQueue.mp - (spell == 0 ? 15 : spell == 6 ? 38 : 50));
            TurnQueue.hp = (short) (TurnQueue.hp + (spell == 0 ? 45 : spell == 6 ? 100 : 160));
            TurnQueue.hp = (short) (TurnQueue.hp > TurnQueue.maxHp ? TurnQueue.maxHp : TurnQueue.hp);
            return true;
        }
        return false;
    }

    /**
     * Counts one second per pass while this thread is still timerThread. At 20 it clears
     * timerThread, which ends the loop, shows the timeout form and returns to walking.
     */
    public void run() {
        Thread current = Thread.currentThread();
        // gives up on the server after twenty seconds
        while (current == this.timerThread)
            try {
                // If timerThread is cleared between the loop test and this line, synchronizing on
                // null throws; the catch below swallows it and the loop test then ends the thread.
                synchronized (this.timerThread) {
                    if (this.timerThread != null) {
                        Thread.sleep(1000L);
                    }
                }
                this.idleSeconds = (byte) (this.idleSeconds + 1);
                if (this.idleSeconds == 20) {
                    this.timerThread = null;
                    Display.getDisplay(this.midlet).setCurrent(new InfoForm(this.midlet, this.errorTitle, this.timeoutMessage, 3));

                    this.state = 30;
                    this.idleSeconds = 0;
                }
            }
            catch (Exception e) {
            }
    }

    public boolean onBytesReceived(byte[] data) {
        return false;
    }

    /**
     * Stops the countdown before showing the error, so run can't also report a timeout for the
     * same request.
     */
    public void showError(String text) {
        this.idleSeconds = 0;
        this.timerThread = null;
        Display.getDisplay(this.midlet).setCurrent(new InfoForm(this.midlet, this.errorTitle, text, 3));

        this.state = 30;
    }

    /**
     * The first token of the reply picks the handler; any other code only repaints. The countdown
     * is reset only for 1002.
     */
    public void onResponse(String response) {
        MailData reply = new MailData(response);
        String code = reply.next();

        if (code.equals("1002")) {
            this.idleSeconds = 0;
            this.timerThread = null;
            // A second token of "0" means success; otherwise the third token is added to the
            // failure text. Both paths clear resultCode and show a state-99 box, which then
            // returns to walking.
            if (reply.next().equals("0")) {
                this.state = 99;
                this.eventIndex = 201;
                this.pageIndex = 0;
                this.message = "~~上傳成功~~             ";
                resultCode = 0;
            } else {
                this.state = 99;
                this.eventIndex = 201;
                this.pageIndex = 0;
                this.message = "~~上載失敗~~         失敗原因:";
                this.message = new StringBuffer().append(this.message).append(" ").append(reply.next()).toString();
                resultCode = 0;
            }
        } else if (code.equals("802")) {
            // the map may be downloaded: from the teleporter's list the player stands at its teleporter, else at the exit back
            if (reply.next().equals("0")) {
                this.midlet.showFieldCanvas(this.state == 41 ? -1 : TurnQueue.inTown ? 0 : TurnQueue.currentMap, 0, 0);
            } else {
                this.state = 99;
                this.eventIndex = 201;
                this.pageIndex = 0;
                // On refusal the reply's next token is shown as the message.
                this.message = reply.next();
            }
        }
        repaint();
    }

    /**
     * Drops the shared static images and lists, e.g. before leaving this screen.
     */
    public void clearCaches() {
        for (int i = 0; i < tileImages.length; i++) tileImages[i] = null;
        playerImage = null;
        itemList = null;
        textTable = null;
    }

    /**
     * Sends request 801 with the account id and the destination held in resultCode, and only from
     * confirm states 40 and 41; a failed send shows the error form and returns to walking.
     */
    protected void sendSaveRequest() {
        switch (this.state) {
            case 40:
            case 41:
                RequestBuilder request = new RequestBuilder();
                request.add("801");
                request.add(String.valueOf(TurnQueue.accountId));
                request.add(String.valueOf(resultCode));
                try {
                    this.connection.send(request.build(), this);
                }
                catch (IOException e) {
                    showError(e.toString());
                }
                break;
            default:
                break;
        }
    }
}
