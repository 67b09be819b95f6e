/*
 * Named int constants for text. They cover per-player pass and win messages, end-game next-game
 * texts with rating and zen calculation texts, game mode names, menu titles and descriptions,
 * preference and score labels, network state, tutorial hints and single words. Most values rise in
 * declaration order, but several groups break it. For example, the highest value is
 * word_playerside, ending in 817, not the last line. Before adding a constant, check the whole
 * class for the highest value. company also exists in IdRes with a different value, so qualify it
 * with the class name.
 */
package eu.bl.common;

public final class StringRes
{
	
	public static final int	pass_player1				= 2131230720;
	public static final int	pass_player2				= 2131230721;
	public static final int	pass_player3				= 2131230722;
	
	public static final int	win_player1					= 2131230723;
	public static final int	win_player2					= 2131230724;
	public static final int	win_player3					= 2131230725;
	
	public static final int	value_zero					= 2131230726;
	public static final int	value_one					= 2131230727;
	public static final int	empty						= 2131230728;
	
	public static final int	app_name					= 2131230729;
	public static final int	box_score					= 2131230730;
	public static final int	box_stat					= 2131230731;
	public static final int	company						= 2131230732;
	
	public static final int	endgame_nextgame_board		= 2131230733;
	public static final int	endgame_nextgame_box		= 2131230734;
	public static final int	endgame_nextgame_computer	= 2131230735;
	public static final int	endgame_nextgame_side		= 2131230736;
	public static final int	endgame_nextgame_title		= 2131230737;
	
	/**
	 * These are declared out of value order. The two titles end in 742 and 743, after the
	 * calculation texts: endgame_ratingcalculation ends in 738, and fail1 to fail3 in 739 to 741.
	 */
	public static final int	endgame_ratingcalculationtitle				= 2131230742;
	public static final int	endgame_ratingcalculationtitle_fail			= 2131230743;
	public static final int	endgame_ratingcalculation					= 2131230738;

	public static final int	endgame_ratingcalculation_fail2				= 2131230740;
	public static final int	endgame_ratingcalculation_fail3				= 2131230741;

	public static final int	endgame_ratingcalculation_fail1				= 2131230739;
	
	/**
	 * The title ends in 745 and the text in 744, reversed from their declaration order.
	 */
	public static final int	endgame_zencalculationtitle					= 2131230745;
	public static final int	endgame_zencalculation						= 2131230744;
	
	public static final int	gamemode_computer_vs_computer				= 2131230746;
	public static final int	gamemode_human_vs_human						= 2131230747;
	
	public static final int	mainmenu_description_about					= 2131230748;
	public static final int	mainmenu_description_help					= 2131230749;
	public static final int	mainmenu_description_highscore				= 2131230750;
	public static final int	mainmenu_description_play					= 2131230751;
	public static final int	mainmenu_description_preferences			= 2131230752;
	                                                                   	
	public static final int	mainmenu_title_about						= 2131230753;
	public static final int	mainmenu_title_help							= 2131230754;
	public static final int	mainmenu_title_highscore					= 2131230755;
	public static final int	mainmenu_title_play							= 2131230756;
	public static final int	mainmenu_title_preferences					= 2131230757;
	
	/**
	 * From here to unlock_rating, the values rise by one in the alphabetical order of the names.
	 */
	public static final int	menu_continue				= 2131230758;
	public static final int	menu_menu					= 2131230759;
	public static final int	menu_new_game				= 2131230760;
	public static final int	menu_preferences			= 2131230761;
	public static final int	menu_undo					= 2131230762;
	
	public static final int	msg_actual_rating			= 2131230763;
	public static final int	msg_actual_zenscore			= 2131230764;
	
	public static final int	msg_continue_menu			= 2131230765;
	public static final int	msg_side_change				= 2131230766;
	public static final int	msg_update					= 2131230767;
	
	public static final int	netstate_offline			= 2131230768;
	public static final int	netstate_online				= 2131230769;

	/**
	 * The win texts end in 809 to 812, near the top of the range. win_side (811) is declared after
	 * win_you (812).
	 */
	public static final int win_computer				= 2131230809;
	public static final int win_draw					= 2131230810;
	public static final int win_you						= 2131230812;
	public static final int win_side					= 2131230811;
	
	public static final int	playmenu_title_choose_puzzle				= 2131230770;
	public static final int	playmenu_title_choose_rating				= 2131230771;
	public static final int	playmenu_title_choose_zen					= 2131230772;
	
	public static final int	playmenu_title_play_puzzle					= 2131230773;
	public static final int	playmenu_title_play_rating					= 2131230774;
	public static final int	playmenu_title_play_zen						= 2131230775;
	
	/**
	 * The preference, score and scoremenu groups continue the run upward, ending in 776 to 804.
	 */
	public static final int	preference_rating_switch_boards			= 2131230776;
	public static final int	preference_rating_switch_boards_desc	= 2131230777;
	public static final int	preference_rating_switch_boards_short	= 2131230778;
	public static final int	preference_rating_switch_desc			= 2131230779;
	public static final int	preference_rating_switch_sides			= 2131230780;
	public static final int	preference_rating_switch_sides_desc		= 2131230781;
	public static final int	preference_rating_switch_sides_short	= 2131230782;
	public static final int	preference_sound_music						= 2131230783;
	public static final int	preference_sound_music_off					= 2131230784;
	public static final int	preference_sound_music_on					= 2131230785;
	public static final int	preference_sound_sound						= 2131230786;
	public static final int	preference_sound_sound_off					= 2131230787;
	public static final int	preference_sound_sound_on					= 2131230788;
	                                                                   	
	public static final int	preferences_display							= 2131230789;
	public static final int	preferences_game							= 2131230790;
	public static final int	preferences_game_current					= 2131230791;
	public static final int	preferences_game_puzzle						= 2131230792;
	public static final int	preferences_game_rating						= 2131230793;
	public static final int	preferences_sound							= 2131230794;
	
	public static final int	score_actualrating							= 2131230795;
	public static final int	score_bestrating							= 2131230796;
	public static final int	score_puzzle								= 2131230797;
	public static final int	score_zen									= 2131230798;
	                                                                   	
	public static final int	scoremenu_description_achievements			= 2131230799;
	public static final int	scoremenu_description_dashboard				= 2131230800;
	public static final int	scoremenu_description_leaderboards			= 2131230801;
	                                                                   	
	public static final int	scoremenu_title_achievements				= 2131230802;
	public static final int	scoremenu_title_dashboard					= 2131230803;
	public static final int	scoremenu_title_leaderboards				= 2131230804;

	public static final int	tutorial_possibleFigure						= 2131230805;
	public static final int	tutorial_possibleMoves						= 2131230806;
	
	public static final int	unknown										= 2131230807;

	/**
	 * word_playerside ends in 817, the highest value in the class. word_difficulty and word_ok
	 * take 815 and 816 but are declared below.
	 */
	public static final int	word_board					= 2131230813;
	public static final int	word_box					= 2131230814;
	public static final int	word_playerside				= 2131230817;

	/**
	 * unlock_rating ends in 808, the value right after unknown (807), though the two are declared
	 * apart.
	 */
	public static final int	unlock_rating				= 2131230808;
	public static final int	word_ok						= 2131230816;
	public static final int	word_difficulty				= 2131230815;
}
