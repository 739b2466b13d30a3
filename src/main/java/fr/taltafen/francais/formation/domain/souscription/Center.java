/*
 * Exam centre as received from the subscription portal, with contact data, a 0/1 online flag and a
 * gps text field. getLatLng turns gps into a map position; any value other than two numbers
 * separated by one comma gives null, and hasGPSCoordinates is built on that null.
 */
package fr.taltafen.francais.formation.domain.souscription;

import com.google.android.gms.maps.model.LatLng;

/**
 * Un centre d'examen du portail. gps vaut "lat,lng" ou est vide quand le centre n'est pas placé.
 */
public class Center {

    private String id;
    private String ref;
    private String centerID;
    private String name;
    private String adress;
    private String postalCode;
    private String city;
    private String country;
    private String gps;
    private String phone;
    private String email;
    private String website;
    /**
     * Only the value 1 counts as online in isOnline; 0, 2 or any other value is offline.
     */
    private int onlineSubscription;
    private String gamme;
    private String testList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getCenterID() {
        return centerID;
    }

    public void setCenterID(String centerID) {
        this.centerID = centerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdress() {
        return adress;
    }

    public void setAdress(String adress) {
        this.adress = adress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @return le code ISO du pays
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGps() {
        return gps;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public int getOnlineSubscription() {
        return onlineSubscription;
    }

    public void setOnlineSubscription(int onlineSubscription) {
        this.onlineSubscription = onlineSubscription;
    }

    public String getGamme() {
        return gamme;
    }

    public void setGamme(String gamme) {
        this.gamme = gamme;
    }

    public String getTestList() {
        return testList;
    }

    public void setTestList(String testList) {
        this.testList = testList;
    }

    /**
     * @return la position du centre, null quand gps est absent ou illisible
     */
    public LatLng getLatLng() {
        // A null gps gives null here; an empty string splits into a single part and gives null
        // below.
        if (gps == null) return null;
        // split drops trailing empty strings. So "45.7," gives one part and is rejected, and
        // "45.7,4.8,0" gives three parts and is rejected too.
        String[] latLng = gps.split(",");
        if (latLng.length != 2) return null;
        try {
            // Each part is trimmed, so "45.76, 4.83" gives LatLng(45.76, 4.83). LatLng clamps
            // latitude to -90..90 and wraps longitude, so out-of-range numbers are not rejected. A
            // non-numeric part throws NumberFormatException, which is caught below.
            return new LatLng(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean hasGPSCoordinates() {
        // gps is parsed again on each call; nothing is cached.
        return getLatLng() != null;
    }

    /**
     * Un centre en ligne prend les inscriptions sur le site de souscription.
     */
    public boolean isOnline() {
        return onlineSubscription == 1;
    }

    @Override
    public String toString() {
        // Meant for logs; null fields print as "null".
        return "Center id=" + id + " ref=" + ref + " " + name + " (" + city + ", " + country + ")";
    }
}
