/*
 * Named int constants identifying views. They cover title bar parts, highscore user and mode
 * fields, atlas and calculation panels, numbered menu item text and image slots, game buttons,
 * per-player state slots, board selection and next-game fields, and an ad slot. Some names also
 * occur in sibling classes with other values: logo in DrawableRes, company in StringRes and
 * logoview in LayoutRes. With on-demand static imports of two such classes, using the bare name is
 * an ambiguous reference and does not compile.
 */
package eu.bl.common;

public final class IdRes
{
	public static final int	title_image						= 2131165206;
	public static final int	title_text						= 2131165207;
	/**
	 * title_gamestat ends in 224, outside the 206 to 208 run of the other title constants around
	 * it.
	 */
	public static final int	title_gamestat					= 2131165224;
	public static final int	title_divider					= 2131165208;

	public static final int	highscore_userPortrait			= 2131165218;
	public static final int	highscore_userName				= 2131165219;
	public static final int	highscore_userState				= 2131165220;
	public static final int	highscore_modeNames				= 2131165221;
	public static final int	highscore_modeValues			= 2131165222;

	public static final int	boardbox_title					= 2131165212;

	public static final int	atlas_sides						= 2131165200;
	public static final int	atlas_star_puzzle				= 2131165198;
	public static final int	atlas_star_rating				= 2131165199;

	public static final int	calculation_title				= 2131165239;
	public static final int	calculation_result				= 2131165240;
	public static final int	calculation_description			= 2131165241;
	public static final int	calculation_values				= 2131165242;

	public static final int	image							= 2131165228;
	public static final int	text							= 2131165229;

	public static final int	game_layout						= 2131165191;

	public static final int	logoview						= 2131165210;
	public static final int	leaderboard						= 2131165211;
	public static final int	web								= 2131165223;
	public static final int	logo							= 2131165225;
	public static final int	company							= 2131165226;
	public static final int	titleLine						= 2131165227;

	public static final int	panel							= 2131165209;

	/**
	 * The text and image slots pair by suffix. Text 1 to 3 ends in 185 to 187, and image 1 to 3 in
	 * 188 to 190, so the index maps to a value by a fixed offset of three.
	 */
	public static final int	menuitem_text1					= 2131165185;
	public static final int	menuitem_text2					= 2131165186;
	public static final int	menuitem_text3					= 2131165187;

	public static final int	menuitem_image1					= 2131165188;
	public static final int	menuitem_image2					= 2131165189;
	public static final int	menuitem_image3					= 2131165190;

	/**
	 * These are declared in reverse of their values: undo ends in 192, preferences in 193 and
	 * new_game in 194.
	 */
	public static final int	game_new_game					= 2131165194;
	public static final int	game_preferences				= 2131165193;
	public static final int	game_undo						= 2131165192;

	public static final int	state_player1					= 2131165195;
	public static final int	state_player2					= 2131165196;
	public static final int	state_player3					= 2131165197;

	public static final int	image_background				= 2131165204;
	public static final int	image_background_2				= 2131165205;
	public static final int	boardselection_title			= 2131165214;
	public static final int	boardselection_difficulty		= 2131165215;
	public static final int	boardselection_side				= 2131165216;
	public static final int	boardselection_board			= 2131165217;
	public static final int	image_stateview_mask			= 2131165202;
	public static final int	image_stateview_selected		= 2131165203;
	public static final int	atlas_board_thumbnails			= 2131165201;

	public static final int	nextgame_title					= 2131165230;
	public static final int	nextgame_difficulty				= 2131165231;
	public static final int	nextgame_side_image				= 2131165236;
	/**
	 * The nextgame values interleave. The board image ends in 232, the side image in 236, and
	 * box_name (237) is declared after board_name (238).
	 */
	public static final int	nextgame_board_image				= 2131165232;
	public static final int	nextgame_side					= 2131165233;
	public static final int	nextgame_box					= 2131165234;
	public static final int	nextgame_board					= 2131165235;
	public static final int	nextgame_board_name				= 2131165238;
	public static final int	nextgame_box_name				= 2131165237;

	public static final int	nextgame_computer				= 2131165243;
	public static final int	nextgame_computer_rating				= 2131165244;

	public static final int	boardselection_attributes		= 2131165245;
	public static final int	boardselection_ratingoptiontitle = 2131165246;
	public static final int	button_switch_side				= 2131165247;
	public static final int	button_switch_board				= 2131165248;

	/**
	 * The continue button ends in 249, the highest value in the class.
	 */
	public static final int	game_continue_game				= 2131165249;

	/**
	 * ad ends in 184, the lowest value in the class, yet it is declared last.
	 */
	public static final int	ad								= 2131165184;

}
