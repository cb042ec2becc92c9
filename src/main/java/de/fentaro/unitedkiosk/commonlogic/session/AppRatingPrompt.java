/*
 * Decides whether to show an app rating dialog and wires its buttons to actions. showRatingPrompt
 * asks resolveState, which combines the connection check with three stored boolean flags. It then
 * picks the store name from config and shows either the first rating dialog or a follow-up dialog
 * through DialogPresenter. The DialogAction objects built by the create methods run later, when
 * the user answers: they open the store page, launch the feedback activity, or rewrite the flags.
 * Those writes decide what resolveState returns on the next showRatingPrompt call.
 */
package de.fentaro.unitedkiosk.commonlogic.session;

import de.fentaro.unitedkiosk.commonlogic.service.ActivityLauncher;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.ConnectionChecker;
import de.fentaro.unitedkiosk.commonlogic.service.DialogPresenter;
import de.fentaro.unitedkiosk.commonlogic.service.EventReporter;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;

public class AppRatingPrompt<Activity> {
	private ConnectionChecker network;
    private PreferenceStore settings;
    private DialogPresenter<Activity> dialogs;
    private EventReporter storeOpener;
    private ConfigReader config;
    private ActivityLauncher<Activity> feedback;
	
    public AppRatingPrompt(ConnectionChecker network, PreferenceStore settings, DialogPresenter<Activity> dialogs,
            EventReporter storeOpener, ConfigReader config, ActivityLauncher<Activity> feedback) {
        this.network = network;
        this.settings = settings;
        this.dialogs = dialogs;
        this.storeOpener = storeOpener;
        this.config = config;
        this.feedback = feedback;
    }

    /**
     * Returns NONE when offline. Otherwise first_start=false, shown=false and maybe=false gives
     * FIRST. maybe=true gives GOOD_TO_SEE_AGAIN whatever the other two are. An unset first_start
     * (default true) with maybe=false gives NONE. This class never writes settings_first_start.
     */
    private PromptState resolveState() {
        if (!network.isConnected()) {
            return PromptState.NONE;
        } else {
            boolean firstStart = settings.getBoolean("settings_first_start", true);
            boolean ratingShown = settings.getBoolean("settings_app_rating_was_shown", false);
            boolean userSaidMaybe = settings.getBoolean("settings_app_rating_was_shown_and_user_said_maybe", false);
            if (!firstStart && !ratingShown && !userSaidMaybe) {
                return PromptState.FIRST;
            } else if (userSaidMaybe) {
                return PromptState.GOOD_TO_SEE_AGAIN;
            } else {
                return PromptState.NONE;
            }
        }
    }

	public void showRatingPrompt(final Activity activity,
            final String appType,
            final String sendToEmailAddress,
            final String npsPage,
            final String eventName) {
        PromptState state = resolveState();
        final String configuredAppType = config.readString("app_type");
		final String storeName;
        // The match ignores case, so "googleapp" also selects the Google store name; every other
        // value falls to the Amazon store name.
        if (configuredAppType.equalsIgnoreCase("GoogleApp")) {
			storeName = config.readString("google_store_name");
        } else {
			storeName = config.readString("amazon_store_name");
        }

        // NONE reaches neither branch, so no dialog is shown.
        if (state == PromptState.FIRST) {
            dialogs.showAppRatingDialog(activity,
                    createConfirmFeedbackGiveOpinionAction(activity, configuredAppType, appType, storeName),
                    createCancelFeedbackGiveOpinionAction(activity, configuredAppType, sendToEmailAddress, npsPage, eventName));
        } else if (state == PromptState.GOOD_TO_SEE_AGAIN) {
            dialogs.showBackDialog(activity,
                    createConfirmGiveOpinionAction(configuredAppType, appType),
                    createCancelGiveOpinionAction(),
                    createSubsequentCancelGiveOpinionAction(),
                    storeName);
        }
	}

