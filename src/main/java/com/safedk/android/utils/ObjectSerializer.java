/*
 * Turns a Serializable into Base64 text and back. Both directions catch any Throwable, log it,
 * report it through CrashReporter and return null, so callers must check for null rather than
 * catch an exception.
 */
package com.safedk.android.utils;

import android.util.Base64;

import com.safedk.android.analytics.crash.CrashReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to and from Base64 text. The Base64 alphabet has no '%' or '$', so the text
 * can be joined with EventStore's separator.
 */
public class ObjectSerializer {

    private static final String TAG = "ObjectSerializer";

    public static String serialize(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffered bytes into the array, and reading the
            // array before that could miss them.
            out.close();
            // NO_WRAP leaves out line breaks, so the result is a single line of text.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable e) {
            Logger.e(TAG, "failed to serialize object", e);
            new CrashReporter().reportCaughtException(e);
            return null;
        }
    }

    public static Object deserialize(String text) {
        try {
            // Text that is not Base64 or not a serialized stream, such as "not serialized", fails
            // here or in readObject and ends in the catch, which returns null.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                // The finally closes the stream whether readObject returns or throws.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "failed to deserialize object", e);
            new CrashReporter().reportCaughtException(e);
            return null;
        }
    }
}
