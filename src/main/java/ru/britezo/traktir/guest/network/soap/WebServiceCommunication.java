/*
 * Wraps each remote SOAP operation in a blocking method that builds the request, sends it and
 * turns the reply into a Java value. Each method creates a SoapObject named after the operation in
 * NAMESPACE and adds its parameters. It wraps that object in a SOAP 1.1 envelope and posts it to
 * URL through HttpTransportSE, using the operation name as the action. Replies are cast to String,
 * Integer or Boolean, or handed to JSONParser. Failures are logged and produce a default such as
 * 0, false or an empty string.
 */
package ru.britezo.traktir.guest.network.soap;

import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.database.entity.DBEntity;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.database.helpers.RegistrationInfo;
import ru.britezo.traktir.guest.parse.JSONParser;

public class WebServiceCommunication {

    // codes for response on connectToOrder call
    public static final int CONNECT_TO_ORDER_RESPONSE_UNKNOWN_ERROR = 0;
    public static final int CONNECT_TO_ORDER_RESPONSE_OK = 1;
    public static final int CONNECT_TO_ORDER_RESPONSE_ORDER_CLOSED = 2;
    public static final int CONNECT_TO_ORDER_RESPONSE_OPENED_BY_OTHER_DEVICE = 4;
    public static final int CONNECT_TO_ORDER_RESPONSE_ORDER_NOT_PRESENT = 5;

    /**
     * These reply codes of sendOrder use the same numbers as the connectToOrder codes. 0 is also
     * what sendOrder returns when it cannot build or send the request.
     */
    public static final int SEND_ORDER_RESPONSE_UNKNOWN_ERROR = 0;
    public static final int SEND_ORDER_RESPONSE_OK = 1;
    public static final int SEND_ORDER_RESPONSE_ORDER_CLOSED = 2;
    public static final int SEND_ORDER_RESPONSE_OPENED_BY_OTHER_DEVICE = 4;
    public static final int SEND_ORDER_RESPONSE_ORDER_NOT_PRESENT = 5;

    // codes for response on askBill call
    public static final int ASK_BILL_RESPONSE_UNKNOWN_ERROR = 0;
    public static final int ASK_BILL_RESPONSE_OK = 1;
    public static final int ASK_BILL_RESPONSE_ORDER_CLOSED = 2;
    /**
     * Only the askBill codes use the value 3.
     */
    public static final int ASK_BILL_RESPONSE_ORDER_NOT_FOUND = 3;

    /**
     * These are starting values that init replaces as soon as the constructor runs.
     */
    private String URL = "http://service.example/guest/devicesoap";
    private String NAMESPACE = "http://service.example/guest/devicesoap";

    public WebServiceCommunication() {
        init();
    }

    private void init() {
        // The URL is read from AppManager on every init, so methods that call init pick up a
        // changed address before they send.
        URL = AppManager.getSOAPurl();
        // The messages keep the namespace they had over http.
        NAMESPACE = AppManager.getSOAPurl().replace("https://", "http://");
    }

