/*
 * Sends device registration and content-restore requests to the remote download service through
 * the posting helpers inherited from BaseRequestGateway. restoreContent posts the
 * RestoreContentData together with a BodyContentSource that builds an '&'-joined string from the
 * same data, then turns the JSON reply into a MessageResult or a configured message.
 * registerDevice posts named parameters and reports success for any response text, whatever it
 * contains.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.fentaro.unitedkiosk.commonlogic.callbacks.DeviceCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.entity.RegisterNewDeviceData;
import de.fentaro.unitedkiosk.commonlogic.entity.RestoreContentData;
import de.fentaro.unitedkiosk.commonlogic.entity.RestoreContentPurchaseData;
import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient.RequestCallback;
import de.fentaro.unitedkiosk.commonlogic.util.Pair;

public class DeviceAndRestoreGateway extends BaseRequestGateway implements DeviceCallbacks {

    public DeviceAndRestoreGateway(ByteEncoder byteEncoder, KeyMaterial keyMaterial,
                                   ConfigReader settings, RemoteClient remoteClient) {

        super(byteEncoder, keyMaterial, settings, remoteClient);
    }

    @Override
    public void restoreContent(final RestoreContentData data, final RestoreCallback callback) {
        // getContent joins the fields in a fixed order, each followed by '&', skipping null email
        // and purchase lists, null order ids and a null user id; other null values are appended as
        // the text "null". For action x, device d, type t, emails [a], partner p, no purchases and
        // no user id it yields "x&d&t&a&p&".
        BodyContentSource contentSrc = new BodyContentSource() {
            @Override
            public String getContent() {
                StringBuilder builder = new StringBuilder();
                builder.append(data.getAction()).append("&");
                builder.append(data.getDeviceId()).append("&");
                builder.append(data.getDeviceType()).append("&");
                if (data.getEmails() != null) {
                    for (String email : data.getEmails()) {
                        builder.append(email).append("&");
                    }
                }
                builder.append(data.getPartnerId()).append("&");
                if (data.getPurchases() != null) {
                    for (RestoreContentPurchaseData purchase : data.getPurchases()) {
                        if (purchase.getOrderId() != null) {
                            builder.append(purchase.getOrderId()).append("&");
                        }
                        // Package name, product id and token are always appended, so each purchase
                        // adds three or four segments depending on its order id.
                        builder.append(purchase.getPackageName()).append("&");
                        builder.append(purchase.getProductId()).append("&");
                        builder.append(purchase.getPurchaseToken()).append("&");
                    }
                }
                if (data.getUserId() != null) {
                    builder.append(data.getUserId()).append("&");
                }
                return builder.toString();
            }
        };

        // Both outcomes reach the caller: a parsed result through onResult, anything else as text
        // through onMessage.
        postJsonBody("https://service02.press-catalog.example/DownloadService/download", RequestTarget.WEB_SERVICE, data, contentSrc, new RequestCallback() {
            @Override
            public void onResponseText(String jsonResponse) {
                MessageResult res = null;
                try {
                    // A Gson parse failure (JsonSyntaxException) leaves res null. That null result, or an empty
                    // body, then shows the configured default error text.
                    res = new Gson().fromJson(jsonResponse, MessageResult.class);
                } catch (JsonSyntaxException ignore) {
                }

                if (res != null) {
                    callback.onResult(res);
                } else {
                    String defaultError = settings.readString("default_error_text");
                    callback.onMessage(defaultError);
                }
            }

            @Override
            public void onFailure() {
                // Transport failures use the no-internet text rather than the default error, so
                // the caller sees different messages for network and parsing problems.
                String internetText = settings.readString("no_internet_text");
                callback.onMessage(internetText);
            }
        });
    }

    @Override
    public void registerDevice(RegisterNewDeviceData data, final RegisterCallback callback) {
        // Parameters follow the callback as name/value pairs, taken from the data exactly as its
        // getters return them.
        postJson("https://service02.press-catalog.example/DownloadService/download", RequestTarget.WEB_SERVICE, new RequestCallback() {
            @Override
            public void onResponseText(String res) {
                // The reply body is ignored; any received text counts as success.
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                callback.onError();
            }
        }, Pair.of("action", data.getAction()),
                Pair.of("deviceid", data.getDeviceId()),
                Pair.of("devicetype", data.getDeviceType()),
                Pair.of("removeDeviceid", data.getRemoveDeviceId()),
                Pair.of("email", data.getEmail()),
                Pair.of("id", data.getPartnerId()));
    }
}
