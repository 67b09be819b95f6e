/*
 * Keeps the registered game entries and the objects behind them, and saves or restores those
 * objects as one binary record. addEntry lists an entry and adds its type handler and then its
 * game config to the watchers list. writeState writes a 28-byte header, then one tagged,
 * length-prefixed record per watcher in list order. readState hands each record to the first
 * watcher of the same type. Whenever readState returns anything but 0, load calls save, so a
 * missing, foreign or outdated record is replaced by the current state.
 */
package eu.bl.common.game;

import android.provider.Settings;

import eu.bl.common.base.App;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Vector;

/**
 * Container and persistence manager for game types (entries of GameType).
 *
 * Manages serialization, restoration and runtime operations for known game types.
 */
public class GameState {

    /**
     * Written into the header; readState ignores any saved state whose id differs from this one.
     */
    protected long deviceId;

    protected byte version = 1; // версия сохраняемого состояния
    protected long timestamp; // метка времени состояния
    /**
     * The order of this list is the order in which records are written.
     */
    protected Vector watchers; // сохраняемые объекты игр и рейтингов
    protected WeakReference listenerRef; // листенер изменений
    protected Random random;

    protected Vector entries; // описатели игр
    protected GameConfig current; // текущая игра

    public GameState() {

        App app = App.getInstance();

        timestamp = System.currentTimeMillis();

        random = new Random(timestamp);

        String android_id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (android_id == null) deviceId = timestamp;
        else {
            // Keeps only the last 16 characters, the most hex digits a long can hold.
            if (android_id.length() > 16) android_id = android_id.substring(android_id.length() - 16);
            // A 16-digit hex value can exceed Long.MAX_VALUE, so the first digit is parsed alone
            // and shifted into the top four bits. This keeps the full 64-bit pattern without a
            // NumberFormatException.
            if (android_id.length() == 16) {
              deviceId = (Long.parseLong("" + android_id.charAt(0), 16) << 60) +
                Long.parseLong(android_id.substring(1), 16);
            } else deviceId = Long.parseLong(android_id, 16);
        }

        watchers = new Vector();
        entries = new Vector();

    }

    public void addEntry(GameEntry entry) {
        if (entry.typeHandler != null) watchers.add(entry.typeHandler);
        if (entry.game != null) watchers.add(entry.game);
        entries.add(entry);
    }
    public GameEntry findEntry(int type) {
        int s = entries.size();
        for (int i = 0; i < s; i++) {
            // Returns the first entry with this id, or null if none is registered.
            if (((GameEntry)entries.get(i)).gameId == type) return ((GameEntry)entries.get(i));
        }
        return null;
    }
    public GameEntry findDefaultEntry() {
        // Requires current to be set first by selectEntry or ensureCurrent.
        return findEntry(current.type);
    }
    public final void selectEntry(int type) {
        // The type must be registered, otherwise findEntry returns null and this dereference
        // fails.
        current = findEntry(type).game;
    }

    public void ensureCurrent() {
        if (current == null) {
            int s = entries.size();
            for (int i = 0; i < s; i++) {
                if (((GameEntry)entries.get(i)).game != null) {
                    current = ((GameEntry)entries.get(i)).game;
                    break;
                }
            }
        }
    }
    public GameConfig getGame(int type) {
        GameEntry entry = findEntry(type);
        return (entry != null) ? entry.game : null;
    }

    public final GameConfig getCurrent() { return current; }

    public final Rating getRating() {
        // вернем рейтинг игры (тип 3)
        GameEntry entry = findEntry(3);
        // The type-3 handler must be a Rating, or this cast throws.
        return (entry != null) ? ((Rating)(entry.typeHandler)) : null;
    }

    public final Rating getZenScore() {
        // вернем рейтинг зен-игры (тип 6)
        GameEntry entry = findEntry(6);
        return (entry != null) ? ((Rating)(entry.typeHandler)) : null;
    }

    // сохранить состояние
    public void save() {
        ByteBuffer buf = ByteBuffer.allocate(8192);
        writeState(buf);
        App.getInstance().saveBuffer("gameState", buf);
    }

    // восстановить состояние; при неудаче сохранить текущее
    public void load() {
        ByteBuffer buf = App.getInstance().loadBuffer("gameState");
        // Status is -1 for a null or short buffer or a different device, and -2 for the old or
        // another version.
        if (readState(buf) != 0) save();
    }

