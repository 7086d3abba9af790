/*
 * Checks that switchCases numbers each Direction from 1 upward in ordinal order.
 */
package net.runelite.client.plugins.externals.platinum.movement;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DirectionIndexMapTest
{
	@Test
	public void mapsEveryDirectionToItsCase()
	{
		int expected = 1;
		for (Direction d : Direction.values())
		{
			assertEquals(d.name(), expected++, DirectionIndexMap.switchCases[d.ordinal()]);
		}
	}
}
