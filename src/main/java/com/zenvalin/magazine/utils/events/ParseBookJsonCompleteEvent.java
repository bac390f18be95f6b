package com.zenvalin.magazine.utils.events;

import com.zenvalin.magazine.models.Book;
import com.zenvalin.magazine.models.Issue;

/**
 * Posted when the book.json of a downloaded issue has been read.
 */
public class ParseBookJsonCompleteEvent {

    private final Book book;
    private final Issue issue;

    public ParseBookJsonCompleteEvent(Book book, Issue issue) {
        this.book = book;
        this.issue = issue;
    }

    public Book getBook() {
        return book;
    }

    public Issue getIssue() {
        return issue;
    }
}
