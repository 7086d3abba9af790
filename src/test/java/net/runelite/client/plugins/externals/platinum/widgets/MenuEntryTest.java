/*
 * Checks that each menu entry class, built from a slot alone, carries a fixed identifier and
 * opcode, that slot as param0, and a packed bank widget id as param1.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

import static org.junit.Assert.assertArrayEquals;

import net.runelite.api.MenuEntry;
import org.junit.Test;

public class MenuEntryTest
{
	private static int[] fields(MenuEntry e)
	{
		return new int[]{e.getIdentifier(), e.getOpcode(), e.getParam0(), e.getParam1()};
	}

	@Test
	public void entriesCarryIdentifierOpcodeSlotAndWidget()
	{
		// identifier and slot with the default opcode and the bank's item container
		assertArrayEquals(new int[]{2, 57, 11, 786445}, fields(new TypeTwoEntry(11)));
		// an opcode of its own
		assertArrayEquals(new int[]{7, 1007, 12, 786445}, fields(new TypeSevenEntry(12)));
		// a widget of its own: the bank's inventory
		assertArrayEquals(new int[]{8, 57, 13, 983043}, fields(new BankInventoryEntry(13)));
		// 786445 is 12 << 16 | 13 and 983043 is 15 << 16 | 3, the ids the two WidgetInfo constants
		// pack.
		assertArrayEquals(new int[]{9, 1007, 14, 983043}, fields(new PlatinumMenuEntry(14)));
	}
}
