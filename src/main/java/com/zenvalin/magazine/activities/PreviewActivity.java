/*
 * Shows a popup preview of one issue, found through the "issueId" extra: a paging strip of
 * screenshots or the cover, with the title, date, categories, size, a price label and an action
 * button. onCreate reads the extras. initialize then fills the views and works out the labels from
 * the issue's unlock type and status, and setupAction adds tap-outside dismissal on tablets. The
 * action and delete buttons hand the issue to the shelf activity held by ActivityManager and then
 * finish. A cover tap, or the isShowPreviewPage flag, opens IssuePreviewActivity, and a RESULT_OK
 * reply from it runs the same action. On destroy, any pending shelf callback is fired once and
 * cleared.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ActivityManager;
import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.models.IssueCollection;
import com.zenvalin.magazine.utils.settings.AppConfiguration;
import com.zenvalin.magazine.views.CirclePageIndicator;
import com.zenvalin.magazine.views.adapters.CoverAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's item-click listener so that a tap on a cover page opens the full
 * preview.
 */
public class PreviewActivity extends BasePopupActivity implements CoverAdapter.OnItemClickListener {
    private static final String TAG = "PreviewActivity";
    @BindView(R.id.layout_container)
    RelativeLayout mLayoutContainer;
    @BindView(R.id.button_close)
    ImageButton mButtonClose;
    @BindView(R.id.coverViewPager)
    ViewPager mCoverViewPager;
    @BindView(R.id.indicator)
    CirclePageIndicator mIndicator;
    @BindView(R.id.issuePrice)
    TextView mIssuePrice;
    @BindView(R.id.issueDate)
    TextView mIssueDate;
    @BindView(R.id.issueSize)
    TextView mIssueSize;
    @BindView(R.id.button_action)
    Button mButtonAction;
    @BindView(R.id.button_delete)
    Button mButtonDelete;
    @BindView(R.id.layoutIssueInfo)
    LinearLayout mLayoutIssueInfo;
    @BindView(R.id.issueTitle)
    TextView mIssueTitle;
    @BindView(R.id.issueCategory)
    TextView mIssueCategory;
    @BindView(R.id.issueDescription)
    TextView mIssueDescription;
    @BindString(R.string.PURCHASE_PRODUCT_FREE)
    String sFree;
    @BindString(R.string.PURCHASED_TEXT)
    String sPurchased;
    @BindString(R.string.RETRIEVING_TEXT)
    String sRetrievingPrice;
    @BindString(R.string.ACTION_REMOTE_TEXT)
    String sDownload;
    @BindString(R.string.ACTION_DOWNLOADED_TEXT)
    String sRead;
    @BindString(R.string.SUBSCRIBE_BUTTON_TEXT)
    String sSubscribe;
    @BindString(R.string.ACTION_UNLOCK_TEXT)
    String sUnlock;
    /**
     * Passed to startActivityForResult in issuePreview and matched in onActivityResult; this is
     * the only request this activity starts.
     */
    static final int ISSUE_PREVIEW_ACTIVITY_REQUEST_CODE = 0;

    /**
     * Looked up once in onCreate and may be null; each method that reads it checks for null first.
     */
    private Issue mIssue;
    /**
     * Boxed, but always assigned from getBooleanExtra with a false default before initialize reads
     * it.
     */
    private Boolean isShowPreviewPage;
    /**
     * Null when the extra is absent, in which case issuePreview does nothing.
     */
    private String[] mPreviewUrls;
    /**
     * Label supplied by the caller; when it is absent, initialize derives it from the issue
     * status. It is also forwarded to IssuePreviewActivity.
     */
    private String mActionButtonTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place when the base class's
        // onCreate runs.
        screenTitle = "screen_preview";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Must come after setContentView, because it looks up the views of that layout; initialize
        // relies on the bound fields.
        ButterKnife.bind(this);
        Intent intent = getIntent();

        // store attributes from the originating activity
        mActionButtonTitle = intent.getStringExtra("actionButtonTitle");
        String issueId = intent.getStringExtra("issueId");
        mIssue = IssueCollection.getInstance().getIssueById(issueId);

        isShowPreviewPage = intent.getBooleanExtra("isShowPreviewPage", false);

        mPreviewUrls = intent.getStringArrayExtra("previewUrls");

        // initialize needs mIssue, the flag and the URLs set above, and it may start
        // IssuePreviewActivity right away.
        initialize();
        setupAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Fires the shelf activity's pending callback with (null, true) and then clears it, so a
        // later destroy cannot fire it again.
        if (ActivityManager.getInstance().getShelflActivityInstance()!=null) {
            if(ActivityManager.getInstance().getShelflActivityInstance().get().callback!=null) {
                ActivityManager.getInstance().getShelflActivityInstance().get().callback.invoke(null,true);
                ActivityManager.getInstance().getShelflActivityInstance().get().callback=null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from the preview started by issuePreview runs the issue action, which also
        // finishes this popup.
        if (requestCode == ISSUE_PREVIEW_ACTIVITY_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                issueAction();
            }
        }
    }

