/*
 * Lets callers use the standard SharedPreferences API while only cipher text reaches the file.
 * Reads go through read and decrypt, and writes go through SecureEditor, which turns every type
 * into text and encrypts it when it is put. getInstance builds a new wrapper on each call around
 * the same file and the keystore key. The typed getters parse the decrypted text back, so a value
 * must be read with the type it was written with.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.welviro.slnkwebapi.webapi.WebAPI;

import app.keystore.KeystoreManager;
import app.telephony.LogUtil;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The app's encrypted preference file "secure_preference". Every value is stored as text,
 * encrypted with AES-GCM under the AndroidKeyStore key of {@link KeystoreManager} (the random IV
 * first, then the sealed text, Base64-encoded); keys are stored as given. A value that cannot be
 * decrypted or encrypted raises a SecurityException.
 */
public final class SecurePreferences implements SharedPreferences {
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    private static final String PREFERENCE_NAME = "secure_preference";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt assumes the layout that encrypt produces: a 12-byte IV, then the sealed text ending
     * in a 128-bit tag. A value that does not fit this layout cannot be read back.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * The raw file maps each name to Base64 cipher text, and every value in it is a String written
     * by SecureEditor.
     */
    private final SharedPreferences store;
    /**
     * If the keystore alias is deleted, the next getInstance generates a new key, and no earlier
     * value can be decrypted with it.
     */
    private final SecretKey key;

    private SecurePreferences(SharedPreferences store, SecretKey key) {
        this.store = store;
        this.key = key;
    }

    /**
     * Opens the secure preferences, creating the keystore key on first use.
     */
    public static SharedPreferences getInstance() throws GeneralSecurityException, IOException {
        Context context = WebAPI.getInstance().getApplicationContext();
        return new SecurePreferences(context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE),
                KeystoreManager.instance.getOrCreateKey());
    }

    /**
     * Same as {@link #getInstance()}, but returns null when the keystore key is not available.
     */
    public static SharedPreferences getPreferences() {
        // Only GeneralSecurityException and IOException become null here, so callers must check
        // for null.
        try {
            return getInstance();
        } catch (GeneralSecurityException | IOException e) {
            LogUtil.logError("WebAPI", logTag, "getPreferences", "Secure preference not available - " + e.getLocalizedMessage());
            return null;
        }
    }

    private String read(String name) {
        // A missing name gives null without using the cipher, and that null is what lets every
        // getter fall back to its default.
        String stored = store.getString(name, null);
        return stored != null ? decrypt(stored) : null;
    }

    private String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher picks a new random one on each call, and the same
            // value encrypts to different text each time.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The sealed text already ends with the GCM tag. For example, "hello" is 5 bytes,
            // sealed is 21, stored is 33, which gives 44 Base64 characters.
            byte[] stored = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
            return Base64.getEncoder().encodeToString(stored);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Secure preference value could not be encrypted", e);
        }
    }

    private String decrypt(String storedText) {
        try {
            byte[] stored = Base64.getDecoder().decode(storedText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first IV_LENGTH bytes are the IV and the rest goes to doFinal. doFinal also
            // checks the tag, so an altered or foreign value fails here instead of decrypting to
            // garbage.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, stored, 0, IV_LENGTH));
            return new String(cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurityException("Secure preference value could not be decrypted", e);
        }
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // Every value comes back as decrypted text, so ints, booleans and sets appear in their
            // string or JSON form. One value that cannot be decrypted fails the whole call.
            values.put(entry.getKey(), decrypt((String) entry.getValue()));
        }
        return values;
    }

    @Override
    public String getString(String name, String defValue) {
        String value = read(name);
        return value != null ? value : defValue;
    }

    @Override
    public Set<String> getStringSet(String name, Set<String> defValues) {
        String value = read(name);
        // Sets are stored as a Gson JSON array, so element order is not kept, and the result is a
        // new HashSet each time.
        return value != null ? new HashSet<>(Arrays.asList(new Gson().fromJson(value, String[].class))) : defValues;
    }

    @Override
    public int getInt(String name, int defValue) {
        String value = read(name);
        // The value must have been written as an int. A value written by putBoolean, for example,
        // throws NumberFormatException here.
        return value != null ? Integer.parseInt(value) : defValue;
    }

    @Override
    public long getLong(String name, long defValue) {
        String value = read(name);
        return value != null ? Long.parseLong(value) : defValue;
    }

    @Override
    public float getFloat(String name, float defValue) {
        String value = read(name);
        return value != null ? Float.parseFloat(value) : defValue;
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        String value = read(name);
        // Boolean.parseBoolean gives false for any text other than "true" (ignoring case), so a
        // value of another type reads as false instead of throwing.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    @Override
    public boolean contains(String name) {
        // Checks the raw file without decrypting, so it can be true for a name whose read would
        // throw SecurityException.
        return store.contains(name);
    }

    @Override
    public SharedPreferences.Editor edit() {
        return new SecureEditor(store.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Names are stored unchanged, so listeners see the same keys. The SharedPreferences a
        // listener is handed is the underlying file, whose values are cipher text.
        store.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        store.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Encrypts each value before it goes to the underlying file; a null value removes the key.
     */
    private final class SecureEditor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor editor;

        SecureEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public SharedPreferences.Editor putString(String name, String value) {
            if (value == null) {
                editor.remove(name);
            } else {
                // Encryption happens here, at put time, so a SecurityException is raised before
                // commit or apply, while any earlier puts stay staged in the editor.
                editor.putString(name, encrypt(value));
            }
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String name, Set<String> values) {
            // A null set removes the name through the null branch of putString.
            return putString(name, values != null ? new Gson().toJson(values) : null);
        }

        @Override
        public SharedPreferences.Editor putInt(String name, int value) {
            return putString(name, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putLong(String name, long value) {
            return putString(name, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putFloat(String name, float value) {
            return putString(name, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putBoolean(String name, boolean value) {
            return putString(name, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor remove(String name) {
            editor.remove(name);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
