/*
 * Plain record whose public fields the constructor fills; TurnQueue reads kind and value when
 * equipping.
 */
package com.dordetor.chinesepaladin.battle;

public class BattleActor
{
	public BattleActor(int index, String name, int value, int turnDelay, int kind, int cooldown,
			String description)
		{
		this.index = index;
		this.name = name;
		this.value = value;
		this.turnDelay = turnDelay;
		this.kind = kind;
		this.cooldown = cooldown;
		this.description = description;
		}

	public int index;
	public String name;
	public int value;
	public int turnDelay;
	/**
	 * TurnQueue treats 0 as weapon, anything else as armor.
	 */
	public int kind;
	public int cooldown;
	public String description;
}