    /**
     * Opens the store page and clears the maybe flag, so resolveState stops returning
     * GOOD_TO_SEE_AGAIN on later calls.
     */
    private DialogPresenter.DialogAction createConfirmGiveOpinionAction(final String configuredAppType, final String appType) {
        return new DialogPresenter.DialogAction() {
            @Override
            public void run() {
            storeOpener.openStorePage(configuredAppType, appType);
            settings.putBoolean("settings_app_rating_was_shown_and_user_said_maybe", false);
            }
        };
    }

    private DialogPresenter.DialogAction createCancelGiveOpinionAction() {
        return new DialogPresenter.DialogAction() {
            @Override
            public void run() {
                settings.putBoolean("settings_app_rating_was_shown_and_user_said_maybe", false);
            }
        };
    }

    /**
     * Leaves the maybe flag set, so the next showRatingPrompt made while online shows the
     * follow-up dialog again.
     */
    private DialogPresenter.DialogAction createSubsequentCancelGiveOpinionAction() {
        return new DialogPresenter.DialogAction() {
            @Override
            public void run() {
                settings.putBoolean("settings_app_rating_was_shown_and_user_said_maybe", true);
            }
        };
    }

    private DialogPresenter.DialogAction createConfirmFeedbackGiveOpinionAction(final Activity activity, final String configuredAppType, final String appType, final String storeName) {
        return new DialogPresenter.DialogAction() {
            @Override
    public void run() {
        // every answer in the first prompt marks the rating as shown
        dialogs.showLikedDialog(activity,
				new DialogPresenter.DialogAction() {
					@Override
					public void run() {
					// Opens the store page before recording the rating as shown; the maybe flag is
					// not touched here.
					storeOpener.openStorePage(configuredAppType, appType);
					settings.putBoolean("settings_app_rating_was_shown", true);
					}
				},
				new DialogPresenter.DialogAction() {
					@Override
					public void run() {
					// Clearing maybe together with setting shown makes later calls resolve to
					// NONE.
					settings.putBoolean("settings_app_rating_was_shown_and_user_said_maybe", false);
					settings.putBoolean("settings_app_rating_was_shown", true);
					}
				},
				new DialogPresenter.DialogAction() {
					@Override
					public void run() {
					// Setting maybe makes later online calls resolve to GOOD_TO_SEE_AGAIN and show
					// the follow-up dialog.
					settings.putBoolean("settings_app_rating_was_shown_and_user_said_maybe", true);
					settings.putBoolean("settings_app_rating_was_shown", true);
					}
				},
                        storeName);
            }
        };
    }

    /**
     * Builds the action for declining the first dialog. It shows a second dialog whose first
     * action hands the activity, app type, email address, NPS page and event name to the feedback
     * launcher.
     */
    private DialogPresenter.DialogAction createCancelFeedbackGiveOpinionAction(final Activity activity, final String configuredAppType, final String sendToEmailAddress, final String npsPage, final String eventName) {
        return new DialogPresenter.DialogAction() {
            @Override
    public void run() {
        dialogs.showNotLikedDialog(activity, new DialogPresenter.DialogAction() {
            @Override
            public void run() {
            // No flag is written on this path, so the next online call still resolves to FIRST
            // unless another action changes the flags.
            feedback.launch(activity, configuredAppType, sendToEmailAddress, npsPage, eventName);
            }
        }, new DialogPresenter.DialogAction() {
			@Override
			public void run() {
			// Marking the rating as shown while maybe stays false makes later calls resolve to
			// NONE.
			settings.putBoolean("settings_app_rating_was_shown", true);
			}
		});
            }
        };
    }

    /**
     * Result of resolveState: NONE shows nothing, FIRST shows the initial rating dialog, and
     * GOOD_TO_SEE_AGAIN shows the follow-up dialog with the store name.
     */
    enum PromptState {
        NONE,
        FIRST,
        GOOD_TO_SEE_AGAIN,
    }

}
