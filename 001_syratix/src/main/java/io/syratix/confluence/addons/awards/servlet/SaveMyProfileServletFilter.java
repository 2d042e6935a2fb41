/*
 * Servlet filter that, on each request it handles, runs the award processors for a
 * user-profile-updated event on behalf of the current user and then lets the request continue. The
 * current user's karma profile is looked up through KarmaUserManager, and processing is skipped
 * when none exists. The filter keeps no state between requests.
 */
package io.syratix.confluence.addons.awards.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import io.syratix.confluence.addons.awards.AwardsEvent;
import io.syratix.confluence.addons.awards.KarmaUserProfile;
import io.syratix.confluence.addons.awards.rest.pojo.parameter.ProcessorParameter;
import io.syratix.confluence.addons.awards.services.KarmaUserManager;
import io.syratix.confluence.addons.awards.services.ProcessorRunner;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SaveMyProfileServletFilter implements Filter {

    private final ProcessorRunner processorRunner;
    private final KarmaUserManager karmaUserManager;
    private final UserManager userManager;

    public SaveMyProfileServletFilter(ProcessorRunner processorRunner, KarmaUserManager karmaUserManager,
            @ComponentImport UserManager userManager) {
        this.processorRunner = processorRunner;
        this.karmaUserManager = karmaUserManager;
        this.userManager = userManager;
    }

    public void destroy() {
        // Nothing to destroy
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        KarmaUserProfile profileUser = karmaUserManager.getKarmaUserFromUsername(userManager.getRemoteUser().getUsername());
        if (profileUser != null) {
            // The processors run before chain.doFilter, so they finish before the rest of the
            // chain and the target handle the request.
            processorRunner.run(new ProcessorParameter(AwardsEvent.USER_PROFILE_UPDATED), profileUser);
        }
        // Continues the chain whether or not a karma profile was found for the user.
        chain.doFilter(request, response);
    }

    public void init(FilterConfig filterConfig) {
        // Nothing to init
    }

}
