/*
 * Process-wide wrapper around one SharedPreferences file: initialize creates the single instance
 * and its editor, and getInstance returns it, which is null until initialize has run. Booleans are
 * stored directly. Any other object goes through Java serialization and Base64 into a string
 * entry, and getObject reverses that. Every write commits immediately.
 */
package com.weltara.recipes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class Prefs {
    private static Prefs instance;

    public Context context;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    private Prefs() {
    }

    public synchronized static Prefs getInstance() {
        return instance;
    }

    /**
     * Each call replaces the instance, so later getInstance calls see the newest file name and
     * mode.
     */
    public static void initialize(Context context, String name, int mode) {
        instance = new Prefs();
        instance.context = context;
        instance.preferences = instance.context.getSharedPreferences(name, mode);
        instance.editor = instance.preferences.edit();

    }

    /**
     * Commits synchronously and returns this so that calls can be chained.
     */
    public Prefs putBoolean(String key, boolean b) {
        editor.putBoolean(key, b);
        editor.commit();
        return this;
    }

    /**
     * Returns null when the key is absent or decoding fails. The cast is unchecked, so a stored
     * object of another type surfaces as a ClassCastException where the caller assigns it.
     */
    public <T> T getObject(String key, Class<T> classOfT) {

        T value = null;
        if(preferences.contains(key)) {
            byte[] bytes = Base64.decode(preferences.getString(key, null), Base64.DEFAULT);
            Object o = null;
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(bais);
                o = ois.readObject();

                value = (T) o;
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally{
                try {
                    if(bais != null) bais.close();
                    if (ois != null) ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * The value must be Serializable; otherwise writeObject throws an IOException, which is
     * printed, and nothing is stored.
     */
    public void putObject(String key, Object value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            String encoded = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            editor.putString(key, encoded);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(baos != null) baos.close();
                if (oos != null) oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false for a key that was never written.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }
}
