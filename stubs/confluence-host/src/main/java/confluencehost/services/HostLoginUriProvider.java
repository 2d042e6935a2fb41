// Stand-in for Confluence (the host): where a caller is sent to log in.
package confluencehost.services;

import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.sal.api.auth.LoginUriProvider;

import confluencehost.HostConfig;

import java.net.URI;

import javax.inject.Named;

/** The host's login page, {@code /confluence/login.action?os_destination=<return URI>}. */
@Named("loginUriProvider")
public class HostLoginUriProvider implements LoginUriProvider {
    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(HostConfig.CONTEXT_PATH + "/login.action?os_destination=" + HtmlUtil.urlEncode(String.valueOf(returnUri)));
    }
}