    // запишем состояние в буфер
    protected void writeState(ByteBuffer buf) {
        // Filler int; readState reads past it without using it.
        buf.putInt(random.nextInt()); // + 000-003
        buf.putLong(deviceId); // + 004-011
        buf.putLong(version); // + 012-019
        buf.putLong(timestamp); // + 020-027
        int s = watchers.size();
        for (int i = 0; i < s; i++) writeEntry((GameType)(watchers.get(i)), buf);
    }

    // читаем сохраненное состояние
    protected int readState(ByteBuffer buf){
        int res = -1;
        long l;
        // 28 bytes is the fixed header: 4 + 8 + 8 + 8.
        if ((buf != null) && (buf.capacity() >= 28)){
            buf.getInt(); // + 000-003
            l = buf.getLong(); // + 004-011
            if (l == deviceId) {
                l = buf.getLong(); // + 012-019
                // A value this large cannot be a version number, so it is taken as the timestamp
                // of the older layout. The rating fields are read in place, and the -2 result
                // makes load rewrite the state in the current layout.
                if (l > 1000000) { // старый формат: здесь сразу метка времени
                    timestamp = l;
                    Rating rating = getRating();
                    rating.score = buf.getInt();
                    rating.timestamp = buf.getLong();
                    rating.bestRecord.score = buf.getInt();
                    rating.bestRecord.timestamp = buf.getLong();
                    res = -2;
                } else if ((int)l != version) {
                    res = -2;
                } else {
                    timestamp = buf.getLong(); // + 020-027
                    while (buf.hasRemaining()){ // читаем записи игр
                        int len, code;
                        // Each record is cut out by its stored length, and the position then moves
                        // on by that same length. A reader that reads less, fails, or matches no
                        // watcher therefore does not shift the records after it.
                        code = buf.get();
                        len = buf.getInt();
                        readEntry(
                            code,
                            ByteBuffer.wrap(buf.array(), buf.arrayOffset() + buf.position(), len)
                        );
                        ((Buffer) buf).position(buf.position() + len);
                    }
                    res = 0;
                }
            }
        }
        return res;
    }

    // запишем запись игры: тип, размер и данные
    protected boolean writeEntry (GameType t, ByteBuffer buf) {
        boolean res = false;
        int pos, cur;
        if (t != null){
            buf.put((byte)t.getType());
            buf.putInt(0); // вернемся и запишем размер позже
            // Example: a record starting at byte 28 has its type at 28, its length at 29–32 and
            // its payload from pos 33. A 17-byte payload ends at cur 50, so 17 is written back at
            // 29.
            pos = buf.position();
            // On failure the position goes back 5 bytes, dropping the type byte and the length
            // placeholder; later writes overwrite any partial payload.
            if (!t.write(buf)) ((Buffer) buf).position(pos - 5);
            else {
                cur = buf.position();
                ((Buffer) buf).position(pos - 4);
                buf.putInt(cur - pos); // заменим на правильное значение
                ((Buffer) buf).position(cur);
                res = true;
            }
        }
        return res;
    }

    // прочитаем запись игры заданного типа
    protected boolean readEntry (int type, ByteBuffer buf) {
        boolean res = false;
        int i, s;
        s = watchers.size();
        for (i = 0; i < s; i++) {
            GameType t;
            t = (GameType)(watchers.get(i));
            if (t.getType() == type) {
                // Returns false when no watcher has this type.
                res = t.read(buf);
                break;
            }
        }
        return res;
    }

    public void resetAll() {
        int s = watchers.size();
        for (int i = 0; i < s; i++) {
            GameType t;
            t = (GameType)(watchers.get(i));
            t.reset();
        }
    }

    public void initAll() {
        int s = watchers.size();
        for (int i = 0; i < s; i++) {
            GameType t;
            t = (GameType)(watchers.get(i));
            t.init();
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public final void notifyWatcher() {
        if (listenerRef != null) {
            Runnable runnable = (Runnable)listenerRef.get();
            // Does nothing if no listener was set or it has been garbage-collected.
            if (runnable != null) runnable.run();
        }
    }

    public final Random getRandom(){ return random; }

    /**
     * Produce a pseudo-random integer in range [0, range).
     *
     * Uses internal Random instance and a simple scale mask to compute the result.
     *
     * @param range exclusive upper bound
     * @return random integer in [0, range)
     */
    public final int randomBelow(int range){
        // The shift and xor fold high bits into the low 15, and the mask keeps 0..32767. Example:
        // masked 20000 with range 6 gives 2. Results never exceed 32767, and a range of 0 throws
        // ArithmeticException.
        int x = random.nextInt() >> 2;
        x = x ^ (x >> 15);
        x = (x & 0x7FFF);
        x = (x % range);
        return x;
    }

    ////////////////////////////////////////////////////////////////////////////

}
