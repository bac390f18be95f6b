/*
 * Shows an issue's preview pages in a ViewPager. It has an action-bar item titled from the intent,
 * and tapping that item returns RESULT_OK to the caller and closes. onCreate reads the issue id,
 * button label and preview URLs from the intent and looks the issue up in the shared collection.
 * The pager gets an adapter only when the issue is found. The home button closes the screen
 * without setting a result.
 */
package com.zenvalin.magazine.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.fragments.IssuePreviewFragmentStatePagerAdapter;
import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.models.IssueCollection;
import com.zenvalin.magazine.utils.helper.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IssuePreviewActivity extends BaseActivity {
	private static final String TAG = "IssuePreviewActivity";
	private ActionBar actionBar;
	private String issueActionButton;
	private Issue mIssue;
    private List<String> mListPreviewUrls;
    private String[] mPreviewUrls;
	private String issueId;

	@BindView(R.id.viewPager) ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		screenTitle = "screen_issue_preview_content";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_preview);
        ButterKnife.bind(this);

		Intent intent = getIntent();
		issueId = intent.getStringExtra("issueId");
        issueActionButton = intent.getStringExtra("issueActionButton");
        // The previewUrls extra is required: when it is missing, Arrays.asList receives null and
        // onCreate throws a NullPointerException.
        mPreviewUrls = intent.getStringArrayExtra("previewUrls");
        mIssue = IssueCollection.getInstance().getIssueById(issueId);
        // The URLs are copied into a new ArrayList, which is the list handed to the pager adapter.
        mListPreviewUrls = new ArrayList<String>();
        mListPreviewUrls.addAll(Arrays.asList(mPreviewUrls));

		setupActionBar();
		setupViewPager();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_issue_preview, menu);

        // Every inflated item gets the same tint and the same title from issueActionButton, not
        // just the issue action.
        for(int i = 0; i < menu.size(); i++){
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable != null) {
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), PorterDuff.Mode.SRC_ATOP);
            }
            menu.getItem(i).setTitle(issueActionButton);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The home item is the up arrow enabled in setupActionBar, shown with the close icon.
		if (itemId == android.R.id.home) {
			close();
			return true;
		} else if (itemId == R.id.action_issue) {
			issueAction();
			return true;
		}
		return super.onContextItemSelected(item);
	}

    private void issueAction() {
        // The result carries no extras; the caller can only tell from RESULT_OK that the action
        // button was chosen.
        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);
        close();
    }

    private void close() {
        finish();
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavBackgroundColor()));
		Drawable icon;
        // From API 21 the icon is loaded with the current theme; older versions use the
        // one-argument getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = getResources().getDrawable(R.drawable.ic_ab_close, getTheme());
        } else {
            icon = getResources().getDrawable(R.drawable.ic_ab_close);
        }
        ToolbarHelper.colorizeActionbarWithIcon(actionBar, com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), icon, this);
    }

    private void setupViewPager() {
        // When the issue id is not in the collection, the pager is left without an adapter and
        // shows no pages.
        if(mIssue == null || mListPreviewUrls == null) return;

        IssuePreviewFragmentStatePagerAdapter adapter = new IssuePreviewFragmentStatePagerAdapter(getSupportFragmentManager(), mListPreviewUrls);
        mViewPager.setAdapter(adapter);
    }
}
