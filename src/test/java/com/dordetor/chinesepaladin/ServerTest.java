package com.dordetor.chinesepaladin;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.TurnQueue;

import palmobile.GameServer;

/** Tests with the stand-in server running where the JAD's Server-URL points. */
public abstract class ServerTest extends GameTest {
    /** An item of 杭州城郊's, which the server knows by its index. */
    protected static final BattleActor HERB = new BattleActor(1, "金創藥", 50, 10, 2, 0, "恢復體力50");
    /**
     * One server for every test of a class.
     */
    protected static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 8080 is where the JAD's Server-URL points.
        server = GameServer.start(8080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Faces the inn's counter at the right or left of (x, y) and asks there. */
    protected static void counter(StoryCanvas town, int x, int y, int side) {
        step(town, x, y, side);
        keys(town, FIVE);
    }

    /** A new character, registered to a new account with a code bought for the test. */
    protected static StoryCanvas registered(String code) throws Exception {
        // The code has to be known as paid before registering with it.
        server.addPaidCode(code);
        StoryCanvas town = newGame("1");
        counter(town, 16, 6, RIGHT);
        await(AccountForm.class);
        type("nameField", code);
        command("確定送出");
        // accountId is set when the server answers in the background.
        for (int i = 0; i < 200 && TurnQueue.accountId == 0; i++)
            Thread.sleep(50);
        assertSame(town, await(StoryCanvas.class));
        // State 99 is the 註冊成功 box, which read() then closes.
        for (int i = 0; i < 100 && town.state != 99; i++)
            Thread.sleep(20);
        read(town);
        return town;
    }
}
