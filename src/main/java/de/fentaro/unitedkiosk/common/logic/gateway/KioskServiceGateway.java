/*
 * Fetches title details, issue lists and download orders from the remote catalog and download
 * services and turns the replies into TitleInfo, Issue and MessageResult objects. XML replies are
 * navigated with the ResourceLookup by element path, and the JSON found there is mapped by hand in
 * parseTitleInfoJson or through LibraryApi. Every issue list ends in toIssuesWithEbiNr, which
 * drops entries without an ebi number and sets each status, with read flags from PreferenceStore
 * taking priority over server data. Requests go out through the postXml and postJsonBody helpers
 * of BaseRequestGateway, and results and errors reach the caller only through the supplied
 * callback.
 */
package de.fentaro.unitedkiosk.common.logic.gateway;

import de.fentaro.unitedkiosk.commonlogic.callbacks.IssueCallbacks;
import de.fentaro.unitedkiosk.commonlogic.entity.AdditionalItems;
import de.fentaro.unitedkiosk.commonlogic.entity.ContentUrl;
import de.fentaro.unitedkiosk.commonlogic.entity.LibraryByEbiNumberResult;
import de.fentaro.unitedkiosk.commonlogic.entity.LibraryByEmailResult;
import de.fentaro.unitedkiosk.commonlogic.entity.MessageResult;
import de.fentaro.unitedkiosk.commonlogic.entity.ProductLink;
import de.fentaro.unitedkiosk.commonlogic.entity.ProductLinkList;
import de.fentaro.unitedkiosk.commonlogic.entity.ProposalForm;
import de.fentaro.unitedkiosk.commonlogic.entity.ProposalFormList;
import de.fentaro.unitedkiosk.commonlogic.entity.RequestUrlsData;
import de.fentaro.unitedkiosk.commonlogic.entity.TitleInfo;
import de.fentaro.unitedkiosk.commonlogic.model.Issue;
import de.fentaro.unitedkiosk.commonlogic.service.AppIdentity;
import de.fentaro.unitedkiosk.commonlogic.service.ByteEncoder;
import de.fentaro.unitedkiosk.commonlogic.service.ConfigReader;
import de.fentaro.unitedkiosk.commonlogic.service.KeyMaterial;
import de.fentaro.unitedkiosk.commonlogic.service.LibraryApi;
import de.fentaro.unitedkiosk.commonlogic.service.PreferenceStore;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient.RequestCallback;
import de.fentaro.unitedkiosk.commonlogic.service.ResourceLookup;
import de.fentaro.unitedkiosk.commonlogic.service.ResourceLookup.ResourceParser;
import de.fentaro.unitedkiosk.commonlogic.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KioskServiceGateway extends BaseRequestGateway implements IssueCallbacks {
    /**
     * Supplies the device id sent by requestIssueUrls, via getUserId.
     */
    private final AppIdentity deviceInfo;
    /**
     * Maps JSON fragments to library results, additional items and entity lists.
     */
    private final LibraryApi jsonMapper;
    /**
     * Extracts or parses the content found under a path of XML element names.
     */
    private final ResourceLookup xmlParser;

    /**
     * Holds per-issue boolean read flags, looked up with issueKey.
     */
    private final PreferenceStore preferenceStore;

    public KioskServiceGateway(AppIdentity deviceInfo, ByteEncoder byteEncoder,
                               LibraryApi jsonMapper, KeyMaterial keyMaterial,
                               ConfigReader settings, RemoteClient remoteClient,
                               PreferenceStore preferenceStore, ResourceLookup xmlParser) {

        super(byteEncoder, keyMaterial, settings, remoteClient);

        this.xmlParser = xmlParser;
        this.preferenceStore = preferenceStore;
        this.jsonMapper = jsonMapper;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void fetchTitleInfo(String ebiNr, final TitleInfoCallback callback) {
        // The reply is parsed at page/content/item; parse problems yield a null TitleInfo that is
        // still passed to onTitle, so onError covers only transport failures.
        postXml("https://service02.press-catalog.example/PressekatalogSearch/Details", RequestTarget.WEB_SERVICE, new RequestCallback() {

            @Override
            public void onResponseText(String response) {
                TitleInfo titleInfo = parseTitleInfo(response);
                callback.onTitle(titleInfo);
            }

            @Override
            public void onFailure() {
                callback.onError();
            }
        }, Pair.of("id", userId), Pair.of("proposalforms", "true"),
                Pair.of("doctype", "per"), Pair.of("productlinks", "true"), Pair.of("ebinr", ebiNr));
    }

    @Override
    public void fetchIssueList(final String ebiNr, int limit, final IssueSyncCallback callback) {

        postXml("https://service02.press-catalog.example/PressekatalogSearch/Details", RequestTarget.WEB_SERVICE, new RequestCallback() {

            @Override
            public void onResponseText(String response) {
                // Renames every item element, with or without attributes, to contentUrl so the
                // paths used below match. For example <item id="1">x</item> becomes <contentUrl
                // id="1">x</contentUrl>.
                String xml = response.replaceAll("[<]item[>]", "<contentUrl>")
                        .replaceAll("[<]item ", "<contentUrl ")
                        .replaceAll("[<][/]item[>]", "</contentUrl>");

                // Main issues are read from page/content/contentUrl/issues/contentUrl after the
                // rename.
                LibraryByEbiNumberResult result = parseLibraryResult(xml);

                //Read additional items for title and combine
                String json =
                        xmlParser.getResource(xml, "page", "content", "contentUrl");
                List<AdditionalItems> items = jsonMapper.getAdditionalItems(json);

                // ebiNr must be numeric, because Integer.valueOf throws NumberFormatException
                // otherwise, inside this callback.
                callback.onIssues(mergeIssues(result, items, Integer.valueOf(ebiNr)));
            }

            @Override
            public void onFailure() {
                // Any transport failure is reported as UNKNOWN.
                callback.onError(IssueErrorReason.UNKNOWN);
            }
        }, Pair.of("doctype", "per"), Pair.of("ebinr", ebiNr),
                Pair.of("familyissues", "true"), Pair.of("id", userId),
                Pair.of("numissues", String.valueOf(limit)),
                Pair.of("productlinks", "true"), Pair.of("proposalforms", "true"));
    }

    @Override
    public void loadIssuesBy(List<String> emails, String deviceId, final IssueListCallback callback) {
        // -1 is not null, so both bounds are still sent, each as "-1".
        requestIssueUrls(emails, deviceId, -1, -1, callback);
    }

    @Override
    public void loadIssues(List<String> emails, final int from, final int to,
                           IssueListCallback callback) {
        // A null deviceId leaves the ebi number unset, so the body omits that segment.
        requestIssueUrls(emails, null, from, to, callback);
    }

    private void requestIssueUrls(List<String> emails, String deviceId, Integer from, Integer to,
                                  final IssueListCallback callback) {

        // The deviceId parameter fills the ebi number field, with "0" treated like null, while the
        // device id field comes from deviceInfo.getUserId(); settings supplies the first ebi
        // number.
        final RequestUrlsData data = new RequestUrlsData.Builder()
                .setAction("requestUrls")
                .setEbiNr("0".equals(deviceId) ? null : deviceId)
                .setPartnerId(userId)
                .setEmails(emails)
                .setFrom(from)
                .setXmlResult("uk5.0")
                .setDeviceId(deviceInfo.getUserId())
                .setTo(to)
                .setFirstEbiNr(settings.readString("ebi_number"))
                .build();

        // Segments follow a fixed order with a trailing '&'; ebi number, from and to are added
        // only when non-null. For emails [a], deviceId "0" and from and to -1 it gives
        // "requestUrls&<device>&a&<first>&-1&<partner>&-1&uk5.0&".
        BodyContentSource contentSrc = new BodyContentSource() {
            @Override
            public String getContent() {
                StringBuilder builder = new StringBuilder();
                builder.append(data.getAction()).append("&");
                builder.append(data.getDeviceId()).append("&");
                if (data.getEbiNr() != null && !data.getEbiNr().equals("0")) {
                    builder.append(data.getEbiNr()).append("&");
                }
                if (data.getEmails() != null) {
                    for (String email : data.getEmails()) {
                        builder.append(email).append("&");
                    }
                }
                builder.append(data.getFirstEbiNr()).append("&");
                if (data.getFrom() != null) {
                    builder.append(data.getFrom()).append("&");
                }
                builder.append(data.getPartnerId()).append("&");
                if (data.getTo() != null) {
                    builder.append(data.getTo()).append("&");
                }
                builder.append(data.getXmlResult()).append("&");
                return builder.toString();
            }
        };

        postJsonBody("https://service02.press-catalog.example/DownloadService/download", RequestTarget.WEB_SERVICE, data, contentSrc, new RequestCallback() {
            @Override
            public void onResponseText(String response) {
                // A null mapping result yields an empty issue list and mightHaveMore false, since
                // toIssues accepts null.
                LibraryByEmailResult result = jsonMapper.getLibraryByEmail(response);
                List<ContentUrl> contentUrlList = result == null ? null : result.getContentUrls();
                boolean mightHaveMore = result != null && result.hasNext();
                callback.onIssues(toIssues(contentUrlList), mightHaveMore);
            }

            @Override
            public void onFailure() {
                callback.onError();
            }
        });
    }

    @Override
    public void downloadIssue(Issue issue, final MessageResultCallback callback) {

        // The order is identified by order number, issue number and year, with the year sent as a
        // decimal string.
        postXml("https://service02.press-catalog.example/DownloadService/download", RequestTarget.WEB_SERVICE, new RequestCallback() {
            @Override
            public void onResponseText(String response) {
                // If no MessageResult is found at XMLMessage/Document/Message, the caller gets
                // onError instead of a result.
                MessageResult res =
                        xmlParser.getResourceAs(response, MessageResult.class, "XMLMessage", "Document", "Message");
                if (res != null) {
                    callback.onResult(res);
                } else {
                    callback.onError();
                }
            }

            @Override
            public void onFailure() {
                callback.onError();
            }
        }, Pair.of("id", userId),
                Pair.of("action", "provideOrder"),
                Pair.of("ordernumber", issue.getOrderNumber()),
                Pair.of("number", issue.getNumber()),
                Pair.of("year", Integer.toString(issue.getYear())));
    }

    private TitleInfo parseTitleInfo(String xml) {

        // The parser turns the content found at page/content/item into a TitleInfo.
        ResourceParser<TitleInfo> parser = new ResourceParser<TitleInfo>() {
            @Override
            public TitleInfo parse(String json) {
                return toTitleInfo(json);
            }

            public TitleInfo toTitleInfo(String json) {
                try {
                    // A JSONException or a missing or non-numeric number makes this return null, so the
                    // title callback can receive null.
                    return parseTitleInfoJson(json);
                } catch (JSONException | NumberFormatException ignore) {

                }
                return null;
            }
        };

        return xmlParser.getResourceParsed(xml, parser, "page", "content", "item");
    }

    private LibraryByEbiNumberResult parseLibraryResult(String xml) {
        ResourceParser<LibraryByEbiNumberResult> parser = new ResourceParser<LibraryByEbiNumberResult>() {
            @Override
            public LibraryByEbiNumberResult parse(String json) {
                return toLibraryResult(json);
            }

            public LibraryByEbiNumberResult toLibraryResult(String json) {
                // The result carries only the content URL list that fetchList maps from the JSON.
                LibraryByEbiNumberResult result = new LibraryByEbiNumberResult();

                List<ContentUrl> contentUrls = jsonMapper.fetchList(json, ContentUrl.class);

                result.setContentUrl(contentUrls);
                return result;
            }
        };

        return xmlParser.getResourceParsed(xml, parser, "page", "content", "contentUrl", "issues", "contentUrl");
    }

    private TitleInfo parseTitleInfoJson(String json) throws JSONException {
        TitleInfo ti = new TitleInfo();

        JSONObject objectWrapper = new JSONObject(json);
        // Each getInt, getString and getDouble throws JSONException when its key is missing or of
        // the wrong type, which aborts the whole parse.
        ti.setEbinr(objectWrapper.getInt("ebinr"));
        ti.setTitle(objectWrapper.getString("title"));
        ti.setSubtitle(objectWrapper.getString("subtitle"));
        // number arrives as text and goes through Integer.valueOf, so "07" becomes 7 and a
        // non-numeric value throws NumberFormatException.
        ti.setNumber(Integer.valueOf(objectWrapper.getString("number")));
        ti.setYear(objectWrapper.getInt("year"));
        // The price is read as a double and stored as its Java string form, so 2.5 becomes "2.5"
        // and 3 becomes "3.0".
        ti.setPdfissueprice(String.valueOf(objectWrapper.getDouble("pdfissueprice")));
        ti.setPublisherid(objectWrapper.getInt("publisherid"));
        ti.setIssuesperyear(objectWrapper.getInt("issuesperyear"));
        ti.setGroups(objectWrapper.getString("groups"));
        ti.setDetailPage(objectWrapper.getString("detailpage"));

        // Both list wrappers must exist or getJSONObject throws; only their inner entries are
        // optional, and when absent the TitleInfo list stays unset.
        JSONObject proposalForms =
                objectWrapper.getJSONObject("proposalformlist");
        if (proposalForms.has("proposalform")) {
            // The raw value is passed as Object, so fetchList receives it in whatever JSON form it
            // has.
            Object propFormObj = proposalForms.get("proposalform");
            List entity = jsonMapper.fetchList(propFormObj, ProposalForm.class);
            ProposalFormList propFormList = new ProposalFormList();
            propFormList.setProposalform(entity);
            ti.setProposalformlist(propFormList);
        }

        JSONObject productLinks = objectWrapper.getJSONObject("productlinklist");
        if (productLinks.has("productlink")) {
            Object propFormObj = productLinks.get("productlink");
            List entity = jsonMapper.fetchList(propFormObj, ProductLink.class);
            ProductLinkList productLinkList = new ProductLinkList();
            productLinkList.setProductlink(entity);
            ti.setProductlinklist(productLinkList);
        }
        return ti;
    }

    private List<Issue> mergeIssues(LibraryByEbiNumberResult libraryResult,
                                    List<AdditionalItems> items, int ebiNr) {

        // Copies the main list so the library result is not changed; entries of each additional
        // item follow in order. libraryResult.getContentUrl() and items must be non-null.
        List<ContentUrl> allContentItems = new ArrayList<>(libraryResult.getContentUrl());
        for (AdditionalItems additionalItems : items) {
            allContentItems.addAll(additionalItems.getContentUrls());
        }
        // ebiNr fills entries that lack their own.
        return toIssuesWithEbiNr(allContentItems, ebiNr);
    }

    private List<Issue> toIssues(List<ContentUrl> items) {
        // With -1 nothing is filled in, so entries without an ebi number are dropped.
        return toIssuesWithEbiNr(items, -1);
    }

    private List<Issue> toIssuesWithEbiNr(List<ContentUrl> items, int ebiNr) {
        List<Issue> issues = new ArrayList<>();
        if (items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                ContentUrl item = items.get(i);
                // -1 marks a missing ebi number. For ebiNr 42 an entry with -1 is rewritten to 42
                // and kept; the ContentUrl object itself is changed.
                if (ebiNr != -1 && item.getEbiNr() == -1) {
                    item.setEbiNr(ebiNr);
                }
                // Entries still at -1 produce no Issue.
                if (item.getEbiNr() != -1) {
                    Issue issue = new Issue();
                    issue.setEbiNr(item.getEbiNr());
                    issue.setYear(item.getYear());
                    issue.setNumber(item.getNumber());
                    issue.setPdfUrl(item.getContent());
                    issue.setCover(item.getCover());
                    issue.setImgBig(item.getImageBig());
                    issue.setTeaserPdf(item.getTeaserPdf());
                    issue.setOrderNumber(item.getOrderNumber());
                    issue.setSpecial(item.isSpecialIssue());
                    issue.setTitle(item.getTitle());
                    applyStatus(issue, item);

                    issues.add(issue);
                }
            }
        }
        return issues;
    }

    private void applyStatus(Issue issue, ContentUrl item) {
        // The order sets precedence: a stored read flag wins over the server status, which wins
        // over the purchasable flag; if none applies the status is left unset here.
        if (isRead(issue)) {
            issue.setStatus(Issue.Status.READ);
        } else if (item.getStatus() != null) {
            issue.setStatus(Issue.Status.createStatus(item.getStatus()));
        } else if (item.ispurchasable()) {
            issue.setStatus(Issue.Status.PURCHASABLE);
        }
    }

    private boolean isRead(Issue issue) {
        // Issues without a stored flag count as unread.
        return preferenceStore.getBoolean(issueKey(issue), false);
    }

    /**
     * The read flag is kept per issue, keyed by its id.
     */
    private String issueKey(Issue issue) {
        return issue.getId();
    }
}
