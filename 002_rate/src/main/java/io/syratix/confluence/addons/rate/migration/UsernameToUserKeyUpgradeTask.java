/*
 * Plugin upgrade task that fills in missing user keys on rating entities. It selects ratings whose
 * USER_KEY is null or empty and hands them to a batch helper with a consumer. For anonymous
 * ratings the consumer copies the username as the key; for other ratings it resolves the user's
 * key by name. Each changed entity is saved. The task returns no messages.
 */
package io.syratix.confluence.addons.rate.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.syratix.atlassian.sdk.internal.util.BatchHelper;
import io.syratix.confluence.addons.rate.ao.RatingEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ExportAsService
public class UsernameToUserKeyUpgradeTask implements PluginUpgradeTask {

	private final Logger LOGGER = LoggerFactory.getLogger(UsernameToUserKeyUpgradeTask.class);
	private static final int DEFAULT_OFFSET = 0;

	private final ActiveObjects ao;
	private final UserAccessor userAccessor;

	@Inject
	public UsernameToUserKeyUpgradeTask(@ComponentImport final ActiveObjects activeObjects, @ComponentImport final UserAccessor userAccessor) {
		this.ao = activeObjects;
		this.userAccessor = userAccessor;
	}

	@Override
	public int getBuildNumber() {
		// The upgrade framework compares this build number with the one recorded for the plugin to
		// decide whether the task runs.
		return 2020051500;
	}

	@Override
	public String getShortDescription() {
		return "Migrates general configuration properties to general configuration form.";
	}

	@Override
	public Collection<Message> doUpgrade() {
		LOGGER.warn("Running username to user key migration...");

		// The SQL filter and the check inside the consumer select the same rows, so an entity
		// skipped for an unknown user still matches if the query runs again.
		final Query query = Query.select().from(RatingEntity.class)
				.where("USER_KEY IS NULL OR USER_KEY = ''");

		BiConsumer<ActiveObjects, RatingEntity[]> usernameToUserKeyFunction = (activeObjects, entities) -> {
			// The cache lives for one consumer call, so within a batch each known username is
			// looked up once. For example, ten ratings by one user cost one lookup, while an
			// unknown user is looked up again for each of their ratings.
			final Map<String, String> usernameToUserKey = new HashMap<>();
			for (RatingEntity ratingEntity : entities) {
				if (ratingEntity.getUserKey() == null || ratingEntity.getUserKey().isEmpty()) {
					if (ratingEntity.isAnonymousUser()) {
						// Anonymous ratings are not looked up, and their username is copied into
						// the key unchanged.
						ratingEntity.setUserKey(ratingEntity.getUsername());
					} else {
						final String userKey;

						if (usernameToUserKey.containsKey(ratingEntity.getUsername())) {
							userKey = usernameToUserKey.get(ratingEntity.getUsername());
						} else {
							final ConfluenceUser user = userAccessor.getUserByName(ratingEntity.getUsername());
							// unknown users keep their missing user key
							if (user == null) {
								continue;
							}

							userKey = user.getKey().getStringValue();
							usernameToUserKey.put(ratingEntity.getUsername(), userKey);
						}

						ratingEntity.setUserKey(userKey);
					}

					ratingEntity.save();
				}
			}
		};

		// Runs the consumer over the query results starting at offset 0.
		BatchHelper.process(ao, query, RatingEntity.class, usernameToUserKeyFunction, DEFAULT_OFFSET, true);

		// Returning an empty collection reports no messages to the upgrade framework.
		return Collections.emptySet();
	}

	@Override
	public String getPluginKey() {
		return "io.syratix.confluence.addons.rate";
	}
}
