/*
 * Shows a full-screen splash that a background thread advances through stages 0 to 4 every half
 * second, repainting a different image each time. At stage 4 the thread stops and title music
 * starts, and the next key press opens the title menu or quits. The MessageHandler callbacks do
 * nothing, and deleteSaveData removes a record store named in a message.
 */
package com.dordetor.chinesepaladin;

import com.nokia.mid.ui.FullCanvas;
import com.dordetor.lib.net.client.Connection;
import com.dordetor.lib.net.client.MessageHandler;
import com.dordetor.lib.net.client.MailData;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * First screen.
 */
public class SplashCanvas extends FullCanvas implements Runnable, MessageHandler {
    protected ChinesePaladinMIDlet midlet;
    protected Connection engine;
    protected String loadingText="Loading....";
    protected int stage;
    protected int flag;
    protected Thread thread;
	protected String[] versions={"202"};
	private String startPrompt="請按任意鍵開始";
	private String menuTitle="遊戲選單";
    protected javax.microedition.lcdui.Image logoImage;

    /**
     * Leaves midlet unset and starts no thread, so stages never advance.
     */
    public SplashCanvas(){
        this.engine=null;
    }

    public SplashCanvas(ChinesePaladinMIDlet midlet, Connection engine, boolean start){
        this.midlet = midlet;
        this.engine = engine;

		try {
			this.logoImage=Image.createImage("/res/logo.png");
		} catch (IOException ioe) {
		}
		// With start false no thread runs and the canvas stays at stage 0.
		if (start){
			thread = new Thread(this);
			thread.start();
		}
    }

    /**
     * Releases the references held by the splash screen.
     */
   public void releaseResources(){
        this.logoImage=null;
		this.midlet=null;
		this.engine=null;
		this.versions=null;
   }

   /**
    * Advances the splash stages every half second, then plays the title music.
    */
   public void run() {
		// The loop runs only while the field still points at this thread; clearing or replacing
		// the field ends it after the current tick.
		Thread thread = Thread.currentThread();
		while (thread == this.thread) {
			try {
				Thread.sleep(500);
				stage++;
				repaint();
				if (stage == 4){
					// Cleared before the music plays so this is the last tick.
					this.thread=null;
					midlet.playSound("/res/01_title.ott",false);
				}
			}
			catch (Exception ex) {
			}
		}
   }

   public void keyPressed(int keyCode){
		// Keys are ignored until stage 4; any key except the right softkey opens mode 1 of the
		// menu with null mail data and stops the title music.
		if (stage==4){
			if (keyCode==FullCanvas.KEY_SOFTKEY2)
				ChinesePaladinMIDlet.quitApp();
			Display.getDisplay(midlet).setCurrent(midlet.mailCanvas=new MainMenu(midlet,this.menuTitle,null,1));
			midlet.currentSound.stop();	//首頁音樂
		}
   }

   /**
    * Receives raw data from the engine.
    *
    * @param data raw data
    * @return always false
    */
   public boolean onBytesReceived(byte[] data) {
		return false;
	}

	public void deleteSaveData(String mailSegment){
		MailData mailData=new MailData(mailSegment);
		// Deletes only when the segment starts with "99" then "0"; the third field is the store
		// name, and a failed delete is ignored.
		if ("99".equals(mailData.next())&&"0".equals(mailData.next())){
			try{
				RecordStore.deleteRecordStore(mailData.next());
			}
			catch (Exception ex){
			}
		}
	}



    public void onResponse(String Message) {
    }

    public void showError(String message) {
    }

   protected void paint(javax.microedition.lcdui.Graphics g) {
	System.out.println("gameStatus in paint of BaseSplashCanvas class: "+stage);
	try{
		// Stages 1 to 3 load their image on every repaint; any exception is swallowed by the outer
		// catch.
		if (this.stage==0){
			g.drawString(this.loadingText, getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.BOTTOM);
		}
		else if (this.stage==1)
		{
			g.setColor(0,0,0);
			g.fillRect(0,0,getWidth(),getHeight());
			g.drawImage(javax.microedition.lcdui.Image.createImage("/res/nokialogo.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
		}
		else if (this.stage==2){
			g.setColor(255,255,255);
			g.fillRect(0,0,getWidth(),getHeight());
			g.drawImage(javax.microedition.lcdui.Image.createImage("/res/dordetor2.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
		}
		else if (this.stage==3){
			g.setColor(255,255,255);
			g.fillRect(0,0,getWidth(),getHeight());
			g.drawImage(javax.microedition.lcdui.Image.createImage("/res/gamecool.png"), getWidth()/2, getHeight()/2, Graphics.HCENTER|Graphics.VCENTER);
		}
		else if (this.stage==4){
			// Stage 4 uses fixed coordinates for a 128-pixel area: the logo is drawn
			// bottom-anchored at y 128 and top-anchored at 0, then a black band from y 85 to 115
			// holds the prompt centered at x 64.
			g.drawImage(this.logoImage, 0, 128, Graphics.LEFT|Graphics.BOTTOM);
			g.drawImage(this.logoImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			g.setColor(0,0,0);
			g.fillRect(0, 85, 128, 30);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ));
			g.setColor(206,216,255);
			g.drawString(this.startPrompt, 64, 105, Graphics.BASELINE|Graphics.HCENTER);
		}
	}
	catch (Exception ex){
	}
   }
}
