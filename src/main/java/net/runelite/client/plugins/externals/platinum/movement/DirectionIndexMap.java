/*
 * Maps each Direction constant to a fixed case number from 1 to 8, so switch code keyed on these
 * numbers does not depend on the enum's declaration order. The table is filled once, when the
 * class is first loaded.
 */
package net.runelite.client.plugins.externals.platinum.movement;

class DirectionIndexMap
{
    // Maps each Direction ordinal to its switch case number
    static final int[] switchCases = new int[Direction.values().length];

    // A constant missing from the Direction enum at runtime is skipped
    static
    {
        // Any direction not assigned below keeps the array default of 0, so looking it up selects
        // no numbered case; SOUTH, for example, always yields 4 whatever its ordinal is.
        try
        {
            switchCases[Direction.NORTH.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            switchCases[Direction.NORTH_EAST.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            switchCases[Direction.NORTH_WEST.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            switchCases[Direction.SOUTH.ordinal()] = 4;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            switchCases[Direction.SOUTH_EAST.ordinal()] = 5;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            switchCases[Direction.SOUTH_WEST.ordinal()] = 6;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            switchCases[Direction.EAST.ordinal()] = 7;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            switchCases[Direction.WEST.ordinal()] = 8;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
}
