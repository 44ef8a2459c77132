/*
 * Holds one waste station row as a value that cannot change, except for id. The constructor turns
 * every null text column into an empty string, so callers can use the getters without null checks.
 */
package fi.dallatra.ape.order;

/**
 * One row of the waste_stations table: a receiving station for waste with its address, contact
 * and position. Text columns that are NULL become "".
 */
public class WasteStation {

    /**
     * Public and not final, unlike the other fields, so code can assign it directly; getId reads
     * this same field.
     */
    public int id;
    private final String name;
    private final String street;
    private final String postalCode;
    private final String city;
    private final String phone;
    private final String contactPerson;
    private final double latitude;
    private final double longitude;
    private final String businessId;

    public WasteStation(int id, String name, String street, String postalCode, String city, String phone,
                        String contactPerson, double latitude, double longitude, String businessId) {
        this.id = id;
        // Each text argument goes through orEmpty, so a null name makes getName return "".
        this.name = orEmpty(name);
        this.street = orEmpty(street);
        this.postalCode = orEmpty(postalCode);
        this.city = orEmpty(city);
        this.phone = orEmpty(phone);
        this.contactPerson = orEmpty(contactPerson);
        // The coordinates are stored as given, with no range check.
        this.latitude = latitude;
        this.longitude = longitude;
        this.businessId = orEmpty(businessId);
    }

    private static String orEmpty(String s) {
        // Only null is replaced; a blank or whitespace string passes through unchanged.
        return s != null ? s : "";
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getBusinessId() {
        return businessId;
    }
}
