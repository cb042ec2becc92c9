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
            org.b.c requestJson = new org.b.c(request);
            int issuenumber = requestJson.d("issuenumber");
            int issueyear = requestJson.d("issueyear");
            if (issuenumber == 0) {
                requestJson.r("issuenumber");
            }
            if (issueyear == 0) {
                requestJson.r("issueyear");
            }
            request = requestJson.toString();
        } catch (org.b.b_2 e) {
            e.printStackTrace();
        }

        httpClient.requestWithFormat("https://service01.partner-api.example/CheckoutSvcJsonXml/api/Checkout/", request, RemoteClient.ResponseFormat.JSON, new RemoteClient.RequestCallback() {
            @Override
            public void onResponseText(String response) {
                Gson gson = new Gson();

                CheckoutResponse result = gson.fromJson(response, CheckoutResponse.class);

                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse() {
                callback.onFailure();
            }
        });

    }
}
