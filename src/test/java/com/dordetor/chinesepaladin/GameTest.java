package com.dordetor.chinesepaladin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.dordetor.chinesepaladin.battle.TurnQueue;

/** Runs the real MIDlet with no window; the tests press its keys and commands. */
public abstract class GameTest {
    /**
     * The key codes the emulator sends; FIVE is the character '5'.
     */
    protected static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = '5';
    protected static ChinesePaladinMIDlet midlet;

    @BeforeClass
    public static void startGame() {
        // Record stores are kept in memory, and the JAD supplies the server's URL.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/main/jad/ChinesePaladin.jad", "com.dordetor.chinesepaladin.ChinesePaladinMIDlet"});
        midlet = (ChinesePaladinMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Each test starts from the title of a phone with nothing saved. */
    @Before
    public void toTitle() throws Exception {
        // listRecordStores gives null, not an empty array, when there are no stores.
        for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores())
            RecordStore.deleteRecordStore(store);
        // accountId is static and would otherwise carry into the next test.
        TurnQueue.accountId = 0;
        midlet.soundEnabled = midlet.vibrationEnabled = true;
        midlet.showTitle();
    }

    protected static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to ten seconds for a screen of that type. */
    protected static <T> T await(Class<T> type) throws InterruptedException {
        // 200 waits of 50 ms; if the type never shows, null or a ClassCastException comes back.
        for (int i = 0; i < 200 && !type.isInstance(current()); i++)
            Thread.sleep(50);
        return type.cast(current());
    }

    /** Chooses the command of that label on the current screen. */
    protected static void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            // An entry is either a Command or an object whose getCommand returns one.
            Command command = c instanceof Command ? (Command) c : (Command) c.getClass().getMethod("getCommand").invoke(c);
            if (command.getLabel().equals(label)) {
                ((CommandListener) screen).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Types the text into the current form's field of that name. */
    protected static void type(String field, String text) throws Exception {
        Field f = current().getClass().getDeclaredField(field);
        f.setAccessible(true);
        ((TextField) f.get(current())).setString(text);
    }

    /** The title, once the splash is over. */
    protected static SplashCanvas title() throws InterruptedException {
        SplashCanvas title = await(SplashCanvas.class);
        // Up to five seconds for the splash to reach stage 4.
        for (int i = 0; i < 100 && title.stage < 4; i++)
            Thread.sleep(50);
        midlet.playSound("/res/01_title.ott", false); // its music, which a title shown again does not start
        return title;
    }

    /** From the title to the main menu, and the menu's entry of that index. */
    protected static void menu(int index) throws Exception {
        title().keyPressed('5');
        await(MainMenu.class).setSelectedIndex(index, true);
        command("選擇");
    }

    /** A new character of that gender, in the town. */
    protected static StoryCanvas newGame(String gender) throws Exception {
        midlet.showTitle();
        menu(0);
        await(AccountForm.class);
        type("passField", gender);
        command("確定送出");
        return await(StoryCanvas.class);
    }

    protected static void keys(GameCanvas canvas, int... codes) {
        for (int code : codes)
            canvas.keyPressed(code);
    }

    /** Stands at (x, y) on the canvas and steps or turns that way. */
    protected static void step(GameCanvas canvas, int x, int y, int key) {
        canvas.playerX = (short) x;
        canvas.playerY = (short) y;
        keys(canvas, key);
    }

    /** Reads a text box to its end. */
    protected static void read(GameCanvas canvas) {
        // At most 30 presses, so a box that never closes cannot hang the test.
        for (int i = 0; i < 30 && canvas.state != 30; i++)
            keys(canvas, FIVE);
    }
}
