/*
 * Lets the reader search the pages of one issue and returns the chosen page number to the activity
 * that started it. onCreate reads the "issueID" extra and, only when it is non-zero, loads that
 * issue's pages from PageManager into an IssueSearchAdapter shown in a one-column grid. Each
 * change of the query text goes to the adapter's filter, and its onFilteredPages callback switches
 * between the result list and the no-result placeholder. Tapping a page sets RESULT_OK with a
 * "page_number" extra and finishes; the cancel item finishes without setting a result.
 */
package com.zenvalin.magazine.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.PageManager;
import com.zenvalin.magazine.models.Page;
import com.zenvalin.magazine.utils.helper.ToolbarHelper;
import com.zenvalin.magazine.views.adapters.IssueSearchAdapter;

import java.util.List;

/**
 * Registered as the SearchView's query listener in onCreateOptionsMenu, so filtering can only
 * start once the menu has been built.
 */
public class IssueSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener
{
    private static final String TAG = "IssueSearchActivity";
    @BindView(R.id.recyclerView)RecyclerView recyclerView;
    @BindView(R.id.placeholder_layout)RelativeLayout mPlaceholderLayout;
    @BindView(R.id.placeholder_image)ImageView mPlaceholderImage;
    /**
     * Stays null when the activity was started without a non-zero "issueID"; onQueryTextChange
     * checks for this before filtering.
     */
    private IssueSearchAdapter issueSearchAdapter;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Read with a default of 0, so a missing extra and an explicit 0 are treated alike and leave
     * the list without an adapter.
     */
    private Long issueId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_search);
        // Must run after setContentView, because the bound views are looked up in the layout that
        // call installs; setupRecyclerView and setupPlaceholder both use them.
        ButterKnife.bind(this);
        
        //setup actionbar
        setupActionBar();
        
        //setup recyclerview
        setupRecyclerView();
    
        //setup placeholder
        setupPlaceholder();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        //inflate menu
        getMenuInflater().inflate(R.menu.menu_issue_search, menu);
        
        //search menu
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.action_search);
        // The search item's action view is the SearchView; its searchable configuration comes from
        // this activity's component through SearchManager.
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Expanding the field at once, instead of showing only the search icon, lets the reader
        // type as soon as the screen opens.
        searchView.setIconified(false);
        searchView.onActionViewExpanded();
        // Plain text input with the first letter of each word capitalised.
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchView.setOnQueryTextListener(this);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //super
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the cancel item is handled here; every other item falls through to the superclass.
        if(item.getItemId() == R.id.action_cancel)
        {
            // Finishing without setResult leaves the caller with RESULT_CANCELED, which it can
            // tell apart from a chosen page.
            finish();
            return true;
        }
        
        //let super handle default close
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Called on every keystroke, including when the text is cleared to "", so the results follow
     * the query as it is typed.
     */
    @Override
    public boolean onQueryTextChange(String newText)
    {
        //filter recyclerview data
        if(issueSearchAdapter != null)
            issueSearchAdapter.getFilter().filter(newText);
        // Returning true marks the change as handled by this listener.
        return true;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning false leaves the submit to the SearchView's default handling; filtering has
        // already happened on each text change.
        return false;
    }
    
    /*******************************************
     * SETUP METHODS
     *******************************************/
    
    //STEP 1: configure actionbar
    private void setupActionBar()
    {
        //get the actionbar of the current Activity
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, and all styling is
        // skipped in that case.
        if(actionBar != null)
        {
            //disable home icon
            actionBar.setDisplayHomeAsUpEnabled(false);
            
            //set actionbar color
            actionBar.setBackgroundDrawable(new ColorDrawable(com.zenvalin.magazine.models.Bundle.getInstance().getAppNavBackgroundColor()));
            
            //update the ActionBar color and home icon
            ToolbarHelper.colorizeActionbar(actionBar, com.zenvalin.magazine.models.Bundle.getInstance().getAppNavButtonColor(), this);
        }
    }
    
    //STEP 2: setup recyclerview adapter
    private void setupRecyclerView()
    {
        //get issue ID from intent
        issueId = getIntent().getLongExtra("issueID", 0);
        
        //setup recyclerview if we have an issueID
        if(issueId != 0)
        {
            //setup grid with 1 column
            GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
            // A single column makes the grid behave like a vertical list of page rows.
            recyclerView.setLayoutManager(mLayoutManager);
            
            //fetch list of pages related to this issue
            List<Page> arrPages = PageManager.getInstance().getPagesByIssueId(issueId);
            
            //create an adapter with the pages of this issue and add it to our recyclerview
            issueSearchAdapter = new IssueSearchAdapter(arrPages, issueId);
            recyclerView.setAdapter(issueSearchAdapter);
            // Hidden until the first filter result arrives; onFilteredPages decides when the list
            // becomes visible.
            recyclerView.setVisibility(View.GONE);
            
            //set callbacks
            issueSearchAdapter.setIssueSearchAdapterCallback(new IssueSearchAdapter.IssueSearchAdapterCallback()
            {
                @Override
                public void onClickPage(Page page)
                {
                    // The result intent carries only the page number of the tapped page.
                    Intent mIntent = new Intent();
                    mIntent.putExtra("page_number", page.getPageNumber());
                    setResult(RESULT_OK, mIntent);
                    finish();
                }
            
                @Override
                public void onFilteredPages(String searchString, List<Page> filteredPages)
                {
                    // The list shows only for a non-empty query that matched something: query "sp"
                    // with two matches makes it VISIBLE, while an empty query keeps it GONE
                    // whatever the adapter returns.
                    recyclerView.setVisibility(searchString.length() > 0 && filteredPages.size() > 0 ? View.VISIBLE : View.GONE);
                    // The placeholder depends on the match count alone, so zero matches show it
                    // even for an empty query, and any match hides it.
                    mPlaceholderLayout.setVisibility(filteredPages.size() == 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
    
    //STEP 3: setup placeholder
    private void setupPlaceholder()
    {
        //set placeholder drawable
        mPlaceholderImage.setImageResource(R.drawable.placeholder_no_search_result);
    }
    
}
