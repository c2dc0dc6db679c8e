package com.dordetor.chinesepaladin.battle;

public class BattleActor
{
	public BattleActor(int index, String name, int priority, int turnDelay, int side, int cooldown,
			String description)
		{
		this.index = index;
		this.name = name;
		this.priority = priority;
		this.turnDelay = turnDelay;
		this.side = side;
		this.cooldown = cooldown;
		this.description = description;
		}

	public int index;
	public String name;
	public int priority;
	public int turnDelay;
	public int side;
	public int cooldown;
	public String description;
}
