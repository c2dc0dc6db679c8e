/*
 * With no server started, walking left from (8, 10) and pressing 5 brings an InfoForm whose 返回
 * leads back to the same town.
 */
package com.dordetor.chinesepaladin;

import static org.junit.Assert.*;

import org.junit.Test;

public class NoServerTest extends GameTest {
    @Test
    public void aRequestWithTheServerDownShowsTheErrorThenTheTown() throws Exception {
        StoryCanvas town = newGame("1");
        town.playerX = 8;
        town.playerY = 10;
        keys(town, LEFT, FIVE);
        await(InfoForm.class);
        command("返回");
        assertSame(town, await(StoryCanvas.class));
    }
}
