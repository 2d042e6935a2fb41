// Stand-in for Confluence's API: published when a blog post is created.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent extends BlogPostEvent {
    public BlogPostCreateEvent(Object source, BlogPost blogPost) {
        super(source, blogPost);
    }
}
