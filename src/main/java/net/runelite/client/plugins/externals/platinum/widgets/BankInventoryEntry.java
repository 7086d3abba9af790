/*
 * Bank inventory variant of ToolbarMenuEntry, fixed to 8 and the bank inventory items container
 * widget.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

import net.runelite.api.widgets.WidgetInfo;

public class BankInventoryEntry extends ToolbarMenuEntry
{
    public BankInventoryEntry(int param)
    {
        super(8, param, WidgetInfo.BANK_INVENTORY_ITEMS_CONTAINER);
    }
}
