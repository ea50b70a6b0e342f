package filtering;

/**
 * Accepts or rejects a note by its id.
 */
public interface NoteFilter {
    boolean test(String noteId);
}
