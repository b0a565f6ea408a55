/*
 * Names the three RegApproval states: pending, approved and rejected.
 */
package framework.security;

public enum RegApproval {

    PENDING,

    APPROVED,

    REJECTED

}
