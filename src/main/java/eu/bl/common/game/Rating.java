package eu.bl.common.game;

import eu.bl.common.base.App;

import java.nio.ByteBuffer;

/**
 * Simple rating/score model with persistence and best-record support.
 *
 * Provides estimateRating() and serialization helpers; may maintain a nested bestRecord entry.
 */
public class Rating extends GameType {

    protected int score; // очки
    protected long timestamp; // метка последней записи рейтинга
    protected int boardId; // доска последнего результата
    protected int ratingLimit;
    protected int playCount;
    protected Rating bestRecord; // лучший результат

    // при создании задаем тип игры
    /**
     * @param t тип
     * @param rating значение ratingLimit
     * @param parent значение ratingLimit для лучшего результата; при отрицательном он не ведется
     */
    public Rating (int t, int rating, int parent) {
        super(t);
        // Marker 1 identifies a rating record on read.
        this.marker = 1;
        this.score = 0;
        this.boardId = -1; // не сыгранная игра
        this.timestamp = App.getInstance().getGameState().timestamp;
        this.ratingLimit = rating;
        this.playCount = 0;
        // The best record has type -1 and no nested record of its own. It is written inline after
        // the parent's fields, with its own marker.
        if (parent >= 0) this.bestRecord = new Rating(-1, parent, -1);
    }

    // вернем очки
    @Override
    public final int getScore() { return score; }

    // записываем время, рейтинг
    public void record(int score, long time, int boardId) {
        this.score = score;
        this.boardId = boardId;
        // A time of 0 means now.
        this.timestamp = (time == 0) ? System.currentTimeMillis() : time;
        // The best record is replaced only by a strictly higher score.
        if ((bestRecord != null) && (bestRecord.score < this.score)) {
            bestRecord.score = this.score;
            bestRecord.boardId = this.boardId;
            bestRecord.timestamp = timestamp;
        }
        App.getInstance().getGameState().notifyWatcher();
    }

    // получаем "действительное" значение как 0 - проигрыш, 1 - выигрыш
    /**
     * Пересчет очков по модели ELO с учетом ожидаемой и фактической степени выигрыша
     * @param oppScore очки соперника
     * @param actual значение для действительной степени выигрыша партии
     * @return новые очки (в пределах от 0 до oppScore + 400); без изменений, если соперник слишком слаб
     */
    public int estimateRating(int oppScore, double actual) {
        int res = score;
        // The score is unchanged when the opponent is more than 400 below it or is negative.
        if (((oppScore + 400) >= score) && (oppScore >= 0)) {
            double expected = 1.0 / (Math.pow(10.0, (oppScore - score) / 400.0) + 1.0);
      	    int k = 16;
      	    // The cast truncates toward zero. Example: at 1000 against 1000, expected is 0.5; a
      	    // win adds 8 (8.5 truncated) and a loss gives -7.5, truncated to -7, for 993.
      	    res = (int)((actual - expected) * k + 0.5) + score;
  	        if (res < 0) res = 0;
  	        if (res > (oppScore + 400)) res = (oppScore + 400);
        }
        return res;
    }

    @Override
    public boolean write (ByteBuffer buf) {
        boolean res = false;
        if (super.write(buf)){
            // The field order here must match read: score, boardId, timestamp, then the best
            // record.
            buf.putInt(score);
            buf.putInt(boardId);
            buf.putLong(timestamp);
            if (bestRecord != null) bestRecord.write(buf);
            res = true;
        }
        return res;
    }

    @Override
    public boolean read (ByteBuffer buf) {
      // вернем ошибку, если пришли "чужие" данные
      boolean res = false;
      if (super.read(buf)){
          score = buf.getInt();
          boardId = buf.getInt();
          timestamp = buf.getLong();
          // Fails if the best record's marker does not match.
          res = ((bestRecord != null) ? bestRecord.read(buf) : true);
      }
      return res;
    }

}
