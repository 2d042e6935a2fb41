// Stand-in for Confluence's API: published when a blog post is moved to the trash.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.pages.BlogPost;

public class BlogPostTrashedEvent extends BlogPostEvent {
    public BlogPostTrashedEvent(Object source, BlogPost blogPost) {
        super(source, blogPost);
    }
}
