package com.zenvalin.magazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.standin.BillingServiceStandIn;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.models.IssueCollection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android plays it for the app: the Play billing service to bind to, main-thread
 * delivery of Retrofit's callbacks, and running the main looper. Tests and the start run with
 * {@code @LazyApplication(LazyLoad.ON)} and call {@link #start} before anything touches the
 * Application, so ApplicationManager.onCreate finds the billing service as it would on a device.
 */
public final class Host {
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";

    private Host() {
    }

    public static Application start() {
        return start(new BillingServiceStandIn(RuntimeEnvironment.systemContext));
    }

    public static Application start(IBinder billingService) {
        StandInServer.ensureRunning();
        StandInServer.reset();
        DeviceEventManagerModule.clearEmittedEvents();
        // On Android, Retrofit delivers its callbacks on the main looper; it decides so by the VM's name.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
        ComponentName play = new ComponentName(PLAY_PACKAGE, "com.android.vending.billing.InAppBillingService");
        try {
            ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Method register = ShadowInstrumentation.class.getDeclaredMethod(
                    "setComponentNameAndServiceForBindService", ComponentName.class, IBinder.class);
            register.setAccessible(true);
            register.invoke(instrumentation, play, billingService);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application application = RuntimeEnvironment.getApplication();
        // A device starts each run in a new process; here the app's singletons outlive a test's
        // Application, so those that keep a run's state (purchase flags, an upload in flight, the
        // article store's database and files) start anew.
        renew(IssueCollection.getInstance());
        renew(LogManager.getInstance());
        renew(ArticleStreamingContentManager.getInstance());
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = PLAY_PACKAGE;
        resolveInfo.serviceInfo.name = play.getClassName();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(BILLING_BIND).setPackage(PLAY_PACKAGE), resolveInfo);
        idle();
        return application;
    }

    private static void renew(Object singleton) {
        try {
            Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Class<?> type = singleton.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(singleton, field.get(fresh));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The payload of the last event of that name sent to the JS shelf, or null. */
    public static ReadableMap lastEvent(String name) {
        List<DeviceEventManagerModule.Event> events = DeviceEventManagerModule.getEmittedEvents();
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).name.equals(name)) {
                return (ReadableMap) events.get(i).data;
            }
        }
        return null;
    }

    /**
     * The shelf has sent its issues once manifest and purchases are in: the React start sends the
     * issues kept so far first, the loaded shelf sends them again.
     */
    public static boolean shelfLoaded() {
        int states = 0;
        ReadableMap last = null;
        for (DeviceEventManagerModule.Event event : DeviceEventManagerModule.getEmittedEvents()) {
            if (event.name.equals("SetState")) {
                states++;
                last = (ReadableMap) event.data;
            }
        }
        return states >= 2 && last.hasKey("issues") && last.getArray("issues").size() > 0;
    }

    /** The first view under this one that is a TextView showing exactly the text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
