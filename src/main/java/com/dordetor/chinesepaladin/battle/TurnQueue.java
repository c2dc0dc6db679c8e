package com.dordetor.chinesepaladin.battle;

import java.util.Vector;

public class TurnQueue
{
	
	public static String queueName;
	public Vector items;
	
	public static short rowHeight = 30;
	public static short frontSpeedBonus = 15;
	public static short backSpeedBonus = 10;
	public static short frontSlotSpeed = 15;
	public static short backSlotSpeed = 10;
		
	public int rowCount;
	public int turnCounter;
	
	public static int stepSize = 1;
	public static short spacing = 20;
	public static short chargeLimit = 30;
	public static short gaugeWidth = 20;
	
	public BattleActor frontActor;
	public BattleActor backActor;
		
	public TurnQueue()
	{
		items = new Vector();
		this.frontActor = null;
		this.backActor = null;
		
	}
	
	public static int elapsedTime = 0;
	public static int frameCount = 0;
	public static int lastTime;
	public static int roundCounter = 0;
	public static int timeScale = 1;
	public static int speedCounter;
	public static boolean running = true;
	
	public void activate(int index)
	{
		BattleActor actor = (BattleActor)this.items.elementAt(index);
		this.items.removeElementAt(index); // first, to make room for the one it replaces
		if (actor.side == 0)
		{
			if (this.frontActor != null)
			{
				this.enqueue(this.frontActor);
			}
			
			this.frontActor = actor;
			frontSlotSpeed = (short) (frontSpeedBonus + this.frontActor.priority);
		}
		else
		{
			if (this.backActor != null)
			{
				this.enqueue(this.backActor);
			}
			
			this.backActor = actor;
			backSlotSpeed = (short) (backSpeedBonus + this.backActor.priority);
		}
	}
	
	// Fails when the queue holds 12 entries; otherwise inserts before the last equal entry or appends.
	public boolean enqueue(BattleActor battleActor)
	{
		if (this.items.size() == 12)
		{
			return false;
		}
		
		int index = this.items.lastIndexOf(battleActor);
		if (index == -1)
		{
			this.items.addElement(battleActor);
		}
		else
		{
			this.items.insertElementAt(battleActor, index);
		}
		
		return true;
	}
}
