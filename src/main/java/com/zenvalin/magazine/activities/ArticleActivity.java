/*
 * Shows a pager of articles from ArticleStreamingContentManager, opened at the article whose id
 * arrives in the intent, under an action bar with close, back, forward, refresh and share items.
 * The back and forward items follow whichever WebView a page hands over through
 * invalidateOptionsMenuWithWebView; that WebView also feeds the gesture detector, whose flings
 * hide or show the action bar. The activity registers itself with ActivityManager and, on destroy,
 * invokes and clears the shelf activity's callback. It also plays an MP3 stream on request with
 * one reused MediaPlayer, and shows a one-time tutorial overlay a second after creation.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.fragments.ArticleFragmentStatePagerAdapter;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.managers.AnalyticManager;
import com.zenvalin.magazine.managers.ArticleStreamingContentManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.ContentItem;
import com.zenvalin.magazine.utils.helper.ToolbarHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ArticleActivity extends BaseActivity {

    private final static String TAG = ArticleActivity.class.getSimpleName();
    /**
     * Read from ActivityManager's weak reference in onCreate; stays null when no shelf activity is
     * registered or the reference was cleared.
     */
    public ShelfActivity shelfActivity;
    @BindView(R.id.viewPager)
    ViewPager mViewPager;
    @BindView(R.id.layoutTutorial)
    RelativeLayout mLayoutTutorial;
    @BindView(R.id.textViewTutorial)
    TextView mTextViewTutorial;
    @BindString(R.string.TUTORIAL_ARTICLE)
    String sTutorialArticle;
    private GestureDetector gestureDetector;
    /**
     * The WebView last passed to invalidateOptionsMenuWithWebView; back, forward, refresh, share
     * and the back/forward menu state act on it and do nothing while it is null.
     */
    private WebView webView;
    private ActionBar actionBar;
    private MediaPlayer mediaPlayer;
    /**
     * URL of the stream last started; a repeated request for it is ignored, and it is set back to
     * null on failure so the same URL can be tried again.
     */
    private String mediaPlayerUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // screenTitle must be set before super.onCreate, since BaseActivity records it as an
        // analytics event there.
        screenTitle = "screen_article";
        super.onCreate(savedInstanceState);

        ActivityManager.getInstance().setArticleActivityInstance(this);

        setContentView(R.layout.activity_article);
        // Binding must come before the setup calls, which use mViewPager and the bound tutorial
        // views and string.
        ButterKnife.bind(this);

        // Gesture setup runs before any WebView is handed over, because
        // invalidateOptionsMenuWithWebView installs a touch listener that uses gestureDetector.
        setupGesture();
        setupActionBar();
        setupViewPager();

        WeakReference<ShelfActivity> shelflActivityInstance = ActivityManager.getInstance().getShelflActivityInstance();
        if (shelflActivityInstance != null)
            shelfActivity = shelflActivityInstance.get();

        // Delays the tutorial check by 1000 ms on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupViewTutorial();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's native resources; null lets a later playMp3 create a fresh
        // player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The shelf activity's callback is invoked with (null, true) and then cleared, so each
        // callback set there fires at most once.
        if (ActivityManager.getInstance().getShelflActivityInstance() != null && ActivityManager.getInstance().getShelflActivityInstance().get() != null) {
            if (ActivityManager.getInstance().getShelflActivityInstance().get().callback != null) {
                ActivityManager.getInstance().getShelflActivityInstance().get().callback.invoke(null, true);
                ActivityManager.getInstance().getShelflActivityInstance().get().callback = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_modal_webview, menu);

        // Recolour the icons
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the colour filter does not tint other
                // users of the same drawable.
                icon.mutate();
                icon.setColorFilter(
                        com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(),
                        PorterDuff.Mode.SRC_ATOP);
            }

            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_share) {
                item.setVisible(com.zenvalin.magazine.models.Bundle.getInstance().isEnableShareArticle());
            }

            // Hide the back/forward buttons by default
            if (item.getItemId() == R.id.action_back
                    || item.getItemId() == R.id.action_forward) {
                item.setEnabled(false);
                item.setVisible(false);
            }

            if (webView == null)
                continue;

            if (item.getItemId() == R.id.action_back) {
                item.setEnabled(webView.canGoBack());
            } else if (item.getItemId() == R.id.action_forward) {
                item.setEnabled(webView.canGoForward());
            }

            // If passing a webView only make visible if the WebView can navigate
            if (item.getItemId() == R.id.action_back
                    || item.getItemId() == R.id.action_forward) {
                // Both items become visible as soon as the WebView has history in either
                // direction, each enabled only for its own direction; e.g. a page that can go back
                // but not forward shows both, with forward disabled.
                if (webView.canGoBack() || webView.canGoForward()) {
                    item.setVisible(true);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        // Each handled item returns true to consume the event; any other item falls through to the
        // superclass.
        if (itemId == R.id.action_back) {
            back();
            return true;
        } else if (itemId == R.id.action_forward) {
            forward();
            return true;
        } else if (itemId == R.id.action_refresh) {
            refresh();
            return true;
        } else if (itemId == R.id.action_share) {
            share();
            return true;
        } else if (itemId == android.R.id.home) {
            // The home item shows the close icon set in setupActionBar, so pressing it finishes
            // the activity.
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null WebView is ignored and leaves the previous one in place.
     */
    public void invalidateOptionsMenuWithWebView(WebView webView) {
        if (webView == null)
            return;

        this.webView = webView;

        // The listener returns the detector's result, so a touch the detector consumes is not
        // handled further by the WebView.
        this.webView.setOnTouchListener(
                (view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));

        // Makes the system call onCreateOptionsMenu again, which recomputes back/forward state
        // from the new WebView.
        invalidateOptionsMenu();

    }

    /**
     * Handle the Close button pressed event to close the WebView
     */
    private void close() {
        finish();
    }

    /**
     * Handle the Back button pressed event and check if we can go back through the WebView backstack
     */
    private void back() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * Handle the Forward button pressed event and check if we can forward through the WebView's backstack.
     */
    private void forward() {
        if (webView != null) {
            webView.goForward();
        }
    }

    /**
     * Call the WebView's reload method to refresh the website.
     */
    private void refresh() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Share the link through a Share dialog
     */
    public void share() {
        // Sharing requires a WebView, although the shared URL comes from the article at the
        // pager's current position.
        if (webView == null)
            return;

        int position = mViewPager.getCurrentItem();
        List<Article> articles = ArticleStreamingContentManager.getInstance().getArticles();
        if (articles != null) {
            Article article = articles.get(position);

            if (article != null) {
                String url = article.getArticleUrl();
                if (url != null) {
                    // The analytics event is recorded only when the article list, the article and
                    // its URL all exist; the chooser opens either way.
                    HashMap<String, String> event = new HashMap<>();
                    event.put("url", url);
                    AnalyticManager.getInstance().recordEvent("share_article", event);
                }
            }
        }

        startActivity(Intent.createChooser(getShareIntent(), "Share"));
    }

    private Intent getShareIntent() {
        int position = mViewPager.getCurrentItem();
        // Wraps the current article's URL as a TYPE_URL ContentItem, which builds the share
        // intent.
        ContentItem item = new ContentItem(ContentItem.TYPE_URL, ArticleStreamingContentManager.getInstance().getArticles().get(position).getArticleUrl(), null);
        return item.getShareIntent(this);
    }

    private void showActionBar() {
        if (actionBar != null) {
            actionBar.show();
            // The WebView is invalidated so it redraws once the bar is shown; hideActionBar does
            // the same after hiding.
            if (webView != null)
                webView.invalidate();
        }
    }

    private void hideActionBar() {
        if (actionBar != null) {
            actionBar.hide();
            if (webView != null)
                webView.invalidate();
        }
    }

    private void setupGesture() {
        // Hide the action bar on an upward fling and show it on a downward one
        gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        // Negative velocityY is a fling toward the top of the screen, which hides
                        // the bar; positive shows it; zero leaves it as is.
                        if (velocityY < 0) {
                            hideActionBar();
                        } else if (velocityY > 0) {
                            showActionBar();
                        }
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                    @Override
                    public boolean onDown(MotionEvent e1) {
                        return super.onDown(e1);
                    }
                });
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setBackgroundDrawable(
                    new ColorDrawable(
                            com.zenvalin.magazine.models.Bundle.getInstance().getAppNavBackgroundColor()));
            // The themed getDrawable overload exists from Lollipop on; older releases use the
            // single-argument one.
            Drawable exit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    getResources().getDrawable(R.drawable.ic_ab_close, getTheme()) : getResources().getDrawable(R.drawable.ic_ab_close);
            ToolbarHelper.colorizeActionbarWithIcon(actionBar,
                    com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), exit, this);
        }
    }

    private void setupViewPager() {
        ArticleFragmentStatePagerAdapter adapterViewpager = new ArticleFragmentStatePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapterViewpager);
        // A missing extra gives id 0; the article it resolves to is then matched by equals against
        // each article in the list.
        Long articleId = getIntent().getLongExtra("articleId", 0);
        Article articleById = ArticleStreamingContentManager.getInstance().getArticleById(articleId);
        int position = 0;
        // Counts articles before the match; e.g. if the wanted article is third in the list, the
        // loop breaks with position 2.
        for (Article item : ArticleStreamingContentManager.getInstance().getArticles()) {
            if (item.equals(articleById)) {
                break;
            }
            position++;
        }
        mViewPager.setCurrentItem(position);
    }

    private void setupViewTutorial() {
        boolean isShow = isNeedShowTutorial();
        mTextViewTutorial.setText(sTutorialArticle);
        mLayoutTutorial.setVisibility(isShow ? View.VISIBLE : View.GONE);

        // Saving the flag as soon as the overlay is shown means it appears only once.
        if (isShow)
            SharedPreferenceManager.getInstance().saveBooleanWithKey("com.zenvalin.TutorialArticle", true);
    }

    /**
     * True only when tutorials are enabled in the bundle settings and the flag is not yet saved;
     * an unsaved flag reads as false.
     */
    private boolean isNeedShowTutorial() {
        if (com.zenvalin.magazine.models.Bundle.getInstance().isEnableAppTutorials()) {
            return !SharedPreferenceManager.getInstance().getBooleanWithKey("com.zenvalin.TutorialArticle", false);
        }
        return false;
    }

    public void playMp3(String url) {
        // A request for the URL already playing or preparing is ignored, so a second tap does not
        // restart it.
        if (mediaPlayerUrl != null && url.equals(mediaPlayerUrl)) {
            return;
        }
        mediaPlayerUrl = url;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset returns an existing player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
        }

        try {
            mediaPlayer.setDataSource(mediaPlayerUrl);
            // The stream is prepared off the UI thread and starts once it is ready.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            // A stream that failed to load plays again when tapped again.
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                mediaPlayerUrl = null;
                return false;
            });
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // Clearing the URL lets the same link be tried again.
            mediaPlayerUrl = null;
            e.printStackTrace();
        }
    }

    public void openLinkInModal(String url) {
        // Delegates to BaseActivity.openModalWebView, which checks the URL before opening it.
        openModalWebView(url);
    }
}
