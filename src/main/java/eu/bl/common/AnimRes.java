/*
 * Four named int constants for animations, inlined into callers at compile time.
 */
package eu.bl.common;

public final class AnimRes
{
	public static final int	fade_in				= 2130968576;
	public static final int	fade_out			= 2130968577;
	public static final int	menu_slide_right	= 2130968578;
	public static final int	slide_right			= 2130968579;
}
