package com.zenvalin.magazine.managers;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.path.android.jobqueue.JobManager;
import com.zenvalin.magazine.models.DaoMaster;
import com.zenvalin.magazine.models.DaoSession;
import com.zenvalin.magazine.models.ShelfStatus;

import hotchemi.android.rate.AppRate;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application. Models and managers reach the application context through getInstance(), and
 * several of them do so while their classes load, so the instance is set before anything else.
 */
public class ApplicationManager extends Application {

    private static final String DATABASE_NAME = "zenvalin-db";

    private static ApplicationManager ourInstance;

    public static ApplicationManager getInstance() {
        return ourInstance;
    }

    // One shared status: IssueCollection keeps the reference it gets at construction.
    private final ShelfStatus shelfStatus = new ShelfStatus();

    private DaoSession daoSession;
    private JobManager jobManager;

    @Override
    public void onCreate() {
        ourInstance = this;
        super.onCreate();

        // Fonts for CalligraphyContextWrapper, which BaseActivity wraps every screen with.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().build());

        daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, DATABASE_NAME).getWritableDb()).newSession();
        jobManager = new JobManager(this);

        InAppManager.getInstance().setContext(this);
        InAppManager.getInstance().initialize();

        // Reads the Countly key of the kept bundle (or the asset one on a first start).
        AnalyticManager.getInstance().initialize(this);

        // Counts launches and install days for the shelf's rate dialog.
        AppRate.with(this).monitor();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public ShelfStatus getShelfStatus() {
        return shelfStatus;
    }

    public InAppManager getInAppManager() {
        return InAppManager.getInstance();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public JobManager getJobManager() {
        return jobManager;
    }
}
