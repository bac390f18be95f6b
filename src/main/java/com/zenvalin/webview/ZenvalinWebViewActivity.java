package com.zenvalin.webview;

import android.media.MediaPlayer;

import com.zenvalin.magazine.activities.BaseActivity;

import java.io.IOException;

/**
 * A screen whose ZenvalinWebViews show the pages of a book: links to a page file move to that
 * page, other links open in the modal web view, and .mp3 links play in one media player.
 */
public abstract class ZenvalinWebViewActivity extends BaseActivity {

    private MediaPlayer mediaPlayer;
    private String mediaPlayerUrl;

    /**
     * Index of the page file in the book, -1 when it is not one of its pages.
     */
    public abstract int getPageIndexForFilename(String fileName);

    public abstract void navigateToPageIndex(int index);

    public void openLinkInModal(String url) {
        openModalWebView(url);
    }

    public void playMp3(String url) {
        // The URL already playing is not restarted.
        if (mediaPlayerUrl != null && url.equals(mediaPlayerUrl)) {
            return;
        }
        mediaPlayerUrl = url;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        try {
            mediaPlayer.setDataSource(mediaPlayerUrl);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            // A stream that failed to load plays again when tapped again.
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                mediaPlayerUrl = null;
                return false;
            });
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            mediaPlayerUrl = null;
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayerUrl = null;
        }
    }
}
