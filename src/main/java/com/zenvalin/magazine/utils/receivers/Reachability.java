package com.zenvalin.magazine.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvalin.magazine.utils.events.ReachabilityChangedEvent;

import de.greenrobot.event.EventBus;

/**
 * Tells the screens about connectivity through ReachabilityChangedEvent. Every change received
 * and every check posts the event, whatever its outcome: BaseActivity's reconnect loop goes on
 * only when it gets one.
 */
public class Reachability extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ReachabilityChangedEvent());
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        EventBus.getDefault().post(new ReachabilityChangedEvent());
        return isConnected;
    }
}
