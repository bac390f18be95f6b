package com.zenvalin.magazine.managers;

/**
 * Texts shown when a form value fails its check.
 */
public class MessageManager {

    public static String messageCheckField(String fieldName) {
        return "Please check the field " + fieldName + ".";
    }
}
