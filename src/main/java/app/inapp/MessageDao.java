package app.inapp;

/**
 * Stores read and block state for each message, looked up by message id.
 */
public interface MessageDao {
    p2.i_2 findById(String messageId);

    p2.a_2 save(MessageState messageState);

    p2.t_2 loadAll();
}