    /**
     * Registers the device and its push token. The reply is a JSON string whose host and port
     * fields fill the returned RegistrationInfo.
     */
    public RegistrationInfo registerDevice(String deviceId, String OSversion, String deviceName, String pushToken) {
        init();
        SoapObject rpc = new SoapObject(NAMESPACE, "device_registration");

        rpc.addProperty("device_hash", deviceId);
        rpc.addProperty("device_token", pushToken);
        rpc.addProperty("os_type", "android");
        rpc.addProperty("device_name", deviceName);
        rpc.addProperty("os_version", OSversion);

        // Builds a SOAP 1.1 envelope with the dotNet flag. Every method below repeats this same
        // envelope setup.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        // A new transport is created for each call, so nothing is shared between requests.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        RegistrationInfo regInfo = new RegistrationInfo();

        try {
            // The operation name is also the SOAP action. The call blocks until the reply arrives
            // or fails, so callers must run it off the Android main thread.
            androidHttpTransport.call("device_registration", envelope);
            String responseRegistration = (String)envelope.getResponse();
            JSONObject object = new JSONObject(responseRegistration);
            regInfo.WSAdress = object.getString("host");
            regInfo.WSPort = object.getInt("port");
            // This flag is set only after both host and port parse. A failed call, a non-string
            // reply or malformed JSON leaves regSuccessful untouched for the caller to check.
            regInfo.regSuccessful = true;
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return regInfo;
    }

    /**
     * It is synchronized, so two getBrand calls on one instance never overlap; the other methods
     * are not synchronized. dateLastUpdate goes out as the time parameter.
     */
    public synchronized Map<String, List<DBEntity>> getBrand(String login, String password,
                                                                String deviceId, long key, int deviceType, long dateLastUpdate) {
        init();
        SoapObject rpc = new SoapObject(NAMESPACE, "get_brand2");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_hash", deviceId);
        rpc.addProperty("key", key);
        rpc.addProperty("device_type", deviceType);
        rpc.addProperty("time", dateLastUpdate);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        // Stays null if the call throws or the reply is not a String. That null is still passed to
        // parseBrand.
        String responseBrand = null;
        try {
            androidHttpTransport.call("get_brand2", envelope);
            responseBrand = (String)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        JSONParser parser = new JSONParser();
        return parser.parseBrand(responseBrand);
    }

    /**
     * Does not call init. It uses URL and NAMESPACE as last set by the constructor, or by an
     * earlier registerDevice or getBrand on this instance, as do the methods below.
     */
    public List<DBEntity> getNews(String login, String password, int deviceType, int countNews, long newsFromDate) {
        SoapObject rpc = new SoapObject(NAMESPACE, "get_news");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_type", deviceType);
        rpc.addProperty("count", countNews);
        rpc.addProperty("time", newsFromDate);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        // As in getBrand, a failed call leaves null here and parseNews still receives it.
        String responseNews = null;
        try {
            androidHttpTransport.call("get_news", envelope);
            responseNews = (String)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile",e.toString());
        }

        JSONParser parser = new JSONParser();
        return parser.parseNews(responseNews);
    }

    /**
     * Returns one of the SEND_ORDER_RESPONSE codes as the service sends it.
     */
    public int sendOrder(String login, String password, String deviceId, Order order) {
        SoapObject rpc = new SoapObject(NAMESPACE, "add_order_positions");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);

        try {
            JSONParser parser = new JSONParser();
            // If the order cannot be serialized, the method returns
            // SEND_ORDER_RESPONSE_UNKNOWN_ERROR before any network call.
            rpc.addProperty("order_json", parser.orderToJSON(order));
        } catch (JSONException e) {
            e.printStackTrace();
            return SEND_ORDER_RESPONSE_UNKNOWN_ERROR;
        }

        // Parameters go out in the order they are added, so device_hash follows order_json.
        rpc.addProperty("device_hash", deviceId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        // Starts at the unknown-error code, so a call that throws returns 0.
        Integer responseOrderSend = SEND_ORDER_RESPONSE_UNKNOWN_ERROR;
        try {
            androidHttpTransport.call("add_order_positions", envelope);
            responseOrderSend = (Integer)envelope.getResponse();
        } catch (SoapFault soapFault) {
            Log.e("Traktir_Mobile","soap fault:"+soapFault.toString());
        }
        catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseOrderSend;
    }

    /**
     * json is sent unchanged as review_json. The result is the service's Boolean, or false when
     * the call throws.
     */
    public boolean sendReviews(String login, String password, String deviceId, String json) {
        SoapObject rpc = new SoapObject(NAMESPACE, "set_review");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_hash", deviceId);
        rpc.addProperty("review_json", json);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        Boolean responseSendReviews = false;
        try {
            androidHttpTransport.call("set_review", envelope);
            responseSendReviews = (Boolean)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseSendReviews;
    }

    /**
     * restaurantId goes out as restaurant_key. The reply is compared against the ASK_BILL_RESPONSE
     * codes and is 0 when the call throws.
     */
    public int askBill(String login, String password, long restaurantId, String device_hash, long order_id) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "ask_bill");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("restaurant_key", restaurantId);
        rpc.addProperty("device_hash", device_hash);
        rpc.addProperty("order_id", order_id);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        Integer responseAskBill = ASK_BILL_RESPONSE_UNKNOWN_ERROR;
        try {
            androidHttpTransport.call("ask_bill", envelope);
            responseAskBill = (Integer)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseAskBill;
    }

    /**
     * order must not be null. getSyncId runs before the try, so a null order throws to the caller
     * instead of producing false.
     */
    public boolean sendRequest(String login, String password, String device_hash, long restaurantId, int requestCode, Order order) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "send_request");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_hash", device_hash);
        rpc.addProperty("order_id", order.getSyncId());
        // requestCode is passed through unchanged as request_code.
        rpc.addProperty("request_code", requestCode);
        rpc.addProperty("restaurant_key", restaurantId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        Boolean responseSendRequest = false;
        try {
            androidHttpTransport.call("send_request", envelope);
            responseSendRequest = (Boolean)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseSendRequest;
    }

    /**
     * Sends the order's sync id and the restaurant key. It returns true only when the service
     * replies true, and the order must not be null, as in sendRequest.
     */
    public boolean callWaiter(String login, String password, String device_hash, Order order, long restaurantId) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "call_waiter");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_hash", device_hash);
        rpc.addProperty("order_id", order.getSyncId());
        rpc.addProperty("restaurant_key", restaurantId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        Boolean responseCallWaiter = false;
        try {
            androidHttpTransport.call("call_waiter", envelope);
            responseCallWaiter = (Boolean)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseCallWaiter;
    }

    /**
     * json goes out as favorites_json. The method returns false when the call throws.
     */
    public boolean sendFavorite(String login, String password, String device_hash, String json) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "set_favorite");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_hash", device_hash);
        rpc.addProperty("favorites_json", json);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        Boolean responseSendFavorite = false;
        try {
            androidHttpTransport.call("set_favorite", envelope);
            responseSendFavorite = (Boolean)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseSendFavorite;
    }

    /**
     * The order is identified only by its sync id, so order must not be null. The reply is one of
     * the CONNECT_TO_ORDER_RESPONSE codes, or 0 when the call throws.
     */
    public int connectToOrder(String login, String password, String device_hash, Order order, long restaurantId) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "order_connection");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_hash", device_hash);
        rpc.addProperty("restaurant_key", restaurantId);
        rpc.addProperty("order_id", order.getSyncId());

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        Integer responseOrderConnection = CONNECT_TO_ORDER_RESPONSE_UNKNOWN_ERROR;
        try {
            androidHttpTransport.call("order_connection", envelope);
            responseOrderConnection = (Integer)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseOrderConnection;
    }

