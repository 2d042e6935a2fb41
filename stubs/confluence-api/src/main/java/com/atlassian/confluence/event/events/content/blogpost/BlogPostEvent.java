// Stand-in for Confluence's API: base of events about a blog post.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.BlogPost;

public abstract class BlogPostEvent extends ContentEvent {
    private final BlogPost blogPost;

    protected BlogPostEvent(Object source, BlogPost blogPost) {
        super(source);
        this.blogPost = blogPost;
    }

    public BlogPost getBlogPost() {
        return blogPost;
    }

    @Override
    public ContentEntityObject getContent() {
        return blogPost;
    }
}
