/*
 * Represents one issue of a title, identified by ebiNr, year and issue number, with status,
 * addresses, file name, size and price data. The three identifying parts are joined with
 * underscores into an id, a SKU and file names, and the static factories split such strings back
 * into an Issue. equals and hashCode use only the id, so issues with the same three parts are
 * equal whatever their other fields hold. The nested Status enum turns text into a status.
 */
package de.fentaro.unitedkiosk.commonlogic.model;

import java.util.Locale;

@SuppressWarnings("unused")
public class Issue {

    private String doctype;
    private int ebiNr;
    private int year;
    private String number;
    private String orderNumber;

    private Status status;
    private String pdfUrl;
    private String cover;
    private String imgBig;
    private String teaserPdf;
    private String pdfFileName;
    /**
     * Starts at -1 and keeps that value until setPdfSize is called.
     */
    private long pdfSize = -1;

    private String localizedPrice;
    private String priceCurrency;
    private String title;
    private boolean special;

    /**
     * Splits on underscores and needs more than two parts, or else returns an Issue with default
     * values. Names containing "Ausgabe" skip the first part, so "Ausgabe_1234_2020_05.pdf" gives
     * 1234, 2020 and "05", the form createDefaultFileName writes. Other names read parts 0 to 2,
     * the form getTeaserPdfFileName writes. Non-numeric parts make parseInt throw
     * NumberFormatException, and an "Ausgabe" name with only three parts reads past the end of the
     * array.
     */
    public static Issue createIssueFromFileName(String filename) {
        String[] items = filename.split("_");
        Issue i = new Issue();
        if (items.length > 2) {
            if (filename.contains("Ausgabe")) {
                i.setEbiNr(Integer.parseInt(items[1]));
                i.setYear(Integer.parseInt(items[2]));
                i.setNumber(items[3].replace(".pdf", ""));
            } else {
                i.setEbiNr(Integer.parseInt(items[0]));
                i.setYear(Integer.parseInt(items[1]));
                i.setNumber(items[2].replace(".pdf", ""));
            }
        }
        return i;
    }

    // ebinr_year_nr
    public static Issue createIssueFromId(String id) {
        String[] items = id.split("_");
        Issue i = new Issue();
        i.setEbiNr(Integer.parseInt(items[0]));
        i.setYear(Integer.parseInt(items[1]));
        i.setNumber(items[2]);
        return i;
    }

    // ebinr_year_nr
    public static String createId(int ebinr, int year, String number) {
        return String.format(Locale.getDefault(), "%d_%d_%s", ebinr, year, number);
    }

    public int getEbiNr() {
        return ebiNr;
    }

    public int getYear() {
        return year;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Parses the stored text, so "05" gives 5; null gives 0, and non-numeric text throws
     * NumberFormatException.
     */
    public int valueOfNumber() {
        return number == null ? 0 : Integer.valueOf(number);
    }

    public Status getStatus() {
        return status;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public String getCover() {
        return cover;
    }

    public String getImgBig() {
        return imgBig;
    }

    public String getTeaserPdf() {
        return teaserPdf;
    }

    public String getTeaserPdfFileName() {
        return ebiNr + "_" + year + "_" + number + ".pdf";
    }

    public String getDoctype() {
        return doctype;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getPdfFileName() {
        return getPdfFileName(true);
    }

    /**
     * Falls back to the "Ausgabe_" name from createDefaultFileName while no file name has been
     * set.
     */
    public String getPdfFileName(boolean allowDefaultFileName) {
        if (pdfFileName == null) {
            return createDefaultFileName();
        }
        return pdfFileName;
    }

    /**
     * Gives the same text as getId, but by plain concatenation instead of a locale-dependent
     * format.
     */
    public String getSKU() {
        return ebiNr + "_" + year + "_" + number;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    public long getPdfSize() {
        return pdfSize;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setEbiNr(int ebiNr) {
        this.ebiNr = ebiNr;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setImgBig(String imgBig) {
        this.imgBig = imgBig;
    }

    public void setTeaserPdf(String teaserPdf) {
        this.teaserPdf = teaserPdf;
    }

    public void setDoctype(String doctype) {
        this.doctype = doctype;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setPdfFileName(String pdfFileName) {
        this.pdfFileName = pdfFileName;
    }

    public void setLocalizedPrice(String localizedPrice) {
        this.localizedPrice = localizedPrice;
    }

    public void setPdfSize(long pdfSize) {
        this.pdfSize = pdfSize;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public enum Status {
        READ, PURCHASABLE, PROVIDED, FINISHED, CLOSED, ORDERED, UNAVAILABLE;

        /**
         * Compares in lower case; null, the text "null" and unknown values all give null, and no
         * input maps to UNAVAILABLE.
         */
        public static Status createStatus(String statusAsString) {
            if (statusAsString == null) {
                return null;
            }
            switch (statusAsString.toLowerCase()) {
                case "read":
                    return READ;
                case "purchasable":
                    return PURCHASABLE;
                case "provided":
                    return PROVIDED;
                case "finished":
                    return FINISHED;
                case "closed":
                    return CLOSED;
                case "ordered":
                    return ORDERED;
                case "null":
                default:
                    return null;
            }
        }
    }

    /**
     * Prefers imgBig; otherwise builds the address from number, year and ebiNr in that order, the
     * reverse of the id order.
     */
    public String getCoverUrl() {
        if (imgBig != null) {
            return imgBig;
        }
        return "https://www.covers.example/coverm/Magazin-epaper-" + String.format(Locale.getDefault(), "%s_%d_%d", number, year, ebiNr) + ".jpg";
    }

    public String getId() {
        return createId(ebiNr, year, number);
    }

    public String createDefaultFileName() {
        return "Ausgabe_" + ebiNr + "_" + year + "_" + number + ".pdf";
    }

    @Override
    public boolean equals(Object o) {
        // Comparing ids keeps equals consistent with hashCode, which hashes the same id.
        return (o instanceof Issue) && ((Issue) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "Issue{" +
                "doctype='" + doctype + '\'' +
                ", ebiNr=" + ebiNr +
                ", year=" + year +
                ", number='" + number + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                ", status=" + status +
                ", pdfUrl='" + pdfUrl + '\'' +
                ", cover='" + cover + '\'' +
                ", imgBig='" + imgBig + '\'' +
                ", teaserPdf='" + teaserPdf + '\'' +
                ", pdfFileName='" + pdfFileName + '\'' +
                ", localizedPrice='" + localizedPrice + '\'' +
                '}';
    }
}
