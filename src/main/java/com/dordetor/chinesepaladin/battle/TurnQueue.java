/*
 * Player state: the statistics are static and shared by every instance, while each instance owns
 * an item Vector plus one weapon and one armor slot. addItem caps that Vector at 12 entries.
 * equipItem moves an entry from it into a slot, hands the displaced one back through addItem and
 * recomputes attack or defense from the matching base value.
 */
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
	
	public BattleActor weapon;
	public BattleActor armor;
		
	public TurnQueue()
	{
		items = new Vector();
		this.weapon = null;
		this.armor = null;
		
	}
	
	public static int experience = 0;
	public static int gold = 0;
	public static int accountId;
	public static int skillCount = 0;
	public static int mapCount = 1;
	public static int currentMap;
	public static boolean inTown = true;
	
	public void equipItem(int index)
	{
		BattleActor actor = (BattleActor)this.items.elementAt(index);
		this.items.removeElementAt(index); // first, to make room for the one it replaces
		if (actor.kind == 0)
		{
			if (this.weapon != null)
			{
				this.addItem(this.weapon);
			}
			
			this.weapon = actor;
			// With baseAttack 15 and a weapon value of 5, attack becomes 20, and the sum is
			// truncated to short.
			attack = (short) (baseAttack + this.weapon.value);
		}
		else
		{
			if (this.armor != null)
			{
				this.addItem(this.armor);
			}
			
			this.armor = actor;
			defense = (short) (baseDefense + this.armor.value);
		}
	}
	
	// Fails when the queue holds 12 entries; otherwise inserts before the last equal entry or appends.
	public boolean addItem(BattleActor battleActor)
	{
		if (this.items.size() == 12)
		{
			return false;
		}
		
		// BattleActor does not override equals, so this matches the same object only.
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
