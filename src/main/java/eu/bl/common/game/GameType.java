package eu.bl.common.game;

import java.nio.ByteBuffer;

/**
 * Base type for a game entity that can be serialized and has a numeric type id.
 *
 * Implementations should override read()/write() to persist specific fields.
 */
public class GameType {

    /**
     * A negative marker means no marker byte is written or checked.
     */
    protected byte marker = 100;
    protected int type;

    // при создании задаем тип игры
    /**
     * @param t номер/идентификатор типа игры
     */
    public GameType (int t) {
        this.type = t;
    }

    // вернем тип игры
    public int getType() { return type; }

    // приводим к исходному состоянию для начала игры
    public void reset() {}

    public void init(){}

    public int getScore() { return 0; }

    // прочитаем данные из буфера, проверив маркер
    public boolean read (ByteBuffer buf) {
        // Consumes one byte when a marker is set; a mismatch or a null buffer fails.
        return (buf != null) && ((marker < 0) || ((buf.get() == marker)));
    }

    // запишем маркер в буфер
    public boolean write (ByteBuffer buf) {
        if (marker >= 0) buf.put((byte)marker);
        return true;
    }

}
