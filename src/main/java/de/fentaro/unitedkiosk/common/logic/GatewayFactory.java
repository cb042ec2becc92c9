/*
 * Creates each gateway object that BaseComponentProvider asks for, wiring it to the services of
 * the KioskLogic singleton or to the Android context. Every create method builds a new instance
 * and calls logic.getServices() again for each argument. The gateways therefore receive the
 * services object that the logic holds when the method runs, not when the factory was built. Two
 * stores need only the context; the checkout gateway needs only the remote client.
 */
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
	
	/**
	 * Taken from the singleton at construction time; this factory never changes it.
	 */
	private final KioskLogic logic ;
	private final Context context;

	/**
	 * The context is kept as given and passed unchanged to the PDF downloader and both
	 * content-provider stores.
	 */
	public GatewayFactory(Context context) {
		this.context = context;
		this.logic = KioskLogic.getInstance();
	}

	@Override
	protected IssueCallbacks createIssueCallbacks() {
		// Needs the widest set of services, eight in all, including app identity, JSON parser and
		// settings, which no other gateway here receives.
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
	protected EmailCallbacks createEmailCallbacks() {
		// Gets the same four services as the device gateway below: database, device service,
		// config reader and remote client.
		return new PincodeGateway(
				logic.getServices().getDatabase(),
				logic.getServices().getDeviceService(),
				logic.getServices().getConfigReader(), 
				logic.getServices().getRemoteClient()
		);
	}

	@Override
	protected IssueActionCallbacks createIssueActions() {
		// Combines the context with the local storage service; it is the only gateway here built
		// from both.
		return new DefaultPdfDownloaderGateway(
				context,
				logic.getServices().getLocalStorage()
		);
	}
	
	@Override
	protected StoreCallbacks createStoreCallbacks() {
		
		// Same arguments as the marker gateway: the four common services plus the XML parser.
		return new CustomerGateway(
				logic.getServices().getDatabase(),
				logic.getServices().getDeviceService(), 
				logic.getServices().getConfigReader(), 
				logic.getServices().getRemoteClient(), 
				logic.getServices().getXmlParser()
		);
	}

	@Override
	protected DownloadStateStore createDownloadStateStore() {
		// Needs only the context, with no services.
		return new ContentProviderDownloadStateStore(context);
	}

	@Override
	public IssueRepository createIssueRepository() {
		// Public, unlike the other factory methods, and like the download-state store it depends
		// on the context alone.
		return new ContentProviderIssueStore(context);
	}

	@Override
	protected PurchaseCallbacks createPurchaseCallbacks() {
		// The remote client is the only service the checkout gateway needs.
		return new CheckoutGateway(logic.getServices().getRemoteClient());
	}

	@Override
	protected Marker createMarker() {
		return new XmlBackedGateway(
				logic.getServices().getDatabase(),
				logic.getServices().getDeviceService(),
				logic.getServices().getConfigReader(),
				logic.getServices().getRemoteClient(),
				logic.getServices().getXmlParser()
		);
	}

	@Override
	protected DeviceCallbacks createDeviceCallbacks() {
		// Receives the database, device service, config reader and remote client in that order,
		// matching the pincode gateway.
		return new DeviceAndRestoreGateway(
				logic.getServices().getDatabase(),
				logic.getServices().getDeviceService(),
				logic.getServices().getConfigReader(), 
				logic.getServices().getRemoteClient()
		);
	}
}
