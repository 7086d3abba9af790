/*
 * Menu entry whose fields are all fixed except one value supplied by the caller.
 */
package net.runelite.client.plugins.externals.platinum.widgets;

import net.runelite.api.MenuEntry;

public class PlatinumMenuEntry extends MenuEntry
{
    private final static String[] menuStrings = {
            ("Ca`zb`eOgqo")
                    .intern(),
            ("`lnpqR~{xo")
                    .intern()};

    public PlatinumMenuEntry(int param)
    {
        // Index 1 is passed before index 0, so the array order differs from the argument order.
        super(menuStrings[1], menuStrings[0], 9, 1007, param, 983043, false);
    }
}
