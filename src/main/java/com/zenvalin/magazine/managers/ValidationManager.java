package com.zenvalin.magazine.managers;

import android.util.Patterns;

/**
 * Checks of the values typed into the account and redeem forms.
 */
public class ValidationManager {

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the text has at least minLength characters.
     */
    public static boolean isValidLength(String text, int minLength) {
        return text != null && text.length() >= minLength;
    }
}
