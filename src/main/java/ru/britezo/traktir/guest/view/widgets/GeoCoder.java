/*
 * Builds Google Maps web service URLs for place autocomplete on text and for reverse geocoding on
 * coordinates. Each find call stores its listener and query in one shared GeoCoderAddress, then
 * starts a PlacesTask that downloads the JSON off the main thread. Its onPostExecute starts a
 * ParserTask, which parses the response with GeoParser and calls the listener from its own
 * background thread. There is one address object and one listener field per listener type, so a
 * call made before an earlier one finishes overwrites that state. On a download or JSON error the
 * exception is only logged and the listener is not called.
 */
package ru.britezo.traktir.guest.view.widgets;

import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GeoCoder {

    private GeoCoderAddress geoCoderAddress;
    private ParserTask parserTask;
    private OnFindItemListener findItemListener;
    private OnFindAddressListener findAddressListener;

    private String[] exeptions = { "subway_station", "transit_station", "train_station",
            "establishment", "airport", "park", "post_box", "post_box", "natural_feature",
            "neighborhood", "postal_town", "bus_station"};

    /**
     * Passed to GeoParser.getDescriptions when a full-address search is parsed.
     */
    private String[] rules = {"route", "geocode"};

    /**
     * The key is stored with its "key=" prefix, ready to append to the query.
     */
    public GeoCoder(String key) {
        geoCoderAddress = new GeoCoderAddress(key);
    }

    /**
     * Country and city are added to the front of the autocomplete input and play no part in
     * coordinate lookups.
     */
    public void setCountry(String country) {
        geoCoderAddress.setCountry(country);
    }

    public void setCity(String city) {
        geoCoderAddress.setCity(city);
    }

    /**
     * Autocomplete search whose listener receives the strings produced by GeoParser.parseGeoCode.
     */
    public void findAddress(String address, OnFindItemListener listener) {
        this.findItemListener = listener;
        geoCoderAddress.setAddress(address);
        new PlacesTask(true).execute();
    }

    /**
     * Reverse geocoding whose listener receives the Address list produced by
     * GeoParser.parseLatLng.
     */
    public void findAddress(double lat, double lng, OnFindAddressListener listener) {
        this.findAddressListener = listener;
        geoCoderAddress.setCoordinates(lat, lng);
        new PlacesTask(false).execute();
    }

    /**
     * Autocomplete search whose descriptions are wrapped as Address objects for the listener.
     */
    public void findFullAddress(String address, OnFindAddressListener listener) {
        this.findAddressListener = listener;
        geoCoderAddress.setAddress(address);
        new PlacesTask(true, true).execute();
    }

    public interface OnFindItemListener {
        public void onFindItem(List<String> list);
    }

    public interface OnFindAddressListener {
        public void onFindAddress(List<Address> list);
    }

    private class PlacesTask extends AsyncTask<Void, Void, String> {

        /**
         * isGeoCoding chooses the autocomplete URL over the coordinate URL, and getFullAddress
         * chooses which autocomplete parser runs.
         */
        private boolean isGeoCoding;
        private boolean getFullAddress;

        public PlacesTask(boolean isGeoCoding) {
            this.isGeoCoding = isGeoCoding;
            this.getFullAddress = false;
        }

        public PlacesTask(boolean isGeoCoding, boolean getFullAddress) {
            this.isGeoCoding = isGeoCoding;
            this.getFullAddress = getFullAddress;
        }

        @Override
        protected String doInBackground(Void... place) {
            // For storing data from web service
            String data = "";
            try {
                String url = "";
                if (isGeoCoding) {
                    // The URL is built only when the task runs, so it reflects the search string
                    // at that moment.
                    url = geoCoderAddress.toGeocodeString();
                } else {
                    url = geoCoderAddress.toLatLngString();
                }
                // data stays empty when a failure happens before the download finishes.
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        private String downloadUrl(String strUrl) throws IOException {
            String data = "";
            InputStream iStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrl);

                // Creating an http connection to communicate with url
                urlConnection = (HttpURLConnection) url.openConnection();
                // Asks the service for Russian-language results.
                urlConnection.setRequestProperty("Accept-Language", "ru-RU");

                // Connecting to url
                urlConnection.connect();

                // Reading data from url
                iStream = urlConnection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

                StringBuffer sb = new StringBuffer();

                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                data = sb.toString();
                if (this.isGeoCoding && this.getFullAddress) {
                    JSONObject jObject = new JSONObject(data);
                    GeoParser.getDescriptions(jObject, rules);
                }
                br.close();
            } catch (Exception e) {
                Log.d("Exception while downloading url", e.toString());
            } finally {
                // The stream is closed and the connection dropped even after a failure, and close
                // may throw the declared IOException.
                if (iStream != null) {
                    iStream.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Returning the data from web service
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The parser task takes the same flags so it picks the matching parse path.
            parserTask = new ParserTask(isGeoCoding, getFullAddress);
            parserTask.execute(result);
        }
    }

    /**
     * A class to parse the result data from web service *
     */
    private class ParserTask extends AsyncTask<String, Integer, Object> {

        private JSONObject jObject;
        private boolean isGeoCoding;
        private boolean getFullAddress;

        public ParserTask(boolean isGeoCoding) {
            this.isGeoCoding = isGeoCoding;
            this.getFullAddress = false;
        }

        public ParserTask(boolean isGeoCoding, boolean getFullAddress) {
            this.isGeoCoding = isGeoCoding;
            this.getFullAddress = getFullAddress;
        }

        @Override
        protected Object doInBackground(String... jsonData) {
            try {
                // An empty result from a failed download throws here and is caught below, so no
                // listener is called.
                jObject = new JSONObject(jsonData[0]);
                if (isGeoCoding) {
                    if (!getFullAddress) {
                        // Listeners run on the parser task's background thread, so any UI work
                        // they do must be posted to the main thread.
                        findItemListener.onFindItem(GeoParser.parseGeoCode(jObject));
                    } else {
                        // Each full address description becomes the first address line of an Address.
                        List<Address> addresses = new ArrayList<>();
                        for (String description : GeoParser.getDescriptions(jObject, rules)) {
                            Address address = new Address(Locale.getDefault());
                            address.setAddressLine(0, description);
                            addresses.add(address);
                        }
                        findAddressListener.onFindAddress(addresses);
                    }
                } else {
                    findAddressListener.onFindAddress(GeoParser.parseLatLng(jObject));
                }
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
        }
    }

    private class GeoCoderAddress {
        public String[] exception = { "bus_station", "transit_station", "establishment", "subway_station", "train_station"};

        private String mainUrl = "https://maps.googleapis.com/maps/api/";
        private String searchString;
        private String country;
        private String city;
        private String key;

        public GeoCoderAddress(String key) {
            // Prefixing here lets both URL builders append the key as is.
            this.key = "key=" + key;
        }

        public void setCoordinates(double lat, double lng) {
            // For example, 55.75 and 37.62 become "55.75, 37.62", which encodes to
            // "55.75%2C+37.62" in the URL.
            searchString = lat + ", " + lng;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setAddress(String address) {
            searchString = address;
        }

        /**
         * Returns an empty string if the encoding is unsupported, though every Java platform
         * supports UTF-8.
         */
        private String encode(String str){
            String encoded = "";
            try {
                encoded = URLEncoder.encode(str, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return encoded;
        }

        /**
         * For example, country "Russia", city "Moscow" and address "Tverskaya" give
         * input=Russia+Moscow+Tverskaya&types=geocode&sensor=false&key=… under
         * place/autocomplete/json.
         */
        public String toGeocodeString() {
            String output = "json";
            String searchStr = "";
            String types = "types=geocode";
            String sensor = "sensor=false";
            if (country != null) {
                searchStr += country + " ";
            }
            if (city != null) {
                searchStr += city + " ";
            }
            searchStr += searchString;
            searchStr = "input=" + encode(searchStr);
            String parameters = searchStr + "&" + types + "&" + sensor + "&" + key;

            // Building the url to the web service
            return mainUrl + "place/autocomplete/" + output + "?" + parameters;
        }

        /**
         * The geocode URL keeps only rooftop-precision street addresses and asks for a Russian
         * region and language.
         */
        public String toLatLngString() {
            String output = "json";
            String searchStr = "";
            String types = "location_type=ROOFTOP&result_type=street_address";
            String sensor = "sensor=true";
            String region = "region=ru";
            String lang = "hl=ru";
            searchStr += searchString;
            searchStr = "latlng=" + encode(searchStr);
            String parameters = searchStr + "&" + types + "&" + sensor + "&" + lang + "&" + region + "&" + key;

            // Building the url to the web service
            return mainUrl + "geocode/" + output + "?" + parameters;
        }
    }
}
