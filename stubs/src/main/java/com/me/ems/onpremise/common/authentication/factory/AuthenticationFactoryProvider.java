// Stands in for the host's authentication factory: the default handler for API requests.
package com.me.ems.onpremise.common.authentication.factory;

import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.ems.onpremise.common.authentication.DefaultAuthenticationHandler;

public class AuthenticationFactoryProvider {

    public static UnifiedAuthenticationService getAPIAuthenticationProvider() {
        return new DefaultAuthenticationHandler();
    }
}
