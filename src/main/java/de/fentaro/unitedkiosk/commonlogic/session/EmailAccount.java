/*
 * Keeps the user's email address and its confirmed flag in preferences, encrypted through
 * CryptoKeyStore, and drives the account and mail services that change it. A change begins with
 * beginEmailChange, which holds the new address in memory; sendConfirmationMail and
 * confirmEmailCode then store it encrypted and mark it confirmed, while login does both in one
 * step. Until an address is confirmed, getPreferredEmail falls back to a default built from the
 * user id, and resetEmailState wipes the address together with downloaded issues.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.callbacks.EmailCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueRepository;
import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResultEmail;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.AppIdentity;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.CryptoKeyStore;
import de.fentaro.unitedkiosk.commonlogic.service.IssueStore;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class EmailAccount {

    private final StoreCallbacks accountService;
    private final EmailCallbacks mailService;
    private final PreferenceStore prefs;
    private final ConfigReader config;
    private final AppIdentity identity;
    private final IssueRepository issueCache;
    private final IssueStore issueStore;
    private CryptoKeyStore crypto;

    /**
     * Pending address from beginEmailChange; getEmail returns it ahead of the stored value until
     * resetEmailState clears it.
     */
    private String emailOverride;
    /**
     * Built on first use and cached, so later changes to the user id or config are not picked up.
     */
    private String defaultEmail;
    private boolean ready;

    public EmailAccount(StoreCallbacks accountService, EmailCallbacks mailService, PreferenceStore prefs, ConfigReader config,
                        AppIdentity identity, IssueRepository issueCache, IssueStore issueStore, CryptoKeyStore crypto) {
        this.accountService = accountService;
        this.mailService = mailService;
        this.prefs = prefs;
        this.config = config;
        this.identity = identity;
        this.issueCache = issueCache;
        this.issueStore = issueStore;
        this.crypto = crypto;
    }

    public boolean isEmailConfirmed() {
        return prefs.getBoolean("email_confirmed", false);
    }

    /**
     * The default address always comes first; the stored or pending one follows when present, with
     * no check for a duplicate.
     */
    public List<String> getEmailAddresses() {
        List<String> list = new ArrayList<String>();
        list.add(getDefaultEmail());
        if (getEmail() != null) {
            list.add(getEmail());
        }
        return list;
    }

    public String getPreferredEmail() {
        // An unconfirmed address, even a pending one, is passed over in favour of the default.
        return isEmailConfirmed() ? getEmail() : getDefaultEmail();
    }

    public interface EmailChangeCallback {
        void onResult(boolean valid);

        void onError();
    }

    public void requestNewPassword(String email, StoreCallbacks.ProcessCallback callback) {
        accountService.requestNewPassword(email, callback);
    }

    public interface ConfirmationCallback {
        void onSuccess();

        void onError();
    }

    public interface CodeCallback {
        void onSuccess();

        void onError();
    }

    public String getEmail() {
        String enc = prefs.getString("email", null);
        byte[] raw = crypto.decryptFromString(enc);
        String value = raw != null ? new String(raw) : null;
        // A stored value that cannot be decrypted is a plain-text address; store it encrypted and return it as is.
        if (enc != null && value == null) {
            prefs.putString("email", crypto.encryptToString(enc.getBytes()));
        } else {
            enc = value;
        }
        // The override wins even though the stored value was read, and possibly rewritten, above.
        return emailOverride != null ? emailOverride : enc;
    }

    public String getDefaultEmail() {
        if (defaultEmail == null)
            defaultEmail = identity.getUserId() + config.readString("default_mail_prefix");
        return defaultEmail;
    }

    /**
     * Removes the stored address and its flags before the customer check runs. A failed check still
     * leaves the address unconfirmed, with only the pending value in memory.
     */
    public void beginEmailChange(String newEmail, final EmailChangeCallback callback) {
        // Set before the preferences are cleared, so getEmail already returns the new address
        // while the customer check is running.
        emailOverride = newEmail;
        prefs.removePreference("email");
        prefs.removePreference("email_confirmed");
        prefs.removePreference("email_sent");

        // Both outcomes are only forwarded; neither restores the removed preferences nor marks
        // anything confirmed.
        accountService.checkCustomerExists(newEmail, new StoreCallbacks.ToggleCallback() {
            @Override
            public void onResult(boolean result) {
                callback.onResult(result);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    public void sendConfirmationMail(String prefix, final ConfirmationCallback callback) {
        // The reply body is ignored and no preference is written, not even email_sent, so success
        // only reaches the caller.
        mailService.requestPincode(prefix, new EmailCallbacks.EmailResultCallback() {
            @Override
            public void onResult(MessageResultEmail messageResultEmail) {
                callback.onSuccess();
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    public void confirmEmailCode(String path, final CodeCallback callback) {
        // Requires beginEmailChange first: emailOverride is sent to the service and encrypted on
        // success, and a null value would throw there.
        mailService.checkPincode(emailOverride, path, new EmailCallbacks.EmailResultCallback() {
            @Override
            public void onResult(MessageResultEmail messageResultEmail) {
                // Stored, flagged and pushed to the repository before the callback, so the caller
                // already sees a confirmed address.
                prefs.putString("email", crypto.encryptToString(emailOverride.getBytes()));
                prefs.putBoolean("email_confirmed", true);
                issueCache.setUserEmail(emailOverride);
                callback.onSuccess();
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    /**
     * On success the email is stored and marked confirmed.
     */
    public void login(final String email, final byte[] password, final CodeCallback callback) {
        // emailOverride is left untouched, so a pending one still takes precedence in getEmail
        // after login.
        accountService.login(email, password, new StoreCallbacks.TransferCallback() {
            @Override
            public void onSuccess() {
                prefs.putString("email", crypto.encryptToString(email.getBytes()));
                prefs.putBoolean("email_confirmed", true);
                issueCache.setUserEmail(email);
                callback.onSuccess();
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    /**
     * A config value that is not an integer throws NumberFormatException before any state is
     * cleared. A bucket of 0 selects all issues rather than one title's.
     */
    public void resetEmailState() {
        int bucket = Integer.parseInt(config.readString("ebi_number"));
        // PDFs are deleted before the repository rows because the rows supply the file names;
        // without the library, the store deletes by the number directly, e.g. "0" lists all
        // issues, "12" only those numbered 12.
        if (issueCache.isLibraryInstalled()) {
            List<Issue> issues = bucket == 0 ? issueCache.getAllIssues() : issueCache.getIssuesByEbiNr(bucket);
            for (Issue i : issues) {
                issueStore.deletePdfFile(i.getEbiNr(), i.getPdfFileName());
            }
            issueCache.deleteIssues(bucket);
        } else {
            issueStore.deleteIssue(bucket);
        }
        emailOverride = null;
        prefs.removePreference("email");
        prefs.removePreference("email_sent");
        prefs.removePreference("email_confirmed");
        prefs.removePreference("user_password");
        // With email_confirmed removed, the preferred address is now the default, and that is what
        // the repository receives.
        issueCache.setUserEmail(getPreferredEmail());
    }

    public void notifyEmailChanged() {
        issueCache.setUserEmail(getPreferredEmail());
    }

    public void migrateLegacyEmail() {
        // A missing legacy key reads as empty, so both cases skip migration.
        String legacy = prefs.getString("prefUseremail", "");
        if (!"".equals(legacy)) {
            prefs.putBoolean("email_confirmed", true);
            prefs.putString("email", crypto.encryptToString(legacy.getBytes()));
            // Blanked rather than removed; the empty value makes later calls no-ops.
            prefs.putString("prefUseremail", "");
            syncNow();
        }
    }

    private void syncNow() {
        // The Runnable is run directly, so the sync finishes on the calling thread before
        // migrateLegacyEmail returns.
        new Runnable() {
            @Override
            public void run() {
                startLibrarySync();
            }
        }.run();
    }

    private void startLibrarySync() {
        String lib = config.readString("app_name_path");
        String ebiNr = config.readString("ebi_number");
        // A missing or "0" ebi number moves every library download; any other value uses
        // app_name_path as download folder and the ebi number as issue folder.
        if (ebiNr == null || ebiNr.equals("0")) {
            issueStore.moveAllLibraryDownloads();
        } else {
            issueStore.moveLibraryDownloads(lib, ebiNr);
        }
    }

    public boolean isInitialized() {
        return ready;
    }

    public void markInitialized() {
        ready = true;
    }
}
