package com.zenvalin.magazine.managers;

import android.util.Base64;
import android.util.Log;

import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's local data files (bundle, issues, reader, shelf status) with AES, keyed by
 * the app's package and the device. Each file holds a random IV followed by the cipher text.
 */
public class EncryptManager {

    private static final String TAG = "EncryptManager";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec getKey() throws GeneralSecurityException {
        String seed = ApplicationManager.getInstance().getPackageName() + ":" + AppConfiguration.getAndroidID();
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Writes the encrypted data to the stream and closes it. Returns false when it failed.
     */
    public static boolean secureEncryptionWithFileOutput(String data, FileOutputStream fileOutputStream) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            fileOutputStream.write(iv);
            fileOutputStream.write(encrypted);
            return true;
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Encryption failed = " + e);
            return false;
        } finally {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads and decrypts what secureEncryptionWithFileOutput wrote, and closes the stream.
     * Returns null when the data cannot be read or decrypted.
     */
    public static String secureDecryptionWithFileInput(FileInputStream fileInputStream) {
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = fileInputStream.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            byte[] bytes = content.toByteArray();
            if (bytes.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(Arrays.copyOfRange(bytes, 0, IV_LENGTH)));
            byte[] decrypted = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Decryption failed = " + e);
            return null;
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Base64 of the UTF-8 text on one line, so it can sit inside a JavaScript string.
     */
    public static String base64Encode(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
