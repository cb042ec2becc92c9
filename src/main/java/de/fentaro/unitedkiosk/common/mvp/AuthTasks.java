package de.fentaro.unitedkiosk.common.mvp;

import a.a.c_2;

/**
 * Login steps that the issue list presenter exposes as deferred tasks.
 */
public interface AuthTasks {


    c_2<Boolean> verifyCredentials();

    c_2<Boolean> loginWithStoredPassword();
}
