// Stand-in for the Baidu search SDK (not served by any registry here): the answer to a reverse
// geocode: the point asked about, its address and its parts, the business circle and the POIs
// nearby. The stand-in GeoCoder fills them from its list of named places (Places).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String province;
        public String city;

        public AddressComponent(String province, String city) {
            this.province = province;
            this.city = city;
        }
    }

    private final LatLng location;
    private final String address;
    private final AddressComponent addressDetail;
    private final String businessCircle;
    private final List<PoiInfo> poiList;

    public ReverseGeoCodeResult(ERRORNO error, LatLng location, String address,
                                AddressComponent addressDetail, String businessCircle, List<PoiInfo> poiList) {
        super(error);
        this.location = location;
        this.address = address;
        this.addressDetail = addressDetail;
        this.businessCircle = businessCircle;
        this.poiList = poiList;
    }

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public String getBusinessCircle() {
        return businessCircle;
    }

    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
