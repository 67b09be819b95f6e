/*
 * Two named int constants for menus, with consecutive values.
 */
package eu.bl.common;

public final class MenuRes
{
	public static final int continue_game	= 2131492864;
	public static final int gamemenu = 2131492865;
	
}
