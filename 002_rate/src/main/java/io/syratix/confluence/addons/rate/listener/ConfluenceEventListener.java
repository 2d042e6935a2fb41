/*
 * Listens for page and blog post update events and, on each one, resets the rating statistic of
 * the updated content for the category ids in the current settings. It registers itself with the
 * event publisher in its constructor and unregisters when Spring destroys the bean. Listening
 * therefore lasts exactly as long as the bean does.
 */
package io.syratix.confluence.addons.rate.listener;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.PersistenceService;
import io.syratix.confluence.addons.rate.service.RatingService;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.DisposableBean;

@Named
public class ConfluenceEventListener implements DisposableBean {

	private final EventPublisher eventPublisher;
	private final PersistenceService persistenceService;
	private final RatingService ratingService;

	@Inject
	public ConfluenceEventListener(PersistenceService persistenceService, RatingService ratingService,
			@ComponentImport final EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		// Registering here lets the annotated methods receive events as soon as the bean exists.
		// destroy must undo it, or the publisher keeps a reference to the disposed instance.
		this.eventPublisher.register(this);
		this.persistenceService = persistenceService;
		this.ratingService = ratingService;
	}

	/**
	 * Both handlers pass the updated content object to the shared reset logic.
	 */
	@EventListener
	public void pageUpdated(PageUpdateEvent event) {
		contentUpdate(event.getPage());
	}

	@EventListener
	public void blogpostUpdated(BlogPostUpdateEvent event) {
		contentUpdate(event.getBlogPost());
	}

	/**
	 * Settings are read again on every update, so changed settings apply without a restart. The
	 * reset happens only when at least one reset category id is configured. An empty list causes no
	 * service call.
	 */
	private void contentUpdate(final ContentEntityObject contentEntityObject) {
		final Settings settings = persistenceService.getSettings();

		// Assumes the settings return a list, never null, because isEmpty is called on it
		// directly.
		List<Integer> resetCategoryIds = settings.getResetCategoryIds();
		if (!resetCategoryIds.isEmpty()) {
			ratingService.resetContentStatistic(contentEntityObject, resetCategoryIds);
		}

	}

	@Override
	public void destroy() {
		eventPublisher.unregister(this);
	}

}
