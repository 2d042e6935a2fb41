// Stand-in for Confluence's API: published when a blog post is restored from the trash.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostRestoreEvent extends BlogPostEvent {
    public BlogPostRestoreEvent(Object source, BlogPost blogPost) {
        super(source, blogPost);
    }
}
