package com.zenvalin.magazine.activities;

import android.os.Bundle;

import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;

/**
 * Screen for a list of issues. Nothing in the app starts it; it registers itself with
 * ActivityManager like the other screens.
 */
public class IssueListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenTitle = AnalyticManager.ANALYTICS_SCREEN_ISSUE_LIST;
        super.onCreate(savedInstanceState);

        ActivityManager.getInstance().setIssueListActivityInstance(this);
    }
}
