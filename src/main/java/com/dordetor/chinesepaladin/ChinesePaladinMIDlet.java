/*
 * Runs the game as a MIDlet that owns every screen and switches the Display between them. The
 * constructor builds the shared server Connection and the static tables, then shows the splash
 * screen at once. Each show method drops references to the other screens before it builds and
 * shows a new one, so only the screens still needed stay reachable. The class also saves and loads
 * string arrays as a single record of UTF strings in RMS, plays sounds through the Nokia Sound
 * API, and provides drawing helpers for outlined text, the title logo and a paged list menu that
 * reads gameData and the name tables.
 */
package com.dordetor.chinesepaladin;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.dordetor.lib.net.client.Connection;
import com.dordetor.lib.net.client.MailData;
import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.Role;
import com.dordetor.chinesepaladin.battle.TurnQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ChinesePaladinMIDlet extends MIDlet {
	/**
	 * Set by the constructor and cleared by quitApp, so quitApp only works while a constructed
	 * instance is held here.
	 */
	private static ChinesePaladinMIDlet instance;

    protected final Connection serverLink;
    /**
     * Static and replaced on each construction; drawSelectionList reads its items, skillCount and
     * mapCount to decide how many rows exist.
     */
    public static TurnQueue gameData;
    /**
     * Indexed by skill slot in drawSelectionList, so any skillCount or selection above 11 would
     * run past these 12 entries.
     */
    public static String[] skillNames;
    /**
     * Indexed by map slot in the map list, whose pager can address four pages of six rows, while
     * this table holds 20 names.
     */
    public static String[] mapNames;
    public static int battleRed;
    public static int battleGreen;
    public static int battleBlue;

    protected SplashCanvas mainMenuCanvas = null;
    protected StoryCanvas storyCanvas = null;
    protected MapLoadScreen fieldCanvas = null;
    protected AccountForm formCanvas = null;
    protected MainMenu mailCanvas = null;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public Sound currentSound;
    
    /**
     * Used as the title of every InfoForm built by showMessage.
     */
    private String mailTitle;
    
    public ChinesePaladinMIDlet() {
    	mailTitle = "郵件內容";
    	soundEnabled = true;
    	vibrationEnabled = true;
    	gameData = new TurnQueue();
    	// A Server-URL attribute in the application descriptor overrides the built-in address;
    	// getAppProperty gives null when the attribute is absent.
    	String serverUrl = getAppProperty("Server-URL");
    	serverLink = new Connection(serverUrl != null ? serverUrl : "http://www.mobile-rpg.example/nokia/java/PalMobile/servlet/Controller");
    	skillNames = (new String[] {
      			    "氣療術", "斷月波", "金蟬脫殼", "穿雲裂石", "風雪冰天", "烈焰狂龍", "元靈歸心術", "裂地擊", "萬象天雷", "風捲殘雲", "元靈歸心術", "真炎斬"
    	    		});
    	mapNames = (new String[] {
      			    "杭州城", "杭州城郊", "藥山", "黑水潭", "陰風寨", "紫樹林", "白河谷", "琉璃洞", "天目山", "魔教神壇", "map10", "map11", "map12", "map13", "map14", 
      			    "map15", "map16", "map17", "map18", "map19"
    	    		});
    	// Assigned before the splash screen is built, so quitApp can already be called from it.
    	instance = this;
    	
    	// The first screen is shown from the constructor, which is why startApp has nothing to do.
    	mainMenuCanvas = new SplashCanvas(this, serverLink, true);
    	 Display.getDisplay(this).setCurrent(mainMenuCanvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

	 /**
	  * Follows the MIDP shutdown order: destroyApp first, then notifyDestroyed to tell the
	  * platform the MIDlet has finished.
	  */
	 public static void quitApp()
	 {
		 System.out.println("quitApp()");
		 instance.destroyApp(true);
	 	instance.notifyDestroyed();
	 	instance = null;
	 }
	 
	 public void showStory()
	 {
	        System.out.println("rqGameCanvas() in XianJianMIDlet class");
	       
	        // The splash screen's resources are released here, and showTitle builds a fresh one
	        // because this reference becomes null.
	        if(mainMenuCanvas!=null)
	        {
				mainMenuCanvas.releaseResources();
				mainMenuCanvas=null;
			}
			
			// Clearing every screen reference lets the old screens be garbage collected before the
			// story screen is allocated.
			formCanvas=null;
			fieldCanvas=null;
			storyCanvas=null;
	        mailCanvas=null;

			String[] myNewsMsg = 
			{
				"  ↑ 杭州客棧    →地圖傳送點     ← 北門      → 西門",
				"  ↑ 杭州客棧    →地圖傳送點     ← 北門      → 西門",
				"盛尊武：「最近杭州城外盜賊出沒頻繁，藥舖的陳大媽昨天出城採藥，到現在還沒回來，令人擔心！你去找陳老爹，看有什麼可以幫忙的吧。」" ,
				"盛尊武：「出城前先去客棧找管理員登記，不然會出不去喔！」",
				"少女：「這是通往藥山的道路，最近沿路常有盜匪出沒傷人，因此已沒什麼人敢上山採藥。往前走就會開始連線下載資料，若無法下載，請先確定是否有足夠餘額喔。」\t",
				"守門人：「最近治安不佳，暫時管制出入城，敬請見諒。」",
				"陳老爹：「現在外面那麼亂，我都不敢出門了！」",
				"陳老爹：「從北門可以到藥山，路上你要多加小心。」",
				"小二：「歡迎光臨杭州大客棧，這裡提供多樣化的服務……    新舊帳號註冊、登錄請到右側，交易物品、收發郵件、儲存物品請到左側，住宿、休息請找我身後的服務人員。謝謝！」",
				"小強：「在冒險途中，除了寶箱以外，某些角落也可能藏有道具，所以要多多觀察喔。」",
				"少女：「往右一直走，看到門口有燈籠高掛的，就是客棧了。」",
				"少女：「客棧裡提供各種便利的服務，如果你是第一次玩，更要先去客棧做註冊登錄的手續，這樣才能出城冒險。」",
				"路人：「戰鬥是升級的不二法門，經由不斷的戰鬥、升級才能提升本身的能力！每場戰鬥結束後都會恢復部分體力與真氣，善加利用可以讓你更輕鬆應戰。」",
				"路人：「商店裡販賣著一些能幫助你順利冒險的物品，每次出發前記得先去補給。」"
			};
			storyCanvas=new StoryCanvas(this,serverLink,myNewsMsg);
			Display.getDisplay(this).setCurrent(storyCanvas);
	 }

	 /**
	  * The origin code and the x, y position are passed unchanged to MapLoadScreen.
	  */
	 public void showFieldCanvas(int fromWhere,int x,int y)
	 {
		 System.out.println("rqFieldCanvas from where: "+fromWhere);
		 
		 storyCanvas=null;
	 	 fieldCanvas=null;
			fieldCanvas=new MapLoadScreen(this,serverLink,fromWhere,x,y);
	        
		Display.getDisplay(this).setCurrent(fieldCanvas);
	 }
 	
 	public void updateFieldCanvas()
 	{
 		((GameCanvas)fieldCanvas).replayEvent();
	        fieldCanvas.reloadMap();
  	}

 	public void resumeFieldCanvas()
 	{
		// Falls back to the story screen when no field screen is held.
		Display.getDisplay(this).setCurrent(fieldCanvas != null ? fieldCanvas : storyCanvas);
 	}
 	 	
	 public void showTitle()
	 {
		 formCanvas=null;
		 fieldCanvas=null;
		 storyCanvas = null;
		 // An existing splash screen is reused; it is only rebuilt after showStory has released
		 // it.
		 if(mainMenuCanvas==null)
		 mainMenuCanvas=new SplashCanvas(this,serverLink, true);
		 Display.getDisplay(this).setCurrent(mainMenuCanvas);
	 }

		public void showMessage(String msg)
		{
			Display.getDisplay(this).setCurrent(new InfoForm(this, mailTitle, msg, 2));   
		}


	   	public void showMail(boolean bReply, MailData mailData)
	   	{
	   		// A reply builds a new mail overview in mode 3. Otherwise the mail screen held from an
	   		// earlier call is shown again, and showStory and returnToStory clear that reference.
	   		if(bReply)
	   		{
    			mailCanvas=new MainMenu(this,"郵件總覽",mailData,3);
   	 
   		   Display.getDisplay(this).setCurrent(mailCanvas);
	                	
   		}else
   		{
   			Display.getDisplay(this).setCurrent(mailCanvas);
   		}
	   }
		
	    
	    
	 public void showForm(int cookie)
	 {
	    	String[] myString=new String[0];    	 
	        // The cookie picks a label table: two button labels, a title, a prompt, an error
	        // title, an error text, then field labels. For example, cookie 1 gives the new-account
	        // form. An unknown cookie passes an empty array, and the cookie itself is passed on to
	        // AccountForm.
	        switch(cookie)
	        {
	            case 0:
	            	myString=  new String[] {"確定送出","回去","角色創造","請在此創造您的角色","性別輸入錯誤","請重新輸入性別內容","\n匿稱:","\n性別:1.男2.女" };
	            	break;
	            case 1:        
	            	myString=  new String[] {"確定送出","回去","註冊新帳號","請輸入正確資料","註冊失敗","請檢查輸入內容或稍後註冊","\n註冊碼:","\n輸入6位數密碼","\n再次輸入密碼"};
	            	break;
	            case 2:        
	                myString=  new String[] {"確定送出","回去","註冊舊帳號","請輸入正確資料","註冊失敗","請檢查輸入內容或稍後註冊","\n遊戲帳號:","\n輸入6位數密碼","\n如有角色在伺服器上：1.刪除之前的角色\n2.下載之前的角色到手機中"};
	            	break;  
	            case 3:        
	                myString=  new String[] {"下一步","回去","寫信","一起來寫信吧","錯誤訊息","寄件失敗，請再試一次，或請稍後使用本項功能","收件者","郵件內容","請再下一步選擇道具"};
	            	break;  
	            case 4:        
	                myString=  new String[] {"下一步","回去","道具交易","請輸入內容","錯誤訊息","寄件失敗，請再試一次，或請稍後使用本項功能","收件者","郵件內容","請再下一步選擇交易的道具"};
	            	break;  
	           case 5:        
	            	myString=  new String[] {"確定送出","回去","延長帳號","請輸入正確資料","註冊失敗","請檢查輸入內容或稍後註冊","\n註冊碼:","\n遊戲帳號:","\n輸入原6位數密碼"};
	            	break;  
	        }
	                      
	        formCanvas=new AccountForm(this,serverLink, myString,cookie);
		    
		Display.getDisplay(this).setCurrent(formCanvas);
	 }



		public void showErrorAlert(String title, String msg)
		{
	        Alert alert = new Alert( title );
	        alert.setType( AlertType.ERROR );
	        alert.setString( msg );
	        // The timeout is in milliseconds; when it expires, MIDP returns to the screen that was
	        // current before the alert.
	        alert.setTimeout( 1500 );
	        
			Display.getDisplay(this).setCurrent(alert);  
		}


		public void forwardToForm(BattleActor forward)
		{	   		
			// Needs a form built by showForm, because showTitle, showStory and returnToStory null
			// this reference.
			formCanvas.sendRecord(forward);
		}
		
		public void returnToStory()
		{
			formCanvas=null;
			mailCanvas=null;
			// Needs showStory to have run, because showFieldCanvas and showTitle clear
			// storyCanvas.
			storyCanvas.showFormMessage();
			Display.getDisplay(this).setCurrent(storyCanvas);   
		}


	public void showBattle(Role attactor ,int effect , Image mapScreen, Random ran,boolean canRun) {
			// No reference to the battle screen is kept; the battle must hand control back through
			// another show method.
			Display.getDisplay(this).setCurrent(new BattleCanvas(this, attactor, effect, mapScreen, ran,canRun));   
	}


/**
 * Writes the strings one after another with writeUTF into a single record. Record 1 is overwritten
 * when the store holds exactly one record; otherwise a new record is added. An empty array leaves
 * store0 null, so the length access fails and the caller gets the RuntimeException.
 */
protected void saveRecordStore(String strStoreName,String[] strBodyArray)
{
	RecordStore rs_data=null; 
	byte[] store0 = null;
	Exception failure = null;

	final boolean createIfNecessary = true; // create the Record Store if it does not exist 
	
	try
	{
		 rs_data = RecordStore.openRecordStore(strStoreName, createIfNecessary);				 	

		 try
		 {
			 ByteArrayOutputStream  baos =new ByteArrayOutputStream();;  
			 DataOutputStream dos = new DataOutputStream( baos );
			 
			 try
			 {
				 // writeUTF puts a two-byte length before each string, and loadRecordStore relies
				 // on that length to split the record back into strings.
				 for(int i=0;i<strBodyArray.length;i++)
					 dos.writeUTF(strBodyArray[i]);
			 }
			 catch(OutOfMemoryError e)
			 {
				 e.printStackTrace();
			 }
			 if (baos.size()!=0)
			    store0 = baos.toByteArray();
			 
			 baos.close();
			 dos.close();

		 }catch (Exception e){};
		 
		 // the store keeps everything in a single record
		 if(rs_data.getNumRecords()!=1)			 
			 rs_data.addRecord(store0,0,store0.length);
		 else 
			 rs_data.setRecord(1,store0,0,store0.length);
	}
	catch (Exception e)
	{
		// The failure is kept, not thrown at once, so the store is still closed before the error
		// reaches the caller.
		failure = e;
	}
	try
	{
		if (rs_data != null)
			rs_data.closeRecordStore();  
	}
	catch (RecordStoreException e)
    {
		System.out.println("clode error");
    }
	System.out.println("finsih saveRMS()");
	if (failure != null) // the caller tells the player that the save failed
		throw new RuntimeException(failure.toString());

}


/**
 * Reads up to size strings from record 1. A missing store makes openRecordStore throw, so the
 * method ends in the catch block and returns null.
 */
protected String[] loadRecordStore(String strStoreName,int size)
{
	String[] tmp=new String[size];
	RecordStore rs_data = null;
		
	try
	{	
		String recordStoreName = strStoreName;

		rs_data = RecordStore.openRecordStore(recordStoreName,false);
	
		if( rs_data == null )
		{
			return null;
		}	
		
		ByteArrayInputStream bais = new ByteArrayInputStream( rs_data.getRecord(1) );
		DataInputStream dis = new DataInputStream(bais);
		// index of the last string read before the end of the record
		int i = 0;
		try 
		{			
			for(int j=0;j<tmp.length;j++)
			{
				tmp[j]=dis.readUTF();
				i=j;
			}
		}catch(EOFException e)
		{
	    	String[] cp=new String[i+1];
	    	System.arraycopy(tmp,0,cp,0,i+1);
	    	tmp=null;
	    	bais.close();
	    	dis.close();
	    	rs_data.closeRecordStore();

	    	tmp=null;

		    return cp;
		}
		bais.close();
		dis.close();	
		rs_data.closeRecordStore();
	
		return tmp;
	}
	catch (Exception e)
	{
			e.printStackTrace();
			try
			{
				rs_data.closeRecordStore();
			}
			catch (Exception e2)
			{
			}
	}

	return null;
}
	/**
	 * Stops any sound already playing, copies the resource into memory in 64-byte chunks and wraps
	 * it in a new Sound. After an IOException it returns without playing, and currentSound still
	 * holds the stopped previous sound.
	 */
	public	void playSound(String strSoundWavFileName,boolean bLoop)
	{	
		if(!soundEnabled)
			return;
		if(currentSound!=null)
			currentSound.stop();
		byte[] soundBuffer = null; // A buffer for the data read from the jar
        ByteArrayOutputStream oArrByteStream = null; // A Streams to save the data
	    InputStream iInputStream = null;
			try
			{
			    iInputStream = this.getClass().getResourceAsStream(strSoundWavFileName);
			    oArrByteStream = new  ByteArrayOutputStream();
			    soundBuffer = new byte[64];	
				int numberread = -1;
		        while ( (numberread = iInputStream.read(soundBuffer) ) != -1)
		        {
		        	oArrByteStream.write(soundBuffer, 0 , numberread);
		        }
		        soundBuffer = oArrByteStream.toByteArray();
		        iInputStream.close();
			    oArrByteStream.close();   
			    currentSound = new Sound( soundBuffer, 1 );
			    soundBuffer = null;
		        oArrByteStream = null;
		        iInputStream = null;

			}catch(IOException e)
			{
				return;
			}

		    // 0 repeats the sound endlessly, 1 plays it once
		    currentSound.play(bLoop ? 0 : 1);
	}
	
	
/**
 * The outline is drawn first at the four one-pixel offsets, then the fill is drawn on top so only
 * the rim shows; highLight replaces the fill colour with white.
 */
public void drawOutlinedText(Graphics g, String string, int x, int y, int colR, int colG, int colB, int outR, int outG, int outB, int anchor, boolean highLight)
{
	g.setColor(outR, outG, outB);			
	g.drawString(string, x - 1, y, anchor);
	g.drawString(string, x + 1, y, anchor);
	g.drawString(string, x, y - 1, anchor);
	g.drawString(string, x, y + 1, anchor);
	
	if ( highLight )
	{
		g.setColor(255, 255, 255);
	}
	else
		g.setColor(colR, colG, colB);			
	g.drawString(string, x, y, anchor);
}

/**
 * Fills three nested octagons, largest first, so each smaller one sits inside the last, then
 * places the four labels at top, right, bottom and left around them.
 */
public void drawTitleLogo(Graphics g, DirectGraphics dg, String str1, String str2, String str3, String str4, boolean highLight1, boolean highLight2, boolean highLight3, boolean highLight4) {
	
	int[] dX = {58,71,82,82,71,58,47,47};
	int[] dY = {79,79,90,103,114,114,103,90};

	int[] dX2 = {59,70,79,79,70,59,50,50};
	int[] dY2 = {82,82,91,102,111,111,102,91};
	int[] dX3 = {59,70,77,77,70,59,52,52};
	int[] dY3 = {84,84,91,102,109,109,102,91};

	dg.fillPolygon(dX, 0, dY, 0, 8, 0xff002472);
	dg.fillPolygon(dX2, 0, dY2, 0, 8, 0xff071d40);
	dg.fillPolygon(dX3, 0, dY3, 0, 8, 0xff3e5996);
	
	drawOutlinedText(g, str1, 52, 74, 255, 229, 141, 88, 36, 23, Graphics.TOP | Graphics.LEFT, highLight1);
	drawOutlinedText(g, str2, 67, 90, 255, 229, 141, 88, 36, 23, Graphics.TOP | Graphics.LEFT, highLight2);
	drawOutlinedText(g, str3, 52, 107, 255, 229, 141, 88, 36, 23, Graphics.TOP | Graphics.LEFT, highLight3);
	drawOutlinedText(g, str4, 38, 90, 255, 229, 141, 88, 36, 23, Graphics.TOP | Graphics.LEFT, highLight4);

}

	// Draws the right-hand list menu in pages of six entries
	protected void drawSelectionList(Graphics g, int selected, int listMode) {
		// The panel spans x 28 to 100; rows start at y 5, 15 pixels apart, and the line at y 100
		// separates the list from the description drawn at y 110.
		int submenu=0;

		g.setColor(7,29,72);
		g.fillRect( 28, 0, 72, 128 );
  
		g.setColor(0x5C, 0x71, 0xA8 );
		g.drawRect( 29, 1, 69, 125);	
		g.drawLine( 29, 100, 97, 100 );
			
    	if(listMode==0)// queue entries with description
    	{	
    		int start=0;
    		// Two pages: a selection from 0 to 5 shows rows 0 to 5, and anything above 5 shows
    		// rows 6 to 11.
    		submenu=(selected>5)?1:0;
    		start=submenu*6;
			
	    		for(int i=start;i<gameData.items.size() && i<(start+6);i++)
	    		{ 		
	    			g.drawString(((BattleActor)gameData.items.elementAt(i)).name,34,5+((i-start)*15),Graphics.TOP|Graphics.LEFT);
		        }
	    		// Returns before any lookup by index, so an empty queue draws no highlight or
	    		// description.
	    		if(gameData.items.size()==0)
	    			return;
	    		else
	    			{
		    			g.setColor(255,255,255);
		    	        // The selected entry is drawn again in white over its normal row, and its
		    	        // description goes below the divider.
		    	        g.drawString(((BattleActor)gameData.items.elementAt(selected)).name,34,5+((selected-start)*15),Graphics.TOP|Graphics.LEFT);
		    	        g.drawString(((BattleActor)gameData.items.elementAt(selected)).description,34,110,Graphics.TOP|Graphics.LEFT);
	    			}	    	
    	}else if(listMode==1)// skill list
    	{		
    		// With no skills, the method returns before skillNames is indexed by the selection.
    		if(gameData.skillCount==0)
    			return;
    		int start=0;
    		submenu=(selected>5)?1:0;
    		start=submenu*6;
   					
    			for(int i=start;i<gameData.skillCount && i<(start+6);i++)
    			{   	
    				g.drawString(skillNames[i],34,5+((i-start)*15),Graphics.TOP|Graphics.LEFT);
    			}
    	    	
    			g.setColor(255,255,255 );    			    			
    	       	g.drawString(skillNames[selected],34,5+((selected-start)*15),Graphics.TOP|Graphics.LEFT);
	        	
		}
    	else if(listMode==2)// map list
    	{		
    		int start=0;
    		// Four pages of six: for example, a selection of 8 gives page 1, so rows 6 to 11 are
    		// listed and the highlight falls on row 2, at y = 5 + 2 * 15 = 35.
    		submenu=(selected<6)?0:((selected<12)?1:((selected<18)?2:3));
    		start=submenu*6;
    		
   					
    			for(int i=start;i<gameData.mapCount && i<(start+6);i++)
    			{   	    		
    				g.drawString(mapNames[i],34,5+((i-start)*15),Graphics.TOP|Graphics.LEFT);
    			}
    	    	
    			// Unlike the queue list, this highlight is drawn even when mapCount is zero.
    			g.setColor(255,255,255 );    			    			
    	       	g.drawString(mapNames[selected],34,5+((selected-start)*15),Graphics.TOP|Graphics.LEFT);
	        	
		}
    	
    }

}
