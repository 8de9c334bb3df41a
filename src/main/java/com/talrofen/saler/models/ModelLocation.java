/*
 * Turns a geocoding reply (status, results, address_components, geometry) into a position and
 * named address parts. The constructor maps the JSONObject with Gson onto the nested Response,
 * Result, AddressComponent and Geometry classes. When status is OK, it reads only the first
 * result: its location gives lat and lng, and its components fill country, region, district, city,
 * street and number by their type tags. getGeoTags and getGeoTagsSep expose the city-to-country
 * parts as one comma-joined string or as an array, and getAddress joins street and number.
 */
package com.talrofen.saler.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ModelLocation
{
    // Fields for Geocoding and Reverse Geocoding
    private Response response;
    /**
     * Set to empty strings only when the constructor receives a non-null object; with null they
     * stay null, and getGeoTags calls equals on each of them.
     */
    private String region, district, city, country;
    private double lat, lng;
    /**
     * Type tags compared with each address component's types list; STATUS_OK is compared with the
     * reply's status.
     */
    public final String AAL1 = "administrative_area_level_1", AAL2 = "administrative_area_level_2", SUB1 = "sublocality_level_1", SUB2= "sublocality_level_2", COUNTRY = "country", LOCALITY = "locality", STATUS_OK = "OK";
    // Fields only for Reverse Geocoding
    private String street, number;
    public final String STREET_NUMBER = "street_number", ROUTE = "route";

    /**
     * Separator used by getGeoTags; no space follows it.
     */
    public final String COM = ",";

    /**
     * Gson fills these inner classes by matching JSON keys to field names, so a renamed field is
     * left null.
     */
    public class Response
    {
        private List<Result> results;
        private String status;
        public List<Result> results()
        {
            return results;
        }
        public void results(List<Result> results)
        {
            this.results = results;
        }
        public String status()
        {
            return status;
        }
        public void status(String status)
        {
            this.status = status;
        }
    }
    /**
     * The constructor reads only geometry and address_components, and only from the first Result.
     */
    public class Result
    {
        private List<String> types;
        private String formatted_address;
        private List<AddressComponent> address_components;
        private Geometry geometry;
        public List<String> types()
        {
            return types;
        }
        public void types(List<String> types)
        {
            this.types = types;
        }
        public String formatted_address()
        {
            return formatted_address;
        }
        public void formatted_address(String formatted_address)
        {
            this.formatted_address = formatted_address;
        }
        public List<AddressComponent> address_components()
        {
            return address_components;
        }
        public void address_components(List<AddressComponent> address_components)
        {
            this.address_components = address_components;
        }
        public Geometry geometry()
        {
            return geometry;
        }
        public void geometry(Geometry geometry)
        {
            this.geometry = geometry;
        }
    }
    /**
     * One part of an address; the constructor copies long_name, and a component may carry several
     * type tags, each tried in turn.
     */
    public class AddressComponent
    {
        private List<String> types;
        private String short_name, long_name;
        public List<String> types()
        {
            return types;
        }
        public void types(List<String> types)
        {
            this.types = types;
        }
        public String short_name()
        {
            return short_name;
        }
        public void short_name(String short_name)
        {
            this.short_name = short_name;
        }
        public String long_name()
        {
            return long_name;
        }
        public void long_name(String long_name)
        {
            this.long_name = long_name;
        }
    }
    /**
     * The constructor reads only location; bounds and viewport stay reachable through response().
     */
    public class Geometry
    {
        private Bounds bounds;
        private Viewport viewport;
        private Location location;
        private String location_type;
        public Bounds bounds()
        {
            return bounds;
        }
        public void bounds(Bounds bounds)
        {
            this.bounds = bounds;
        }
        public Viewport viewport()
        {
            return viewport;
        }
        public void viewport(Viewport viewport)
        {
            this.viewport = viewport;
        }
        public Location location()
        {
            return location;
        }
        public void location(Location location)
        {
            this.location = location;
        }
        public String location_type()
        {
            return location_type;
        }
        public void location_type(String location_type)
        {
            this.location_type = location_type;
        }
    }
    /**
     * Bounds and Viewport both describe a box by its southwest and northeast corners.
     */
    public class Bounds
    {
        private Southwest southwest;
        private Northeast northeast;
        public Southwest southwest()
        {
            return southwest;
        }
        public void southwest(Southwest southwest)
        {
            this.southwest = southwest;
        }
        public Northeast northeast()
        {
            return northeast;
        }
        public void northeast(Northeast northeast)
        {
            this.northeast = northeast;
        }
    }
    public class Viewport
    {
        private Southwest southwest;
        private Northeast northeast;
        public Southwest southwest()
        {
            return southwest;
        }
        public void southwest(Southwest southwest)
        {
            this.southwest = southwest;
        }
        public Northeast northeast()
        {
            return northeast;
        }
        public void northeast(Northeast northeast)
        {
            this.northeast = northeast;
        }
    }
    public class Southwest
    {
        private double lat, lng;
        public double lng()
        {
            return lng;
        }
        public void lng(double lng)
        {
            this.lng = lng;
        }
        public double lat()
        {
            return lat;
        }
        public void lat(double lat)
        {
            this.lat = lat;
        }
    }
    public class Northeast
    {
        private double lat, lng;
        public double lng()
        {
            return lng;
        }
        public void lng(double lng)
        {
            this.lng = lng;
        }
        public double lat()
        {
            return lat;
        }
        public void lat(double lat)
        {
            this.lat = lat;
        }
    }
    /**
     * Its lat and lng become the model's own lat and lng.
     */
    public class Location
    {
        private double lat, lng;
        public double lng()
        {
            return lng;
        }
        public void lng(double lng)
        {
            this.lng = lng;
        }
        public double lat()
        {
            return lat;
        }
        public void lat(double lat)
        {
            this.lat = lat;
        }
    }

    /**
     * A null JSONObject leaves every field at its Java default: strings null, lat and lng 0.
     */
    public ModelLocation(JSONObject jsonObject)
    {
        if(jsonObject != null)
        {
            try
            {
                // Default values
                this.country = "";
                this.region = "";
                this.district = "";
                this.city = "";
                Gson gson = (new GsonBuilder()).create();
                // The org.json object goes through its string form because Gson is fed text here.
                response = gson.fromJson(jsonObject.toString(), Response.class);
                // Any status other than OK leaves lat and lng at 0 and the four parts as empty
                // strings; a missing status ends in a NullPointerException, caught below, with the
                // same result.
                if(response.status.equals(STATUS_OK))
                {
                    lat = response.results.get(0).geometry.location.lat;
                    lng = response.results.get(0).geometry.location.lng;
                    // Components are read in reply order, which decides the sublocality fallbacks
                    // and which name wins when a tag repeats (the last one).
                    for (AddressComponent modelAddressComponent : response.results.get(0).address_components)
                    {
                        for (String type : modelAddressComponent.types)
                        {
                            // Each tag of a component is checked on its own, so one component can
                            // fill more than one field.
                            if (type.equals(COUNTRY))
                            {
                                country = modelAddressComponent.long_name;
                            }
                            else if (type.equals(AAL1))
                            {
                                region = modelAddressComponent.long_name;
                            }
                            else if (type.equals(AAL2))
                            {
                                district = modelAddressComponent.long_name;
                            }
                            else if (region.equals("") && district.equals("") && type.equals(SUB1))
                            {
                                region = modelAddressComponent.long_name;
                            }
                            else if (district.equals("") && type.equals(SUB2))
                            {
                                district = modelAddressComponent.long_name;
                            }
                            else if (type.equals(LOCALITY))
                            {
                                city = modelAddressComponent.long_name;
                            }
                            else if (type.equals(ROUTE))
                            {
                                street = modelAddressComponent.long_name;
                            }
                            else if (type.equals(STREET_NUMBER))
                            {
                                number = modelAddressComponent.long_name;
                            }
                        }
                    }
                }
            }
            catch (JsonSyntaxException ex)
            {
                // The error is only logged; fields keep whatever was set before the failure, such
                // as the empty-string defaults.
                ex.printStackTrace();
            }
            catch (NullPointerException ex)
            {
                // A null along the expected path, such as missing geometry, status or a
                // component's types list, lands here with the same partial state.
                ex.printStackTrace();
            }
        }
    }

    public Response response()
    {
        return response;
    }
    public void response(Response response)
    {
        this.response = response;
    }
    public String city()
    {
        return city;
    }
    public void city(String city)
    {
        this.city = city;
    }
    public String district()
    {
        return district;
    }
    public void district(String district)
    {
        this.district = district;
    }
    public String region()
    {
        return region;
    }
    public void region(String region)
    {
        this.region = region;
    }
    public String country()
    {
        return country;
    }
    public void country(String country)
    {
        this.country = country;
    }
    public String street()
    {
        return street;
    }
    public void street(String street)
    {
        this.street = street;
    }
    public String number()
    {
        return number;
    }
    public void number(String number)
    {
        this.number = number;
    }

    public double lat()
    {
        return lat;
    }
    public void lat(double lat)
    {
        this.lat = lat;
    }
    public double lng()
    {
        return lng;
    }
    public void lng(double lng)
    {
        this.lng = lng;
    }
    /**
     * Joins the non-empty parts from city to country with commas; e.g. city "X", district "",
     * region "R", country "C" gives "X,R,C". With an empty country the result ends in a comma, as
     * in "X,R,".
     */
    public String getGeoTags()
    {
        StringBuilder builder = new StringBuilder();
        if(!city.equals(""))
        {
            builder.append(city);
            builder.append(COM);
        }
        if(!district.equals(""))
        {
            builder.append(district);
            builder.append(COM);
        }
        if(!region.equals(""))
        {
            builder.append(region);
            builder.append(COM);
        }
        if(!country.equals(""))
        {
            builder.append(country);
        }
        return builder.toString();
    }
    /**
     * Same four parts in the same order with empty ones kept, so index 0 is always city and index
     * 3 country.
     */
    public String[] getGeoTagsSep()
    {
        return new String[] { city,
                              district,
                              region,
                              country };
    }

    /**
     * Needs both route and street_number to have been found; e.g. street "Main" with no number
     * gives "".
     */
    public String getAddress()
    {
        if(street != null && number != null)
            return new StringBuilder(street).append(", ").append(number).toString();
        else
            return "";
    }
}
