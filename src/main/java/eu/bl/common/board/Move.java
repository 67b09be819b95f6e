package eu.bl.common.board;

import java.nio.ByteBuffer;

/**
 * Represents a player's move with compact binary (de)serialization.
 *
 * Fields: fromX, fromY, toX, toY (source/target coordinates) and flags.
 * (De)serialization is handled in read()/write() and the protected helper methods.
 */
public final class Move {

    // Источник
    public int fromX, fromY;
    // Цель
    public int toX, toY;
    // Числовое поле
    public int flags;
    // Промежуточный результат чтения пары значений
    protected static int pairFirst;
    /**
     * readPair leaves its result in these two shared fields, so a caller must copy both before the
     * next readPair call.
     */
    protected static int pairSecond;

    
    public Move() {
    }
    
    /**
     * Конструктор с параметрами
     * @param fX
     * @param fY
     * @param tX
     * @param tY
     * @param flg 
     */
    public Move(int fX, int fY, int tX, int tY, int flg){
        // Sets the fields directly, with no range check; any int values can be encoded.
        fromX = fX;
        fromY = fY;
        toX = tX;
        toY = tY;
        flags = flg;
    }
    
    /**
     * Deserialize a Move from the provided ByteBuffer.
     *
     * The header byte encodes field sizes: bits 2-3 for the source pair, bits 4-5 for the
     * target pair and bits 6-7 for the flags.
     * Uses readPair() and readValue() to parse source/destination and flags respectively.
     *
     * @param buf ByteBuffer positioned at the move data
     * @param sizes header byte with the size codes
     */
    public Move (ByteBuffer buf, byte sizes){       
        // Fields are read in the same order writeTo writes them: source pair, target pair, flags.
        // The byte is sign-extended by the shift, but readPair and readValue keep only the low two
        // bits of what they get.
        readPair(buf, sizes >> 2);  // первая пара (биты #2-3)
        fromX = Move.pairFirst;
        fromY = Move.pairSecond;
        readPair(buf, sizes >> 4);  // вторая пара (биты #4-5)
        toX = Move.pairFirst;
        toY = Move.pairSecond;
        flags = readValue(buf, sizes >> 6);
    }
    
    /**
     * Установка параметров команды
     * @param fX
     * @param fY
     * @param tX
     * @param tY
     * @param flg
     */
    public void set(int fX, int fY, int tX, int tY, int flg){
        fromX = fX;
        fromY = fY;
        toX = tX;
        toY = tY;
        flags = flg;
    }

    /**
     * Serialize a Move to the ByteBuffer. If move is null, writes a zero marker byte.
     *
     * Calls the instance method writeTo() to emit header and value data.
     *
     * @param buf    ByteBuffer to write into
     * @param move   Move object (may be null)
     */
    public static void write (ByteBuffer buf, Move move){
        // A null move becomes a single 0 byte, which read turns back into null.
        if (move == null) {
            buf.put((byte) 0);
        } else {
            move.writeTo(buf);
        }
    }

    /**
     * Deserialize a Move from buffer. Returns null if marker indicates empty data.
     *
     * Checks the marker byte and delegates to the Move(ByteBuffer, sizes) constructor.
     *
     * @param buf ByteBuffer to read from
     * @return deserialized Move or null
     */
    public static Move read (ByteBuffer buf){
        Move move = null;
        if (buf.hasRemaining()){
            byte sizes = buf.get();
            // The low two bits must be 2, the marker writeTo sets. Any other header, including the
            // null marker 0, gives null after consuming only the header byte.
            if (sizes != 0 && (sizes & 3) == 2)  move = new Move(buf, sizes);
        }
        return move;
    }

