/*
 * Typed access to four preference flags, each under a fixed key with its own default (tracking and
 * first start true, external reader and banner closed false), plus readable text for an issue's
 * size from IssueStore.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.service.IssueStore;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;

public class AppSettings {

    private final PreferenceStore prefs;
    private final IssueStore issueStore;

    public AppSettings(PreferenceStore prefs, IssueStore issueStore) {
        this.prefs = prefs;
        this.issueStore = issueStore;
    }

    public boolean isDataUsageTracked() {
        return prefs.getBoolean("settings_data_usage_tracked", true);
    }

    public void setDataUsageTracked(boolean enabled) {
        prefs.putBoolean("settings_data_usage_tracked", enabled);
    }

    private String formatByteSize(long bytes) {
        String result;
        // Below 1024 the raw count is kept, so 512 gives "512 B"; otherwise exp counts whole
        // powers of 1024, e.g. 1536 gives a log ratio near 1.06, exp 1, unit KB and "1.50 KB".
        if (bytes < 1024L) {
            result = bytes + " B";
        } else {
            double logVal = Math.log(bytes);
            double base = Math.log(1024L);
            int exp = (int) (logVal / base);
            String unit = "KMGTPE".charAt(exp - 1) + "B";
            double scaled = bytes / Math.pow(1024L, exp);
            // String.format uses the default locale, so the decimal separator may be a comma.
            result = String.format("%.2f %s", scaled, unit);
        }
        return result;
    }

    public String formatIssueSize(int issueId) {
        long size = issueStore.getIssueSize(issueId);
        return formatByteSize(size);
    }

    public boolean isFirstStart() {
        return prefs.getBoolean("settings_first_start", true);
    }

    public void setFirstStart(boolean value) {
        prefs.putBoolean("settings_first_start", value);
    }

    public boolean canOpenWithExternalReader() {
        return prefs.getBoolean("settings_can_open_with_external_reader", false);
    }

    public void setCanOpenWithExternalReader(boolean value) {
        prefs.putBoolean("settings_can_open_with_external_reader", value);
    }

    public boolean isBannerClosed() {
        return prefs.getBoolean("settings_banner_closed", false);
    }

    /**
     * Only ever sets the flag to true; this class offers no way to show the banner again.
     */
    public void closeBanner() {
        prefs.putBoolean("settings_banner_closed", true);
    }
}
