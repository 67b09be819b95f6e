/*
 * Plain data record: BoardSkin.selectSkin copies its columns, rows and cells into the skin's own
 * fields and may rewrite boardImage and cellImage in place, while renderBoard reads the image
 * indexes, colours and shifts.
 */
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
     * Board image indexes of the board layer and the cell layer; -1 takes the theme's own.
     */
    public int boardImage;
    public int cellImage;
    /**
     * Tint colour and colour shift of the board layer and of the cell layer.
     */
    public int boardColor;
    public int boardShift;
    public int cellColor;
    public int cellShift;
    /**
     * The start position, columns * row + column; a negative cell is no cell.
     */
    public int[] cells;
}
