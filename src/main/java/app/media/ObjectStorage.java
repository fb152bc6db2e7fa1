package app.media;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ObjectStorage {
    public ObjectStorage() {
    }

    /**
     * Reads one serialized object from the app files directory. Any I/O or class-lookup failure
     * surfaces as a FileNotFoundException with no cause attached; the stream is closed either way.
     */
    public static Object readObject(String fileName, Context context) {
        File file = new File(context.getFilesDir(), "");

        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(new File(file + "/" + fileName)))) {
            return objectInputStream.readObject();
        } catch (IOException e) {
            // sneakyThrow never returns; the outer throw only satisfies the compiler's flow check.
            throw sneakyThrow(new FileNotFoundException());
        } catch (ClassNotFoundException e) {
            throw sneakyThrow(new FileNotFoundException());
        }
    }

    /**
     * Replaces any existing file of that name. Failures, including an object that is not
     * Serializable, are printed and are not reported to the caller; the stream is closed either way.
     */
    public static void writeObject(Object object, String fileName, Context context) {
        File file = new File(context.getFilesDir(), "");

        try (ObjectOutput objectOutputStream = new ObjectOutputStream(new FileOutputStream(new File(file + "/" + fileName)))) {
            objectOutputStream.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so callers need no throws clause.
        throw (T) thrown;
    }
}
