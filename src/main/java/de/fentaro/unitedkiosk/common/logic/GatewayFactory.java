package de.fentaro.unitedkiosk.common.logic;

import android.content.Context;

import de.fentaro.unitedkiosk.common.logic.gateway.CheckoutGateway;
import de.fentaro.unitedkiosk.common.logic.gateway.ContentProviderDownloadStateStore;
import de.fentaro.unitedkiosk.common.logic.gateway.ContentProviderIssueStore;
import de.fentaro.unitedkiosk.common.logic.gateway.CustomerGateway;
import de.fentaro.unitedkiosk.common.logic.gateway.DefaultPdfDownloaderGateway;
import de.fentaro.unitedkiosk.common.logic.gateway.DeviceAndRestoreGateway;
import de.fentaro.unitedkiosk.common.logic.gateway.KioskServiceGateway;
import de.fentaro.unitedkiosk.common.logic.gateway.PincodeGateway;
import de.fentaro.unitedkiosk.common.logic.gateway.XmlBackedGateway;
import de.fentaro.unitedkiosk.commonlogic.BaseComponentProvider;
import de.fentaro.unitedkiosk.commonlogic.callbacks.DeviceCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.DownloadStateStore;
import de.fentaro.unitedkiosk.commonlogic.callbacks.EmailCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueActionCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueRepository;
import de.fentaro.unitedkiosk.commonlogic.callbacks.Marker;
import de.fentaro.unitedkiosk.commonlogic.callbacks.PurchaseCallbacks;
import de.fentaro.unitedkiosk.commonlogic.callbacks.StoreCallbacks;

/**
 * Builds the gateways from the services that KioskLogic supplies, so the
 * services must be available before any gateway is created.
 */
public class GatewayFactory extends BaseComponentProvider {
	
	private final KioskLogic logic ;
	private final Context context;

	/**
	 * Reads the KioskLogic singleton here; the context should already be set on it by then.
	 */
	public GatewayFactory(Context context) {
		this.context = context;
		this.logic = KioskLogic.getInstance();
	}

	@Override
	protected IssueCallbacks createUserProvider() {
		// The provider names do not match the returned types: each override is tied to its
		// base-class slot, so a gateway must stay in the override it is in now.
		return new KioskServiceGateway(
				logic.getServices().getAppIdentity(),
				logic.getServices().getDatabase(),
				logic.getServices().getJsonParser(),
				logic.getServices().getDeviceService(),
				logic.getServices().getConfigReader(),
				logic.getServices().getRemoteClient(),
				logic.getServices().getSettings(),
				logic.getServices().getXmlParser()
		);
	}
	
	@Override
	protected EmailCallbacks createConfigProvider() {
		return new PincodeGateway(
				logic.getServices().getDatabase(),
				logic.getServices().getDeviceService(),
				logic.getServices().getConfigReader(), 
				logic.getServices().getRemoteClient()
		);
	}

	@Override
	protected IssueActionCallbacks createStorageProvider() {
		return new DefaultPdfDownloaderGateway(
				context,
				logic.getServices().getLocalStorage()
		);
	}
	
	@Override
	protected StoreCallbacks createDeviceProvider() {
		
		return new CustomerGateway(
				logic.getServices().getDatabase(),
				logic.getServices().getDeviceService(), 
				logic.getServices().getConfigReader(), 
				logic.getServices().getRemoteClient(), 
				logic.getServices().getXmlParser()
		);
	}

	@Override
	protected DownloadStateStore createNetworkProvider() {
		// Needs only the context, with no services.
		return new ContentProviderDownloadStateStore(context);
	}

	@Override
	public IssueRepository createTaskProvider() {
		return new ContentProviderIssueStore(context);
	}

	@Override
	protected PurchaseCallbacks createAppProvider() {
		return new CheckoutGateway(logic.getServices().getRemoteClient());
	}

	@Override
	protected Marker createScreenProvider() {
		return new XmlBackedGateway(
				logic.getServices().getDatabase(),
				logic.getServices().getDeviceService(),
				logic.getServices().getConfigReader(),
				logic.getServices().getRemoteClient(),
				logic.getServices().getXmlParser()
		);
	}

	@Override
	protected DeviceCallbacks createPrintProvider() {
		return new DeviceAndRestoreGateway(
				logic.getServices().getDatabase(),
				logic.getServices().getDeviceService(),
				logic.getServices().getConfigReader(), 
				logic.getServices().getRemoteClient()
		);
	}
}
