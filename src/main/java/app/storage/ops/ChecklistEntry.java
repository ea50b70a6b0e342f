/*
 * Stores a checklist as a keyed byte entry by Java-serializing it. It reads the checklist back
 * through an object stream that resolves only classes from an allowed set of packages. The id key
 * comes from raw stored bytes, a Checklist, or a TextNote, and getChecklist decodes the bytes anew
 * on each call.
 */
package app.storage.ops;

import app.storage.AbstractStorable;
import app.storage.StorageSerializer;

import com.quanedex.notepat.notes.TextNote;
import com.quanedex.notepat.notes.checklist.Checklist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;

import lombok.SneakyThrows;

public class ChecklistEntry extends AbstractStorable {

    public ChecklistEntry(String id, Byte[] data) {
        super(id, StorageSerializer.unboxBytes(data));
    }

    public ChecklistEntry(String id, Checklist checklist) {
        super(id, serialize(checklist));
    }

    public ChecklistEntry(TextNote textNote) {
        this(textNote.getId(), textNote.getChecklist());
    }

    /**
     * Reads one object and casts it to Checklist; resolveClass is overridden so each class named
     * in the stream is checked before loading, and an unlisted one stops reading with
     * InvalidClassException.
     */
    public static Checklist deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             ObjectInputStream ois = new ObjectInputStream(bais) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                     if (!isAllowedClass(desc.getName())) {
                         throw new InvalidClassException(desc.getName(), "Unexpected class in checklist data");
                     }
                     return super.resolveClass(desc);
                 }
             }) {
            return (Checklist) ois.readObject();
        }
    }

    private static boolean isAllowedClass(String name) {
        // Array markers are stripped first: "[Ljava.util.ArrayList;" becomes
        // "Ljava.util.ArrayList;", then "java.util.ArrayList" with package "java.util", so it is
        // accepted, while "java.util.concurrent.X" has package "java.util.concurrent" and is
        // refused.
        String n = name.replaceFirst("^\\[+", "");
        // A one-letter remainder is a primitive array element code, such as "I" left from "[I".
        if (n.length() == 1) {
            return true;
        }
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        }
        int dot = n.lastIndexOf('.');
        String pkg = dot < 0 ? "" : n.substring(0, dot);
        return n.startsWith("com.quanedex.notepat.") || pkg.equals("java.lang") || pkg.equals("java.util");
    }

    @SneakyThrows
    public static byte[] serialize(Checklist data) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos);) {
            oos.writeObject(data);
            oos.flush();
            baos.close();
            return baos.toByteArray();
        }
    }

    public Checklist getChecklist() throws IOException, ClassNotFoundException {
        return deserialize(getBytes());
    }

}