    /**
     * Horizontal padding that centres a 234dp cover in the pager. Phones use the full screen
     * width, xlarge tablets use a fixed 488dp width, and other tablets use the screen width minus
     * 216px. Example on a phone 1080px wide at density 3: the cover is 702px, (1080-702)/2 = 189,
     * plus 32/2 = 16, giving 205px. extraSpace is in raw pixels, not dp.
     */
    private int getPadding() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        int padding;
        int extraSpace = 32;
        if (AppConfiguration.getDeviceType().equals("tablet")) {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                screenWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,488,getResources().getDisplayMetrics());
            } else {
                screenWidth -= 216;
            }
            int coverWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,234,getResources().getDisplayMetrics());
            padding = (screenWidth-coverWidth)/ 2 + extraSpace/2;
        } else {
            int coverWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,234,getResources().getDisplayMetrics());
            padding = (screenWidth-coverWidth)/ 2 + extraSpace/2;
        }
        return padding;
    }

    private void initialize() {
        // set padding for viewPager
        mCoverViewPager.setClipToPadding(false);
        int padding = getPadding();
        mCoverViewPager.setPadding(padding, 0, padding, 0);
        mCoverViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View page, float position) {
                // clamp position to [-1, 1]
                if (position < -1) {
                    position = -1;
                }
                if (position > 1) {
                    position = 1;
                }
                // Constant definition
                float minScale = 0.8f;
                float maxScale = 1.0f;
                float differenceScale = maxScale - minScale;
                // Left of centre, the scale grows from 0.8 at -1 to 1.0 at 0. From 0 rightward the
                // factor is 1.3 - position, so the centred page gets 0.8 + 1.3*0.2 = 1.06 and a
                // page at +1 gets 0.86. Example: position 0.5 gives factor 0.8, scale 0.96.
                final float normalizedposition = position < 0 ? position + 1 : 1.3f - position;
                float targetScale = minScale + normalizedposition * differenceScale;
                page.setScaleX(targetScale);
                page.setScaleY(targetScale);
            }
        });

        // Uppercased for display; it is empty when no price rule matched.
        String issuePrice = getLabelPriceForIssue().toUpperCase();
        mIssuePrice.setText(issuePrice);

        if (mIssue!=null) {
            List<String> categories = new ArrayList<>(mIssue.getCategories());
            String strCategories;
            // No categories show as "-"; otherwise the categories are joined, e.g. [News, Sport]
            // becomes "News, Sport".
            if (categories.size()==0) {
                strCategories = "-";
            } else {
                strCategories = TextUtils.join(", ",categories);
            }

            mIssueCategory.setText(strCategories);

            List<String> urls;
            // Screenshots are preferred; when there are none (null or empty), the cover URL alone
            // becomes the single page.
            if (mIssue.getScreenShots()!=null && mIssue.getScreenShots().size()>0) {
                urls = new ArrayList<>(mIssue.getScreenShots());
            } else {
                urls = new ArrayList<>();
                urls.add(0,mIssue.getCover());
            }

            // One page needs no dots; INVISIBLE rather than GONE keeps the indicator's space in
            // the layout.
            if (urls.size()==1) {
                mIndicator.setVisibility(View.INVISIBLE);
            }

            CoverAdapter coverAdapter = new CoverAdapter(PreviewActivity.this, mCoverViewPager, urls);
            coverAdapter.setOnItemClickListener(this);
            mIndicator.setViewPager(mCoverViewPager);

            mIssueTitle.setText(mIssue.getTitle());
            mIssueDate.setText(mIssue.getDate());
            mIssueDescription.setText(mIssue.getInfo());

            // A size of 0 hides the label; otherwise it reads, for example, "|  1.5 KB".
            long issueSize = mIssue.getSize();
            mIssueSize.setText("| " + " " + formatterFileSize(issueSize));
            mIssueSize.setVisibility(issueSize==0 ? View.GONE : View.VISIBLE);
        }

        // A title passed by the caller takes priority over the one derived from the status.
        if (mActionButtonTitle==null) {
            mActionButtonTitle = getLabelActionForIssue();
        }

        mButtonAction.setText(mActionButtonTitle);
        mButtonDelete.setText(R.string.ACTION_DELETE_TEXT);

        // Delete shows only when the action label matches the downloaded-issue text, ignoring
        // case.
        boolean isDelete = mActionButtonTitle.toLowerCase().equals(
                getResources().getString(R.string.ACTION_DOWNLOADED_TEXT).toLowerCase());
        mButtonDelete.setVisibility(isDelete ? View.VISIBLE: View.GONE);

        // When the caller asked for it, IssuePreviewActivity is started from within onCreate.
        if (isShowPreviewPage) {
            issuePreview();
        }
    }

    /**
     * Picks the unit by the base-1024 power of size. For 1536 the log ratio is about 1.06,
     * truncated to 1, so 1536/1024 = 1.5 gives "1.5 KB". The pattern keeps at most one decimal and
     * groups thousands. Zero or negative sizes give "0" before any logarithm is taken.
     */
    private String formatterFileSize(long size) {
        if(size <= 0) {
            return "0";
        }
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * The unlock type decides first. "free" gives the free text. "paid" with a price gives the
     * purchased text when the status is "purchased", otherwise the price itself. Any other
     * non-null type is returned as it is. A paid issue without a price, or one with no unlock
     * type, falls through to the status: "remote" is free, "purchased" is purchased, and
     * "unpriced" or "purchasable" shows the retrieving text. Anything else, or no issue, yields
     * "".
     */
    private String getLabelPriceForIssue() {
        if(mIssue!=null) {
            String status = mIssue.getIssueStatus();
            if (mIssue.getUnlockType() != null) {
                if (mIssue.getUnlockType().equals("free")) {
                    return sFree;
                } else if (mIssue.getUnlockType().equals("paid")) {
                    if (mIssue.getPrice() != null) {
                        if (status!=null && status.equals("purchased"))
                            return sPurchased;
                        return mIssue.getPrice();
                    }
                } else {
                    return mIssue.getUnlockType();
                }
            }
            if (status != null) {
                if (status.equals("remote")) {
                    return sFree;
                } else if (status.equals("purchased")) {
                    return sPurchased;
                } else if (status.equals("unpriced") || status.equals("purchasable")) {
                    return sRetrievingPrice;
                }
            }
        }
        return "";
    }

    /**
     * Maps status to the action label. Remote, purchased and bundled issues download and
     * downloaded ones read. Purchasable ones show the price, or the retrieving text when hasPrice
     * is false. Unlockable ones show subscribe or unlock depending on the unlock type. Other
     * statuses give "".
     */
    private String getLabelActionForIssue() {
        if(mIssue!=null) {
            String status = mIssue.getIssueStatus();
            if (status.equals("remote") || status.equals("purchased") || status.equals("bundled")) {
                return sDownload;
            } else if (status.equals("downloaded")) {
                return sRead;
            } else if (status.equals("purchasable")) {
                if (mIssue.hasPrice()) {
                    return mIssue.getPrice();
                } else {
                    return sRetrievingPrice;
                }
            } else if (status.equals("unlockable")) {
                if (mIssue.getUnlockType().equals("subscribe")) {
                    return sSubscribe;
                } else {
                    return sUnlock;
                }
            }
        }
        return "";
    }

    /**
     * On tablets the outer container works as a dismiss area: a tap reports RESULT_CANCELED and
     * finishes with a fade.
     */
    private void setupAction() {
        if (AppConfiguration.getDeviceType().equals("tablet")) {
            mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED,returnIntent);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);
                }
            });
        }
    }

    /**
     * Hands the issue to the shelf activity, then closes; does nothing without an issue. Also
     * reached from onActivityResult.
     */
    private void issueAction() {
        if (mIssue !=null) {
            ActivityManager.getInstance().getShelflActivityInstance().get().triggerIssueAction(mIssue);
            finish();
        }
    }

    /**
     * Same pattern as issueAction, but asks the shelf activity to delete the issue.
     */
    private void issueDelete() {
        if (mIssue !=null) {
            ActivityManager.getInstance().getShelflActivityInstance().get().deleteIssue(mIssue);
            finish();
        }
    }

    @OnClick(R.id.button_action)
    public void actionButtonPressed(View view) {
        issueAction();
    }

    @OnClick(R.id.button_delete)
    public void deleteButtonPressed(View view) {
        issueDelete();
    }

    @OnClick(R.id.button_close)
    public void closeButtonPressed(View view) {
        // Reports RESULT_CANCELED so the caller sees a dismissal; unlike the tablet outside tap,
        // no custom transition is applied.
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }
    @Override
    public void onItemClick() {
        issuePreview();
    }
    /**
     * Needs an issue and at least one preview URL, otherwise it silently does nothing. It passes
     * the id, the current action label and the URLs, and waits for a result under the request
     * code.
     */
    private void issuePreview() {
        if (mIssue!=null && mPreviewUrls != null && mPreviewUrls.length>0) {
            Intent intent = new Intent(PreviewActivity.this, IssuePreviewActivity.class);
            intent.putExtra("issueId", mIssue.getID());

            intent.putExtra("issueActionButton",mActionButtonTitle);

            intent.putExtra("previewUrls",mPreviewUrls);

            startActivityForResult(intent,ISSUE_PREVIEW_ACTIVITY_REQUEST_CODE);
        }
    }
}
