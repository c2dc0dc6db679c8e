/*
 * Full-screen canvas that holds two fixed label tables and implements MessageHandler with empty
 * bodies. paint draws nothing, onBytesReceived returns false without reading its bytes, and
 * showError and onResponse ignore their argument.
 */
package com.dordetor.chinesepaladin;

import com.nokia.mid.ui.FullCanvas;
import com.dordetor.lib.net.client.MessageHandler;

import javax.microedition.lcdui.Graphics;

public class TextMenuCanvas extends FullCanvas implements MessageHandler {

	private String[] menuTexts = { "選單", "結束", "選擇", "返回", "道具", "狀態", "系統", "仙術", "使用", "下頁",
			"音效：", "震動：", "存檔", "開", "關", "確定離開", "是", "否", "上傳角色", "確定連線", "下載", "取消",
			"獲得", "的金幣" };

	private String[] itemTexts = { "修行", "經歷", "體力", "真氣", "武術", "防禦", "金錢", "武器", "防具" };

	protected void paint(Graphics g) {
	}
	public boolean onBytesReceived(byte[] responseBytes) {
		return false;
	}
	public void showError(String message) {
	}
	public void onResponse(String responseText) {
	}
}
