package eu.bl.common.game;

/**
 * POJO describing a known game type and its handler.
 *
 * Holds metadata plus references to GameConfig and GameType instances.
 */
public class GameEntry {
    public GameConfig game; // конфигурация игры
    public int gameId; // идентификатор игры
    public int titleRes;
    public int iconRes;
    public Class gameClass;
    /**
     * addEntry adds both typeHandler and game to the saved watchers; for types 3 and 6 getRating
     * and getZenScore cast this to Rating.
     */
    public GameType typeHandler; // рейтинг или иной сохраняемый объект типа
    public Class scoreClass;
    public int slot;
    public String prefKey; // ключ значения в настройках
    public int minValue;
    public int maxValue;
    public int defaultValue;
}
