/*
 * Stat block for a combatant: the constructor copies its arguments into fields and expands one
 * resistance value and four magic levels into fixed-size arrays.
 */
package com.dordetor.chinesepaladin.battle;

public class Role
{
	public short attack;
	public short defense;

	public int exp;
	public int gold;	
	public short dropIndex;
	public short dropRate;
	
	public short[] resistances;
	public short[] magicLevels;
	
	/**
	 * Static, so one count is shared by every Role rather than kept per instance.
	 */
	public static int monsterCount;	
	public String name;
	public short hp = 30;
	
	public Role(String name, short hp, short attack, short defense, int exp, int gold, 
			short dropIndex, short dropRate, short magicLevel0, short resistance, short magicLevel1,
			short magicLevel2, short magicLevel3)
	{
		resistances = new short[] {100, 100, 100, 100, 100};
		// Slots 4 to 6 stay 0, because only slots 0 to 3 are overwritten below, and the initial
		// 100 in slot 0 is replaced by magicLevel0.
		magicLevels = new short[] {100, 0, 0, 0, 0, 0, 0};
		this.attack = 0;
		this.defense = 0;
		this.exp = 0;
		this.gold = 0;
		this.name = name;
		this.hp = hp;
		this.defense = defense;
		this.attack = attack;
		this.exp = exp;
		this.gold = gold;
		this.dropIndex = dropIndex;
		this.dropRate = dropRate;
		resistances[0] = resistance;
		resistances[1] = resistance;
		resistances[2] = resistance;
		resistances[3] = resistance;
		resistances[4] = resistance;
		magicLevels[0] = magicLevel0;
		magicLevels[1] = magicLevel1;
		magicLevels[2] = magicLevel2;
		magicLevels[3] = magicLevel3;
	}
}
