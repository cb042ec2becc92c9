/*
 * Builds its value lazily through create on the first get and caches it for later calls.
 */
package de.fentaro.unitedkiosk.commonlogic.util;

public abstract class LazyValue<T>
{
    private volatile T value;

    public T get() {
        if (value == null) {
            synchronized (this) {
                // Checked again under the lock so that two racing threads run create only once. A
                // null result is not cached, so the next get calls create again.
                if (value == null) {
                    value = create();
                }
            }
        }
        return value;
    }

    protected abstract T create();
}
