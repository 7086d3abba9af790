/*
 * Stand-in for the game client's menu entry (net.runelite.api.MenuEntry), which no registry serves:
 * only the members this project calls, holding the values it is built with.
 */
package net.runelite.api;

/**
 * Every field is final and there are no setters, unlike RuneLite's menu entry, which can be
 * changed after construction.
 */
public class MenuEntry
{
	private final String option;
	private final String target;
	private final int identifier;
	private final int opcode;
	private final int param0;
	private final int param1;
	private final boolean forceLeftClick;

	public MenuEntry(String option, String target, int identifier, int opcode, int param0, int param1, boolean forceLeftClick)
	{
		this.option = option;
		this.target = target;
		this.identifier = identifier;
		this.opcode = opcode;
		this.param0 = param0;
		this.param1 = param1;
		this.forceLeftClick = forceLeftClick;
	}

	public String getOption()
	{
		return option;
	}

	public String getTarget()
	{
		return target;
	}

	public int getIdentifier()
	{
		return identifier;
	}

	public int getOpcode()
	{
		return opcode;
	}

	public int getParam0()
	{
		return param0;
	}

	public int getParam1()
	{
		return param1;
	}

	public boolean isForceLeftClick()
	{
		return forceLeftClick;
	}
}
