package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.activities.ArticleActivity;
import com.zenvalin.magazine.activities.IssueActivity;
import com.zenvalin.magazine.activities.IssueListActivity;
import com.zenvalin.magazine.activities.ModalActivity;
import com.zenvalin.magazine.activities.ShelfActivity;

import java.lang.ref.WeakReference;

/**
 * Manager class holding weak references to the Activity subclasses to make sure
 * the references do not prevent the object from being garbage-collected.
 */
public class ActivityManager {

    /**
     * Created eagerly when the class loads. The same instance is returned for the life of the
     * process.
     */
    private static final ActivityManager ourInstance = new ActivityManager();

    // Weak references of the Activity subclasses.
    private WeakReference<ModalActivity> mModalActivityContextRef;
    private WeakReference<ShelfActivity> mShelfActivityContextRef;
    private WeakReference<IssueActivity> mIssueActivityContextRef;
    private WeakReference<ArticleActivity> mArticleActivityContextRef;
    private WeakReference<IssueListActivity> mIssueListActivityContextRef;

    // Singleton Methods.
    public static ActivityManager getInstance() {
        return ourInstance;
    }

    private ActivityManager() {

    }

    /**
     * Sets the current ModalActivity instance reference.
     *
     * @param modalActivity ModalActivity instance
     */
    public void setModalActivityInstance(ModalActivity modalActivity) {
        // Each setter replaces the previous reference, so only the latest instance of each
        // activity type is kept.
        mModalActivityContextRef = new WeakReference<>(modalActivity);
    }

    /**
     * Returns the stored ModalActivity instance.
     *
     * @return ModalActivity instance reference
     */
    public WeakReference<ModalActivity> getModalActivityInstance() {
        // Returns null until the setter has been called. The reference's get() may also return
        // null once the activity has been collected, so callers must check both.
        return mModalActivityContextRef;
    }

    /**
     * Sets the current ShelfActivity instance reference.
     *
     * @param shelfActivity ShelfActivity instance
     */
    public void setShelfActivityInstance(ShelfActivity shelfActivity) {
        mShelfActivityContextRef = new WeakReference<>(shelfActivity);
    }

    /**
     * Returns the stored ShelfActivity instance.
     *
     * @return ShelfActivity instance reference
     */
    public WeakReference<ShelfActivity> getShelflActivityInstance() {
        return mShelfActivityContextRef;
    }

    /**
     * Sets the current IssueActivity instance reference.
     *
     * @param issueActivity IssueActivity instance
     */
    public void setIssueActivityInstance(IssueActivity issueActivity) {
        mIssueActivityContextRef = new WeakReference<>(issueActivity);
    }

    /**
     * Returns the stored IssueActivity instance.
     *
     * @return IssueActivity instance reference
     */
    public WeakReference<IssueActivity> getIssueActivityInstance() {
        return mIssueActivityContextRef;
    }

    /**
     * Sets the current ArticleActivity instance reference.
     *
     * @param articleActivity ArticleActivity instance
     */
    public void setArticleActivityInstance(ArticleActivity articleActivity) {
        mArticleActivityContextRef = new WeakReference<>(articleActivity);
    }

    /**
     * Returns the stored ArticleActivity instance.
     *
     * @return ArticleActivity instance reference
     */
    public WeakReference<ArticleActivity> getArticleActivityInstance() {
        return mArticleActivityContextRef;
    }

    /**
     * Sets the current IssueListActivity instance reference.
     *
     * @param issueListActivity IssueListActivity instance
     */
    public void setIssueListActivityInstance(IssueListActivity issueListActivity) {
        mIssueListActivityContextRef = new WeakReference<>(issueListActivity);
    }

    /**
     * Returns the stored IssueListActivity instance.
     *
     * @return IssueListActivity instance reference
     */
    public WeakReference<IssueListActivity> getIssueListctivityInstance() {
        return mIssueListActivityContextRef;
    }

}
