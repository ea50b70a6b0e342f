/*
 * Mutable record of one failed ad load, filled through setters and addAdapter, then printed on one
 * line by toString.
 */
package adnetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * A failed ad load: code, short message and the mediation adapters that failed.
 */
public class AdError2 {
    private int code;
    private String message;
    /**
     * Starts empty and keeps names in call order, duplicates included.
     */
    private final List<String> adapters = new ArrayList<>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addAdapter(String adapter) {
        adapters.add(adapter);
    }

    @Override
    public String toString() {
        // For example, code 3, message "no fill" and adapters a, b print as code=3 msg=no fill
        // adapters=[a, b]; an unset message prints as null.
        return "code=" + code + " msg=" + message + " adapters=" + adapters;
    }
}
