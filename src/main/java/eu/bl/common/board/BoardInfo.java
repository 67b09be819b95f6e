package eu.bl.common.board;

/**
 * Describes one board of a skin: its grid, its sides, its start position and the board images
 * that draw it.
 */
public class BoardInfo {
    public int id;
    /**
     * The board's thumbnail in the atlas_board_thumbnails atlas.
     */
    public int index;
    public int columns;
    public int rows;
    public String name;
    public boolean enabled;
    public int sides;
    /**
     * Board image indexes of the cell layer and the shadow layer; -1 takes the theme's own.
     */
    public int firstIcon;
    public int secondIcon;
    /**
     * Tint colour and colour shift of the cell layer and of the shadow layer.
     */
    public int firstForeground;
    public int firstBackground;
    public int secondForeground;
    public int secondBackground;
    /**
     * The start position, columns * row + column; a negative cell is no cell.
     */
    public int[] cells;
}
