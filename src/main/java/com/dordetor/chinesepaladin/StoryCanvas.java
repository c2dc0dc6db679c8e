package com.dordetor.chinesepaladin;

import com.dordetor.lib.net.client.Connection;
import com.dordetor.lib.net.client.MailData;
import com.dordetor.chinesepaladin.battle.TurnQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The town of 杭州城. Its map and events, in the fields of the server's 822
 * and 842 answers one a line, and its tile sheet are shipped in the jar.
 */
public class StoryCanvas extends GameCanvas {

    public StoryCanvas(ChinesePaladinMIDlet midlet, Connection connection, String[] news) {
        super(midlet, connection);
        textTable = news;
        try {
            InputStream in = getClass().getResourceAsStream("/res/hangzhou.txt");
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
                text.write(b == '\n' ? MailData.SEPARATOR : b);
            in.close();
            MailData data = new MailData(new String(text.toByteArray(), "UTF-8"));
            loadMap(data, 0);
            loadEvents(data);
            loadTiles(Image.createImage("/res/hangzhou.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        TurnQueue.running = true;
        this.state = 30;
        midlet.playSound("/res/04_hangzhoucity.ott", true);
    }

    /** Shows the message that a form left for the town while it was away. */
    protected void showNotify() {
        if (this.message != null) {
            this.state = 99;
            this.eventIndex = 201;
            this.pageIndex = 0;
        }
    }

    protected void hideNotify() {
        this.message = null;
    }
}
