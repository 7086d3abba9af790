/*
 * Fixes ToolbarMenuEntry's first argument to 5 and forwards the caller's param unchanged.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

public class TypeFiveEntry extends ToolbarMenuEntry
{
    public TypeFiveEntry(int param)
    {
        super(5, param);
    }
}
