/*
 * Fixes ToolbarMenuEntry's first two arguments to 6 and 1007; only param comes from the caller.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

public class TypeSixEntry extends ToolbarMenuEntry
{
    public TypeSixEntry(int param)
    {
        super(6, 1007, param);
    }
}
