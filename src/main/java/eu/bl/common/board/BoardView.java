/*
 * A View that draws a grid of PieceAnimation cells laid out by the App's BoardSkin, and turns
 * touch, D-pad and trackball input into cell choices for the current RatedGame. onFinishInflate
 * builds the grid and starts a BoardRedrawTicker loop. In that loop, refresh measures the dirty
 * area with updateBounds, invalidates it and reposts itself every 30 ms. The loop stops only on
 * the tick where the dirty area has just become empty and stays empty after the activity's
 * applyPendingMove. The phase, which updatePhase derives from the game's sources and targets
 * lists, decides whether selectCell treats a chosen cell as a piece or as a target. Board skin,
 * game state and the rendered board surface are App and BitmapCache singletons shared with other
 * views; onDetachedFromWindow tears the grid down, after which no cell-touching call may run.
 */
package eu.bl.common.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Vector;

import eu.bl.common.IdRes;
import eu.bl.common.StringRes;
import eu.bl.common.base.App;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.game.RatedGame;

public class BoardView extends View {
	static int boardCount = 0;

	/**
	 * Indexed [column][row]; each entry is created reflectively from cellClass.
	 */
	protected PieceAnimation cells[][];
	/**
	 * Instantiated with newInstance for every cell, so the class needs an accessible no-argument
	 * constructor.
	 */
	protected Class cellClass = null;
	protected int rows = 0, columns = 0;
	protected Paint paint;
	/**
	 * -1 in selectedX means nothing is selected; cellSize is the smaller of the skin's tile width
	 * and height.
	 */
	protected int selectedX = -1, selectedY = -1, cellSize;
	protected boolean hasFocus;

	// touch handling
	protected Point tempPoint;

	/**
	 * Pixel point that keyboard and trackball navigation walk across the board; hit-testing it
	 * gives the next selected cell.
	 */
	protected int anchorX, anchorY;

	/**
	 * drawTime is the uptime clock shared by every cell in one frame; lastTouchTime is when the
	 * selection last changed, used by sureTouch to reject quick releases.
	 */
	protected long drawTime, lastTouchTime;

	protected int highlightColor = Color.BLACK;
	/**
	 * Source cell chosen in phase 2, later passed as the move origin in phase 3 and used as the
	 * trackball's starting cell.
	 */
	protected int lastFromY = -1, lastFromX = -1;
	protected DisplayMetrics metrics;
	protected boolean moveAnimating;
	/**
	 * tutorialShown holds the phase last hinted (2 or 3), or 1 after a target was picked, which
	 * silences further hints.
	 */
	protected int phase, tutorialShown;
	/**
	 * True while updateBounds finds dirty cells; it starts true, so input is refused until the
	 * first refresh tick finds the board still.
	 */
	protected boolean layoutPending;
	protected long tutorialTime;

	protected Runnable redrawTask;
	protected boolean showLastMove, showPossibleMoves, sureTouch,
			showTutorial;

