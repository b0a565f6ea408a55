/*
 * Describes a login principal: its id, credentials and salt, expiry dates, password-change and
 * enabled flags, approval state, and a status check that may throw.
 */
package framework.security;

import java.security.Principal;
import java.util.Date;

public interface Account extends Principal {

    long getId();

    String getUsername();

    String getPassword();

    String getPasswordSalt();

    Date accountExpired();

    Date passwordExpired();

    boolean passwordMustChanged();

    boolean isEnabled();

    RegApproval getRegApproval();

    void statusCheck() throws RuntimeException;

}
