package eu.bl.common.game;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import eu.bl.common.base.App;
import eu.bl.common.board.BoardInfo;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Configuration for a single game instance (board, sides, difficulty).
 *
 * Provides helpers for rating and settings persistence.
 */
public class GameConfig extends GameType {

    protected int boardId;	// идентификатор доски игры
    protected int sideCount; // число сторон доски
    protected int difficulty; // уровень сложности игры
    protected int side;	// выбранная игроком сторона
    protected int progress;
    protected int flags;

    protected WeakReference skinRef;

    // при создании задаем тип игры
    /**
     * @param type тип игры
     */
    public GameConfig (int type){
        super(type);
        // Marker 10 replaces GameType's default and is checked on read.
        this.marker = 10;
        this.difficulty = 1;
        this.side = 0;
        // -2 means no board is chosen; write refuses while boardId is negative.
        this.boardId = -2;
        this.progress = 0;
        this.flags = 0;
        this.sideCount = 2;
        this.skinRef = new WeakReference(App.getInstance().getBoardSkin());
        if (type == 5) {
            this.difficulty = 0;
            this.side = 0;
        }
    }

    public final int getBoardId(){ return boardId; }

    // можно переопределить
    /**
     * Установка идентификатора игровой доски и числа ее сторон.
     * @param id идентификатор доски
     */
    public void setBoard(int id) {
        boardId = id;
        // The side count comes from the board list, so id must name an existing board.
        sideCount = App.instance.getBoardSkin().getSkin(id).sides;
    }

    /**
     * Проверяем доступность игры для выбора старта
     * @return true - игра доступна пользователю и полностью готова к использованию
     */
    public boolean isPlayable() {
        return (progress >= 0) && hasResult() && isComplete();
    }

    /**
     * Serialize this config into the given ByteBuffer including parent type data.
     *
     * Fails when no board is set; otherwise calls super.write() then writes difficulty,
     * side, side count, board id, progress and flags.
     *
     * @param buf ByteBuffer to write into
     * @return true on success
     */
    @Override
    public boolean write (ByteBuffer buf){
        boolean res = false;
        // The board check comes first, so nothing is written on failure; GameState.writeEntry then
        // rewinds the entry header.
        if ((boardId >= 0) && super.write(buf)){
            // These fields are stored as single bytes, so values outside -128..127 do not survive,
            // and read sign-extends them. The field order must match read.
            buf.put((byte)difficulty);
            buf.put((byte)side);
            buf.put((byte)sideCount);
            buf.putInt(boardId);
            buf.put((byte)progress);
            buf.put((byte)flags);
            res = true;
        }
        return res;
    }

    /**
     * Принимаем значения для конфигурации игры
     *
     * @param buf данные с конфигурацией игры
     * @return возврат успешно или нет
     */
    @Override
    public boolean read (ByteBuffer buf){
        boolean res = false;
        if (super.read(buf)){
            difficulty = buf.get();
            side = buf.get();
            sideCount = buf.get();
            boardId = buf.getInt();
            progress = buf.get();
            flags = buf.get();
            res = true;
        }
        return res;
    }

    public final int getSide() {
        return side;
    }

    // имеет ли значение результат игры - влияет ли результат на рейтинг
    public boolean isRated() {
        return true;
    }

    // заданы ли сторона и сложность игры
    public boolean isRatingActive() {
        return (side != 0) && (difficulty != 0);
    }

    // проверяем возможность оценки результата игры относительно рейтинга игрока
    public boolean isRankable() {
        // Matches estimateRating's own cutoff. Example: difficulty 1 gives 200, so a player rated
        // 600 or more is not rankable.
        return isRatingActive() && isRated()
            && ((getBaseScore() + 400) > App.getInstance().getGameState().getRating().getScore());
    }

    // проверяем, что маска сторон совпадает с выбранной стороной
    public final boolean isComplete() {
        // The mask must hold exactly the chosen side's bit. With the base mask of 0 this is always
        // false.
        return getPlayerMask() == (1 << side);
    }

    /**
     * Вернем маску сторон
     * @return маска сторон
     */
    public int getPlayerMask (){
        return 0;
    }

    /**
     * @return true, если получившееся состояние не зафиксировано на ход
     */
    public boolean hasResult(){
        return true;
    }

    // вернем название
    public String getTitle() { return ""; }

