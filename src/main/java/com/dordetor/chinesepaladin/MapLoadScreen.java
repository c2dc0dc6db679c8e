/*
 * Loads a field map through a chain of server requests, caches each reply in record stores, and
 * can rebuild the map from that cache without the network. Each code passed to onMapLoaded sets a
 * loading state and sends a request. onResponse parses the text replies, and most of them request
 * the next code. onBytesReceived takes the tile image and then, once mapMode is false, the battle
 * background. The state field steers the steps: values above 9999 draw the loading screen, 98
 * replays the cache, 97 reloads only the tiles and 99 ends loading with a welcome message.
 */
package com.dordetor.chinesepaladin;

import com.dordetor.lib.net.client.Connection;
import com.dordetor.lib.net.client.MailData;
import com.dordetor.lib.net.client.RequestBuilder;
import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.Role;
import com.dordetor.chinesepaladin.battle.TurnQueue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MapLoadScreen extends GameCanvas {

	/**
	 * Roles parsed from reply 872; onStepTaken picks the battle opponent from this list by index.
	 */
	private Vector items;
	/**
	 * Also handed to each BattleCanvas that onStepTaken opens.
	 */
	private Random random = new Random();
	/**
	 * Map id exactly as passed to the constructor, kept even when the constructor zeroes its local
	 * copy; reply 842 uses it to choose the player's start tile.
	 */
	private int mapId2;
	/**
	 * True while the next byte reply is the tile image, false once the battle background is
	 * expected; onBytesReceived uses it to tell the two apart.
	 */
	private boolean mapMode = true;

	public MapLoadScreen(ChinesePaladinMIDlet midlet,
			Connection connection, int mapId, int playerX, int playerY) {
		super(midlet, connection);
		if (midlet.currentSound != null) {
			midlet.currentSound.stop();
			midlet.currentSound = null;
		}
		this.mapId2 = mapId;
		eventTable = new int[][] { { -10 } };
		if (mapId >= 10000) {
			try {
				RecordStore.openRecordStore("BGImage", false).closeRecordStore();
			} catch (RecordStoreException e) {
				// the map's download was cut short: download the saved map again
				resultCode = TurnQueue.currentMap;
				// Zeroing the local id sends the check below down the download path; resultCode
				// travels with every request and later becomes TurnQueue.currentMap.
				mapId = 0;
			}
		}
		if (mapId < 10000) {
			onMapLoaded(821);
		} else {
			// Restore the map from the cached record stores instead of the server
			state = 98;
			this.playerX = (short) playerX;
			this.playerY = (short) playerY;
			String[] s = null;
			// Replies are replayed in download order from the stores that onResponse saved under
			// each reply id.
			s = midlet.loadRecordStore("822", 1);
			onResponse(s[0]);
			s = midlet.loadRecordStore("842", 1);
			onResponse(s[0]);
			s = midlet.loadRecordStore("852", 1);
			onResponse(s[0]);
			s = midlet.loadRecordStore("862", 1);
			onResponse(s[0]);
			s = midlet.loadRecordStore("872", 1);
			onResponse(s[0]);
			s = null;

			try {
				// MapImage goes through with mapMode true so it becomes tiles; clearing mapMode
				// before BGImage routes that image to the branch that finishes loading with state
				// 99.
				RecordStore rs = RecordStore.openRecordStore("MapImage", false);
				onBytesReceived(rs.getRecord(1));
				rs.closeRecordStore();
				rs = RecordStore.openRecordStore("BGImage", false);
				mapMode = false;
				onBytesReceived(rs.getRecord(1));
				rs.closeRecordStore();
				rs = null;
			} catch (RecordStoreException e) {
			}
		}
	}

	public void reloadMap() {
		// State 97 makes onBytesReceived load the tiles, then set state 30 and resume the field
		// instead of requesting the background.
		state = 97;
		mapMode = true;
		try {
			RecordStore rs = RecordStore.openRecordStore("MapImage", false);
			onBytesReceived(rs.getRecord(1));
			rs.closeRecordStore();
			// Gender 1 picks male.png; any other value picks female.png.
			playerImage = Image.createImage("/res/"
					+ (ChinesePaladinMIDlet.gameData.gender == 1 ? "" : "fe")
					+ "male.png");
		} catch (Exception e) {
			state = 30;
			midlet.resumeFieldCanvas();
		}
	}

	protected void onMapLoaded(int mapId) {
		// During cache replay the handlers still call this, so returning here keeps the replay
		// offline.
		if (state == 98) {
			return;
		}
		// Every request carries the code, the account id and resultCode, in that order.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.add(String.valueOf(mapId));
		requestBuilder.add(String
				.valueOf(TurnQueue.accountId));
		requestBuilder.add(String.valueOf(resultCode));
		try {
			switch (mapId) {
			case 821:
				// Code 821 starts a fresh download, so the cached replies and images are deleted
				// and the previous map's roles and tiles are dropped.
				deleteStore("822");
				deleteStore("842");
				deleteStore("852");
				deleteStore("862");
				deleteStore("872");
				deleteStore("1002");
				deleteStore("MapImage");
				deleteStore("BGImage");
				items = null;
				state = 10002;
				for (int i = 0; i < tileImages.length; i++) {
					tileImages[i] = null;
				}
				break;
			case 831:
				state = 10003;
				break;
			case 841:
				state = 10004;
				break;
			case 851:
				state = 10005;
				break;
			case 861:
				state = 10006;
				break;
			case 871:
				state = 10007;
				break;
			case 881:
				// Code 881 requests the battle background; clearing mapMode sends its bytes to the
				// second branch of onBytesReceived.
				state = 10008;
				mapMode = false;
				break;
			}
			connection.send(requestBuilder.build(), this);
			// The timer thread is started with this canvas as its Runnable.
			idleSeconds = 0;
			timerThread = new Thread(this);
			timerThread.start();
		} catch (Exception e) {
			showError(e.toString());
		}
		repaint();
		serviceRepaints();
	}

	private void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	public void onStepTaken(int index) {
		idleSeconds = 0;
		timerThread = null;
		state = 2;
		Image battleBg = null;
		// A negative index means a random encounter: Math.abs(nextInt() % 100) lies in 0..99, and
		// a fight happens only when it is at most stepCount, so with stepCount 20 about one step
		// in five starts a battle.
		if (index < 0 && Math.abs(random.nextInt() % 100) > stepCount) {
			state = 30;
			return;
		}

		// Tiles and the player sprite are dropped before the background is decoded, so their
		// memory can be reclaimed first.
		for (int i = 0; i < tileImages.length; i++) {
			tileImages[i] = null;
		}
		playerImage = null;

		try {
			RecordStore rs = RecordStore
					.openRecordStore("BGImage", false);
			byte[] imageBytes = rs.getRecord(1);
			rs.closeRecordStore();
			rs = null;
			battleBg = Image.createImage(imageBytes, 0,
					imageBytes.length);
			imageBytes = null;
		} catch (Exception e) {
			state = 30;
		}

		if (index < 0) {
			// A random encounter picks one of the first Role.monsterCount roles and sets
			// eventIndex to -10, which turns the last BattleCanvas argument true.
			index = Math.abs(random.nextInt() % Role.monsterCount);
			eventIndex = -10;
		}
		Display.getDisplay(midlet).setCurrent(
				new BattleCanvas(midlet,
						(Role) items.elementAt(index), index, battleBg,
						random, eventIndex == -10));
		battleBg = null;
	}

	public void onResponse(String responseText) {
		System.out.println("receiveHttpResponse in Field:");
		idleSeconds = 0;
		timerThread = null;
		MailData mailData = new MailData(responseText);
		int responseId = Integer.parseInt(mailData.next());
		// Each reply is saved under its id as the store name, which is what the constructor reads
		// back; during replay it is not saved again.
		if (state != 98) {
		midlet.saveRecordStore(
				String.valueOf(responseId),
				new String[] { responseText });
		}
		switch (responseId) {
		case 822:
			loadMap(mailData, 822);
			break;
		case 842:
			loadEvents(mailData);
			onMapLoaded(851);
			if (state != 98) {
			// With a real source map id, the first type-1 event (column 2) whose column 3 names
			// that map gives the start tile from columns 0 and 1. With -1 or 10000, the first
			// type-4 event is used. If nothing matches, playerX and playerY keep their values.
			if (mapId2 != -1 && mapId2 != 10000) {

			for (int i = 0; i < eventTable.length; i++) {
				if (eventTable[i][2] != 1) {
					continue;
				}
				if (eventTable[i][3] == mapId2) {
					this.playerX = (short) eventTable[i][0];
					this.playerY = (short) eventTable[i][1];
					break;
				}
			}
			} else {
				for (int i = 0; i < eventTable.length; i++) {
					if (eventTable[i][2] != 4) {
						continue;
					}
					this.playerX = (short) eventTable[i][0];
					this.playerY = (short) eventTable[i][1];
					break;
				}
			}
			}
			break;
		case 852:
			// Reply 852 is a count followed by that many strings.
			textTable = new String[Integer.parseInt(mailData.next())];
			for (int i = 0; i < textTable.length; i++) {
				textTable[i] = mailData.next();
			}
			onMapLoaded(861);
			break;
		case 862:
			itemList.removeAllElements();
			int numItems = Integer.parseInt(mailData.next());
			for (int i = 0; i < numItems; i++) {
				// Each item entry takes seven fields in this order.
				itemList.addElement(new BattleActor(Integer
						.parseInt(mailData.next()), mailData
						.next(), Integer.parseInt(mailData.next()),
						Integer.parseInt(mailData.next()), Integer
								.parseInt(mailData.next()), Integer
								.parseInt(mailData.next()),
						mailData.next()));
			}
			onMapLoaded(871);
			break;
		case 872:
			items = new Vector();
			// Reply 872 gives the role count, Role.monsterCount, 13 fields per role and then three
			// battle colour values.
			int numItems2 = Integer.parseInt(mailData.next());
			Role.monsterCount = Integer.parseInt(mailData.next());
			for (int i = 0; i < numItems2; i++) {
				items.addElement(new Role(mailData.next(),
						Short.parseShort(mailData.next()), Short
								.parseShort(mailData.next()), Short
								.parseShort(mailData.next()), Integer
								.parseInt(mailData.next()), Integer
								.parseInt(mailData.next()), Short
								.parseShort(mailData.next()), Short
								.parseShort(mailData.next()), Short
								.parseShort(mailData.next()), Short
								.parseShort(mailData.next()), Short
								.parseShort(mailData.next()), Short
								.parseShort(mailData.next()), Short
								.parseShort(mailData.next())));
			}
			ChinesePaladinMIDlet.battleRed = Integer
					.parseInt(mailData.next());
			ChinesePaladinMIDlet.battleGreen = Integer
					.parseInt(mailData.next());
			ChinesePaladinMIDlet.battleBlue = Integer
					.parseInt(mailData.next());
			onMapLoaded(831);
			break;
		case 802:
		// Replies 802 and 1002 are left to GameCanvas.
		case 1002:
			mailData = null;
			super.onResponse(responseText);
			break;
		}
	}

	public boolean onBytesReceived(byte[] responseBytes) {
		// Tile image branch, used in states 10003 (download), 98 (replay) and 97 (reloadMap) while
		// mapMode is true.
		if ((state == 10003 || state == 98 || state == 97) && mapMode) {
			idleSeconds = 0;
			timerThread = null;
			try {
				Image img = null;
				img = Image.createImage(responseBytes, 0,
						responseBytes.length);
				// Only the download saves the image; replay and reload already read it from
				// MapImage.
				if (state == 10003) {
					saveRecord(responseBytes, "MapImage");
				}
				loadTiles(img);
				responseBytes = null;

				img = null;
				if (state == 97) {
					state = 30;
					midlet.resumeFieldCanvas();
				} else {
					onMapLoaded(881);
				}
			} catch (Exception e) {
				System.out
						.println("response length: "
								+ String.valueOf(responseBytes.length));
				// If decoding failed before any tile was set, the tile image is requested again.
				if (tileImages[0] == null) {
					onMapLoaded(831);
				}
				e.printStackTrace();
			}
		} else if (state == 10008 || state == 98){
			if (mapMode)
				return false;
			idleSeconds = 0;
			timerThread = null;
			try {
				if (state != 98)
				saveRecord(responseBytes, "BGImage");
				if (state != 98)
				TurnQueue.currentMap = resultCode;
				try {
				if (state != 98)
				midlet.saveRecordStore("char", buildSaveData());
				// State 99 with eventIndex 201 shows the welcome message, which is built from the
				// current map's name.
				state = 99;
				eventIndex = 201;
				pageIndex = 0;
				message = "歡迎來到-"
						+ ChinesePaladinMIDlet.mapNames[TurnQueue.currentMap]
						+ "-。";
				cursor = 0;
				TurnQueue.inTown = false;
				try {
					RecordStore.deleteRecordStore("reg");
				} catch (Exception e) {
				}
				repaint();
				serviceRepaints();
				// For example, finishing map 3 sets mapCount to 4.
				TurnQueue.mapCount = TurnQueue.currentMap + 1;
				} catch (Exception e3) {
					// If saving the character data fails, the welcome is replaced by a
					// save-failure message, still in state 99.
					state = 99;
					eventIndex = 201;
					pageIndex = 0;
					message = "存檔失敗，請檢查記憶體";
				}
			} catch (Exception e) {
				onMapLoaded(881);
				e.printStackTrace();
			}
		} else {
			// False tells the caller that these bytes were not handled here.
			return false;
		}
		return true;
	}

	private void saveRecord(byte[] recordBytes, String recordStoreName) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(
					recordStoreName, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(out);
			out.close();
			outputStream.close();
			// The image always lives in record 1: it is added to a new store and overwritten in a
			// store that has exactly one record.
			if (recordStore.getNumRecords() != 1) {
				recordStore.addRecord(recordBytes, 0, recordBytes.length);
			} else {
				recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	public void paint(Graphics g) {
		// Every download state draws the loading screen: 10002 shows 30%, 10004 to 10007 show 40
		// to 70%, 10003 shows 80% and any other state, such as 10008, shows 90%.
		if (state > 9999) {
			g.setFont(Font
					.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(255, 255, 255);
			g.drawString("Loading.."
					+ (state == 10002 ? "30"
							: state == 10004 ? "40"
									: state == 10005 ? "50"
											: state == 10006 ? "60"
													: state == 10007 ? "70"
															: state == 10003 ? "80"
																	: "90")
					+ "%", getWidth() / 2, getHeight() / 2,
					Graphics.BOTTOM | Graphics.HCENTER);
			// Split the map name into lines of at most 10 characters
			char[] nameChars = mapName.toCharArray();
			// Rows are the length divided by 10, rounded up; a 23-character name gives 3 rows, but
			// only the first 20 characters are drawn. A name of up to 10 characters gets an empty
			// second row so that nameStrings[1] exists.
			int numCanvases = nameChars.length / 10
					+ (nameChars.length % 10 == 0 ? 0 : 1);
			if (numCanvases == 1) {
				numCanvases = 2;
			}
			String[] nameStrings = new String[numCanvases];
			for (int i = 0; i < nameStrings.length; i++) {
				nameStrings[i] = "";
			}
			// The labelled break stops both loops at the end of the name.
			rows:
			for (int r = 0; r < numCanvases; r++) {
				for (int c = 0; c < 10; c++) {
					if (r * 10 + c == nameChars.length)
						break rows;
					nameStrings[r] += nameChars[r * 10 + c];
				}
			}
			g
					.drawString(nameStrings[0], 5, getHeight() / 2 + 20,
							Graphics.TOP | Graphics.LEFT);
			g
					.drawString(nameStrings[1], 5, getHeight() / 2 + 40,
							Graphics.TOP | Graphics.LEFT);
			// Draws the "中斷" label on the loading screen.
			midlet.drawOutlinedText(g, "中斷", 128, 128, 255, 229, 141, 88, 36, 23, 40, false);
		} else {
			// Outside the loading states, GameCanvas draws the field.
			super.paint(g);
		}
	}
}
