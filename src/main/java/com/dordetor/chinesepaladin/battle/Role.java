package com.dordetor.chinesepaladin.battle;

public class Role
{
	public short attack;
	public short defense;

	public int hp;
	public int exp;	
	public short agility;
	public short mp;
	
	public short[] resistances;
	public short[] magicLevels;
	
	public static int gold;	
	public String name;
	public short magic = 30;
	
	public Role(String name, short magic, short defense, short attack, int hp, int exp, 
			short agility, short mp, short magicLevel0, short resistance, short magicLevel1,
			short magicLevel2, short magicLevel3)
	{
		resistances = new short[] {100, 100, 100, 100, 100};
		magicLevels = new short[] {100, 0, 0, 0, 0, 0, 0};
		this.attack = 0;
		this.defense = 0;
		this.hp = 0;
		this.exp = 0;
		this.name = name;
		this.magic = magic;
		this.defense = defense;
		this.attack = attack;
		this.hp = hp;
		this.exp = exp;
		this.agility = agility;
		this.mp = mp;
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
