// Stand-in for Confluence (the host): the administrator's "run now" of a scheduled job.
package confluencehost.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.scheduler.JobRunnerResponse;

import confluencehost.JobScheduler;
import confluencehost.services.HostUserAccessor;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET or POST /admin/scheduledjobs/run?key=<job-config key>: runs the job now and answers its
 * outcome as text. Not logged in: 401; not an administrator: 403; unknown key: 404.
 */
final class ScheduledJobsServlet extends HttpServlet {
    private final transient JobScheduler jobScheduler;
    private final transient HostUserAccessor users;

    ScheduledJobsServlet(JobScheduler jobScheduler, HostUserAccessor users) {
        this.jobScheduler = jobScheduler;
        this.users = users;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (AuthenticatedUserThreadLocal.isAnonymousUser()) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (!users.isAdministrator(AuthenticatedUserThreadLocal.get())) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String key = req.getParameter("key");
        if (key == null || !jobScheduler.hasJob(key)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No job " + key + "; jobs: " + String.join(", ", jobScheduler.getJobKeys()));
            return;
        }
        JobRunnerResponse response = jobScheduler.runNow(key);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().println(key + ": " + response);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGet(req, resp);
    }
}
