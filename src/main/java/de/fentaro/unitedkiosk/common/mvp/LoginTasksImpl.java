/*
 * Wraps callback-based account services in RxJava Observables that start work only when
 * subscribed. Each task first checks connectivity and fails with an IOException when offline.
 * Other failures arrive as a plain Exception, so subscribers can tell the two apart.
 * verifyCredentials asks the remote store whether the account's email exists and emits that
 * boolean. loginWithStoredPassword decrypts the password saved in preferences and logs in with the
 * account's email. Values and errors are emitted on whatever thread runs the service callback,
 * unless the subscriber moves them with observeOn.
 */
package de.fentaro.unitedkiosk.common.mvp;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.service.CryptoKeyStore;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;

import java.io.IOException;

public class LoginTasksImpl implements AuthTasks {

    /**
     * Decrypts the password string kept in preferences before login.
     */
    private CryptoKeyStore cipher;
    private StoreCallbacks remoteAuth;

    /**
     * Supplies the email for both tasks and performs the login itself.
     */
    private EmailAccount credentials;
    private ConnectionChecker connectivity;
    private PreferenceStore preferences;

    public LoginTasksImpl(CryptoKeyStore cipher, StoreCallbacks remoteAuth,
                          EmailAccount credentials, PreferenceStore preferences,
                          ConnectionChecker connectivity) {
        this.cipher = cipher;
        this.remoteAuth = remoteAuth;
        this.credentials = credentials;
        this.preferences = preferences;
        this.connectivity = connectivity;
    }

    @Override
    public Observable<Boolean> verifyCredentials() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                // Checking connectivity before any remote call makes the offline case end as an
                // IOException without contacting the store.
                if (!connectivity.isConnected()) {
                    // The disposed check keeps an error away from a subscriber that has already
                    // gone. RxJava 2 would otherwise route it to the global error handler.
                    if(emitter != null && !emitter.isDisposed()) {
                        emitter.onError(new IOException());
                    }
                    return;
                }

                // The result arrives later through the callback, after subscribe has returned. No
                // onComplete follows the value, so the stream stays open until the subscriber
                // disposes it.
                remoteAuth.checkCustomerExists(credentials.getEmail(),
                        new StoreCallbacks.ToggleCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (emitter != null && !emitter.isDisposed()) {
                                    emitter.onNext(result);
                                }
                            }

                            @Override
                            public void onError() {
                                if (emitter != null && !emitter.isDisposed()) {
                                    // The callback carries no detail, so a generic Exception is
                                    // emitted. It is not an IOException, so subscribers can keep
                                    // it apart from the offline case.
                                    emitter.onError(new Exception());
                                }
                            }
                        });
            }
        });
    }

    @Override
    public Observable<Boolean> loginWithStoredPassword() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                if(!connectivity.isConnected()) {
                    if(emitter != null && !emitter.isDisposed()) {
                        emitter.onError(new IOException());
                    }
                    return;
                }

                String email = credentials.getEmail();
                // A missing preference entry falls back to the empty default, which is still
                // passed to decryptFromString. The decrypted bytes go straight to login.
                byte[] password = cipher.decryptFromString(preferences.getString("user_password", ""));

                // The same account object that supplied the email performs the login, and reports
                // back through a success/error callback.
                credentials.login(email,
                        password,
                        new EmailAccount.CodeCallback() {
                            @Override
                            public void onSuccess() {
                                // on success
                                if(emitter != null && !emitter.isDisposed()) {
                                    // Success only completes the task and emits no value, so
                                    // subscribers get no onNext call for a login.
                                    emitter.onComplete();
                                }
                            }

                            @Override
                            public void onError() {
                                // on error
                                if(emitter != null && !emitter.isDisposed()) {
                                    // A non-IOException here is what the issue list controller
                                    // treats as a failed password login.
                                    emitter.onError(new Exception());
                                }
                            }
                        });
            }
        });

    }

}
