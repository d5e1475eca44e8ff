/* Stand-in for the LINE SDK's LineAuthenticationParams. */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.List;

public class LineAuthenticationParams {
    public enum BotPrompt { normal, aggressive }

    public final List<Scope> scopes;
    public final BotPrompt botPrompt;

    private LineAuthenticationParams(List<Scope> scopes, BotPrompt botPrompt) {
        this.scopes = scopes;
        this.botPrompt = botPrompt;
    }

    public static class Builder {
        private List<Scope> scopes;
        private BotPrompt botPrompt = BotPrompt.normal;

        public Builder scopes(List<Scope> scopes) { this.scopes = scopes; return this; }

        public Builder botPrompt(BotPrompt botPrompt) { this.botPrompt = botPrompt; return this; }

        public LineAuthenticationParams build() { return new LineAuthenticationParams(scopes, botPrompt); }
    }
}
