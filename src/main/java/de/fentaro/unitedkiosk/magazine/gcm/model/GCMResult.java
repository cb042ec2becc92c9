package de.fentaro.unitedkiosk.magazine.gcm.model;

/**
 * This class represents the result of the registration call.
 */
public class GCMResult {
    private boolean result;
    private String resultType;
    private String resultMsg;

    public boolean getResult() {
        return result;
    }

    public String getResultType() {
        return resultType;
    }

    public String getResultMsg() {
        return resultMsg;
    }

}