    /**
     * Serialize this Move into the provided ByteBuffer.
     *
     * Emits a header byte encoding field sizes, followed by pair and value encodings
     * (source coords, destination coords, flags). Uses protected write helpers.
     *
     * @param buf ByteBuffer to write into
     */
    protected void writeTo (ByteBuffer buf){
        byte sizes = 2; // маркер
       
        // With a null buffer the helpers only measure and return the size code, so the header can
        // go out before the data. Example: (3,4) to (20,5) with flags 0 gives codes 1, 2 and 0, so
        // the header is 2 + 4 + 32 = 38, followed by the bytes 0x43, 20, 5.
        sizes |= (byte) (writePair(null, fromX, fromY) << 2); // первая пара, биты #2-3
        sizes |= (byte) (writePair(null, toX, toY) << 4); // вторая пара, биты #4-5
        sizes |= (byte) (writeValue(null, flags) << 6);  // последнее поле, биты #6-7
        buf.put(sizes);
        writePair(buf, fromX, fromY);
        writePair(buf, toX, toY);
        writeValue(buf, flags);
    }

    /**
     * Читаем пару значений из буфера в зависимости от кодировки
     * @param buf ByteBuffer, из которого читаем
     * @param state 2 бита данных
     */
    protected void readPair (ByteBuffer buf, int state) {
        switch (state & 3){
            case 0: 
                Move.pairFirst = 0;
                Move.pairSecond = 0;
                break;
            case 1: 
                // The low nibble is the first value and the high nibble the second, matching
                // writePair.
                byte packed = buf.get();
                Move.pairFirst = packed & 0xF;
                Move.pairSecond = (packed >> 4) & 0xF;
                break;
            case 2: 
                // The mask undoes sign extension for values 128..255.
                Move.pairFirst = buf.get() & 0xFF;
                Move.pairSecond = buf.get() & 0xFF;
                break;
            case 3: 
                Move.pairFirst = buf.getInt();
                Move.pairSecond = buf.getInt();
                break;
        }
    }

    /**
     * Читаем цифровое значение из ячеек буфера в зависимости от кодировки
     * @param buf ByteBuffer, из которого читаем
     * @param state 2 бита данных
     * @return число из ячеек буфера
     */
    protected int readValue (ByteBuffer buf, int state) {
        int res = 0;
        switch (state & 3){
            case 0: res = 0; break;
            // Sign-extended to match writeValue, which uses one byte for -128..127 and a short for
            // -32768..32767.
            case 1: res = buf.get(); break;
            case 2: res = buf.getShort(); break;
            case 3: res = buf.getInt(); break;
        }
        return res;
    }

    /**
     * Record a pair of integers into buf and return a two-bit size code.
     *
     * Both values are packed into one byte when they fit 0..15, into two bytes when
     * they fit 0..255, otherwise two ints are used. Returns 0 for a pair of zeros.
     *
     * @param buf   ByteBuffer to write the values into (may be null for measurement)
     * @param first first coordinate
     * @param second second coordinate
     * @return size code in [0,3]
     */
    protected byte writePair (ByteBuffer buf, int first, int second) {
        byte res = 0;
        // A zero pair writes no bytes at all.
        if ((first == 0) && (second == 0)) res = 0;
        else if ((first >= 0) && (second >= 0) && (first <= 255) && (second <= 255)) {
            if ((first > 15) || (second > 15)){
                res = 2;
                if (buf != null) {
                    buf.put((byte)first);
                    buf.put((byte)second);
                }
            } else {
                res = 1;
                if (buf != null) {
                    buf.put((byte)((second << 4) + first));
                }
            }
        } else {
            res = 3;
            if (buf != null) {
                buf.putInt(first);
                buf.putInt(second);
            }
        }
        return res;
    }

    /**
     * Write a single integer value compactly and return a two-bit size code.
     *
     * Chooses byte, short, or int representation depending on the value magnitude.
     *
     * @param buf   ByteBuffer to write into (may be null)
     * @param val   integer to encode
     * @return size code in [0,3]
     */
    protected byte writeValue (ByteBuffer buf, int val) {
        byte res = 0;
        if (val == 0) res = 0;
        else if ((byte)val == val) { res = 1; if (buf != null) buf.put((byte)val); }
        else if ((short)val == val) { res = 2; if (buf != null) buf.putShort((short)val); }
        else { res = 3; if (buf != null) buf.putInt(val); }
        return res;
    }
    
}
