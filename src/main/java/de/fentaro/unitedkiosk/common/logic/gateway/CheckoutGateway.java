/*
 * Sends a purchase to the checkout endpoint. It serializes PurchaseItemData with Gson, removes
 * issuenumber and issueyear when they are 0, posts the JSON, and passes the response parsed as
 * CheckoutResponse to the callback.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import com.google.gson.Gson;

import de.fentaro.unitedkiosk.commonlogic.callbacks.PurchaseCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.CheckoutResponse;
import de.fentaro.unitedkiosk.commonlogic.entity.PurchaseItemData;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;

public class CheckoutGateway implements PurchaseCallbacks {
    private RemoteClient httpClient;

    public CheckoutGateway(RemoteClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void purchaseItem(PurchaseItemData postPurchase, final PurchaseResultCallback callback) {

        Gson gson = new Gson();

        String request = gson.toJson(postPurchase);

        // Remove unused elements
        try {
            // If either key is missing, getInt throws JSONException. The request then keeps the
            // unmodified Gson output, with neither field removed.
            org.json.JSONObject requestJson = new org.json.JSONObject(request);
            int issuenumber = requestJson.getInt("issuenumber");
            int issueyear = requestJson.getInt("issueyear");
            if (issuenumber == 0) {
                requestJson.remove("issuenumber");
            }
            if (issueyear == 0) {
                requestJson.remove("issueyear");
            }
            request = requestJson.toString();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        httpClient.requestWithFormat("https://service01.partner-api.example/CheckoutSvcJsonXml/api/Checkout/", request, RemoteClient.ResponseFormat.JSON, new RemoteClient.RequestCallback() {
            @Override
            public void onResponseText(String response) {
                Gson gson = new Gson();

                CheckoutResponse result = gson.fromJson(response, CheckoutResponse.class);

                // Gson returns null for empty input, so an empty response body is reported as a
                // failure.
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });

    }
}
