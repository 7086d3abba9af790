/*
 * Stand-in for the game client's widget table (net.runelite.api.widgets.WidgetInfo), which no registry serves:
 * the two bank widgets this project uses, each an interface group and child packed into one widget id.
 */
package net.runelite.api.widgets;

/**
 * Only two constants and getId; RuneLite's WidgetInfo has many more.
 */
public enum WidgetInfo
{
	BANK_ITEM_CONTAINER(12, 13),
	BANK_INVENTORY_ITEMS_CONTAINER(15, 3);

	private final int groupId;
	private final int childId;

	WidgetInfo(int groupId, int childId)
	{
		this.groupId = groupId;
		this.childId = childId;
	}

	public int getId()
	{
		return groupId << 16 | childId;
	}
}
