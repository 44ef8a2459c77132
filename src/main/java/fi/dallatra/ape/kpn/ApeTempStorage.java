/*
 * Holds the details of one drop as plain public fields, with no behavior of its own.
 */
package fi.dallatra.ape.kpn;

import java.util.Date;

/*
 * Temporary container for drop data before it is persisted.
 */

public class ApeTempStorage {
	public int id;
	public String patsId;
	public int carId;
	public Date dropTime;
	public int laatuId;
	public int monttuId;
	public double massAmount;
	public String comment;
	public String customerId;
	public String customerName;
	public int worksiteId;
	public String worksiteName;
	public float latitude;
	public float longitude;
	public String street;
	public int streetNumber;
	public String city;
	public String laatuName;
	public String worksiteNumber;
	public String massType;

	/**
	 * Each argument is copied to the field of the same name; massAmount arrives as a float and is
	 * widened to double, so 0.1f is stored as 0.10000000149011612. worksiteNumber is not a
	 * parameter and stays null.
	 */
	public ApeTempStorage(int id, String patsId, int carId, Date dropTime, int laatuId, float massAmount,
			String comment, String customerId, int worksiteId, float latitude, float longitude, String street,
			int streetNumber, String city, String massType, String worksiteName, String customerName,
			String laatuName, int monttuId) {
		super();
		this.id = id;
		this.patsId = patsId;
		this.carId = carId;
		this.dropTime = dropTime;
		this.laatuId = laatuId;
		this.massAmount = massAmount;
		this.comment = comment;
		this.customerId = customerId;
		this.worksiteId = worksiteId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.street = street;
		this.streetNumber = streetNumber;
		this.city = city;
		this.massType = massType;
		this.worksiteName = worksiteName;
		this.customerName = customerName;
		this.laatuName = laatuName;
		this.monttuId = monttuId;
	}

	/**
	 * Leaves every numeric field at 0 and every reference field null for the caller to fill.
	 */
	public ApeTempStorage() {
		super();
	}



}
