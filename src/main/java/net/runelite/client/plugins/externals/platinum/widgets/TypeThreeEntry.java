/*
 * Fixes ToolbarMenuEntry's first argument to 3 and forwards the caller's param unchanged.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

public class TypeThreeEntry extends ToolbarMenuEntry
{
    public TypeThreeEntry(int param)
    {
        super(3, param);
    }
}
