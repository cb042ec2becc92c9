package de.fentaro.unitedkiosk.common.logic;

import android.app.Activity;
import android.content.Context;

import de.fentaro.unitedkiosk.commonlogic.ActivityComponentFactory;
import de.fentaro.unitedkiosk.commonlogic.ComponentAccessors;
import de.fentaro.unitedkiosk.commonlogic.Providers;

public class KioskLogic extends ActivityComponentFactory<Activity> {
	
	/**
	 * Created eagerly as the only instance, since the constructor is private.
	 */
	private static KioskLogic instance = new KioskLogic();
	
	public static KioskLogic getInstance() {
		return instance;
	}
	
	private Context context;
	private KioskLogic() {
	}

	/**
	 * Must be called before the component source and activity holder are created, because both
	 * factories capture this context.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void start() {
		if (getReportBuilder().isEnabled()) {
			getReportBuilder().start();
		}
	}

	public void stop() {
		if (getReportBuilder().isEnabled()) {
			getReportBuilder().stop();
		}
	}

	@Override
	protected ComponentAccessors createComponentSource() {
		return new GatewayFactory(context);
	}

	@Override
	protected Providers<Activity> createActivityHolder() {
		return new PluginFactory(context);
	}
}
