/*
 * Shows a form titled with the caption and holding the given text, with one STOP command whose
 * press is handled by the form itself. The screenId fixed at construction decides the return path:
 * it either switches the display to one of the MIDlet's canvases or calls a MIDlet method.
 */
package com.dordetor.chinesepaladin;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form implements CommandListener {
	private ChinesePaladinMIDlet midlet;
	private final String backLabel = "\u8fd4\u56de";
	/**
	 * Chooses the screen to return to in commandAction, and never changes after construction.
	 */
	private int screenId;

	public InfoForm(ChinesePaladinMIDlet midlet, String caption,
			String text, int screenId) {
		super(caption);
		this.midlet = midlet;
		this.screenId = screenId;
		append(text);
		setCommandListener(this);
		addCommand(new Command(backLabel, Command.STOP, 1));
	}

	public void commandAction(Command command, Displayable nextScreen) {
		// A screenId other than 31 or 0 through 4 matches no case, so the command does nothing and
		// this form stays shown.
		switch (screenId) {
		case 31:
			Display.getDisplay(midlet).setCurrent(midlet.storyCanvas);
			break;
		case 0:
		case 1:
			Display.getDisplay(midlet).setCurrent(midlet.mailCanvas);
			break;
		case 2:
			midlet.showMail(false, null);
			break;
		case 3:
			midlet.resumeFieldCanvas();
			break;
		case 4:
			Display.getDisplay(midlet).setCurrent(midlet.formCanvas);
			break;
		}
	}
}
