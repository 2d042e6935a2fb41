/*
 * Scheduled job that syncs each karma user's active flag with Confluence access. It loads all
 * karma users and the usernames with Confluence access once. It then resolves each karma user to a
 * Confluence User through UserAwardsService and marks the profile active only when that user
 * exists and its name is in the access list.
 */
package io.syratix.confluence.addons.awards.job;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.user.User;

import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.UserAwardsService;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

@Named
public class AwardsUserActiveStateJob implements JobRunner {
    private final KarmaUserManager karmaUserManager;
    private final UserAccessor userAccessor;
    private final UserAwardsService userAwardsService;

    @Inject
    public AwardsUserActiveStateJob(KarmaUserManager karmaUserManager, @ComponentImport UserAccessor userAccessor, UserAwardsService userAwardsService) {
        this.karmaUserManager = karmaUserManager;
        this.userAccessor = userAccessor;
        this.userAwardsService = userAwardsService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        List<KarmaUserProfile> karmaUsers = karmaUserManager.getKarmaUsers();
        // Fetched once and reused for every karma user in the loop below.
        List<String> usernamesWithConfluenceAccess = userAccessor.getUserNamesWithConfluenceAccess();

        for (KarmaUserProfile karmaUser : karmaUsers) {
            User user = userAwardsService.getUser(karmaUser.getKarmaUserDao());
            // A profile whose lookup returns null, or whose username is missing from the access
            // list, is set inactive rather than skipped; every profile gets an explicit true or
            // false on each run.
            karmaUserManager.setUserActive(karmaUser, user != null && usernamesWithConfluenceAccess.contains(user.getName()));
        }

        return JobRunnerResponse.success("Successfully executed Job named AwardsUserActiveStateJob");
    }
}
