/*
 * Two reactive tasks: a remote account check and a login with the saved password.
 */
package de.fentaro.unitedkiosk.common.mvp;

import io.reactivex.Observable;

public interface AuthTasks {


    Observable<Boolean> verifyCredentials();

    Observable<Boolean> loginWithStoredPassword();
}
