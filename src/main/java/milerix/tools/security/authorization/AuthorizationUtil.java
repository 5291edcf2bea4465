/*
 * Gives callers the authorization switch and a policy helper for a job. getPolicyUtils builds a
 * new Sentry PolicyUtils on every call, whether or not the switch is on.
 */
package milerix.tools.security.authorization;

import milerix.tools.config.IWConf;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.security.authorization.sentry.PolicyUtils;

import java.io.IOException;

/**
 * Authorization (Sentry policies) is applied only when iw_security_authorization_enabled is true.
 */
public class AuthorizationUtil {

    public static boolean isAuthEnabled() {
        return IWConf.getConfig().getBoolean("iw_security_authorization_enabled", false);
    }

    public static PolicyUtilsAPI getPolicyUtils(String jobId) throws IOException {
        return new PolicyUtils(jobId);
    }
}
