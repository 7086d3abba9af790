/*
 * Builds MenuEntry objects with two empty strings, a false flag and a widget's id, using OPCODE
 * and WidgetInfo.BANK_ITEM_CONTAINER when the caller supplies neither.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

import net.runelite.api.MenuEntry;
import net.runelite.api.widgets.WidgetInfo;

public class ToolbarMenuEntry extends MenuEntry
{
	private static final int OPCODE = 57;
	private static final WidgetInfo WIDGET = WidgetInfo.BANK_ITEM_CONTAINER;

	public ToolbarMenuEntry(int identifier, int param)
	{
		this(identifier, OPCODE, param);
	}

	public ToolbarMenuEntry(int identifier, int opcode, int param)
	{
		super("", "", identifier, opcode, param, WIDGET.getId(), false);
	}

	/**
	 * No constructor takes both a chosen opcode and a chosen widget.
	 */
	public ToolbarMenuEntry(int identifier, int param, WidgetInfo widget)
	{
		super("", "", identifier, OPCODE, param, widget.getId(), false);
	}
}
