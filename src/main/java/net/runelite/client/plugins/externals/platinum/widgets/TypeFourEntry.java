/*
 * Fixes ToolbarMenuEntry's first argument to 4 and forwards the caller's param unchanged.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

public class TypeFourEntry extends ToolbarMenuEntry
{
    public TypeFourEntry(int param)
    {
        super(4, param);
    }
}
