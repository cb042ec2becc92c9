/*
 * Carries the values for one device registration as an immutable object assembled through the
 * nested Builder. Each Builder setter stores one value and returns the same builder, so calls can
 * be chained. build passes all six values to the private constructor, and any value never set
 * stays null.
 */
package de.fentaro.unitedkiosk.commonlogic.entity;

public class RegisterNewDeviceData
{
	/**
	 * All six fields are final and have only getters, so a built object cannot change; a different
	 * request needs a new build.
	 */
	private final String action;
	private final String deviceId;
	private final String deviceType;
	private final String removeDeviceId;
	private final String email;
	private final String partnerId;
	
	/**
	 * Private, so instances come only from Builder.build.
	 */
	private RegisterNewDeviceData(String action,
								  String deviceId,
								  String deviceType,
								  String removeDeviceId,
								  String email,
								  String partnerId)
	{
		this.action = action;
		this.deviceId = deviceId;
		this.deviceType = deviceType;
		this.removeDeviceId = removeDeviceId;
		this.email = email;
		this.partnerId = partnerId;
	}

	public String getAction()
	{
		return action;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public String getRemoveDeviceId()
	{
		return removeDeviceId;
	}

	public String getEmail()
	{
		return email;
	}

	public String getPartnerId()
	{
		return partnerId;
	}
	
	public static class Builder
	{
		private String action = null;
		private String deviceId = null;
		private String deviceType = null;
		private String removeDeviceId = null;
		private String email = null;
		private String partnerId = null;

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

		public Builder setDeviceType(String deviceType)
		{
			this.deviceType = deviceType;
			return this;
		}

		public Builder setRemoveDeviceId(String removeDeviceId)
		{
			this.removeDeviceId = removeDeviceId;
			return this;
		}

		public Builder setEmail(String email)
		{
			this.email = email;
			return this;
		}

		public Builder setPartnerId(String partnerId)
		{
			this.partnerId = partnerId;
			return this;
		}

		/**
		 * Can be called more than once. Each call creates a new object from the builder's current
		 * values, so later setter calls affect only objects built afterwards.
		 */
		public RegisterNewDeviceData build()
		{
			return new RegisterNewDeviceData(action, deviceId, deviceType, removeDeviceId, email, partnerId);
		}
	}
}
