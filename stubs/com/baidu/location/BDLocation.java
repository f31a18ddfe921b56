// Stand-in for the Baidu Location SDK (com.baidu.location), not the real one: one location reading.
package com.baidu.location;

public class BDLocation {
    private final String country;
    private final String countryCode;
    private final String city;
    private final String addrStr;

    BDLocation(String country, String countryCode, String city, String addrStr) {
        this.country = country;
        this.countryCode = countryCode;
        this.city = city;
        this.addrStr = addrStr;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
