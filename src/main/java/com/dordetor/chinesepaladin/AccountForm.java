/*
 * Builds a form for one of six account flows chosen by mode: new player setup (0), registration
 * (1), account binding (2), item mail screens (3, 4) and a lookup (5). On OK it either checks
 * input locally and changes screens, or sends a tokenised request through the shared Connection.
 * For network requests it starts itself as a one-second watchdog thread. onResponse or showError
 * clears worker, which ends that thread's loop, while the watchdog shows a timeout screen after 20
 * ticks. Server replies are dispatched by their first token and written into the static TurnQueue
 * fields and the MIDlet's gameData.
 */
package com.dordetor.chinesepaladin;

import com.dordetor.lib.net.client.Connection;
import com.dordetor.lib.net.client.MessageHandler;
import com.dordetor.lib.net.client.RequestBuilder;
import com.dordetor.lib.net.client.MailData;
import com.dordetor.chinesepaladin.battle.BattleActor;
import com.dordetor.chinesepaladin.battle.TurnQueue;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AccountForm extends Form
  implements CommandListener, MessageHandler, Runnable
{
  /**
   * Label array indexed by position: 0 and 1 label the commands, 2 is the form title, 3 a leading
   * text item, 4 and 5 the showErrorAlert arguments for rejected input, and 6 to 8 the field
   * labels.
   */
  private String[] texts;
  private String errorTitle = "\u932f\u8aa4\u8a0a\u606f";
  private String timeoutMessage = "\u4f5c\u696d\u903e\u6642\uff0c\u8acb\u518d\u8a66\u4e00\u6b21";
  private String failMessage = "\u9023\u7dda\u5931\u6557\uff0c\u8acb\u518d\u8a66\u4e00\u6b21";
  private final Connection connection;
  private Command okCommand;
  private Command backCommand;
  private TextField nameField;
  private TextField passField;
  private TextField confirmField;
  private ChinesePaladinMIDlet midlet;
  /**
   * Chooses which fields are built in the constructor and how both commands behave; values outside
   * 0 to 5 get an empty form and commands that do nothing.
   */
  private int mode;
  /**
   * Set once a request is sent; modes 1 and 2 refuse a second submit while it is true. It is
   * cleared by errors, timeouts, failed replies and most back actions.
   */
  private boolean busy = false;
  /**
   * The thread allowed to keep running the watchdog loop; replacing it or setting it to null makes
   * any older loop exit at its next check.
   */
  protected Thread worker;
  /**
   * Seconds counted by the watchdog since the last reset; the timeout fires when it reaches 20.
   */
  protected byte elapsed;
  /**
   * Item sent by sendRecord, kept so a successful 502 reply can remove that same object from the
   * item list.
   */
  private BattleActor attached;

  public AccountForm(ChinesePaladinMIDlet midlet, Connection connection, String[] texts, int mode)
  {
    super(texts[2]);
    this.midlet = midlet;
    this.connection = connection;
    this.texts = texts;
    this.mode = mode;
    setCommandListener(this);
    // Command type 4 is Command.OK and type 2 is Command.BACK; both use priority 1.
    this.okCommand = new Command(texts[0], 4, 1);
    this.backCommand = new Command(texts[1], 2, 1);
    addCommand(this.okCommand);
    addCommand(this.backCommand);
    append(texts[3]);
    switch (mode)
    {
    case 0:
      this.nameField = new TextField(texts[6], "Nokia", 16, 0);
      // Numeric field of length 1, so the OK handler only has to reject the digits above 2.
      this.passField = new TextField(texts[7], "2", 1, 2);
      append(this.nameField);
      append(this.passField);
      break;
    case 1:
      this.nameField = new TextField(texts[6], "TW3YRJ7638", 10, 0);
      this.passField = new TextField(texts[7], "222333", 6, 2);
      this.confirmField = new TextField(texts[8], "222333", 6, 2);
      append(this.nameField);
      append(this.passField);
      append(this.confirmField);
      break;
    case 2:
      this.nameField = new TextField(texts[6], "12345678", 8, 2);
      this.passField = new TextField(texts[7], "123456", 6, 2);
      this.confirmField = new TextField(texts[8], "123456", 6, 2);
      append(this.nameField);
      append(this.passField);
      append(this.confirmField);
      break;
    case 3:
    case 4:
      this.nameField = new TextField(texts[6], "12345678", 8, 2);
      this.passField = new TextField(texts[7], "Hello, this is nokia test", 40, 0);
      append(this.nameField);
      append(this.passField);
      append(texts[8]);
      break;
    case 5:
      this.nameField = new TextField(texts[6], "", 10, 0);
      append(this.nameField);
      // Password and confirm fields are added only while no account id is stored. Otherwise
      // passField stays null, which sendRecord handles through its catch.
      if (TurnQueue.accountId == 0)
      {
        this.passField = new TextField(texts[6], "", 8, 2);
        this.confirmField = new TextField(texts[8], "123456", 6, 2);
        append(this.passField);
        append(this.confirmField);
      }
      break;
    default:
      break;
    }
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command == this.okCommand)
      switch (this.mode)
      {
      case 1:
      {
        // Registration is accepted only when both entries match, are nonempty and are exactly 6
        // characters long, and no request is pending. For example, "12345" is rejected before
        // anything is sent.
        if ((!this.passField.getString().equals(this.confirmField.getString())) || (this.passField.getString().equals("")) || (this.passField.size() != 6) || (this.busy))
        {
          this.midlet.showErrorAlert(this.texts[4], this.texts[5]);
          return;
        }
        RequestBuilder request = new RequestBuilder();
        request.add("101");
        request.add(this.nameField.getString());
        request.add(TurnQueue.playerName);
        request.add(String.valueOf(ChinesePaladinMIDlet.gameData.gender));
        request.add(this.passField.getString());
        try
        {
          this.connection.send(request.build(), this);
          // busy is set only after send returns; if send throws, showError runs instead and the
          // flag stays false.
          this.busy = true;
          this.worker = new Thread(this);
          this.worker.start();
        }
        catch (Exception e)
        {
          showError(e.toString());
        }
        return;
      }
      case 5:
      {
        // The lookup needs exactly 10 characters, which is also the field's maximum length.
        if (this.nameField.size() != 10)
        {
          this.midlet.showErrorAlert(this.texts[4], this.texts[5]);
          return;
        }
        RequestBuilder request = new RequestBuilder();
        request.add("401");
        request.add(this.nameField.getString());
        request.add(String.valueOf(TurnQueue.accountId));
        try
        {
          this.connection.send(request.build(), this);
          this.busy = true;
          this.worker = new Thread(this);
          this.worker.start();
        }
        catch (Exception e)
        {
          showError(e.toString());
        }
        return;
      }
      case 0:
        // An empty name or value returns without any alert, so the form just stays open.
        if ((this.nameField.getString().equals("")) || (this.passField.getString().equals("")))
          return;
        // Only 0, 1 or 2 pass; for example, "2" is stored as gender 2 and "5" brings up the alert.
        if ((Integer.parseInt(this.passField.getString()) < 0) || (Integer.parseInt(this.passField.getString()) > 2))
        {
          this.midlet.showErrorAlert(this.texts[4], this.texts[5]);
          return;
        }
        // A fresh TurnQueue replaces any earlier game data before the name and gender are written
        // into it.
        ChinesePaladinMIDlet.gameData = new TurnQueue();
        TurnQueue.playerName = this.nameField.getString();
        ChinesePaladinMIDlet.gameData.gender = Integer.parseInt(this.passField.getString());
        this.midlet.showStory();
        return;
      case 3:
      case 4:
        // Both mail modes skip validation and go straight to an item selection menu, which is also
        // stored as the MIDlet's mailCanvas.
        Display.getDisplay(this.midlet).setCurrent(this.midlet.mailCanvas = new MainMenu(this.midlet, "\u9078\u64c7\u9053\u5177", null, 2));
        return;
      case 2:
      {
        // Only the password is checked here; the numeric id field is sent as typed, even if it is
        // empty.
        if ((this.passField.getString().equals("")) || (this.passField.size() != 6) || (this.busy))
        {
          this.midlet.showErrorAlert(this.texts[4], this.texts[5]);
          return;
        }
        RequestBuilder request = new RequestBuilder();
        request.add("121");
        request.add(this.nameField.getString());
        request.add(this.passField.getString());
        try
        {
          this.connection.send(request.build(), this);
          this.busy = true;
          this.worker = new Thread(this);
          this.worker.start();
        }
        catch (Exception e)
        {
          showError(e.toString());
        }
        return;
      }
      default:
        return;
      }
    else if (command == this.backCommand)
      switch (this.mode)
      {
      // Before leaving, a message is set on the story canvas so it is shown on return.
      case 1:
        ((GameCanvas)this.midlet.storyCanvas).message = "\u4f60\u9084\u6c92\u8a3b\u518a\u5b8c\u6210\u5594";
        this.midlet.returnToStory();
        this.busy = false;
        break;
      case 2:
        this.midlet.returnToStory();
        this.busy = false;
        break;
      case 3:
      case 4:
      case 5:
        this.midlet.returnToStory();
        this.busy = false;
        break;
      case 0:
        // Mode 0 goes back to the title screen and leaves busy as it is.
        this.midlet.showTitle();
        break;
      default:
        break;
      }
  }

  /**
   * Sends request 501 with the account id, the second field, the first field and, where allowed,
   * the item index. It does not set busy. The actor may be null only in mode 4, because
   * actor.index is read only when the mode is not 4.
   */
  public void sendRecord(BattleActor actor)
  {
    RequestBuilder request = new RequestBuilder();
    request.add("501");
    request.add(String.valueOf(TurnQueue.accountId));
    try
    {
      // Reading the field can throw, for example when passField was never created; the literal
      // "error" then takes its place so that the token positions stay the same.
      request.add(this.passField.getString());
    }
    catch (Exception e)
    {
      request.add("error");
    }
    request.add(this.nameField.getString());
    this.attached = null;
    // An index of -10 means no item is attached; in that case nothing is appended and attached
    // stays null.
    if ((this.mode != 4) && (actor.index != -10))
    {
      request.add(String.valueOf(actor.index));
      this.attached = actor; // leaves the bag once the server has taken it (502)
    }
    try
    {
      this.connection.send(request.build(), this);
      this.worker = new Thread(this);
      this.worker.start();
    }
    catch (IOException e)
    {
      showError(e.toString());
    }
  }

  public void run()
  {
    Thread current = Thread.currentThread();
    // The loop exits once worker points to another thread or to null, so a stale watchdog dies
    // after its current sleep.
    while (current == this.worker)
      try
      {
        Thread.sleep(1000L);
        this.elapsed = ((byte)(this.elapsed + 1));
        // At about 20 seconds with no reply, worker is cleared first so the loop ends, then a
        // timeout screen replaces the form and the counters are reset.
        if (this.elapsed == 20)
        {
          this.worker = null;
          Display.getDisplay(this.midlet).setCurrent(new InfoForm(this.midlet, this.errorTitle, this.timeoutMessage, 3));
          this.busy = false;
          this.elapsed = 0;
        }
      }
      catch (Exception ignored)
      {
      }
  }

  public void onResponse(String response)
  {
    boolean handled = true;
    MailData parser = new MailData(response);
    String type = parser.next();
    // Any reply resets the counter and clears worker, so the watchdog stops even when the reply is
    // unknown.
    this.elapsed = 0;
    this.worker = null;
    if ("402".equals(type))
    {
      // acknowledged without further handling
    }
    else if ("102".equals(type))
    {
      // The token after the type is a status where "0" means success; on failure, the next token
      // is passed to the alert as its message.
      if ("0".equals(parser.next()))
      {
        String accountId = parser.next();
        TurnQueue.accountId = Integer.parseInt(accountId);
        // The password field has NUMERIC constraints, so parsing it to an int works for the
        // 6-digit values that were sent.
        ChinesePaladinMIDlet.gameData.password = Integer.parseInt(this.passField.getString());
        this.midlet.saveRecordStore("reg", new String[] { TurnQueue.playerName, String.valueOf(ChinesePaladinMIDlet.gameData.gender), accountId, this.passField.getString() });
        ((GameCanvas)this.midlet.storyCanvas).message = "\u8a3b\u518a\u6210\u529f\uff0c\u8acb\u67e5\u770b\u60a8\u7684\u904a\u6232\u5e33\u865f";
        this.midlet.returnToStory();
        this.midlet.saveRecordStore("202", new String[] { "201", String.valueOf(TurnQueue.accountId) });
      }
      else
      {
        this.midlet.showErrorAlert(this.texts[4], parser.next());
        this.busy = false;
      }
    }
    else if ("122".equals(type))
    {
      if ("0".equals(parser.next()))
      {
        // The second status picks between an immediate success, a forced success when the third
        // field holds "1", and a follow-up 1011 request. That request restarts the watchdog and
        // waits for a 1012 reply.
        if ("0".equals(parser.next()))
        {
          TurnQueue.accountId = Integer.parseInt(this.nameField.getString());
          ChinesePaladinMIDlet.gameData.password = Integer.parseInt(this.passField.getString());
          this.midlet.saveRecordStore("reg", new String[] { TurnQueue.playerName, String.valueOf(ChinesePaladinMIDlet.gameData.gender), String.valueOf(TurnQueue.accountId), this.passField.getString() });
          ((GameCanvas)this.midlet.storyCanvas).message = ("\u5e33\u865f\u8a3b\u518a\u6210\u529f\uff0c\u60a8\u7684\u904a\u6232\u5e33\u865f\u70ba:" + String.valueOf(TurnQueue.accountId));
          this.midlet.returnToStory();
        }
        else if (this.confirmField.getString().equals("1"))
        {
          TurnQueue.accountId = Integer.parseInt(this.nameField.getString());
          ChinesePaladinMIDlet.gameData.password = Integer.parseInt(this.passField.getString());
          this.midlet.saveRecordStore("reg", new String[] { TurnQueue.playerName, String.valueOf(ChinesePaladinMIDlet.gameData.gender), String.valueOf(TurnQueue.accountId), this.passField.getString() });
          ((GameCanvas)this.midlet.storyCanvas).message = ("\u4f5c\u696d\u6210\u529f\uff0c\u60a8\u7684\u904a\u6232\u5e33\u865f\u70ba:" + String.valueOf(TurnQueue.accountId));
          this.midlet.returnToStory();
        }
        else
        {
          RequestBuilder request = new RequestBuilder();
          request.add("1011");
          request.add(this.nameField.getString());
          try
          {
            this.connection.send(request.build(), this);
            this.worker = new Thread(this);
            this.worker.start();
          }
          catch (IOException e)
          {
            showError(e.toString());
          }
        }
      }
      else
      {
        this.midlet.showErrorAlert(this.texts[4], parser.next());
        this.busy = false;
      }
    }
    else if ("1012".equals(type))
    {
      if (parser.next().equals("0"))
      {
        // Reply layout: status, item count, then 17 profile tokens in the order read below,
        // followed by 7 tokens per item. For example, a count of 2 means 14 item tokens follow the
        // profile.
        int count = Integer.parseInt(parser.next());
        TurnQueue.playerName = parser.next();
        ChinesePaladinMIDlet.gameData.gender = Integer.parseInt(parser.next());
        ChinesePaladinMIDlet.gameData.password = Integer.parseInt(parser.next());
        TurnQueue.accountId = Integer.parseInt(parser.next());
        TurnQueue.level = Integer.parseInt(parser.next());
        TurnQueue.experience = Integer.parseInt(parser.next());
        TurnQueue.hp = Short.parseShort(parser.next());
        TurnQueue.mp = Short.parseShort(parser.next());
        TurnQueue.baseAttack = Short.parseShort(parser.next());
        TurnQueue.baseDefense = Short.parseShort(parser.next());
        TurnQueue.gold = Integer.parseInt(parser.next());
        // A value below 3 sets inTown, so 2 gives true and 3 gives false.
        TurnQueue.inTown = Integer.parseInt(parser.next()) < 3;
        TurnQueue.mapCount = Integer.parseInt(parser.next());
        TurnQueue.currentMap = Integer.parseInt(parser.next());
        TurnQueue.skillCount = Integer.parseInt(parser.next());
        TurnQueue.maxHp = Short.parseShort(parser.next());
        TurnQueue.maxMp = Short.parseShort(parser.next());
        for (int j = 0; j < count; j++)
          ChinesePaladinMIDlet.gameData.addItem(new BattleActor(Integer.parseInt(parser.next()), parser.next(), Integer.parseInt(parser.next()), Integer.parseInt(parser.next()), Integer.parseInt(parser.next()), Integer.parseInt(parser.next()), parser.next()));
        ((GameCanvas)this.midlet.storyCanvas).clearCaches();
        this.midlet.showStory();
      }
      else
      {
        this.midlet.showErrorAlert(this.texts[4], parser.next());
        this.busy = false;
      }
    }
    else if ("502".equals(type))
    {
      if ("0".equals(parser.next()))
      {
        // The item is removed by identity, using the object kept by sendRecord; if attached is
        // null, nothing is removed.
        ChinesePaladinMIDlet.gameData.items.removeElement(this.attached);
        this.midlet.returnToStory();
      }
      else
        this.midlet.showErrorAlert(this.texts[4], this.texts[5]);
    }
    else
      handled = false;
    // Any type not matched above leads to the connection-failure screen, and busy and the counter
    // are reset.
    if (!handled)
    {
      Display.getDisplay(this.midlet).setCurrent(new InfoForm(this.midlet, this.errorTitle, this.failMessage, 4));
      this.busy = false;
      this.elapsed = 0;
    }
  }

  public boolean onBytesReceived(byte[] data)
  {
    // Returning false lets raw byte data through unhandled; this form only uses text replies.
    return false;
  }

  /**
   * Stops the watchdog by clearing worker, shows the message in an info form, and lets the user
   * submit again.
   */
  public void showError(String message)
  {
    this.elapsed = 0;
    this.worker = null;
    Display.getDisplay(this.midlet).setCurrent(new InfoForm(this.midlet, this.errorTitle, message, 3));
    this.busy = false;
  }
}
