/*
 * Base for the app's activities: it wraps the context for Calligraphy fonts, records a screen
 * analytics event, subscribes to EventBus, registers a connectivity receiver and drives a
 * reconnect banner while the network is down. reconnectInternetConnection keeps at most one
 * delayed check pending; each run shows the banner, lengthens the next delay and calls
 * Reachability.hasInternet. A ReachabilityChangedEvent from EventBus lands in handleNetworkStatus,
 * which clears the pending flag and either schedules another attempt or hides the banner and
 * resets the delay. The reconnect views may be absent from a layout; each use is null-checked.
 */
package com.zenvalin.magazine.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindString;
import butterknife.BindView;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.utils.events.ReachabilityChangedEvent;
import com.zenvalin.magazine.utils.receivers.Reachability;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    public static final int TOAST_TEXT_SIZE = 26;
    static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    protected String screenTitle;
    @BindView(R.id.layout_reconnect)
    LinearLayout mLayoutReconnect;
    @BindView(R.id.progressbar_reconnect)
    ProgressBar mProgressBarReconnect;
    @BindView(R.id.textview_reconnect)
    TextView mTextReconnect;
    @BindString(R.string.INTERNET_CONNECTION_RECONNECTING_TITLE)
    String sConnectionReconnectTitle;
    @BindString(R.string.INTERNET_CONNECTION_UNAVAILABLE_TITLE)
    String sNoConnectionTitle;
    @BindString(R.string.INTERNET_CONNECTION_UNAVAILABLE_MESSAGE)
    String sNoConnection;
    @BindString(R.string.TITLE_OK)
    String sYes;
    @BindString(R.string.TITLE_CANCEL)
    String sNo;
    private Reachability reachability;
    /**
     * Base step in ms; after each run the next delay is this times the counter, so delays go 0,
     * 4000, 6000, 8000 ms and so on.
     */
    private int reconnectInternetConnectionDelay = 2000;
    private int reconnectInternetConnectionCounter = 1;
    private int reconnectInternetConnectionDelayTime = 0;
    /**
     * Blocks scheduling a second check while one is pending; only handleNetworkStatus clears it.
     */
    private boolean isReconnectingInternetConnection;
    /**
     * Created while the activity is constructed on the main thread, so the reconnect runnable
     * updates views on that thread.
     */
    private final Handler reconnectHandler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so inflated text views get the configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isRegistered check avoids EventBus's exception on a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        reachability = new Reachability() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE);
        // Each onCreate registers a fresh receiver, which onDestroy unregisters.
        registerReceiver(reachability, filter);

        // Only a subclass that sets screenTitle before calling super.onCreate, as ArticleActivity
        // does, gets its screen recorded.
        if (screenTitle != null)
            recordEvent(screenTitle);
    }

    protected void recordEvent(String event) {
        AnalyticManager.getInstance().recordEvent(event);
    }

    protected void recordEvent(String event, HashMap<String, String> customDimension) {
        AnalyticManager.getInstance().recordEvent(event, customDimension);
    }

    public void openModalWebView(String url) {
        Boolean urlValidation = URLUtil.isValidUrl(url);
        // A null or invalid URL only produces a long toast naming it; a valid one opens
        // ModalActivity with the URL in the extra "url".
        if (url != null && urlValidation) {
            Intent intent = new Intent(this, ModalActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        } else {
            showToast("url = " + url + ", is not valid", Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts the reconnect cycle if the network is down.
        testInternetConnection();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from arriving while the activity tears down.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
        unregisterReceiver(reachability);
        // Drops any pending reconnect runnable so it cannot run after the activity is gone.
        reconnectHandler.removeCallbacksAndMessages(null);
    }

    public void showToast(String message, int duration) {
        // The application context keeps the toast independent of this activity's lifetime.
        Toast toast = Toast.makeText(ApplicationManager.getInstance().getApplicationContext(), message, duration);

        // On non-phone devices the text is enlarged to 26 sp. This assumes the toast view is a
        // LinearLayout whose first child is the TextView; a text toast on Android 11 and later has
        // no view and keeps the system's size.
        if (!AppConfiguration.getDeviceType().equals("phone") && toast.getView() != null) {
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            TextView toastTV = (TextView) toastLayout.getChildAt(0);
            toastTV.setTextSize(TOAST_TEXT_SIZE);
        }
        toast.show();
    }

    /**
     * Returns true when connected; otherwise starts the reconnect cycle, shows the settings dialog
     * and returns false.
     */
    public boolean checkInternetConnection() {
        boolean isInternetConnection = false;
        if (ApplicationManager.getInstance().isNetworkConnected()) {
            isInternetConnection = true;
        } else {
            reconnectInternetConnection();
            openConnectionDialog();
        }
        return isInternetConnection;
    }

    public void openConnectionDialog() {
        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(sNoConnectionTitle)
                    .setMessage(sNoConnection)
                    .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button opens the system Wi-Fi settings screen.
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }

    public void testInternetConnection() {
        if (!ApplicationManager.getInstance().isNetworkConnected())
            reconnectInternetConnection();
    }

    public void reconnectInternetConnection() {
        // Further calls are ignored until handleNetworkStatus clears the flag.
        if (!isReconnectingInternetConnection) {
            isReconnectingInternetConnection = true;
            reconnectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ApplicationManager.getInstance().isNetworkConnected()) {
                        if (mLayoutReconnect != null)
                            mLayoutReconnect.setVisibility(View.VISIBLE);
                        if (mTextReconnect != null)
                            mTextReconnect.setText(sConnectionReconnectTitle);
                        if (mProgressBarReconnect != null)
                            mProgressBarReconnect.setVisibility(View.VISIBLE);
                    }
                    // The counter grows on every run; e.g. after the first run the next delay is
                    // 2000 * 2 = 4000 ms.
                    reconnectInternetConnectionCounter++;
                    reconnectInternetConnectionDelayTime = reconnectInternetConnectionDelay * reconnectInternetConnectionCounter;

                    // The return value is ignored; the call is made for its side effects.
                    Reachability.hasInternet(getApplicationContext());
                }
            }, reconnectInternetConnectionDelayTime);
        }
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread method name.
     */
    public void onEventMainThread(ReachabilityChangedEvent reachabilityChangedEvent) {
        handleNetworkStatus();
    }

    public void handleNetworkStatus() {
        // The flag is cleared first so the call below can schedule a new attempt.
        isReconnectingInternetConnection = false;
        if (!ApplicationManager.getInstance().isNetworkConnected()) {
            reconnectInternetConnection();
        } else {
            if (mLayoutReconnect != null)
                if (mLayoutReconnect.getVisibility() == View.VISIBLE)
                    mLayoutReconnect.setVisibility(View.GONE);

            // Once connected, the delay and counter reset, so the next outage gets an immediate
            // first check.
            reconnectInternetConnectionDelayTime = 0;
            reconnectInternetConnectionCounter = 1;
        }
    }
}