    /**
     * client_data is a ready JSON string sent as client_json. Unlike most calls here, no
     * device_hash is sent.
     */
    public boolean saveClient(String login, String password, String client_data) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "save_client");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("client_json", client_data);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        boolean res = false;

        // a non-empty response means the client was saved
        try {
            androidHttpTransport.call("save_client", envelope);
            if (!TextUtils.isEmpty((String) envelope.getResponse()))
                res = true;
            else
                res = false;
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return res;
    }

    /**
     * propertyName goes out as the property parameter. The reply is an int code, 0 on failure.
     */
    public int deleteClientProperty(String login, String password, String device_hash, String propertyName) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "delete_client_property");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_hash", device_hash);
        rpc.addProperty("property", propertyName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        int res = 0;

        try {
            androidHttpTransport.call("delete_client_property", envelope);
            // Casting the Object reply to int unboxes it through Integer. A non-Integer or null
            // reply therefore throws inside the try and leaves res at 0.
            res = (int)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return res;
    }

    /**
     * Returns the raw reply string for the caller to parse.
     */
    public String getClient(String login, String password, String deviceHash) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "get_client");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("device_hash", deviceHash);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        // Stays an empty string only when the call throws. A null reply is returned as null.
        String responseGetClient = "";
        try {
            androidHttpTransport.call("get_client", envelope);
            responseGetClient = (String)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseGetClient;
    }

    /**
     * email and clientPassword are sent as email and client_password, next to the login and
     * password that every call carries. The raw reply string is returned.
     */
    public String linkToClient(String login, String password, String email, String clientPassword, String deviceHash) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "link_to_client");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("email", email);
        rpc.addProperty("client_password", clientPassword);
        rpc.addProperty("device_hash", deviceHash);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        String responseLinkToClient = "";
        try {
            androidHttpTransport.call("link_to_client", envelope);
            responseLinkToClient = (String)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseLinkToClient;
    }

    /**
     * The lookup sends only the order id, with no device hash.
     */
    public String getFoClient(String login, String password, long orderId) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "get_fo_client");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("order_id", orderId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        String responseGetFoClient = "";
        try {
            androidHttpTransport.call("get_fo_client", envelope);
            responseGetFoClient = (String)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return responseGetFoClient;
    }

    /**
     * isSave goes out as the boolean save parameter. The int reply is unboxed as in
     * deleteClientProperty, so a failure gives 0.
     */
    public int saveTempPerson(String login, String password, long orderId, String device_hash, boolean isSave) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "save_temp_person");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("order_id", orderId);
        rpc.addProperty("device_hash", device_hash);
        rpc.addProperty("save", isSave);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        int res = 0;

        try {
            androidHttpTransport.call("save_temp_person", envelope);
            res = (int)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return res;
    }

    /**
     * Sends the order id, device hash and new_client_id. The int reply is unboxed as in
     * deleteClientProperty, 0 on failure.
     */
    public int changeClientData(String login, String password, long orderId, String device_hash, long new_client_id) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "change_client_data");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);
        rpc.addProperty("order_id", orderId);
        rpc.addProperty("device_hash", device_hash);
        rpc.addProperty("new_client_id", new_client_id);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        int res = 0;

        try {
            androidHttpTransport.call("change_client_data", envelope);
            res = (int)envelope.getResponse();
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return res;
    }

    /**
     * Sends the order and the active client as two JSON strings. It returns the service's Integer,
     * or 0 when serialization or the call fails.
     */
    public int addDelivery(String login, String password, Order order, Client activeClient, long time) {
        final SoapObject rpc = new SoapObject(NAMESPACE, "add_delivery");

        rpc.addProperty("login", login);
        rpc.addProperty("password", password);

        try {
            // The string from orderToJSON is parsed back into a JSONObject so that an extra time
            // field can be added before it is sent as text again.
            JSONObject orderJson = new JSONObject(new JSONParser().orderToJSON(order));
            // delivery time is sent in seconds
            orderJson.put("time", time / 1000L);
            rpc.addProperty("order_json", orderJson.toString());
            rpc.addProperty("client_json", new JSONParser().clientToDeliveryJson(activeClient));
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns 0 without any network call, the same value as a failed call.
            return 0;
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;
        //set output SOAP object
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        Integer posted = 0;
        try {
            androidHttpTransport.call("add_delivery", envelope);
            posted = (Integer)envelope.getResponse();
        } catch (SoapFault soapFault) {
            Log.e("Traktir_Mobile", "soap fault:" + soapFault.toString());
        } catch (Exception e) {
            Log.e("Traktir_Mobile", e.toString());
        }

        return posted;
    }
}
