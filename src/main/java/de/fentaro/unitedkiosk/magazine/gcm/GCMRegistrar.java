package de.fentaro.unitedkiosk.magazine.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.service.CryptoKeyStore;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.magazine.gcm.model.GCMPostData;

import java.io.IOException;

/**
 * This class registers the client with our server for push notifications.
 */
public class GCMRegistrar {

    /**
     * Eagerly created singleton; the private constructor prevents further instances.
     */
    private static final GCMRegistrar instance = new GCMRegistrar();

    public static GCMRegistrar getInstance() {
        return instance;
    }

    private GCMRegistrar() {

    }

    public boolean isGcmAvailable(Context context) {

        try {
            /* check that the GCM library is available */
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
        } catch (final ClassNotFoundException cnfe) {
            /* library isn't available, registering for GCM is not possible */
            return false;
        }

        /* GCM is available if an instance can be obtained */
        return GoogleCloudMessaging.getInstance(context) != null;
    }

    public void register(final Context context) {
        // use a task to request the registration ID
        AsyncTask<Void, Void, String> task = new RegisterTask(context, new ResultCallback<String>() {
            @Override
            public void onResult(String registrationId) {
                // We have the registration ID, now store it on the server
                // get a reference to the preference and crypto stores
                final PreferenceStore preferenceStore = KioskLogic.getInstance().getServices().getSettings();
                final CryptoKeyStore cryptoKeyStore = KioskLogic.getInstance().getServices().getCryptoKeyStore();
                // load the previous gcm ID, if available
                final String gcmId = preferenceStore.getString("gcm_id", null);
                String gcmEmail = preferenceStore.getString("gcm_email", null);
                // This yields the stored email in plain text whether the preference held an
                // encrypted or an unencrypted value.
                gcmEmail = readStoredEmail(gcmEmail, cryptoKeyStore, preferenceStore);
                final String email = KioskLogic.getInstance().getAccount().getPreferredEmail();
                // The server is contacted only when there is no stored ID, the ID has changed, or
                // the account email differs from the one last registered. If registration failed,
                // registrationId is null and gcmId.equals(null) is false, so a request is still
                // sent with a null ID.
                if (gcmId == null || !gcmId.equals(registrationId) || !email.equals(gcmEmail)) {
                    // Instantiate the post data request to store the data
                    final GCMPostData gcmPostData = new GCMPostData(context, registrationId);
                    // Receive callback to store the result
                    RemoteClient.RequestCallback callback = new RemoteClient.RequestCallback() {
                        @Override
                        public void onFailure() {
                            // A response without text clears the stored ID, so the next register
                            // call is sure to send the request again.
                            preferenceStore.putString("gcm_id", null);
                        }

                        @Override
                        public void onResponseText(String responseText) {
                            // prepare result
                            MessageResult result = null;
                            Gson gson = new Gson();
                            try {
                                result = gson.fromJson(responseText, MessageResult.class);
                            } catch (JsonSyntaxException ex) {
                                // invalid response, the result stays null
                            }
                            // The ID and email are saved only when the server confirms, so a
                            // failed or unparsable response leads to a retry on the next call.
                            if (result != null && result.isResult()) {
                                // register request was successful, store the registered ID
                                preferenceStore.putString("gcm_id", registrationId);
                                // The email is stored encrypted; readStoredEmail decrypts it on the
                                // next run.
                                preferenceStore.putString("gcm_email", cryptoKeyStore.encryptToString(email.getBytes()));
                            }
                        }
                    };
                    // Make the request to the server
                    RemoteClient remoteClient = KioskLogic.getInstance().getServices().getRemoteClient();
                    remoteClient.requestWithFormat("https://service02.magazine-service.example/DownloadService/download", gcmPostData.getPostBody(), RemoteClient.ResponseFormat.JSON, callback);
                }
            }
        });
        // execute the task to request the registration ID
        task.execute();
    }

    private String readStoredEmail(String gcmEmail, CryptoKeyStore cryptoKeyStore, PreferenceStore preferenceStore) {
        // This is called with null when no email was ever stored; the result then depends on how
        // decryptFromString treats null.
        byte[] emailbytes = cryptoKeyStore.decryptFromString(gcmEmail);
        if (emailbytes != null) {
            return new String(emailbytes);
        }
        // Reaching here with a non-null value means it could not be decrypted, which is taken to
        // mean it was stored before encryption was in use.
        if (gcmEmail != null) {
            // the stored value could not be decrypted, store it encrypted again
            preferenceStore.putString("gcm_email", cryptoKeyStore.encryptToString(gcmEmail.getBytes()));
        }
        return gcmEmail;
    }

    /**
     * This class requests the registration ID from Google Services.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private ResultCallback<String> callback;

        RegisterTask(Context context, ResultCallback<String> callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchRegistrationId(voids);
        }

        protected String fetchRegistrationId(Void... voids) {
            // get a Google Services client
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            // get the registration ID from Google Services
            String registrationId = null;
            try {
                // we use the project number used when registering the Google Services
                registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                // this ID can be stored on the application server to identify the client when
                // notifications are broadcast
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return registrationId;
        }

        @Override
        protected void onPostExecute(String registrationId) {
            deliverResult(registrationId);
        }

        protected void deliverResult(String registrationId) {
            // deliverResult runs on the main thread from onPostExecute, so the callback may touch
            // the UI and start the network request.
            super.onPostExecute(registrationId);
            if (callback != null) {
                callback.onResult(registrationId);
            }
        }
    }
}
