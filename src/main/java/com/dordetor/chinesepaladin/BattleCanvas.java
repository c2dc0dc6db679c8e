/*
 * Runs one turn-based fight on a 128 by 128 Nokia full-screen canvas as a state machine on
 * gameStatus. A worker thread advances frameCounter every 400 ms and repaints. keyPressed ignores
 * keys until that thread clears animThread, so each animated round plays out before the next
 * command. paint draws the screen, and at set frames it also applies damage, healing and rewards
 * and calls endBattle. Player stats live in the static fields of TurnQueue and
 * ChinesePaladinMIDlet.gameData. Once a result is acknowledged, game.updateFieldCanvas hands
 * control back.
 */
package com.dordetor.chinesepaladin;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.Role;
import com.dordetor.chinesepaladin.battle.TurnQueue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
	/**
	 * Indices 0 to 3 are the commands for menuCursor 0 to 3, 4 and 5 the HP and 真氣 captions, 6 and
	 * 7 the soft-key captions drawn in the bottom corners.
	 */
	private String[] menuLabels = {"攻擊", "道具", "逃跑", "仙術", "體力:", "真氣:", "決定", "返回"};
	private String[] messages = {"出現", "主角的攻擊", "給對方", "的傷害", "的攻擊", "獲得", "的經驗值", "的金幣", "你被", "打敗了", "逃跑了", "不能逃跑", "無法使用", "恢復", "體力", "獲得升級到"};
	ChinesePaladinMIDlet game;
	/**
	 * Values used are -1, 0, 1, 4, 5, 10, 11, 20 to 23, 41 and 42; both keyPressed and paint
	 * switch on it.
	 */
	private byte gameStatus;
	/**
	 * 0 attack, 1 items, 2 escape, 3 skill; the up, right, down and left keys choose an entry
	 * directly rather than stepping.
	 */
	private byte menuCursor = 0;
	private byte menuTick = 0;
	/**
	 * endBattle(0) sets 0, the status 20 paint turns it into -1 (done) or -3 (drop did not fit),
	 * and the other result screens set -1 when drawn.
	 */
	private byte fightType;
	private byte unusedFlag = 0;
	private byte frameCounter = 0;
	/**
	 * Null when idle; run exits once this no longer refers to it, so nulling it stops the
	 * animation and unlocks keyPressed.
	 */
	private volatile Thread animThread = null;
	private Image background;
	private Image playerImage;
	private boolean canEscape;
	/**
	 * Cursor into the skill list (status 4) or item list (10, 41); in status 5 it also selects the
	 * skill being played.
	 */
	private int selectedIndex;
	/**
	 * Percent chance compared with a 0 to 99 roll; a value of 0 or below means escaping always
	 * fails.
	 */
	private int escapeRate;
	/**
	 * Percent chance that the player's normal attack uses calcDamage type 1 instead of type 0.
	 */
	private int enemyHitRate;
	private int playerPose;
	private BattleActor dropItem;
	private Random rng;
	@SuppressWarnings("unused")
	private String lastMessage;
	private Role enemy;	
	
	/**
	 * p selects which 64-pixel cell of b is drawn in the top-left corner, and ep decides whether
	 * escaping can succeed at all.
	 */
	public BattleCanvas(ChinesePaladinMIDlet g, Role r, int p, Image b, Random random, boolean ep) {
		this.game = g;
		this.enemy = r;
		this.playerPose = p;
		this.background = b;
		this.rng = random;
		this.canEscape = ep;
		try {
			// A load failure is swallowed, leaving playerImage null.
			this.playerImage = Image.createImage("/res/" + (ChinesePaladinMIDlet.gameData.gender == 1 ? "" : "fe") + "malef.png");
		} catch(Exception ex) {
		}
		System.out.println("Load player image finished");
		gameStatus = -1;
		// Starting at 9 means the timer reaches 10 after one tick and ends the intro on the next,
		// so the arrival message shows for about 800 ms.
		frameCounter = 9;
		// Example: player attack 20 and defense 10 against enemy 15 and 5 at level 2 gives (30 -
		// 20) * 10 / 2 = 50 percent. TurnQueue.level must be nonzero, or this division throws.
		escapeRate = (TurnQueue.attack + TurnQueue.defense - (r.attack + r.defense)) * 10 / TurnQueue.level;
		// Example: attack 20 at level 2 gives 5 + (20 - 6) / 5 = 7 percent.
		enemyHitRate = 5 + ((TurnQueue.attack - (TurnQueue.level * 3)) / 5);
		startThread();
		System.out.println("BaseBattleCanvas constructor finish. and runRate is....: " + escapeRate);
	}

	public void startThread() {
		// A call while a thread runs does nothing, so the current animation keeps its
		// frameCounter.
		if(animThread == null) {
			animThread = new Thread(this);
			animThread.start();
		}
	}

	@Override
	public void run() {
		try{
			Thread t = Thread.currentThread();
			while(t == animThread){
				try{
					Thread.sleep(400);

					if(frameCounter < 10) {
						frameCounter++;
					}else{
						// Clearing the thread here ends this loop and reopens keyPressed.
						animThread = null;

						// Only the intro and the attack or skill rounds return to the menu here;
						// other states keep their gameStatus.
						if(gameStatus == -1) {
							gameStatus = 0;
							menuCursor = 0;
						}else if(gameStatus == 1 || gameStatus == 5){
							gameStatus = 0;
							menuCursor = 0;
							repaint();
						}
					}
					repaint();
				}catch(Exception e){}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void keyPressed(int keyCode){
		System.out.println("keyCode: " + keyCode + "\tgameStatus: " + gameStatus + "\tfightType: " + fightType);

		// Keys are ignored while the timer runs, so a round cannot be interrupted.
		if(animThread != null){
			return;
		}

		switch(gameStatus){
			case 0:{ //menu
				switch(keyCode) {
					// -1 to -4 are the FullCanvas arrow keys and -6 and -7 the left and right soft
					// keys; the number pad gives the same moves.
					case -4:
					case Canvas.KEY_NUM6:
						menuCursor = 1;
					break;
					case -2:
					case Canvas.KEY_NUM8:
						menuCursor = 2;
					break;
					case -3:
					case Canvas.KEY_NUM4:
						menuCursor = 3;
					break;
					case -1:
					case Canvas.KEY_NUM2:
						menuCursor = 0;
					break;
					case -6:
					case Canvas.KEY_NUM5:{
						switch(menuCursor){
							case 0:
								gameStatus = 1;
								fightType = 0;
								// Frame 1 starts a full round: the player's action on frames 1 to
								// 5, the enemy's reply from 6 to 10.
								frameCounter = 1;
								startThread();
							break;
							case 1:
								if(ChinesePaladinMIDlet.gameData.items.size() != 0){
									gameStatus = 10;
									selectedIndex = 0;
								}else{
									gameStatus = 11;
								}
							break;
							case 2:
								if(!canEscape){
									gameStatus = 23;
									menuCursor = 0;
									repaint();
								}else if(canEscape && Math.abs(rng.nextInt() % 100) < escapeRate){
									endBattle(2);
								}else{
									gameStatus = 1;
									// Starting at frame 6 skips the player's action, so only the
									// enemy attacks.
									frameCounter = 6;
									startThread();
								}
							break;
							case 3:
								gameStatus = 4;
								selectedIndex = 0;
							break;
						}
					}
				}
			}
			break;
			case 4:{ //skill list
				// With no skills, or on the right soft key, control falls through to the return to
				// the menu below.
				if(TurnQueue.skillCount != 0 && keyCode != -7){
					switch(keyCode) {
						case -1:
						case 50:
							selectedIndex--;
							// Moving up stops at the first entry, while moving down past the last
							// wraps to 0.
							if(selectedIndex == -1){
								selectedIndex = 0;
							}
						break;
						case -2:
						case 56:
							selectedIndex++;
							if(selectedIndex == TurnQueue.skillCount){
								selectedIndex = 0;
							}
						break;
						case 53:
						case -6:
							// canUseSkill already subtracts the 真氣 cost when it returns true.
							if(canUseSkill(selectedIndex)){
								gameStatus = 5;
								frameCounter = 1;
								startThread();
							}else{
								gameStatus = 11;
							}
							break;
					}
					// Leaves the gameStatus switch, so keys handled inside the list skip the
					// return to the menu.
					break;
				}
				gameStatus = 0;
			}
			break;
			case 10: //item list
			case 41: //no space
				switch(keyCode) {
					case -1:
					case 50:
						selectedIndex--;
						if(selectedIndex == -1){
							selectedIndex = 0;
						}
					break;
					case -2:
					case 56:
						selectedIndex++;
						if(selectedIndex == ChinesePaladinMIDlet.gameData.items.size()){
							selectedIndex = 0;
						}
					break;
					case -7:
						if(gameStatus == 41){ // leaves the drop behind
							dropItem = null;
							// Status 20 with fightType -1 redraws the reward message, now without
							// the item, and the next key goes through the level-up check.
							fightType = -1;
							gameStatus = 20;
							break;
						}
						gameStatus = 0;
						break;
					case 53:
					case -6:
						if(gameStatus == 10){
							// the item's effect, then the enemy's turn as after a failed escape
							applyItemEffect((BattleActor)ChinesePaladinMIDlet.gameData.items.elementAt(selectedIndex));
							// applyItemEffect sets status 11 for a kind it does not handle, and
							// then the item is kept and the notice is shown instead of an enemy
							// turn.
							if(gameStatus == 10){
								ChinesePaladinMIDlet.gameData.items.removeElementAt(selectedIndex);
								gameStatus = 1;
								frameCounter = 6;
								startThread();
							}
							break;
						}
						// In status 41 the selected item is discarded to make room for dropItem.
						// The screen then returns to the field directly, without the level-up
						// check.
						ChinesePaladinMIDlet.gameData.items.removeElementAt(selectedIndex);
						playerImage = null;
						background = null;
						enemy = null;
						animThread = null;
						rng = null;
						ChinesePaladinMIDlet.gameData.addItem(dropItem);
						dropItem = null;
						game.updateFieldCanvas();
						return;
				}
			break;
			case 11: //cannot use
			// 23 is the cannot-escape notice; like 11, any key returns to the menu.
			case 23:
				gameStatus = 0;
			break;
			case 20:
			case 21:
			case 22:{ //fight end
				System.out.println("fightType: " + fightType);
				switch(fightType) {
					case -1:
						int tmpint, tmpint2, tmpint3, tmpint4;
						// The threshold is the cube of the next level; at level 2, experience must
						// exceed 27. One check gains at most one level.
						if(TurnQueue.experience > (TurnQueue.level + 1) * (TurnQueue.level + 1) * (TurnQueue.level + 1)){
							TurnQueue.level++;

							tmpint = 0;
							// Rerolls until the value is at least 2, so maxHp grows by 2 to 6. The
							// loops below add 2 to 5 to maxMp and 2 to 4 to attack and defense.
							while(tmpint < 2){
								tmpint = Math.abs(rng.nextInt() % 7);
							}
							TurnQueue.maxHp += tmpint;

							tmpint2 = 0;
							while(tmpint2 < 2){
								tmpint2 = Math.abs(rng.nextInt() % 6);
							}
							TurnQueue.maxMp += tmpint2;

							tmpint3 = 0;
							while(tmpint3 < 2){
								tmpint3 = Math.abs(rng.nextInt() % 5);
							}
							TurnQueue.baseAttack += tmpint3;

							tmpint4 = 0;
							while(tmpint4 < 2){
								tmpint4 = Math.abs(rng.nextInt() % 5);
							}
							TurnQueue.baseDefense += tmpint4;

							tmpint = tmpint2 = tmpint3 = tmpint4 = 0;
							System.out.println("finish level up");
							// Status 42 shows the new level, and the next key there returns to the
							// field.
							gameStatus = 42;
							break;
						}
						System.out.println("battle release all resources then get back to game screen");
						// The references are dropped before leaving for the field.
						playerImage = null;
						background = null;
						enemy = null;
						animThread = null;
						rng = null;
						game.updateFieldCanvas();
						return;
					case -3: //no more space for necessary item
						gameStatus = 41;
						break;
					default:
						System.out.println("~~~~WOW_1~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
				}
			}break;
			case 42: //level up
				System.out.println("level up----------------");
				System.out.println("battle release all resources then get back to game screen");
				playerImage = null;
				background = null;
				enemy = null;
				animThread = null;
				rng = null;
				game.updateFieldCanvas();
			break;
			default:
				System.out.println("~~~~WOW_2~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			return;
		}

		repaint();
	}

	protected void paint(Graphics g){
		boolean t = true;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(ChinesePaladinMIDlet.battleRed, ChinesePaladinMIDlet.battleGreen, ChinesePaladinMIDlet.battleBlue);
		g.fillRect(0, 0, 128, 128);

		g.drawImage(background, 128, 0, Graphics.RIGHT | Graphics.TOP);

		g.setColor(7, 29, 72);
		// The two offset dark rectangles form the shadow behind the HP and 真氣 panel.
		g.fillRect(64, 0, 61, 36);
		g.fillRect(67, 4, 61, 36);
		g.setColor(31, 65, 132);
		g.fillRect(65, 1, 59, 34);
		g.setColor(92, 113, 168);
		g.drawRect(66, 2, 56, 31);

		game.drawOutlinedText(g, menuLabels[4], 69, 4, 255, 255, 255, 88, 36, 23, Graphics.LEFT | Graphics.TOP, false);
		game.drawOutlinedText(g, String.valueOf(TurnQueue.hp), 121, 5, 255, 255, 255, 88, 36, 23, Graphics.RIGHT | Graphics.TOP, false);
		game.drawOutlinedText(g, menuLabels[5], 69, 19, 255, 229, 141, 88, 36, 23, Graphics.LEFT | Graphics.TOP, false);
		game.drawOutlinedText(g, String.valueOf(TurnQueue.mp), 121, 20, 255, 229, 141, 88, 36, 23, Graphics.RIGHT | Graphics.TOP, false);

		// Within this 64 by 64 clip the background is shifted left by 64 per playerPose, so one
		// cell of it shows in the corner.
		g.setClip(0, 0, 64, 64);
		g.drawImage(background, 0 - 64 * playerPose, 0, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, 128, 128);

		switch(gameStatus){
			case 0:
				game.drawTitleLogo(g, dg, menuLabels[0], menuLabels[1], menuLabels[2], menuLabels[3], menuCursor == 0, menuCursor == 1, menuCursor == 2, menuCursor == 3);
			break;
			case 1:
			case 5:{
				// Frames 6 to 8 show the enemy's attack with vibration if enabled; the message box
				// shakes only in status 1, see drawMessage.
				if(frameCounter == 6 || frameCounter == 7 || frameCounter == 8){
					drawMessage(g, enemy.name + messages[4]);
					
					if(game.vibrationEnabled) { //產生震動
						try{
							DeviceControl.startVibra(100, 500);
						}catch(Exception e){
						}
					}
					break;
				}

				if(frameCounter < 5){
					// In status 5 the skill's name is appended. In status 1, even frames show the
					// other player-image frame.
					drawMessage(g, gameStatus == 1? messages[1] : messages[1] + " " + ChinesePaladinMIDlet.skillNames[selectedIndex]);
					if(frameCounter%2 == 0 && gameStatus == 1){
						t = false;
					}
					break;
				}else if(frameCounter == 5){
					int tmpint = 0;
					if(gameStatus == 1){
						// A roll under enemyHitRate selects the type 1 damage formula.
						tmpint = calcDamage(Math.abs(rng.nextInt() % 100) < enemyHitRate? 1 : 0, TurnQueue.attack, enemy.defense);
						enemy.hp -= tmpint;
						drawMessage(g, messages[2] + tmpint + messages[3]);
						if(enemy.hp <= 0){
							endBattle(0);
						}
					}else if(selectedIndex == 0 || selectedIndex == 6 || selectedIndex == 10){
						tmpint = selectedIndex == 0? 45 : (selectedIndex == 6? 100 : 160);
						drawMessage(g, messages[13] + tmpint + messages[14]);
						TurnQueue.hp += tmpint;
						TurnQueue.hp = TurnQueue.hp > TurnQueue.maxHp ? TurnQueue.maxHp : TurnQueue.hp;
					}else{
						tmpint = 100;
						enemy.hp -= tmpint;
						drawMessage(g, messages[2] + tmpint + messages[3]);
						if(enemy.hp <= 0){
							endBattle(0);
						}
					}
					break;
				}else if(frameCounter < 10){
					drawMessage(g, enemy.name + messages[4]);
					break;
				}
				int tmpint = calcDamage(0, enemy.attack, TurnQueue.defense);
				drawMessage(g, tmpint + messages[3]);
				TurnQueue.hp -= tmpint;
				if(TurnQueue.hp <= 0){
					endBattle(1);
				}
				break;
			}
			case -1:
				drawMessage(g, enemy.name + messages[0]);
			break;
			case 4:
				game.drawSelectionList(g, selectedIndex, 1);
			break;
			case 10:
			case 41:
				game.drawSelectionList(g, selectedIndex, 0);
			break;
			case 11:
				drawMessage(g, messages[12]);
			break;
			case 20:{
				if(fightType == 0){ // the rewards, once: endBattle(0) sets 0
					// A roll under enemy.dropRate picks the item at enemy.dropIndex in
					// GameCanvas.itemList.
					boolean tmpboo = Math.abs(rng.nextInt() % 100) < enemy.dropRate;
					System.out.println("itemget: " + tmpboo);
					if(tmpboo){
						dropItem = (BattleActor)GameCanvas.itemList.elementAt(enemy.dropIndex);
					}
					TurnQueue.experience += enemy.exp;
					TurnQueue.gold += enemy.gold;
					// If addItem returns false, fightType -3 sends the next key to the status 41
					// screen for swapping an item.
					if(dropItem != null && !ChinesePaladinMIDlet.gameData.addItem(dropItem)){
						fightType = -3;
					}else{
						fightType = -1;
					}
				}
				drawMessage(g, messages[5] + enemy.exp + messages[6] + ", " + messages[5] + enemy.gold + messages[7] + (dropItem != null ? (", " + messages[5] + dropItem.name) : ""));
			}break;
			case 21:
				drawMessage(g, messages[8] + enemy.name + messages[9]);
				fightType = -1;
			break;
			case 22:
				drawMessage(g, messages[10]);
				fightType = -1;
				break;
			case 23:
				drawMessage(g, messages[11]);
				fightType = -1;
			break;
			case 42:
				drawMessage(g, messages[15] + "LV " + TurnQueue.level);
				fightType = -1;
			break;
		}
		// The clip shows one 52-pixel frame of playerImage; when t is false the image shifts 52
		// pixels left to show its second frame.
		g.clipRect(68, 40, 52, 52);
		g.drawImage(playerImage, 68 - (t?0:52), 40, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, 128, 128);
		game.drawOutlinedText(g, menuLabels[6], 0, 128, 255, 229, 141, 88, 36, 23, Graphics.BOTTOM | Graphics.LEFT, false);
		game.drawOutlinedText(g, menuLabels[7], 128, 128, 255, 229, 141, 88, 36, 23, Graphics.RIGHT | Graphics.BOTTOM, false);
		System.out.println("end of paint()");
	}

	// splits the text into lines of 10 characters and shows the first two
	private boolean drawMessage(Graphics g, String str){
		char[] tmpcs = str.toCharArray();
		// The line count is length / 10 rounded up, so 23 characters give lines of 10, 10 and 3,
		// of which two are drawn. str must be non-empty, since tmpss[0] is read below.
		int tmp1 = tmpcs.length / 10 + (tmpcs.length % 10 == 0 ? 0 : 1);
		String[] tmpss = new String[tmp1];

		for(int tmp2 = 0; tmp2 < tmpss.length; tmp2++){
			tmpss[tmp2] = "";
		}

		for(int lc = 0; lc < tmp1; lc++){
			for(int cc = 0; cc < 10; cc++){
				if(lc * 10 + cc == tmpcs.length){
					break;
				}
				tmpss[lc] += tmpcs[lc * 10 + cc];
			}
		}

		int tmp2 = 0;
		// In status 1 enemy-attack frames, frame 7 shifts the box 3 pixels right; frames 6 and 8
		// leave it in place.
		if(gameStatus == 1 && (frameCounter == 6 || frameCounter == 7 || frameCounter == 8)){
			tmp2 = frameCounter % 2 == 0 ? 0 : 3;
		}
		g.setColor(31, 65, 132);
		g.fillRect(0 + tmp2, 83, 128, 32);
		g.setColor(92, 112, 168);
		g.fillRect(1 + tmp2, 84, 126, 30);

		g.setColor(255, 255, 255);
		g.drawString(tmpss[0], 5, 85, Graphics.LEFT | Graphics.TOP);
		if(tmp1 > 1){
			g.drawString(tmpss[1], 6, 100, Graphics.LEFT | Graphics.TOP);
			return false;
		}
		return true;
	}

	/*儲存需指定 type
	0=遇見妖怪後順利戰鬥獲勝
	1=戰鬥失敗
	2=結束戰鬥逃離*/
	private void endBattle(int type){
		// Stopping the timer lets keyPressed accept the key that acknowledges the result.
		animThread = null;

		// For types 0 to 2 the status set here is overwritten below; any other type leaves it.
		if(gameStatus == -1){
			gameStatus = 0;
		}else if(gameStatus == 1){
			gameStatus = 0;
			repaint();
		}

		if(type == 0){
			gameStatus = 20;
			fightType = 0;
			repaint();
		}else if(type == 1){
			gameStatus = 21;
			repaint();
		}else if(type == 2){
			gameStatus = 22;
			repaint();
		}
	}

	/**
	 * Base damage is three quarters of t1 minus t2, reduced by a random 0 to 10 percent of itself.
	 */
	private int calcDamage(int type, int t1, int t2 /*防禦*/){
		int tmpint = 0;
		int tmpint2 = Math.abs(rng.nextInt() % 11);
		switch(type) {
			case 0: //normal attack
			{
				int tmpint3 = (t1 * 3)/ 4 - t2;
				// Example: t1 20 and t2 5 give 15 - 5 = 10; a roll of 3 removes 3 * 10 / 100 = 0,
				// leaving 10.
				tmpint = tmpint3 - tmpint2 * tmpint3 /100;
			break;}
			case 1:
			{
				int tmpint4 = Math.abs(rng.nextInt() % 4);
				int tmpint3 = (t1 * 3) / 4 - t2; 
				// Rolls 0 and 1 scale by 1.8, roll 2 by 1.5, roll 3 by 0.2; base 10 with roll 0
				// gives 18 before the random reduction.
				tmpint = tmpint3 * (tmpint4 < 2 ? 18 : ( tmpint4 == 2 ? 15 : 2)) / 10 - tmpint2 * tmpint3 / 100;
			break;}
			case 2:
			{
				int tmpint4 = Math.abs(rng.nextInt() % 4);
				int tmpint3 = (t1 * 3) / 4 - t2;
				// Scales by 0.8, 1.0 or 1.2 with the same 0 to 3 roll.
				tmpint = tmpint3 * (tmpint4 < 2 ? 8 : (tmpint4 == 2 ? 10 : 12)) / 10 - tmpint2 * tmpint3 / 100;
			break;}
		}

		// Negative results become 1, while a result of exactly 0 stays 0.
		if(tmpint < 0){
			tmpint = 1;
		}
		return tmpint;
	}

	// takes the skill's 真氣 when there is enough
	public boolean canUseSkill(int index){
		boolean result = false;
		// Skills 0, 6 and 10 cost 15, 38 and 50; skill 1 costs 18, skill 2 costs 22, and any other
		// skill costs 24.
		int cost = (index == 0 || index == 6 || index == 10) ? (index == 0? 15 : (index == 6? 38 : 50)) : (index == 1? 18 : (index == 2? 22 : 24));

		if(TurnQueue.mp >= cost){
			TurnQueue.mp -= cost;
			result = true;
		}
		return result;
	}
	
	private void applyItemEffect(BattleActor tdi){
		// Kinds 3 and 4 restore HP and 真氣, each capped at its maximum. Kind 5 has no effect but
		// still counts as used. Any other kind sets status 11, so the caller keeps the item.
		switch(tdi.kind){
			case 3:
				TurnQueue.hp += tdi.value;
				TurnQueue.hp = TurnQueue.hp < TurnQueue.maxHp ? TurnQueue.hp : TurnQueue.maxHp;
			break;
			case 4:
				TurnQueue.mp += tdi.value;
				TurnQueue.mp = TurnQueue.mp < TurnQueue.maxMp ? TurnQueue.mp : TurnQueue.maxMp;
			break;
			case 5:
			break;
			default:
				gameStatus = 11;	
		}
		lastMessage = tdi.description;
		repaint();
	}
}