    /**
     * Сохранение результата рейтинговой игры
     * @return true значит результат был изменен
     */
    public boolean saveScore() {
        boolean res = false;
        // Only type 3 records a score; type 6 passes the outer test but records nothing here.
        if ((type == 3) || (type == 6)) {
            if (type == 3) {
                double rating = getRating();
                // A negative rating means not rated, and nothing is recorded.
                if (rating >= 0) {
                    Rating r = App.getInstance().getGameState().getRating();
                    r.record(
                        r.estimateRating(getBaseScore(), rating),
                        0,
                        boardId
                    );
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Return current rating value, delegating to computeRating().
     *
     * @return rating value (or -1.0 if unavailable)
     */
    public double getRating(){
        return computeRating();
    }

    /**
     * Compute the rating share of the chosen side among the sides in the player mask.
     *
     * Returns -1.0 when the rating is inactive or the game is not rated.
     *
     * @return computed rating
     */
    public double computeRating(){
        double res = 0.0;
        if (isRatingActive() && isRated()){
            if (hasResult()){
                int msk = getPlayerMask();
                // A chosen side outside the mask scores 0.0. Example: mask 0b110 with side 1 gives
                // 2 bits, so 0.5.
                if (((1 << side) & msk) != 0){
                    int bits = 0;
                    while (msk != 0){
                        bits += msk & 1;
                        msk >>= 1;
                    }
                    if (bits != 0) res = (1.0 / bits);
                }
            }
        } else res = -1.0;
        return res;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Определяем очки по сложности игры относительно игрока
     * @return 200 для сложности 1
     */
    public int getBaseScore() { return difficulty * 200; }
    
    public final int getDifficulty() { return difficulty; }

    /**
     * Determine preferred side from preferences for rating or zen games.
     *
     * Reads PreferenceManager values; other game types get 1.
     *
     * @return preferred side
     */
    public int getSidePreference(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        int side = 1;

        // Only types 3 and 6 read a stored preference; parseInt throws on a non-numeric value.
        if (type == 3){
            side = Integer.parseInt(
                prefs.getString("preference_rating_side", "1")
            );
        }
        if (type == 6){
            side = Integer.parseInt(
                prefs.getString("preference_zen_side", "1")
            );
        }

        return side;
    }

    /**
     * Read stored preference associated with the game type.
     *
     * Looks up prefKey from the game entry and returns integer value.
     *
     * @return preference integer value
     */
    public int getStoredSetting(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        // Requires an entry for this type; findEntry returns null otherwise.
        return Integer.parseInt(
            prefs.getString(
                App.instance.getGameState().findEntry(type).prefKey, "1"
            )
        );
    }

    /**
     * Persist a setting value to SharedPreferences under the associated key.
     *
     * Uses GameEntry.prefKey and commits SharedPreferences edit.
     *
     * @param val preference value to store
     */
    public void setStoredSetting(int val){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        String key = App.instance.getGameState().findEntry(type).prefKey;
        prefs.edit().putString(key, "" + val).commit();
    }

    /**
     * Advance stored side preference to next value (wrap) and persist.
     *
     * Uses getSidePreference() and updates appropriate preference key.
     *
     * @return new side value
     */
    public int cycleSide(){
        int side = getSidePreference();
        App app = App.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        BoardInfo info = app.getBoardSkin().getSkin(0);
        if (type == 3){
            // Wraps using board 0's side count, not the current board's. Example: with 2 sides, 2
            // becomes 1.
            side = (side % info.sides) + 1;
            prefs.edit().putString("preference_rating_side", "" + side).commit();
        }
        if (type == 6){
            // Wraps by BitmapCache.rowCount, or by 2 when that is 0.
            side = (side % ((eu.bl.common.drawing.BitmapCache.rowCount != 0) ? eu.bl.common.drawing.BitmapCache.rowCount : 2)) + 1;
            prefs.edit().putString("preference_zen_side", "" + side).commit();
        }
        return side;
    }

    /**
     * Compute and return the base score for the configured getStoredSetting().
     *
     * Multiplies getStoredSetting() by 200 as a simple scaling factor.
     *
     * @return base score derived from current setting
     */
    public final int getStoredBaseScore(){
        return getStoredSetting() * 200;
    }

    /**
     * Return an icon for the current board or null by default.
     *
     * Default implementation returns null; derived classes may override to provide an icon.
     *
     * @param type type hint
     * @param style base drawable
     * @return icon Drawable or null
     */
    public Drawable getBoardIcon(int type, Drawable style){
        return null;
    }

}
