package de.fentaro.unitedkiosk.commonlogic.util;

/**
 * An on/off switch for one feature of the app; callers read it each time they need it.
 */
public class FeatureSwitch {

    /**
     * Fixed at construction, so a changed setting needs a new switch.
     */
    private final boolean enabled;

    public FeatureSwitch(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
