/*
 * Holds the parameters of one request body as an object built through the nested Builder and meant
 * for Gson, whose SerializedName annotations fix the JSON keys. For example, deviceId goes out as
 * deviceid, partnerId as id and emails as email. Every field except checksum is final and set once
 * by build. checksum starts null and is filled afterwards through setChecksum from
 * RequestPostBody, so it is the only value that can change after the object is built.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestUrlsData implements RequestPostBody {
	/**
	 * action, from and to carry no SerializedName, so under Gson's default naming their keys are
	 * the field names themselves.
	 */
	private final String action;
	@SerializedName(value = "deviceid")
	private final String deviceId;
	@SerializedName(value = "ebinr")
	private final String ebiNr;
	@SerializedName(value = "firstebinr")
	private final String firstEbiNr;
	/**
	 * The whole list is written under the single key email. Under Gson's default settings a null
	 * list is left out of the output, like every other null field.
	 */
	@SerializedName(value = "email")
	private final List<String> emails;
	/**
	 * Integer rather than int, so an unset bound stays null and is omitted by default instead of
	 * being sent as 0; the same holds for to.
	 */
	private final Integer from;
	@SerializedName(value = "id")
	private final String partnerId;
	@SerializedName(value = "xmlresult")
	private final String xmlResult;
	private final Integer to;
	@SerializedName(value = "checksum")
	private String checksum;

	/**
	 * The parameter order differs from the field order: emails comes before firstEbiNr, and to
	 * comes before xmlResult. build follows this order.
	 */
	private RequestUrlsData(String action,
							String deviceId,
							String ebiNr,
							List<String> emails,
							String firstEbiNr,
							Integer from,
							String partnerId,
							Integer to,
							String xmlResult)
	{
		this.action = action;
		this.deviceId = deviceId;
		this.ebiNr = ebiNr;
		this.emails = emails;
		this.firstEbiNr = firstEbiNr;
		this.from = from;
		this.partnerId = partnerId;
		this.to = to;
		this.xmlResult = xmlResult;
	}

	public String getAction()
	{
		return action;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getEbiNr()
	{
		return ebiNr;
	}

	public List<String> getEmails()
	{
		return emails;
	}

	public String getFirstEbiNr()
	{
		return firstEbiNr;
	}

	public Integer getFrom()
	{
		return from;
	}

	public String getPartnerId()
	{
		return partnerId;
	}

	public Integer getTo()
	{
		return to;
	}

	public String getXmlResult()
	{
		return xmlResult;
	}

	/**
	 * Overwrites any earlier checksum. No getter exposes it, so it leaves the object only through
	 * the annotated field.
	 */
	@Override
	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	public static class Builder
	{
		private String action = null;
		private String deviceId = null;
		private String ebiNr = null;
		private List<String> emails = null;
		private String firstEbiNr = null;
		private Integer from = null;
		private String partnerId = null;
		private Integer to = null;
		private String xmlResult = null;

		public Builder setAction(String action)
		{
			this.action = action;
			return this;
		}

		public Builder setDeviceId(String deviceId)
		{
			this.deviceId = deviceId;
			return this;
		}

		public Builder setEbiNr(String ebiNr)
		{
			this.ebiNr = ebiNr;
			return this;
		}

		public Builder setEmails(List<String> emails)
		{
			this.emails = emails;
			return this;
		}

		public Builder setFirstEbiNr(String firstEbiNr)
		{
			this.firstEbiNr = firstEbiNr;
			return this;
		}

		public Builder setFrom(Integer from)
		{
			this.from = from;
			return this;
		}

		public Builder setPartnerId(String partnerId)
		{
			this.partnerId = partnerId;
			return this;
		}

		public Builder setTo(Integer to)
		{
			this.to = to;
			return this;
		}

		public Builder setXmlResult(String xmlResult)
		{
			this.xmlResult = xmlResult;
			return this;
		}

		/**
		 * Leaves checksum null. Each call returns a new object built from the builder's current
		 * values.
		 */
		public RequestUrlsData build()
		{
			return new RequestUrlsData(action, deviceId, ebiNr, emails, firstEbiNr, from, partnerId, to, xmlResult);
		}
	}
}
