package de.fentaro.unitedkiosk.common.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.fentaro.unitedkiosk.common.logic.gateway.CustomerGateway;
import de.fentaro.unitedkiosk.common.logic.gateway.KioskServiceGateway;
import de.fentaro.unitedkiosk.common.logic.gateway.PincodeGateway;
import de.fentaro.unitedkiosk.commonlogic.Providers;
import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.magazine.gcm.model.GCMPostData;

/**
 * The rules of the request and reply plumbing, on gateways made from the services KioskLogic
 * builds on the application context, with a wire that records each request and answers a reply.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {

	private final Providers<Activity> services = KioskLogic.getInstance().getServices();
	private final List<String> sent = new ArrayList<>();
	/**
	 * While this is null the wire records without answering. That is why requests sent with null
	 * callbacks never call them.
	 */
	private String reply;
	private final RemoteClient wire = new RemoteClient() {
		@Override
		public void requestWithFormat(String url, String body, ResponseFormat format, RequestCallback callback) {
			sent.add(format + " " + url + " " + body);
			if (reply != null) callback.onResponseText(reply);
		}

		@Override
		public void request(String url, RequestCallback callback) {
			sent.add("GET " + url);
			if (reply != null) callback.onResponseText(reply);
		}
	};

	/** SHA-256 of the values, each followed by "&", and the key (empty in the native stand-in). */
	private static String sha(String data) throws Exception {
		// BigInteger(1, ...) reads the digest as positive, and %064X pads to 64 upper-case hex
		// digits. A 32-byte digest with a leading zero byte therefore keeps its leading "00".
		return String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"))));
	}

	@Test
	public void requestBodiesCarryTheChecksumOfTheirValues() throws Exception {
		CustomerGateway customer = new CustomerGateway(services.getDatabase(), services.getDeviceService(),
				services.getConfigReader(), wire, services.getXmlParser());
		PincodeGateway pin = new PincodeGateway(services.getDatabase(), services.getDeviceService(), services.getConfigReader(), wire);
		// The "&" checks each encoding: &amp; in XML, raw in JSON and in the checksum input, %26
		// (and @ as %40) in URL queries.
		String mail = "k&k@example.org";
		customer.checkCustomerExists(mail, null);
		// A null address drops both the <email> element and its checksum value.
		customer.checkCustomerExists(null, null);
		customer.login(mail, "geheim123".getBytes(), null);
		customer.requestNewPassword(mail, null);
		pin.requestPincode(mail, null);
		pin.checkPincode(mail, "1234", null);
		String shop = "https://service02.shop-backend.example/DownloadService/download ";
		String pins = "GET https://service01.partner-api.example/MailVerifier/api/";
		// Entries are expected in call order. The "language" and "payment" parameters are not in
		// any checksum.
		assertEquals(Arrays.asList(
				"XML " + shop + "<request><action>getCustomerExists</action><email>k&amp;k@example.org</email><id>4711</id><checksum>"
						+ sha("getCustomerExists&k&k@example.org&4711&") + "</checksum></request>",
				"XML " + shop + "<request><action>getCustomerExists</action><id>4711</id><checksum>" + sha("getCustomerExists&4711&") + "</checksum></request>",
				// signed: the checksum is over the password, which is not sent
				"XML " + shop + "<request><action>getCustomer</action><email>k&amp;k@example.org</email><id>4711</id><payment>true</payment><checksum>"
						+ sha("geheim123&") + "</checksum></request>",
				"JSON " + shop + "{\"action\":\"getNewPw\",\"email\":\"k&k@example.org\",\"id\":\"4711\",\"checksum\":\"" + sha("getNewPw&k&k@example.org&4711&") + "\"}",
				pins + "PincodeRequest?email=k%26k%40example.org&partnerid=4711&hashcode=" + sha("k&k@example.org&4711&"),
				// the PIN is not part of its checksum
				pins + "pincodecheck?email=k%26k%40example.org&pincode=1234&partnerid=4711&language=en&hashcode=" + sha("k&k@example.org&4711&")),
				sent);

		// The push registration is checked with the same SHA-256 checksum (signed out: the default address).
		String email = KioskLogic.getInstance().getEmailAccount().getPreferredEmail();
		// The checksum order differs from the body order: deviceid comes before ebinr and pushtype
		// comes last, as in "subscribePushMessage&reg-1&12345&<email>&4711&gcm&".
		assertEquals("{\"action\":\"subscribePushMessage\",\"ebinr\":\"12345\",\"deviceid\":\"reg-1\",\"pushtype\":\"gcm\",\"id\":\"4711\",\"email\":\""
				+ email + "\",\"checksum\":\"" + sha("subscribePushMessage&reg-1&12345&" + email + "&4711&gcm&") + "\"}",
				new GCMPostData(RuntimeEnvironment.getApplication(), "reg-1").getPostBody());
	}

	@Test
	public void repliesAreParsedFromTheirXmlShapes() {
		KioskServiceGateway gateway = new KioskServiceGateway(services.getAppIdentity(), services.getDatabase(), services.getJsonParser(),
				services.getDeviceService(), services.getConfigReader(), wire, services.getSettings(), services.getXmlParser());
		// One slot per fetch. A slot ends up null when its callback is given null.
		TitleInfo[] title = new TitleInfo[3];
		// One proposal form and one product link give an object, not an array; "02" becomes 2.
		reply = "<?xml version=\"1.0\"?><page status=\"ok\"><content><item><ebinr>12346</ebinr><title>Sonderheft &amp; mehr</title>"
				+ "<subtitle>Häfen</subtitle><number>02</number><year>2025</year><pdfissueprice>7.5</pdfissueprice><publisherid>77</publisherid>"
				+ "<issuesperyear>2</issuesperyear><groups>SONDERHEFT</groups><detailpage>http://shop/12346</detailpage>"
				+ "<proposalformlist><proposalform><proposaltype>E_HEFT</proposaltype><totalamount>7.50</totalamount></proposalform></proposalformlist>"
				+ "<productlinklist><productlink><linktype>SHOP</linktype><linkurl>http://shop</linkurl></productlink></productlinklist></item></content></page>";
		gateway.fetchTitleInfo("12346", titleCallback(title, 0));
		// Without an attribute on <page>, its only child <content> is folded into it: no title.
		reply = reply.replace("<page status=\"ok\">", "<page>");
		gateway.fetchTitleInfo("12346", titleCallback(title, 1));
		// An empty number gives no title either: the callback is told, with null.
		title[2] = new TitleInfo();
		// This first undoes the previous replacement, so only the empty number differs from the
		// first reply.
		reply = reply.replace("<page>", "<page status=\"ok\">").replace("<number>02</number>", "<number></number>");
		gateway.fetchTitleInfo("12346", titleCallback(title, 2));
		// The list mixes strings and integers, so number and year must come back as ints (2, not
		// "02"). The total amount "7.50" comes back as "7.5".
		assertEquals(Arrays.asList("Sonderheft & mehr", 2, 2025, "7.5", 77, "E_HEFT", "7.5", 1, "SHOP"),
				Arrays.asList(title[0].getTitle(), title[0].getNumber(), title[0].getYear(), title[0].getPdfissueprice(), title[0].getPublisherid(),
						title[0].getProposalformlist().get(0).getProposaltype(), title[0].getProposalformlist().get(0).getTotalamount(),
						title[0].getProductlinklist().size(), title[0].getProductlinklist().get(0).getLinktype()));
		assertNull(title[1]);
		assertNull(title[2]);

		// Issue list: the URL of an item with attributes is its text; items without ebinr take the
		// requested one; the family title's issues are special. Status: a stored read flag (kept per
		// issue) wins, then the server status (an unknown one gives none), then ispurchasable.
		services.getSettings().putBoolean("12345_2025_4", true);
		// Read flags are stored per issue id. The family issue's flag beats its server status
		// "ordered".
		services.getSettings().putBoolean("12346_2025_1", true);
		reply = "<page status=\"ok\"><content><item><issues>"
				+ "<item ebinr=\"12345\" year=\"2025\" number=\"05\" status=\"Provided\">http://files/5.pdf</item>"
				+ "<item><year>2025</year><number>4</number><ispurchasable>true</ispurchasable></item>"
				+ "<item><year>2025</year><number>3</number><status>gone</status><ispurchasable>true</ispurchasable></item>"
				+ "<item><year>2025</year><number>2</number></item></issues>"
				+ "<familytitles><item><ebinr>12346</ebinr><title>Sonderheft</title><issues><item><year>2025</year><number>1</number>"
				+ "<status>ordered</status></item></issues></item></familytitles></item></content></page>";
		// Map equality ignores insertion order, so only ids and their values are compared.
		Map<String, String> found = new LinkedHashMap<>();
		gateway.fetchIssueList("12345", 20, new IssueCallbacks.IssueSyncCallback() {
			@Override
			public void onIssues(List<Issue> issues) {
				for (Issue i : issues) found.put(i.getId(), i.getStatus() + " " + i.isSpecial() + " " + i.getPdfUrl());
			}

			@Override
			public void onError(IssueCallbacks.IssueErrorReason error) {
			}
		});
		Map<String, String> expected = new LinkedHashMap<>();
		// The attributes give the id, with "05" becoming 5. "Provided" maps to PROVIDED, and the
		// element text is the URL.
		expected.put("12345_2025_5", "PROVIDED false http://files/5.pdf");
		expected.put("12345_2025_4", "READ false null");
		// The unknown status "gone" gives null even though ispurchasable is true, so an unknown
		// status does not fall through to ispurchasable.
		expected.put("12345_2025_3", "null false null");
		// Neither a status nor ispurchasable gives no status.
		expected.put("12345_2025_2", "null false null");
		expected.put("12346_2025_1", "READ true null");
		assertEquals(expected, found);

		// Library reply (JSON): "pdf" wins over "content"; an entry without ebinr is dropped.
		reply = "{\"contentUrls\":[{\"ebinr\":12345,\"year\":2025,\"number\":\"5\",\"status\":\"ordered\",\"pdf\":\"p\",\"content\":\"c\"},"
				+ "{\"year\":2025,\"number\":\"4\",\"status\":\"provided\"}],\"hasnext\":true}";
		found.clear();
		gateway.loadIssues(Arrays.asList("leser@example.org"), 1, 30, new IssueCallbacks.IssueListCallback() {
			@Override
			public void onIssues(List<Issue> issues, boolean more) {
				for (Issue i : issues) found.put(i.getId(), i.getStatus() + " " + more + " " + i.getPdfUrl());
			}

			@Override
			public void onError() {
			}
		});
		// The entry without ebinr is dropped. hasnext arrives as more, "ordered" becomes ORDERED,
		// and "pdf" is taken over "content".
		assertEquals("{12345_2025_5=ORDERED true p}", found.toString());
	}

	/**
	 * onError leaves the slot unchanged, so an error cannot be told apart from a null title here.
	 */
	private static IssueCallbacks.TitleInfoCallback titleCallback(TitleInfo[] into, int index) {
		return new IssueCallbacks.TitleInfoCallback() {
			@Override
			public void onTitle(TitleInfo titleInfo) {
				into[index] = titleInfo;
			}

			@Override
			public void onError() {
			}
		};
	}
}
