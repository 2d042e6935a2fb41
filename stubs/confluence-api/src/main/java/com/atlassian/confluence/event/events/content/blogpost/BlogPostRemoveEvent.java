// Stand-in for Confluence's API: published when a blog post is removed.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostRemoveEvent extends BlogPostEvent {
    public BlogPostRemoveEvent(Object source, BlogPost blogPost) {
        super(source, blogPost);
    }
}
