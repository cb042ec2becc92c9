/*
 * Requests and checks e-mail pincodes with query-string requests signed by the EMAIL key.
 * Responses are parsed by Gson into MessageResultEmail. A type of 0 goes to onResult and anything
 * else to onError, as does a transport failure. The cached userId is sent as "partnerid".
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.commonlogic.callbacks.EmailCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResultEmail;
import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.commonlogic.util.Pair;

public class PincodeGateway extends BaseRequestGateway implements EmailCallbacks {

    public PincodeGateway(ByteEncoder cipher, KeyMaterial keys, ConfigReader settings, RemoteClient client) {
        super(cipher, keys, settings, client);
    }

    @Override
    public void requestPincode(String email, final EmailResultCallback callback) {
        // No explicit hash source is given, so the checksum covers "<email>&<userId>&", the sent
        // values in argument order.
        requestWithParams("https://service01.partner-api.example/MailVerifier/api/PincodeRequest",
                RequestTarget.EMAIL,
                new RemoteClient.RequestCallback() {
                    @Override
                    public void onResponseText(String response) {
                        Gson gson = new Gson();
                        MessageResultEmail value = gson.fromJson(response, MessageResultEmail.class);

                        // Only a type equal to 0 is passed on as a result; every other value calls
                        // onError.
                        if (Integer.valueOf(value.getType()) == 0) {
                            // result positive
                            callback.onResult(value);
                        } else {
                            // result negative
                            callback.onError();
                        }
                    }

                    @Override
                    public void onFailure() {
                        callback.onError();
                    }
                },
                Pair.of("email", email),
                Pair.of("partnerid", userId));
    }

    @Override
    public void checkPincode(String email, String pincode, final EmailResultCallback callback) {
        // The checksum covers only the email and userId. Example: "<email>&<userId>&" replaces the
        // collected "<email>&<pincode>&<userId>&en&", so the pincode and language are sent but not
        // signed.
        String hashSource = String.format("%s&%s&", email, userId);
        requestWithParamsAndHash("https://service01.partner-api.example/MailVerifier/api/pincodecheck",
                RequestTarget.EMAIL,
                new RemoteClient.RequestCallback() {
                    @Override
                    public void onResponseText(String response) {
                        Gson gson = new Gson();
                        MessageResultEmail value = gson.fromJson(response, MessageResultEmail.class);

                        if (Integer.valueOf(value.getType()) == 0) {
                            // result positive
                            callback.onResult(value);
                        } else {
                            // result negative
                            callback.onError();
                        }

                    }

                    @Override
                    public void onFailure() {
                        callback.onError();
                    }
                },
                hashSource,
                Pair.of("email", email),
                Pair.of("pincode", pincode),
                Pair.of("partnerid", userId),
                Pair.of("language", "en"));
    }
}
