/*
 * Customer account calls against the download service: an existence check, a login, and a
 * new-password request. All three sign with the WEB_SERVICE key and send the cached userId as
 * "id". XML responses are mapped by xmlParser along the path XMLMessage/Document/Message, and the
 * JSON response is parsed with Gson. Each transport failure ends in the callback's onError.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.CustomerExistsMessage;
import de.fentaro.unitedkiosk.commonlogic.entity.CustomerLoginMessage;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.commonlogic.service.ResourceLookup;
import de.fentaro.unitedkiosk.commonlogic.util.Pair;

public class CustomerGateway extends BaseRequestGateway implements StoreCallbacks {

    /**
     * Maps XML response text to entity classes along the given element path.
     */
    private final ResourceLookup xmlParser;

    public CustomerGateway(ByteEncoder cipher, KeyMaterial keys, ConfigReader settings, RemoteClient client, ResourceLookup xmlParser) {
        super(cipher, keys, settings, client);
        this.xmlParser = xmlParser;
    }

    @Override
    public void checkCustomerExists(String email, final ToggleCallback callback) {
        // The checksum covers "getCustomerExists&<email>&<userId>&"; a null email drops that
        // element from both the body and the checksum.
        postXml("https://service02.shop-backend.example/DownloadService/download",
                RequestTarget.WEB_SERVICE,
                new RemoteClient.RequestCallback() {
                    @Override
                    public void onResponseText(String response) {
                        CustomerExistsMessage customerExists = xmlParser.getResourceAs(response, CustomerExistsMessage.class, new String[]{"XMLMessage", "Document", "Message"});

                        callback.onResult(customerExists.isExists());
                    }

                    @Override
                    public void onFailure() {
                        callback.onError();
                    }
                },
                Pair.of("action", "getCustomerExists"),
                Pair.of("email", email),
                Pair.of("id", userId));
    }

    @Override
    public void login(String email, final byte[] payload, final TransferCallback callback) {
        // The XML body carries only the pairs. The checksum covers the payload followed by "&", so
        // the payload reaches the server only through the checksum.
        postSignedXml("https://service02.shop-backend.example/DownloadService/download",
                RequestTarget.WEB_SERVICE,
                payload,
                new RemoteClient.RequestCallback() {
                    @Override
                    public void onResponseText(String response) {
                        CustomerLoginMessage loginResult = xmlParser.getResourceAs(response, CustomerLoginMessage.class, new String[]{"XMLMessage", "Document", "Message"});

                        // Only a resultType of exactly "failed" counts as an error. A null or any
                        // other value is treated as success.
                        if (loginResult.getResultType() != null && loginResult.getResultType().equals("failed")) {
                            callback.onError();
                        } else {
                            // Before it is cleared, the payload is encrypted by the crypto key
                            // store and saved under the "user_password" setting.
                            KioskLogic.getInstance().getServices().getSettings().putString("user_password",
                                    KioskLogic.getInstance().getServices().getCryptoKeyStore().encryptToString(payload));
                            // Zeroes the caller's array in place, but only after a successful
                            // login. On error or transport failure the array is left as it was.
                            for (int i = 0; i < payload.length; i++) { payload[i] = 0; }

                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                        callback.onError();
                    }
                },
                Pair.of("action", "getCustomer"),
                Pair.of("email", email),
                Pair.of("id", userId),
                Pair.of("payment", "true"));
    }

    @Override
    public void requestNewPassword(String email, final ProcessCallback callback) {
        postJson("https://service02.shop-backend.example/DownloadService/download",
                RequestTarget.WEB_SERVICE,
                new RemoteClient.RequestCallback() {
                    @Override
                    public void onResponseText(String response) {
                        Gson gson = new Gson();

                        MessageResult result = gson.fromJson(response, MessageResult.class);

                        // The result flag alone decides between onSuccess and onError.
                        if (result.isResult()) {
                            callback.onSuccess();
                        } else {
                            callback.onError();
                        }
                    }

                    @Override
                    public void onFailure() {
                        callback.onError();
                    }
                },
                Pair.of("action", "getNewPw"),
                Pair.of("email", email),
                Pair.of("id", userId));
    }
}
