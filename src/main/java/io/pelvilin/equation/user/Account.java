/*
 * Loaded once from the account table by EquationManager's constructor.
 */
package io.pelvilin.equation.user;

/** Our own user and this device's id. */
public record Account(UserRecord user, int deviceId) {

    public UserRecord getUser() {
        return user;
    }
}
