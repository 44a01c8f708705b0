/* Stand-in for Google Play services' AuthorizationRequest (not served by any registry). */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import com.google.android.gms.common.api.Scope;
import java.util.List;

public final class AuthorizationRequest {
    final List<Scope> scopes;
    final Account account;

    private AuthorizationRequest(List<Scope> scopes, Account account) {
        this.scopes = scopes;
        this.account = account;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private List<Scope> scopes;
        private Account account;

        public Builder setRequestedScopes(List<Scope> scopes) { this.scopes = scopes; return this; }

        public Builder setAccount(Account account) { this.account = account; return this; }

        public AuthorizationRequest build() { return new AuthorizationRequest(scopes, account); }
    }
}
