package com.dordetor.chinesepaladin.battle;

import java.util.Vector;

public class TurnQueue
{
	
	public static String playerName;
	public Vector items;
	
	public static short hp = 30;
	public static short baseAttack = 15;
	public static short baseDefense = 10;
	public static short attack = 15;
	public static short defense = 10;
		
	public int password;
	public int gender;
	
	public static int level = 1;
	public static short mp = 20;
	public static short maxHp = 30;
	public static short maxMp = 20;
	
	public BattleActor frontActor;
	public BattleActor backActor;
		
	public TurnQueue()
	{
		items = new Vector();
		this.frontActor = null;
		this.backActor = null;
		
	}
	
	public static int experience = 0;
	public static int gold = 0;
	public static int accountId;
	public static int skillCount = 0;
	public static int mapCount = 1;
	public static int currentMap;
	public static boolean inTown = true;
	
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
			attack = (short) (baseAttack + this.frontActor.priority);
		}
		else
		{
			if (this.backActor != null)
			{
				this.enqueue(this.backActor);
			}
			
			this.backActor = actor;
			defense = (short) (baseDefense + this.backActor.priority);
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
