/*
 * Maps one row of the ORMLite table "brokers", which has five columns that are all declared
 * non-null. The constructors that take arguments fill userName and domain with empty strings so
 * the columns get values. Each setter writes its field and then calls the inherited update().
 * brokerAddress has no setter, so it is fixed once the object is built. equals and hashCode
 * combine the superclass result with all five fields.
 */
package com.drarovex.rubato.client.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "brokers")
public class RubatoBrokerDBO extends RubatoDatabaseObject{

	@DatabaseField(canBeNull = false)
	String brokerName;
	@DatabaseField(canBeNull = false)
	String brokerAddress;
	@DatabaseField(canBeNull = false)
	String userName;
	@DatabaseField(canBeNull = false)
	String domain;
	@DatabaseField(canBeNull = false)
	Boolean isDirectConnect;

	/**
	 * ORMLite builds the row objects it reads through this constructor. The fields stay null until
	 * the library fills them.
	 */
	public RubatoBrokerDBO(){ super(); }
	/**
	 * Throws IllegalArgumentException if the name or address is null. userName and domain default
	 * to "" and isDirectConnect defaults to false.
	 */
	RubatoBrokerDBO(String brokerName, String brokerAddress)
	{
		if(brokerName == null || brokerAddress == null)
			throw new IllegalArgumentException();
		this.brokerName = brokerName;
		this.brokerAddress = brokerAddress;
		userName = "";
		domain = "";
		isDirectConnect = false;
	}
	/**
	 * Same checks and defaults as above, except isDirectConnect is taken from the caller as given.
	 */
	RubatoBrokerDBO(String brokerName, String brokerAddress, Boolean isDirectConnect)
	{
		if(brokerName == null || brokerAddress == null)
			throw new IllegalArgumentException();
		this.brokerName = brokerName;
		this.brokerAddress = brokerAddress;
		userName = "";
		domain = "";
		this.isDirectConnect = isDirectConnect;
	}

	public String getBrokerAddress() {
		return brokerAddress;
	}

	public String getBrokerName() {
		return brokerName;
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public Boolean getDirectConnect() {
		return isDirectConnect;
	}

	/**
	 * Each setter calls update() once for the field it changes, so changing three fields calls
	 * update() three times.
	 */
	public void setBrokerName(String brokerName) {
		this.brokerName = brokerName;
		update();
	}

	public void setUserName(String userName) {
		this.userName = userName;
		update();
	}

	public void setDomain(String domain) {
		this.domain = domain;
		update();
	}

	public void setDirectConnect(Boolean directConnect) {
		isDirectConnect = directConnect;
		update();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts from super.hashCode() and folds in the fields with prime 31, in the order
		// address, name, domain, userName, isDirectConnect. A null field adds 0. This uses the
		// same fields as equals, so equal objects get equal hashes.
		int result = super.hashCode();
		result = prime * result + ( (brokerAddress == null) ? 0 : brokerAddress.hashCode() );
		result = prime * result + ( (brokerName == null) ? 0 : brokerName.hashCode() );
		result = prime * result + ( (domain == null) ? 0 : domain.hashCode() );
		result = prime * result + ( (userName == null) ? 0 : userName.hashCode() );
		result = prime * result + ( (isDirectConnect != null) ? isDirectConnect.hashCode() : 0 );
		return result;
	}
	@Override
	public boolean equals(Object other)
	{
		if (this == other) return true;
		// The superclass check must pass first. The instanceof check after it guards the cast
		// below.
		if (!super.equals(other)) return false;
		if (!(other instanceof RubatoBrokerDBO)) return false;
		RubatoBrokerDBO otherBroker = (RubatoBrokerDBO) other;
		if (brokerAddress == null)
		{
			if (otherBroker.brokerAddress != null) return false;
		} else if (!brokerAddress.equals(otherBroker.brokerAddress)) return false;
		if (brokerName == null)
		{
			if (otherBroker.brokerName != null) return false;
		} else if (!brokerName.equals(otherBroker.brokerName)) return false;
		if (domain == null)
		{
			if (otherBroker.domain != null) return false;
		} else if (!domain.equals(otherBroker.domain)) return false;
		if (userName == null)
		{
			if (otherBroker.userName != null) return false;
		} else if (!userName.equals(otherBroker.userName)) return false;
		if (isDirectConnect == null)
		{
			if (otherBroker.isDirectConnect != null) return false;
		} else if (!isDirectConnect.equals(otherBroker.isDirectConnect)) return false;
		return true;
	}
	public String toString()
	{
		return "RubatoBrokerDBO [brokerAddress=" + brokerAddress + ", brokerName=" + brokerName + ", userName=" + userName + ", domain=" + domain + "], directConnect=" + isDirectConnect;
	}
	
}
