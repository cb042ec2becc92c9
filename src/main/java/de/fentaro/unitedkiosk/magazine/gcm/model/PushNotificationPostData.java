package de.fentaro.unitedkiosk.magazine.gcm.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.fentaro.unitedkiosk.common.util.AppStoreHelper;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.unitedkiosk.gg.kutterundkueste.R;

public abstract class PushNotificationPostData {

    private String action;
    private String ebinr;
    /**
     * Gson uses these wire names in place of the Java field names.
     */
    @SerializedName("deviceid")
    private String deviceId;
    @SerializedName("pushtype")
    private String pushType;
    private String id;
    private String email;
    /**
     * Expose only takes effect with a Gson built by excludeFieldsWithoutExposeAnnotation; the
     * plain Gson used in getPostBody ignores it.
     */
    @Expose(serialize = false, deserialize = false)
    private String shaKey;
    private String checksum;

    public PushNotificationPostData(Context context, String deviceId, String pushType) {
        this.action = "subscribePushMessage";
        this.ebinr = context.getString(R.string.ebi_number);
        this.deviceId = deviceId;
        this.pushType = pushType;
        this.id = context.getString(R.string.user_id);
        this.email = KioskLogic.getInstance().getAccount().getPreferredEmail();
        this.shaKey = "";
        // the checksum is built from the post parameters and the key
        String checksumParameter = getParameterList();
        byte[] key = KioskLogic.getInstance().getServices().getDeviceService().getSecondKey();
        // generate the checksum and store it
        checksum = KioskLogic.getInstance().getServices().getDatabase().encodeBytes(AppStoreHelper.concatBytes(checksumParameter.getBytes(), key));
    }

    /**
     * This method returns the concatenated string of all post data
     *
     * @return The concatenated string.
     */
    private String getParameterList() {
        // The fields appear in alphabetical order of name, each followed by "&", trailing one
        // included. A null field is written as the text "null".
        return String.format("%s&%s&%s&%s&%s&%s&", this.action, this.deviceId, this.ebinr, this.email, this.id, this.pushType);
    }

    /**
     * This method returns the data as JSON which needs to be posted to our server
     *
     * @return The data as JSON.
     */
    public String getPostBody() {
        String shaOld = this.shaKey;
        // Gson skips null fields by default, so clearing shaKey here keeps it out of the JSON. It
        // is restored afterwards so the object is left unchanged.
        this.shaKey = null;
        final Gson gson = new Gson();
        String res = gson.toJson(this);
        this.shaKey = shaOld;
        return res;
    }
}
