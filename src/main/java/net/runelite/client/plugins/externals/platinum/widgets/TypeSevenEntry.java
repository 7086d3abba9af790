/*
 * Fixes ToolbarMenuEntry's first two arguments to 7 and 1007; only param comes from the caller.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

public class TypeSevenEntry extends ToolbarMenuEntry
{
    public TypeSevenEntry(int param)
    {
        super(7, 1007, param);
    }
}
