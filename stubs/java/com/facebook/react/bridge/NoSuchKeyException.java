// Stand-in for React Native's com.facebook.react.bridge.NoSuchKeyException: a map read of a key it lacks.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {

    public NoSuchKeyException(String msg) {
        super(msg);
    }
}
