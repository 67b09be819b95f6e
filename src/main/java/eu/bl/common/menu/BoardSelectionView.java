/*
 * Fills one board-selection row from a GameConfig: a title, a star icon for difficulty, a side
 * icon and a board thumbnail. The constructor picks the tile sheets, and bindViews looks up the
 * four views inside a parent. refresh then fills them through the setters. clearViews drops the
 * listeners and every view and sheet reference, so bindViews and new sheets are needed before the
 * next refresh. setSide and setBoard do not check for null and need bound views.
 */
package eu.bl.common.menu;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.bl.common.IdRes;
import eu.bl.common.base.App;
import eu.bl.common.board.BoardInfo;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.TileDrawable;
import eu.bl.common.drawing.TileSheet;
import eu.bl.common.game.GameConfig;

public class BoardSelectionView {
  public GameConfig board;
  public TextView titleView;
  public TextView difficultyView;
  public TextView sideView;
  public ImageButton boardView;

  public TileSheet starDrawables;
  public TileSheet thumbnailDrawables;

  public BoardSelectionView(final GameConfig toInit) {
    // A null argument falls back to the current config from the app's game state.
    GameConfig actual = toInit != null ? toInit : App.getInstance().getGameState().getCurrent();
    this.board = actual;
    // Type 3 selects the rating star sheet and any other type the puzzle star sheet.
    starDrawables = BitmapCache.getDrawable(actual.getType() == 3 ? IdRes.atlas_star_rating : IdRes.atlas_star_puzzle);
    thumbnailDrawables = BitmapCache.getDrawable(IdRes.atlas_board_thumbnails);
  }

  public void clearViews() {
    if (sideView != null) {
      sideView.setOnClickListener(null);
    }
    if (difficultyView != null) {
      difficultyView.setOnClickListener(null);
    }
    if (boardView != null) {
      boardView.setOnClickListener(null);
    }

    // Dropping these references lets the views and sheets be collected; after this, setSide and
    // setBoard would fail until new views are bound.
    thumbnailDrawables = null;
    starDrawables = null;
    titleView = null;
    difficultyView = null;
    sideView = null;
    boardView = null;
  }

  public void bindViews(View parent) {
    // Listeners on the row itself are removed before its child views are looked up.
    parent.setOnClickListener(null);
    parent.setOnLongClickListener(null);
    titleView = (TextView) parent.findViewById(IdRes.boardselection_title);
    difficultyView = (TextView) parent.findViewById(IdRes.boardselection_difficulty);
    sideView = (TextView) parent.findViewById(IdRes.boardselection_side);
    boardView = (ImageButton) parent.findViewById(IdRes.boardselection_board);
  }

  public void measureViews() {
    // The height from the difficulty view's parent layout params is passed as the height spec to
    // all three views.
    int height = ((ViewGroup) difficultyView.getParent()).getLayoutParams().height;
    difficultyView.measure(100, height);
    sideView.measure(100, height);
    boardView.measure(100, height);
  }

  public void refresh() {
    setDifficulty(board.getDifficulty());
    setSide(board.getSide());
    BoardInfo info = App.getInstance().getBoardSkin().getSkin(board.getBoardId());
    setBoard(info);

  }

  public void setDifficulty(final int difficulty) {
    if (difficultyView != null) {
      // Index 1 is the top compound drawable; it is passed as the old drawable so obtainDefault
      // can reuse it.
      Drawable old = difficultyView.getCompoundDrawables()[1];
      // Difficulty is 1-based, e.g. difficulty 1 selects tile 0; a null result leaves the previous
      // icon in place.
      Drawable icon = TileDrawable.obtainDefault(starDrawables, difficulty - 1, old);
      if (icon != null) {
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        difficultyView.setCompoundDrawables(null, icon, null, null);
      }
    }
  }

  public void setSide(final int side) {
    // Unlike setDifficulty, there is no null check, so bindViews must have run.
    Drawable old = sideView.getCompoundDrawables()[1];
    Drawable sideIcon = board.getBoardIcon(side, old);
    sideIcon.setBounds(0, 0, sideIcon.getIntrinsicWidth(), sideIcon.getIntrinsicHeight());
    sideView.setCompoundDrawables(null, sideIcon, null, null);
  }

  public void setBoard(final BoardInfo info) {
    Drawable old = boardView.getDrawable();
    Drawable boardThumb = TileDrawable.obtainDefault(thumbnailDrawables, info.index, old);
    // Setting null first makes the next call apply the drawable again, even when obtainDefault
    // returned the instance already shown.
    boardView.setImageDrawable(null);
    boardView.setImageDrawable(boardThumb);
    titleView.setText(info.name);
  }

}
