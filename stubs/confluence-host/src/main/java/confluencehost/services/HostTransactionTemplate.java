// Stand-in for Confluence (the host): SAL's transaction template.
package confluencehost.services;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.inject.Named;

/** Runs the callback directly; each ActiveObjects call commits by itself. */
@Named("transactionTemplate")
public class HostTransactionTemplate implements TransactionTemplate {
    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