	protected Rect bounds;
	protected int[] location;

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		cellClass = PieceAnimation.class;
		tempPoint = new Point();
		paint = new Paint();
		metrics = context.getResources().getDisplayMetrics();
		layoutPending = true;
		bounds = new Rect();
		redrawTask = new BoardRedrawTicker(this);
		moveAnimating = false;
		tutorialShown = 0;
		tutorialTime = 0;
		location = new int[2];
	}

	public final void markDrawTime() {
		drawTime = SystemClock.uptimeMillis();
	}

	/**
	 * Bounds start inverted (left=width, top=height, right=bottom=0); if no dirty cell's drawRect
	 * touches it, width() stays negative and false is returned, e.g. 480x480 view with no dirty
	 * cells gives width -480. Before onFinishInflate rows and columns are 0, so the loop is
	 * skipped.
	 */
	public final boolean updateBounds() {
		markDrawTime();

		bounds.set(getWidth(), getHeight(), 0, 0);
		for (int x = 0; x < columns; x++) {
			PieceAnimation[] column = cells[x];
			for (int y = 0; y < rows; y++) {
				PieceAnimation c = column[y];
				if (c.dirty)
					c.drawRect(bounds, drawTime);
			}
		}

		return bounds.width() > 0 && bounds.height() > 0;
	}

	/**
	 * Preferences are reloaded each time the window regains focus, so changes made while it was
	 * unfocused take effect.
	 */
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
		this.hasFocus = hasWindowFocus;
		if (hasFocus)
			loadPreferences();
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Each cell's centre is the skin origin plus half a cell, plus i times the x-step vector plus
	 * j times the y-step vector, which allows skewed layouts. Example: originX 10, cellWidth 40,
	 * xStepX 40, xStepY 0 gives cell (2,1) fromX = 80 + 0 + 30 = 110.
	 */
	public void onFinishInflate() {
		super.onFinishInflate();
		BoardSkin gameSkin = App.getInstance().getBoardSkin();
		columns = gameSkin.cols;
		rows = gameSkin.rows;
		cellSize = gameSkin.tileWidth < gameSkin.tileHeight ? gameSkin.tileWidth
				: gameSkin.tileHeight;

		final int xStepX = gameSkin.xStepX, xStepY = gameSkin.xStepY;
		int originX = gameSkin.originX + gameSkin.cellWidth / 2;
		final int yStepX = gameSkin.yStepX, yStepY = gameSkin.yStepY;
		int originY = gameSkin.originY + gameSkin.cellHeight / 2;

		// Extent of the board along each axis, using absolute steps so negative step vectors still
		// count; animation speed is a third of the larger, e.g. 8 columns of 40 px and no skew
		// gives 320 / 3 = 106.
		int maxWidth = columns * Math.abs(xStepX) + rows
				* Math.abs(xStepY), maxHeight = columns * Math.abs(yStepX)
				+ rows * Math.abs(yStepY);
		PieceAnimation.animationSpeed = (maxWidth > maxHeight ? maxWidth
				: maxHeight) / 3;
		cells = new PieceAnimation[columns][rows];
		try {
			for (int i = 0; i < columns; ++i) {
				for (int j = 0; j < rows; ++j) {
					PieceAnimation c = (PieceAnimation) cellClass.newInstance();

					cells[i][j] = c;
					c.fromX = i * xStepX + j * xStepY + originX;
					c.fromY = i * yStepX + j * yStepY + originY;
				}
			}
		} catch (Exception e) {
		}
		// Starts the refresh loop shortly after the grid exists.
		postDelayed(redrawTask, 10);
	}

	public void loadPreferences() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getContext()
						.getApplicationContext());

		this.showLastMove = preferences.getBoolean(
				"preference_display_show_last_move", true);
		this.showPossibleMoves = preferences.getBoolean(
				"preference_display_show_possible_moves", true);
		this.sureTouch = preferences.getBoolean(
				"preference_display_sure_touch", false);
		this.showTutorial = preferences.getBoolean(
				"preference_display_tutorial", false);
	}

	/**
	 * Both getters cast App's shared state, so they throw ClassCastException if the app holds
	 * other types.
	 */
	public final StateSnapshot getGameState() {
		return (StateSnapshot) App.getInstance().getGameState();
	}

	public final RatedGame getGamePosition() {
		return (RatedGame) App.getInstance().getGameState().getCurrent();
	}

	public final BoardActivity getGameActivity() {
		return (BoardActivity) getContext();
	}

	/**
	 * The game's partial choice is reset with (-1, -1) before the phase is recomputed. The
	 * background is rebuilt only once the view has a size; otherwise onSizeChanged attaches it on
	 * the first layout.
	 */
	public void onGameChanged() {
		RatedGame position = getGamePosition();
		position.onBoardChanged(-1, -1);
		updatePhase();

		setMoveAnim(false);
		BoardSkin skin = App.getInstance().getBoardSkin();
		skin.selectSkin(position.getBoardId());
		clearSelection();

		if (getWidth() != 0 && getHeight() != 0) {
			attachBoardBackground();
			invalidate();
		}
	}

	/**
	 * Renders the board at this view's offset inside game_layout and uses that surface as the
	 * layout's background.
	 */
	public final void attachBoardBackground() {
		BoardSkin skin = App.getInstance().getBoardSkin();

		// The view's offset inside game_layout is its window position minus the layout's, e.g.
		// layout at (0,50) and view at (16,120) renders at (16,70); the location array is reused
		// for both reads.
		View layout = getRootView().findViewById(IdRes.game_layout);
		if (layout != null) {
			layout.getLocationInWindow(location);
			int bX = location[0], bY = location[1];
			getLocationInWindow(location);
			bX = location[0] - bX;
			bY = location[1] - bY;
			skin.renderBoard(bX, bY);

			BitmapDrawable bitmap = new BitmapDrawable(App.context.getResources(),
					BitmapCache.instance.surface);
			bitmap.setGravity(Gravity.LEFT | Gravity.TOP);
			layout.setBackgroundDrawable(bitmap);
		}
	}

	/**
	 * Invalidates only on an actual change of the flag; while it is true, onDraw skips the
	 * last-move, possible-move and overlay passes.
	 */
	public final void setMoveAnim(boolean moveAnim) {
		if (moveAnimating != moveAnim) {
			moveAnimating = moveAnim;
			invalidate();
		}
	}

	/**
	 * Same as isActive plus a window-focus check.
	 */
	public final boolean canInteract() {
		return !layoutPending && phase != 4
				&& hasWindowFocus();
	}

	public final boolean isActive() {
		return !layoutPending && phase != 4;
	}

	// phase: 1 waiting, 2 choose a piece, 3 choose a target, 4 game ended
	public final void updatePhase() {
		RatedGame game = getGamePosition();

		// A non-empty sources list means a piece must be chosen first (phase 2); otherwise the
		// target is chosen directly (phase 3).
		if (game.isMyTurn()) {
			phase = game.sources.size() > 0 ? 2
					: 3;
		} else {
			// On the opponent's turn the selection is dropped without an invalidate; the next
			// redraw shows it.
			phase = 1;
			selectedX = selectedY = -1;
		}
		// Empty sources and targets override any earlier result, even on the opponent's turn.
		if (game.sources.size() == 0 && game.targets.size() == 0)
			phase = 4;
	}

	protected void onDraw(Canvas canvas) {
		// The time is marked first so every cell draws and chains against the same instant;
		// chainNext runs only after all cells are drawn.
		markDrawTime();
		super.onDraw(canvas);

		drawCells(canvas);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++)
				cells[x][y].chainNext(drawTime);
		}

		if (!moveAnimating) {
			shouldDrawLastMove(canvas);
			shouldDrawPossibleMoves(canvas);
			drawOverlay(canvas);
		}
	}

	/**
	 * Two full passes, so no cell's drawMove output is painted over by a later cell's drawPiece.
	 */
	public void drawCells(Canvas deviceCanvas) {
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				drawCell(i, j, deviceCanvas, null, 4);
			}
		}
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				drawCell(i, j, deviceCanvas, null, 5);
			}
		}
	}

	/**
	 * The canvas is unused; this returns whether the preference is on and it is this player's
	 * turn, and onDraw ignores the result.
	 */
	public boolean shouldDrawLastMove(Canvas deviceCanvas) {
		return showLastMove && getGamePosition().isMyTurn();
	}

	public boolean shouldDrawPossibleMoves(Canvas deviceCanvas) {
		return showPossibleMoves && getGamePosition().isMyTurn();
	}

	/**
	 * Empty hook; onDraw calls it last, and only when no move is animating.
	 */
	public void drawOverlay(Canvas deviceCanvas) {
	}

	/**
	 * Cells whose state is 2 are skipped. Mask 4 draws the piece and 5 the move; otherwise 1 draws
	 * the cell bitmap, 0 the overlay bitmap and 2 both, placed top-left at the cell centre minus
	 * half a skin cell.
	 */
	protected void drawCell(int i, int j, Canvas deviceCanvas, Paint paint,
			int mask) {
		PieceAnimation c = cells[i][j];

		if ((c.state != 2)) {
			if (mask == 4)
				c.drawPiece(deviceCanvas, drawTime);
			else if (mask == 5)
				c.drawMove(deviceCanvas, drawTime);
			else {
				BoardSkin skin = App.getInstance().getBoardSkin();
				int x = c.fromX - skin.cellWidth / 2, y = c.fromY
						- skin.cellHeight / 2;
				if (mask == 1 || mask == 2)
					deviceCanvas.drawBitmap(skin.cellBitmap, x, y, paint);

				if (mask == 0 || mask == 2)
					deviceCanvas.drawBitmap(skin.overlayBitmap, x, y, paint);
			}
		}
	}

	/**
	 * Ignores the measure specs; the view is always exactly one skin tile in size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		BoardSkin skin = App.getInstance().getBoardSkin();

		setMeasuredDimension(skin.tileWidth, skin.tileHeight);
	}

	/**
	 * On the first real size (old width or height 0), the background is attached here, because
	 * onGameChanged skips it while the view is sized 0.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (oldw == 0 || oldh == 0)
			attachBoardBackground();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		boolean active = action == MotionEvent.ACTION_MOVE
				|| action == MotionEvent.ACTION_DOWN, moveCancelled = action == MotionEvent.ACTION_CANCEL, released = action == MotionEvent.ACTION_UP;

		// Under sureTouch, contact size times 2.6 estimates pressure, with getPressure as fallback
		// when size reads 0. A reading in (0, 0.5] makes a down or move inactive, e.g. size 0.15
		// gives 0.39 and is ignored, while 0.25 gives 0.65 and is accepted.
		float pressure = 0;
		if (sureTouch) {
			pressure = ev.getSize() * 2.6f;
			if (pressure == 0f)
				pressure = ev.getPressure();

			if (pressure != 0f && pressure <= 0.5f)
				active = false;
			// lastTouchTime marks the last selection change, so a release 200 ms or less after it,
			// e.g. at 5150 after a change at 5000, becomes a cancel.
			if (released
					&& (ev.getDownTime() <= 10 || ev.getEventTime()
							- lastTouchTime <= 200)) {
				// treat a too quick release as a cancel
				released = false;
				moveCancelled = true;
			}
		}

		if (moveCancelled) {
			clearSelection();
			return false;
		}

		if (!active && !released)
			return false;

		int x = (int) ev.getX(), y = (int) ev.getY();
		BoardSkin skin = App.getInstance().getBoardSkin();
		// hitTest writes the touched cell into tempPoint. A release commits only if it lands on
		// the cell already selected; a drag just moves the highlight and invalidates when the cell
		// changes.
		if (isEnabled() && skin.hitTest(tempPoint, x, y)) {
			int newX = tempPoint.x, newY = tempPoint.y;
			if (released) {
				if (newX == selectedX && newY == selectedY)
					selectCell(newX, newY);
				clearSelection();
			} else {
				if (selectedX != newX || selectedY != newY) {
					selectedX = newX;
					selectedY = newY;
					lastTouchTime = ev.getEventTime();

					invalidate();
				}
			}

			return true;
		}

		// Outside the board or while disabled the selection is cleared; clearSelection always
		// returns true, so the event still counts as handled.
		return clearSelection();
	}

	/**
	 * Arrows set one unit delta; centre or Enter commits the current selection, and any other key
	 * returns false so it passes on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int deltaX = 0, deltaY = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			deltaY = -1;
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			deltaY = 1;
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			deltaX = -1;
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			deltaX = 1;
			break;
		}

		if (deltaX == 0 && deltaY == 0) {
			if (selectedX >= 0 && selectedY >= 0
					&& (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
				selectCell(selectedX, selectedY);
				clearSelection();
				return true;
			}

			return false;
		}

		// With no selection, the first arrow starts at the middle cell, e.g. (4,4) on 8x8,
		// anchored at its centre pixel before stepping.
		if (selectedX < 0) {
			selectedX = columns / 2;
			selectedY = rows / 2;
			lastTouchTime = event.getEventTime();

			PieceAnimation c = cells[selectedX][selectedY];
			anchorX = c.fromX;
			anchorY = c.fromY;
		}

		moveSelection(deltaX, deltaY);
		return true;
	}

	public final long getDrawTime() {
		return drawTime;
	}

	public final boolean isLayoutPending() {
		return layoutPending;
	}

	public final PieceAnimation getCell(int x, int y) {
		return cells[x][y];
	}

	/**
	 * Fractional trackball motion carried between events until it rounds to a whole step.
	 */
	protected float mAccumX, mAccumY;

	public boolean onTrackballEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_MOVE)
			return false;

		if (selectedX < 0) {
			if (lastFromX >= 0 && lastFromY >= 0) {
				selectedX = lastFromX;
				selectedY = lastFromY;
			} else {
				selectedX = columns / 2;
				selectedY = rows / 2;
			}
			lastTouchTime = event.getEventTime();

			PieceAnimation c = cells[selectedX][selectedY];
			anchorX = c.fromX;
			anchorY = c.fromY;
		}

		// accumulate small trackball movements
		mAccumX += event.getX() * 1.2f;
		mAccumY += event.getY() * 1.2f;
		moveSelection(Math.round(mAccumX), Math.round(mAccumY));

		return true;
	}

	/**
	 * Walks a local copy of the anchor one delta at a time until the hit test lands on a different
	 * cell, then saves anchor and selection. The walk ends once hitTest neither hits nor leaves
	 * tempPoint inside the grid, leaving everything unchanged. A zero delta only redraws and keeps
	 * the trackball sums.
	 */
	public void moveSelection(int deltaX, int deltaY) {
		if (deltaX != 0 || deltaY != 0) {
			mAccumX = mAccumY = 0;
		} else {
			invalidate();
			return;
		}

		BoardSkin skin = App.getInstance().getBoardSkin();
		int newX = selectedX, newY = selectedY, anchorX = this.anchorX, anchorY = this.anchorY;
		boolean hit;
		do {
			anchorX += deltaX;
			anchorY += deltaY;
			hit = skin.hitTest(tempPoint, anchorX, anchorY);
			newX = tempPoint.x;
			newY = tempPoint.y;
			if (hit && (selectedX != newX || selectedY != newY)) {
				this.anchorX = anchorX;
				this.anchorY = anchorY;

				selectedX = newX;
				selectedY = newY;
				invalidate();
				break;
			}
		} while (hit || newX >= 0 && newX < columns && newY >= 0
				&& newY < rows);
	}

	/**
	 * Phase 2 accepts only cells in sources and phase 3 only cells in targets; any other cell
	 * plays sound -1.
	 */
	protected void selectCell(int x, int y) {
		// No selection is accepted while cells are still animating.
		if (layoutPending)
			return;

		RatedGame game = getGamePosition();

		// A matching source is remembered as the move origin and passed to the game, then the
		// phase is recomputed from the game's lists as they stand after that call.
		if (phase == 2) {
			Vector list = game.sources;
			if (list.size() != 0) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					Point p = (Point) list.elementAt(i);
					if (p.x == x && p.y == y) {
						lastFromX = x;
						lastFromY = y;

						game.onBoardChanged(x, y);
						updatePhase();
						return;
					}
				}
			}

			getGameActivity()
					.playSound(-1, 1f, 0);
		} else if (phase == 3) {
			Vector list = game.targets;
			if (list.size() != 0) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					Point p = (Point) list.elementAt(i);
					if (p.x == x && p.y == y) {
						// The move reaches the activity only if canAcceptInput agrees, but hints
						// are silenced either way.
						if (getGameActivity().canAcceptInput(lastFromX, lastFromY,
								x, y))
							getGameActivity().tryMove(lastFromX, lastFromY, x, y, 0, false);
						// no more tutorial hints once a move was made
						tutorialShown = 1;

						return;
					}
				}
			}

			getGameActivity()
					.playSound(-1, 1f, 0);
			// A wrong target also resets the game's choice with (-1, -1) and recomputes the phase;
			// in phases 1 and 4 nothing happens at all.
			game.onBoardChanged(-1, -1);
			updatePhase();
		}
	}

	/**
	 * Always returns true; it invalidates and resets the trackball sums only when a selection
	 * existed.
	 */
	protected final boolean clearSelection() {
		if (selectedX >= 0) {
			selectedX = selectedY = -1;
			mAccumX = mAccumY = 0;
			invalidate();
		}
		return true;
	}

	/**
	 * Uses the area found by the latest updateBounds.
	 */
	public final void invalidateBounds() {
		invalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		refresh();
	}

	public final void onDetachedFromWindow() {
		// Drops the board surface background and the queued ticker, then empties the grid;
		// refresh, onDraw and getCell must not run after this.
		View layout = getRootView().findViewById(IdRes.game_layout);
		if (layout != null)
			layout.setBackgroundDrawable(null);

		removeCallbacks(redrawTask);
		redrawTask = null;
		paint = null;
		for (int i = 0; i < columns; ++i) {
			for (int j = 0; j < rows; ++j) {
				cells[i][j].clear();
				cells[i][j] = null;
			}
		}
		cells = null;

		super.onDetachedFromWindow();
	}

	/**
	 * refresh calls this every tick. A long toast shows in phase 2 or 3 when the phase differs
	 * from the last hint or 10 s have passed, e.g. phase 2 at 0 ms, nothing at 4000, phase 3 at
	 * 5000, phase 3 again at 15000.
	 */
	public void showTutorialHint() {
		if (tutorialShown != 1 && hasFocus && showTutorial
				&& (phase == 2 || phase == 3)) {
			long current = SystemClock.uptimeMillis();
			if (phase != tutorialShown || current - tutorialTime >= 10000) {
				tutorialTime = current;
				tutorialShown = phase;
				App.getInstance()
						.showMessage(
								tutorialShown == 2 ? StringRes.tutorial_possibleFigure
										: StringRes.tutorial_possibleMoves,
								Toast.LENGTH_LONG);
			}
		}
	}

	public final void refresh() {
		BoardActivity activity = (BoardActivity) getContext();
		showTutorialHint();

		// On the tick where the dirty area first becomes empty, the pending move is applied and
		// bounds are checked again; if still clean, the loop stops.
		boolean wasLayoutPending = layoutPending;
		layoutPending = updateBounds();
		if (layoutPending)
			invalidateBounds();
		else if (wasLayoutPending) {
			activity.applyPendingMove();
			layoutPending = updateBounds();
			if (!layoutPending) {
				removeCallbacks(redrawTask);
				return;
			}
		}

		// Removing before posting keeps at most one ticker queued; 1000 / 33 is 30 ms in integer
		// math.
		removeCallbacks(redrawTask);
		postDelayed(redrawTask, 1000 / 33);
	}

}
