/*
 * Eight compass directions: four cardinal, four diagonal.
 */
package net.runelite.client.plugins.externals.platinum.movement;

public enum Direction
{
	NORTH,
	NORTH_EAST,
	NORTH_WEST,
	SOUTH,
	SOUTH_EAST,
	SOUTH_WEST,
	EAST,
	WEST
}
