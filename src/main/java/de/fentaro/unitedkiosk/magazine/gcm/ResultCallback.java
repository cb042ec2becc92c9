/*
 * Generic one-method callback; RegisterTask passes the registration ID, which may be null, through
 * it.
 */
package de.fentaro.unitedkiosk.magazine.gcm;

public interface ResultCallback<T> {

    void onResult(T result);
}
