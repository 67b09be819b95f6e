/*
 * Named int constants for the game's state view, boxes and boards, plus image, alpha-image and
 * metadata sets for game and theme boards. The values rise by one in declaration order.
 */
package eu.bl.common;

public final class GameRes
{
	public static final int playfield_stateview = 2131296256;
	public static final int	game_boxes			= 2131296257;
	public static final int	game_boards			= 2131296258;
	
	public static final int	game_board_images					= 2131296259;
	public static final int	game_board_images_alpha				= 2131296260;
	public static final int	game_board_metadata					= 2131296261;
	public static final int	theme_board_images					= 2131296262;
	public static final int	theme_board_images_alpha			= 2131296263;
	public static final int	theme_board_metadata				= 2131296264;
	
}
