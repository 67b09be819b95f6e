package eu.bl.common.board;

import eu.bl.common.game.GameState;

import java.nio.ByteBuffer;

/**
 * Сохраняемое состояние игры
 */
public class StateSnapshot extends GameState{

    public StateSnapshot() {
        super();
    }

    /**
     * Serialize snapshot state into the provided buffer.
     *
     * Delegates to super.writeState.
     *
     * @param buf ByteBuffer to write into
     */
    @Override
    protected void writeState(ByteBuffer buf) {
        // Adds no fields, so the saved layout is exactly GameState's.
        super.writeState(buf);
    }

    /**
     * Deserialize snapshot state from the provided buffer.
     *
     * Delegates to super and returns its result.
     *
     * @param buf ByteBuffer to read from
     * @return parsing status code from super.readState
     */
    @Override
    protected int readState(ByteBuffer buf) {
        // 0 means the state was accepted; a negative value means it was not.
        return super.readState(buf);
    }
}
