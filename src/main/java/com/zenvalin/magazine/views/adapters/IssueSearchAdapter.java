/*
 * Lists matching pages of one issue. getFilter's performFiltering builds the match list from the
 * full page list on the Filter's worker thread. publishResults then stores the normalised search
 * string and the matches on the UI thread, refreshes the list and informs the callback. Binding
 * reads filteredPages and uses searchString to cut each excerpt, so nothing is shown until a
 * filter has run.
 */
package com.zenvalin.magazine.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.models.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The pages of one issue whose title or text holds the search string, each with a piece of its
 * text around the first match. An empty search string matches every page.
 */
public class IssueSearchAdapter extends RecyclerView.Adapter<IssueSearchAdapter.PageViewHolder> implements Filterable {

    /**
     * Number of characters kept on each side of the match in an excerpt.
     */
    private static final int EXCERPT_CONTEXT = 60;

    /**
     * The list is held as passed in and is read from the filter's worker thread.
     */
    private List<Page> pages;
    private List<Page> filteredPages = new ArrayList<>();
    /**
     * Kept trimmed and lower-cased so getExcerpt can search lower-cased content with it.
     */
    private String searchString = "";
    private Long issueId;
    private IssueSearchAdapterCallback issueSearchAdapterCallback;

    public IssueSearchAdapter(List<Page> pages, Long issueId) {
        this.pages = pages;
        this.issueId = issueId;
    }

    public void setIssueSearchAdapterCallback(IssueSearchAdapterCallback issueSearchAdapterCallback) {
        this.issueSearchAdapterCallback = issueSearchAdapterCallback;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_issue_search_cell, parent, false);
        return new PageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        // Positions index filteredPages, not the full page list.
        final Page page = filteredPages.get(position);
        holder.mPageTitle.setText(page.getPageTitle());
        holder.mPageText.setText(getExcerpt(page.getPageContent()));
        // The listener captures this row's page; rebinding the holder replaces it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (issueSearchAdapterCallback != null) {
                    issueSearchAdapterCallback.onClickPage(page);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredPages.size();
    }

    private String getExcerpt(String content) {
        if (content == null) {
            return "";
        }
        // match is -1 when only the title matched, and 0 for an empty search. Content length 500,
        // "cat" at 200: start 140, end 263, result "…" + trimmed text + "…". With match -1 the
        // excerpt is the first length+60 characters.
        int match = content.toLowerCase(Locale.getDefault()).indexOf(searchString);
        int start = Math.max(0, match - EXCERPT_CONTEXT);
        int end = Math.min(content.length(), Math.max(match, 0) + searchString.length() + EXCERPT_CONTEXT);
        return (start > 0 ? "…" : "") + content.substring(start, end).trim() + (end < content.length() ? "…" : "");
    }

    private static boolean contains(String text, String searchString) {
        // Both sides are lower-cased with the default locale, so matching ignores case.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(searchString);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The same normalisation as publishResults, so filtering and excerpts use the same
                // string.
                String search = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                List<Page> matches = new ArrayList<>();
                for (Page page : pages) {
                    // The title is tested before the content; a page is added once even when both
                    // match.
                    if (search.length() == 0 || contains(page.getPageTitle(), search) || contains(page.getPageContent(), search)) {
                        matches.add(page);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                searchString = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                // Takes the list built in performFiltering as the new backing list.
                filteredPages = (List<Page>) results.values;
                // The whole list may have changed, so every row is refreshed.
                notifyDataSetChanged();
                if (issueSearchAdapterCallback != null) {
                    // The callback gets the normalised search string, not the raw constraint.
                    issueSearchAdapterCallback.onFilteredPages(searchString, filteredPages);
                }
            }
        };
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        TextView mPageTitle;
        TextView mPageText;

        PageViewHolder(View itemView) {
            super(itemView);
            mPageTitle = itemView.findViewById(R.id.text_page_title);
            mPageText = itemView.findViewById(R.id.text_page_content);
        }
    }

    /**
     * onClickPage fires on a row tap; onFilteredPages fires after every published filter result.
     */
    public interface IssueSearchAdapterCallback {
        void onClickPage(Page page);

        void onFilteredPages(String searchString, List<Page> filteredPages);
    }
}
