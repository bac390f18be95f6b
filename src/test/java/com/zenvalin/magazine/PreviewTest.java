/*
 * Drives the issue preview screen the way the JS shelf opens it. preview asks the shelf's
 * ReactManager to preview an issue, then builds the PreviewActivity from the intent the shelf
 * started. The tests check the price and action labels each issue status gets, the details shown,
 * and what the close, action and delete buttons do. They also check how a tapped cover page opens
 * the page preview and hands its action back. Each test starts a fresh shelf, which closeShelf
 * tears down; opened holds the preview built last, and answered holds the arguments of the shelf's
 * last callback.
 */
package com.zenvalin.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvalin.magazine.activities.IssuePreviewActivity;
import com.zenvalin.magazine.activities.PreviewActivity;
import com.zenvalin.magazine.activities.ShelfActivity;
import com.zenvalin.magazine.models.IssueCollection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The issue preview (#9) as the JS shelf opens it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreviewTest {
    private ActivityController<ShelfActivity> shelf;
    private ActivityController<PreviewActivity> opened;
    /**
     * A one-slot array so the callback lambda in preview can store its arguments; each preview
     * call overwrites the slot.
     */
    private final Object[][] answered = new Object[1][];

    @After
    public void closeShelf() {
        shelf.pause().stop().destroy();
    }

    @Test
    public void previewShowsTheIssueWithTheActionOfItsStatus() {
        shelf = ReaderTest.startShelf();
        // The paid issue's price label comes from the store, so the labels are checked only once
        // the collection has a price for that issue.
        Host.idleUntil("the store's price", ReaderTest.TIMEOUT,
                () -> IssueCollection.getInstance().getIssueByName("summer-2024").hasPrice());
        expect(preview("summer-2024"), "€2.99", "€2.99");
        expect(preview("autumn-2024"), "SUBSCRIBE", "Subscribe");
        expect(preview("members-2024"), "OPTIN", "Unlock");
        PreviewActivity free = preview(ReaderTest.FREE);
        expect(free, "FREE", "Download");
        assertEquals(View.GONE, free.findViewById(R.id.button_delete).getVisibility());
        assertEquals("Spring 2024", text(free, R.id.issueTitle));
        assertEquals("2024-03-01", text(free, R.id.issueDate));
        assertEquals("|  1.6 KB", text(free, R.id.issueSize));
        assertEquals("Culture, Travel", text(free, R.id.issueCategory));
        assertEquals("Gardens, galleries and the return of the night train.", text(free, R.id.issueDescription));
        assertEquals(2, ((ViewPager) free.findViewById(R.id.coverViewPager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, free.findViewById(R.id.indicator).getVisibility());
        // close returns and answers the JS shelf's call
        free.findViewById(R.id.button_close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(free).getResultCode());
        opened.pause().stop().destroy();
        // The answer is read only after the preview is destroyed; its second argument must be
        // true.
        assertEquals(true, answered[0][1]);

        // the action is the shelf's: the issue downloads; downloaded, it reads or is deleted
        PreviewActivity remote = preview(ReaderTest.FREE);
        remote.findViewById(R.id.button_action).performClick();
        // The action finishes the preview at once and the download runs afterwards, so the test
        // waits on the collection's status rather than on a screen.
        assertTrue(remote.isFinishing());
        Host.idleUntil("the issue downloaded", ReaderTest.TIMEOUT,
                () -> "downloaded".equals(IssueCollection.getInstance().getIssueByName(ReaderTest.FREE).getStatus()));
        PreviewActivity downloaded = preview(ReaderTest.FREE);
        expect(downloaded, "FREE", "Read");
        downloaded.findViewById(R.id.button_delete).performClick();
        // Delete first asks for confirmation: the latest dialog carries the delete title, and the
        // preview finishes.
        assertEquals(shelf.get().getString(R.string.DELETE_ALERT_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(downloaded.isFinishing());
    }

    @Test
    public void previewPagesComeBackToTheIssueAction() {
        shelf = ReaderTest.startShelf();
        PreviewActivity preview = preview(ReaderTest.FREE);
        ((ViewPager) preview.findViewById(R.id.coverViewPager)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
        IssuePreviewActivity pages = Robolectric.buildActivity(IssuePreviewActivity.class, started.intent).setup().get();
        ViewPager pager = pages.findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        // The page image loads in the background, so the test waits up to 20 seconds for the
        // progress bar to be hidden.
        Host.idleUntil("the preview image shown", 20_000, () -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) page.findViewById(R.id.previewImage)).getDrawable());
        assertEquals("Download", ReaderTest.menu(pages).findItem(R.id.action_issue).getTitle());

        shadowOf(pages).clickMenuItem(R.id.action_issue);
        assertTrue(pages.isFinishing());
        // The page preview's result is fed back to the cover preview by hand; the cover preview
        // then finishes, and the free issue's status moves to connecting.
        shadowOf(preview).receiveResult(started.intent, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
        assertTrue(preview.isFinishing());
        assertEquals("connecting", IssueCollection.getInstance().getIssueByName(ReaderTest.FREE).getStatus());
    }

    /** The preview the JS shelf opens for the issue. */
    private PreviewActivity preview(String name) {
        ReaderTest.js(shelf.get()).previewIssue(ReaderTest.named(name), null, args -> answered[0] = args);
        // ReaderTest.started waits for the shelf's next started screen and takes it off the queue,
        // so each call needs one new start.
        opened = Robolectric.buildActivity(PreviewActivity.class, ReaderTest.started(shelf.get())).setup();
        return opened.get();
    }

    private static void expect(PreviewActivity preview, String price, String action) {
        assertEquals(price, text(preview, R.id.issuePrice));
        assertEquals(action, text(preview, R.id.button_action));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
