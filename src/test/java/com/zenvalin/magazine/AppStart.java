package com.zenvalin.magazine;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.react.ReactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The app's start, as the host runs it: ApplicationManager, then the launcher activity against the
 * stand-in server; the main looper runs until the shelf has loaded, then the visible texts are
 * printed and a screenshot written. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        Host.idleUntil("the shelf's issues", 60_000, Host::shelfLoaded);
        // The JS shelf reports that it has rendered.
        shelf.getInstanceManager().getCurrentReactContext().getNativeModule(ReactManager.class).loaded();
        Host.idle();
        System.out.println("== Events sent to the JS shelf");
        for (DeviceEventManagerModule.Event event : DeviceEventManagerModule.getEmittedEvents()) {
            System.out.println(event.name);
        }
        System.out.println("== Issues in the last SetState (what the JS shelf renders)");
        ReadableArray issues = Host.lastEvent("SetState").getArray("issues");
        for (int i = 0; i < issues.size(); i++) {
            System.out.println(issues.getMap(i).getString("title") + " - " + issues.getMap(i).getString("status"));
        }
        System.out.println("== Visible texts");
        for (String text : Host.visibleTexts(shelf)) {
            System.out.println(text);
        }
        File png = Host.screenshot(shelf, new File("target/shelf.png"));
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }
}
