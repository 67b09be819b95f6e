/*
 * Named int constants for styles and themes, text appearances and a checkbox style. Simple holds
 * the lowest value though it is declared second. Simple_Transparent, ending in 797, comes after
 * the three themes (794 to 796) in value.
 */
package eu.bl.common;

public final class StyleRes
{
	public static final int Simple_Transparent	= 2131361797;
	public static final int Simple				= 2131361792;
	public static final int ThemeBL				= 2131361793;
	public static final int Animation_Fade		= 2131361798;
	
	public static final int Theme_Dialog		= 2131361794;
	public static final int Theme_SplashScreen	= 2131361795;
	public static final int ThemeBL_Transparent = 2131361796;
	
	public static final int LogoText	= 2131361799;
	public static final int TextSmall	= 2131361800;
	public static final int TextLarge	= 2131361801;
	public static final int CheckBox	= 2131361802;
}
