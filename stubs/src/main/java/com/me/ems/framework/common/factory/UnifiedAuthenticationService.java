// Stands in for the host's authentication handler type: authenticates a request, then authorizes it.
package com.me.ems.framework.common.factory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface UnifiedAuthenticationService {

    void init();

    boolean authentication(HttpServletRequest request, HttpServletResponse response) throws Exception;

    boolean authorization(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
