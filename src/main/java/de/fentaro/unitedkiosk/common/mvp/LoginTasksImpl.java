package de.fentaro.unitedkiosk.common.mvp;

import a.a.c_2;
import a.a.d_2;
import a.a.e_2;

import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.service.CryptoKeyStore;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.session.EmailAccount;

import java.io.IOException;

/**
 * Runs verification and stored-password login against shared session services; each call returns a
 * new deferred task that does its work only when subscribed.
 */
public class LoginTasksImpl implements AuthTasks {

    private CryptoKeyStore cipher;
    private StoreCallbacks remoteAuth;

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
    public c_2<Boolean> verifyCredentials() {
        return c_2.a(new e_2<Boolean>() {
            @Override
            public void a(final d_2<Boolean> emitter) {
                // Offline fails fast with IOException, which the login subscriber treats
                // differently from other errors and ignores.
                if (!connectivity.isConnected()) {
                    // The emitter check keeps results from reaching a subscriber that has already
                    // been disposed.
                    if(emitter != null && !emitter.b()) {
                        emitter.a(new IOException());
                    }
                    return;
                }

                // The remote answer is passed through as the result; false is a normal result, not
                // an error.
                remoteAuth.verifyAccount(credentials.getEmail(),
                        new StoreCallbacks.ToggleCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (emitter != null && !emitter.b()) {
                                    emitter.a(result);
                                }
                            }

                            @Override
                            public void onError() {
                                if (emitter != null && !emitter.b()) {
                                    emitter.a(new Exception());
                                }
                            }
                        });
            }
        });
    }

    @Override
    public c_2<Boolean> loginWithStoredPassword() {
        return c_2.a(new e_2<Boolean>() {
            @Override
            public void a(final d_2<Boolean> emitter) {
                // Same offline rule as verification: IOException signals no connection, not a
                // rejected login.
                if(!connectivity.isConnected()) {
                    if(emitter != null && !emitter.b()) {
                        emitter.a(new IOException());
                    }
                    return;
                }

                String email = credentials.getEmail();
                // Missing stored password falls back to an empty string before decryption.
                byte[] password = cipher.decrypt(preferences.getString("user_password", ""));

                credentials.login(email,
                        password,
                        new EmailAccount.CodeCallback() {
                            @Override
                            public void onSuccess() {
                                // on success
                                if(emitter != null && !emitter.b()) {
                                    // Success only completes the task and emits no value, so
                                    // subscribers get no a_ call for a login.
                                    emitter.d_();
                                }
                            }

                            @Override
                            public void onError() {
                                // on error
                                if(emitter != null && !emitter.b()) {
                                    emitter.a(new Exception());
                                }
                            }
                        });
            }
        });

    }

}
