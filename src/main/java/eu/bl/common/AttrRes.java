/*
 * Named int constants for style attributes, grouped by use: panel, button and logo styling, menu
 * item bitmaps, the menu selector, divider and animation, and list and game spacing. The values
 * are not in declaration order: Background holds the lowest value in the class yet is declared
 * last. Since each is a static final int, callers inline the value at compile time, so a changed
 * value only reaches classes that are recompiled.
 */
package eu.bl.common;

public final class AttrRes
{
	
	// style specific
	public static final int	PanelFrame							= 2130771969;
	public static final int	PanelBackground						= 2130771970;
	public static final int	ButtonBackground					= 2130771971;
	public static final int	LogoColor							= 2130771972;
	
	public static final int	MenuItemDefaultBitmap				= 2130771973;
	public static final int	MenuItemSelectedBitmap				= 2130771974;
	
	public static final int	MenuSelectorListView				= 2130771975;
	public static final int	MenuSelectorBackground				= 2130771976;
	public static final int	MenuDivider							= 2130771978;
	public static final int	MenuAnimation						= 2130771979;
	
	/**
	 * The value here, ending in 977, lies between MenuSelectorBackground (976) and MenuDivider
	 * (978), though it is declared after both.
	 */
	public static final int	BoardListSelectorBackground			= 2130771977;
	public static final int	GameMarginTop						= 2130771980;
	public static final int	ListPaddingTop						= 2130771981;
	public static final int	ListIconPaddingLeft					= 2130771982;
	public static final int	ListItemPaddingLeft					= 2130771983;
	public static final int	ListItemMarginBottom				= 2130771984;
	public static final int	IconHighscore						= 2130771985;
	
	public static final int	Background							= 2130771968;
	
}
