/*
 * Serves several menus from one list, chosen by the mode field: mode 1 is the title menu, mode 2
 * picks a game item, mode 3 lists rows read from a MailData stream, and modes 10 to 12 are the
 * settings list and its two on/off choices. commandAction sends the select command to
 * onItemSelected with the current mode and selection, and handles back per mode. onItemSelected
 * rebuilds the rows in place and changes mode, so the row count and mode must always match.
 */
package com.dordetor.chinesepaladin;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.TurnQueue;
import com.dordetor.lib.net.client.MailData;

public class MainMenu extends List implements CommandListener{
	/**
	 * Used by index: 0 to 3 are title rows, 4 and 5 the default command labels, 6 and 7 the
	 * settings rows, 8 and 9 the two choices where index 0 means enabled, and 10 and 11 the
	 * command labels for mode 2.
	 */
	private String[] menuLabels = { "新的冒險", "舊的回憶", "遊戲設定", "遊戲說明","選擇","回去",
			"聲音設定","振動設定","開","關","送信","取消"};
	private final String noSaveText = "您沒有舊的回憶可以玩";
	private final String helpText = "仙劍Mobile測試版\n\n請隨時上仙劍WAP網站取得最新消息\n\n"+
	"操作說明\n角色往上:上(方向鍵)/２(數字鍵)\n"+"角色往下:下(方向鍵)/８(數字鍵)\n"+
	"角色往左:左(方向鍵)/４(數字鍵)\n"+"角色往右:右(方向鍵)/６(數字鍵)\n"+
	"對話/調查物品:５(數字鍵)\n";
	private final String noItemText = "不加道具";
	private ChinesePaladinMIDlet midlet;
	private int mode;
	private Command selectCommand;
	private Command backCommand;
	/**
	 * In mode 2 this is the number of game items, so the extra no-item row sits at index
	 * itemCount; in mode 3 it is the row count read from the stream.
	 */
	private int itemCount;
	/**
	 * Mode 3 only: one label per appended row, so a row index is also an index here.
	 */
	private Vector labels=new Vector();
	// pairs of (list index as string, attached item)
	private Vector details=new Vector();
	/**
	 * mailData is read only in mode 3; other modes may pass null, as the splash screen does with
	 * mode 1.
	 */
	public MainMenu(ChinesePaladinMIDlet midlet,String title,MailData mailData , int mode){
		super(title, List.IMPLICIT);


		this.midlet=midlet;
		this.mode=mode;
		selectCommand= new Command(menuLabels[4],Command.OK,1);
		backCommand= new Command(menuLabels[5],Command.EXIT,1);
		switch(this.mode){
			case 1:
				append(this.menuLabels[0],null);
				append(this.menuLabels[1],null);
				append(this.menuLabels[2],null);
				append(this.menuLabels[3],null);
				break;
			case 2:
				this.itemCount=ChinesePaladinMIDlet.gameData.items.size();
				for (int i=0;i<this.itemCount;i++)
					append(((BattleActor)ChinesePaladinMIDlet.gameData.items.elementAt(i)).name,null);

				append(this.noItemText,null);
				// Preselects the trailing no-item row; with 3 items that is index 3.
				this.setSelectedIndex(this.itemCount,true);
				selectCommand= new Command(this.menuLabels[10],Command.OK,1);
				backCommand= new Command(this.menuLabels[11],Command.EXIT,1);
				break;
			case 3:
				// Stream order per row: label, two fields joined by a space as the row text, then
				// a flag; only a "0" flag is followed by seven fields that build a BattleActor.
				// The reads must keep this exact order.
				this.itemCount=Integer.parseInt(mailData.next());
				for (int i=0;i<this.itemCount;i++){
					labels.addElement(mailData.next());
					append(mailData.next()+" "+mailData.next(),null);
					if ("0".equals(mailData.next())){
						// labels.size()-1 is the row just appended, because labels and rows grow
						// together.
						details.addElement(String.valueOf(this.labels.size()-1));
						BattleActor ba=new BattleActor(Integer.parseInt(mailData.next()),mailData.next(),Integer.parseInt(mailData.next()),Integer.parseInt(mailData.next()),Integer.parseInt(mailData.next()),Integer.parseInt(mailData.next()),mailData.next());
						details.addElement(ba);
					}
				}
				break;
		}
		// Commands are added after the switch so mode 2's replacement commands are the ones
		// registered.
		addCommand(selectCommand);
		addCommand(backCommand);
		this.setCommandListener(this);
	}
	public void commandAction(Command command, Displayable displayable){
		if (command==selectCommand)
			onItemSelected(mode,getSelectedIndex());
		else
			switch(this.mode){
				case 10:
					// Deleting index 1 before 0 keeps index 0 valid for the second delete.
					delete(1);
					delete(0);
					append(this.menuLabels[0],null);
					append(this.menuLabels[1],null);
					append(this.menuLabels[2],null);
					append(this.menuLabels[3],null);
					this.mode=1;
					break;
				case 11:
					// Back from an on/off choice rebuilds the settings list by reusing the title
					// menu's settings entry.
					onItemSelected(1,2);
					break;
				case 12:
					onItemSelected(1,2);
					break;
				case 2:
				case 3:
					midlet.returnToStory();
					break;
			}

	}
	/**
	 * The mode argument can differ from the mode field; the back path passes 1 and 2 while the
	 * field is still 11 or 12.
	 */
	private void onItemSelected(int mode, int index){
		String[] temp;
		switch(mode){
			case 1:
				switch(index){
					case 0: midlet.showForm(0);
						 break;
					// A four-field "reg" record (name, gender, account id, password) goes straight
					// to the story and skips the full save.
					case 1: temp=midlet.loadRecordStore("reg",4);
							if (temp!=null){
								TurnQueue.playerName=temp[0];
								ChinesePaladinMIDlet.gameData.gender=Integer.parseInt(temp[1]);
								TurnQueue.accountId=Integer.parseInt(temp[2]);
								ChinesePaladinMIDlet.gameData.password=Integer.parseInt(temp[3]);
								midlet.showStory();
								break;
							}
							// Full save layout: fields 0 to 16 are player stats, 17 and 18 the
							// field position, then items in groups of seven from 19; with 33
							// fields, (33-19)/7 gives 2 items. Fields 2 and 3 are in the opposite
							// order to the reg record.
							temp=midlet.loadRecordStore("char",6*17);
							if (temp==null){
								Display.getDisplay(midlet).setCurrent(new InfoForm(midlet,this.menuLabels[6],noSaveText,0));
								break;
							}
							TurnQueue.playerName=temp[0];
							ChinesePaladinMIDlet.gameData.gender=Integer.parseInt(temp[1]);
							ChinesePaladinMIDlet.gameData.password=Integer.parseInt(temp[2]);
							TurnQueue.accountId=Integer.parseInt(temp[3]);
							TurnQueue.level=Integer.parseInt(temp[4]);
							TurnQueue.experience=Integer.parseInt(temp[5]);
							TurnQueue.hp=Short.parseShort(temp[6]);
							TurnQueue.mp=Short.parseShort(temp[7]);
							TurnQueue.baseAttack=Short.parseShort(temp[8]);
							TurnQueue.baseDefense=Short.parseShort(temp[9]);
							TurnQueue.gold=Integer.parseInt(temp[10]);
							// A stored 0 means the player is in town.
							TurnQueue.inTown=(Integer.parseInt(temp[11])==0);
							TurnQueue.mapCount=Integer.parseInt(temp[12]);
							TurnQueue.currentMap=Integer.parseInt(temp[13]);
							TurnQueue.skillCount=Integer.parseInt(temp[14]);
							TurnQueue.maxHp=Short.parseShort(temp[15]);
							TurnQueue.maxMp=Short.parseShort(temp[16]);
							for (int i=0;i<(temp.length-19)/7;i++)
								ChinesePaladinMIDlet.gameData.addItem(new BattleActor(Integer.parseInt(temp[19+i*7]),temp[19+i*7+1],Integer.parseInt(temp[19+i*7+2]),Integer.parseInt(temp[19+i*7+3]),Integer.parseInt(temp[19+i*7+4]),Integer.parseInt(temp[19+i*7+5]),temp[19+i*7+6]));
							if (TurnQueue.inTown){
								temp=null;
								midlet.showStory();
								break;
							}
							midlet.showFieldCanvas(10000,Integer.parseInt(temp[17]),Integer.parseInt(temp[18]));

							temp=null;
							break;
					// From the title menu there are four rows, so rows 3 and 2 go first; coming
					// back from mode 11 or 12 only two rows exist.
					case 2: if (this.mode==1){
								this.delete(3);
								this.delete(2);
							}
							this.mode=10;
							delete(1);
							delete(0);
							append(this.menuLabels[6],null);
							append(this.menuLabels[7],null);
							break;
					case 3:
							Display.getDisplay(midlet).setCurrent(new InfoForm(midlet,menuLabels[3],this.helpText,0));
							break;
				}
				break;
			// The last row means no item and forwards a placeholder BattleActor with id -10.
			case 2: if (getSelectedIndex()!=this.itemCount){
						midlet.forwardToForm((BattleActor)ChinesePaladinMIDlet.gameData.items.elementAt(getSelectedIndex()));
					}
					else
						midlet.forwardToForm(new BattleActor(-10,"",0,0,0,0,""));
					break;
			case 3:
					// Builds the message from the row's label plus the name of every attached item
					// whose stored index equals the selected row, scanning details in pairs.
					String tmpStr=(String)this.labels.elementAt(this.getSelectedIndex());
					int tmpInt=0;
					for (int i=0;i<this.details.size()/2;i++){
						if (Integer.parseInt((String)details.elementAt(i*2))==this.getSelectedIndex())
							tmpStr+=("\n"+((BattleActor)details.elementAt(i*2+1)).name);
					}
					midlet.showMessage(tmpStr);
					break;
			// Row 0 opens the sound choice and row 1 the vibration choice; the current setting is
			// preselected, 0 when enabled.
			case 10:this.mode=(this.getSelectedIndex()==0)?11:12;
					this.delete(1);
					this.delete(0);
					append(this.menuLabels[8],null);
					append(this.menuLabels[9],null);
					if (this.mode==11)
						this.setSelectedIndex((midlet.soundEnabled)?0:1,true);
					else
						this.setSelectedIndex((midlet.vibrationEnabled)?0:1,true);
					break;
			// After saving the choice, the settings list is rebuilt; since the field mode is 11 or
			// 12 here, only two rows are deleted.
			case 11:midlet.soundEnabled=(this.getSelectedIndex()==0)?true:false;
					onItemSelected(1,2);
					break;
			case 12:midlet.vibrationEnabled=(this.getSelectedIndex()==0)?true:false;
					onItemSelected(1,2);
					break;
		}
	}
}
