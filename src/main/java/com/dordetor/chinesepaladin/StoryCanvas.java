package com.dordetor.chinesepaladin;

import com.dordetor.lib.net.client.Connection;
import com.dordetor.lib.net.client.MailData;
import com.dordetor.lib.net.client.RequestBuilder;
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

    /**
     * Reads the town's map and events from the jar, then starts in state 30, the state the tests
     * wait for when no box is open.
     */
    public StoryCanvas(ChinesePaladinMIDlet midlet, Connection connection, String[] news) {
        super(midlet, connection);
        textTable = news;
        try {
            InputStream in = getClass().getResourceAsStream("/res/hangzhou.txt");
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int b;
            // Each newline becomes the field separator, so the file reads as one server answer
            // with one field a line.
            while ((b = in.read()) != -1)
                text.write(b == '\n' ? MailData.SEPARATOR : b);
            in.close();
            // The bytes are decoded only after all are collected, so multi-byte UTF-8 characters
            // are never split.
            MailData data = new MailData(new String(text.toByteArray(), "UTF-8"));
            loadMap(data, 0);
            loadEvents(data);
            loadTiles(Image.createImage("/res/hangzhou.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set even when loading failed, so the rest of the game still treats the player as in
        // town.
        TurnQueue.inTown = true;
        this.state = 30;
        midlet.playSound("/res/04_hangzhoucity.ott", true);
    }

    /** The inn's counters: 1 to 5 open their forms, 6 asks the server for the player's mail. A step (-1) opens nothing. */
    public void onStepTaken(int counter) {
        // Only a counter clears a form's pending message; a step keeps it for showFormMessage.
        if (counter > 0)
            this.message = null;
        if (counter == 6) {
            RequestBuilder request = new RequestBuilder();
            request.add("301");
            request.add(String.valueOf(TurnQueue.accountId));
            try {
                this.connection.send(request.build(), this);
                // The timer restarts from zero once the request is out; a 302 answer drops the
                // thread again.
                this.idleSeconds = 0;
                this.timerThread = new Thread(this);
                this.timerThread.start();
            } catch (IOException e) {
                showError(e.toString());
            }
        } else if (counter > 0) {
            this.midlet.showForm(counter);
        }
    }

    public void onResponse(String response) {
        MailData reply = new MailData(response);
        // The first field is the answer's code; every code but 302 goes to GameCanvas's handling.
        if (reply.next().equals("302")) {
            this.idleSeconds = 0;
            this.timerThread = null;
            this.midlet.showMail(true, reply);
        } else {
            super.onResponse(response);
        }
    }

    /** Shows the message that a form left for the town, if any. */
    public void showFormMessage() {
        if (this.message != null) {
            this.state = 99;
            this.eventIndex = 201;
            this.pageIndex = 0;
        }
    }
}
