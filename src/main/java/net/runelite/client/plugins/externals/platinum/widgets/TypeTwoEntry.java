/*
 * Fixes ToolbarMenuEntry's first argument to 2 and forwards the caller's param unchanged.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

public class TypeTwoEntry extends ToolbarMenuEntry
{
    public TypeTwoEntry(int param)
    {
        super(2, param);
    }
}
