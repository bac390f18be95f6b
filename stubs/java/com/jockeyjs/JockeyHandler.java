// Stand-in for Jockey's com.jockeyjs.JockeyHandler (not served): what handles one type of the page's messages.
package com.jockeyjs;

import java.util.Map;

public abstract class JockeyHandler {

    protected abstract void doPerform(Map<Object, Object> payload);
}
