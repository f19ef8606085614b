/*
 * Holds process-wide state for the app. onCreate stores the application context, configures the
 * shared image loader, opens one SharedPreferences file, reads the Android ID and starts
 * push-token registration when needed. Most static getters and setters read or write that
 * preferences file, so none of them may run before onCreate has assigned appPreferences. Server
 * endpoints are built from stored parts: getWSURI joins address, port and device ID, and the SOAP
 * URL gets its scheme and path from appendToSOAPurl. The delivery flag is kept in memory rather
 * than in preferences, and each change is broadcast through EventBus.
 */
package ru.britezo.traktir.guest;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Random;

import ru.britezo.traktir.guest.database.helpers.RegistrationInfo;
import ru.britezo.traktir.guest.events.DeliveryChangeEvent;
import ru.britezo.traktir.guest.network.gcm.RegistrationIntentService;

/**
 * Приложение - синглтон, общий для всей apk
 */
public class AppManager extends Application {

    public static final String LOG_TAG = "Traktir_Mobile";
    public static final long POOLING_CHECK_WS_CONNECTION = 30;
    public static final long POOLING_SERVER_DEVICE_REGISTRATION = 5;
    public static final long POOLING_SERVER_GSM_REGISTRATION = 5;

    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_TABLET = 2;

    public static final String BROADCAST_ACTION_UPDATE_REVIEWS = "caramel.ru.britezo.traktir.guest.update_review";
    public static final String BROADCAST_ACTION_UPDATE_FAVORITES = "caramel.ru.britezo.traktir.guest.update_favorites";
    public static final String DEMO_BRAND_NAME = "partnersb14";

    /**
     * Set once in onCreate. Every helper that reaches resources, system services or Toast depends
     * on it, so those helpers cannot work before the Application has been created.
     */
    private  static Context context;

    public static String PREFERENCES_NAME = "app_preferences";

    private static final String PREF_RESTAURANT_ID = "restaurant_id";

    private static final String PREF_DEVICE_REGISTERED = "device_registered";


    private static final String PREF_DATE_LAST_UPDATE = "date_last_update";
    private static final String PREF_FIRST_RUN_APPLICATION = "is_first_run_application";
    private static final String PREF_FIRST_TIME_RUN_RESTAURANT = "first_time_run_restaurant";


    private static final String PREF_CURRENCY = "currency";


    private static final String WS_ADDRESS = "ws_adress";
    private static final String WS_PORT = "ws_port";
    private static final String SOAP_URL = "soap_url";
    private static final String PREF_BRAND_NAME = "brand_name";
    private static final String PREF_BRAND_PASSWORD = "brand_password";
    private static final String PREF_PUSH_TOKEN = "push_token_pref";
    private static final String PREF_PUSH_TOKEN_REGISTERED = "push_token_registered";
    private static final String PREF_CLIENT_PROCESSED = "client_processed";

    private static final String LOCAL_SERVER_CHECK = "local_sever_check";

    /**
     * Kept only in memory, so each new process starts with delivery off until setDelivery is
     * called.
     */
    private static boolean isDelivery = false;

    /**
     * Filled in onCreate from Settings.Secure.ANDROID_ID, or set to the literal text "null" if
     * that lookup throws. It is used by getWSURI and getUID.
     */
    private static String deviceId;

    private static SharedPreferences appPreferences;
    /**
     * Marks that no restaurant is chosen. onCreate writes it on every launch, and
     * isRestaurantIdEmpty compares against it.
     */
    public static long RESTAURANT_EMPTY_ID = 0;


    private static boolean isDeviceSleep = false;
    public static String getBrandName(){
        // Falls back to "sample_brand" when nothing is stored, which isDemo does not treat as the
        // demo brand.
        return appPreferences.getString(PREF_BRAND_NAME, "sample_brand");
    }

    public static void setBrandName(String brandName){
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putString(PREF_BRAND_NAME, brandName);
        // apply updates the in-memory preference map at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        editor.apply();
    }

    public static String getBrandPassword(){
        return appPreferences.getString(PREF_BRAND_PASSWORD, "BRAND_PASSWORD");
    }

    public static void setBrandPass(String brandPass){
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putString(PREF_BRAND_PASSWORD, brandPass);
        editor.apply();
    }

    public static void setDelivery(boolean flag) {
        isDelivery = flag;
        // postSticky keeps the last event, so subscribers that register after the change still
        // receive the current delivery state.
        EventBus.getDefault().postSticky(new DeliveryChangeEvent(isDelivery));
    }

    public static boolean isDelivery(){
        return isDelivery;
    }

    public static int  getDeviceType(){
        return (context.getResources().getBoolean(R.bool.isTablet)) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
    }

    public static long getDateLastUpdate() {
        // Returns 0 when no update time has been stored yet.
        return appPreferences.getLong(PREF_DATE_LAST_UPDATE, 0);
    }

    public static void setDateLastUpdate(long dateLastUpdate) {
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putLong(PREF_DATE_LAST_UPDATE, dateLastUpdate);

        editor.apply();
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before initImageLoader, which builds its configuration from this static
        // context.
        context = this;
        initialize();
        initImageLoader();


        // Preferences are opened only here, after the two init calls. The setRestId and
        // setIsFirstTimeRunRestaurant calls below need it, as does every preference-backed static
        // accessor.
        appPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        try{
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e){
            deviceId = "null";
        }


        // Runs on every process start, so the chosen restaurant and the first-time-for-restaurant
        // flag are reset on each launch rather than kept between runs.
        setRestId(RESTAURANT_EMPTY_ID);
        setIsFirstTimeRunRestaurant(true);
        initGCM();
    }

    private void initGCM() {
        // Registration starts only when Play services report SUCCESS and the token is not yet
        // flagged as registered. Otherwise nothing happens, and no retry is scheduled here.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (!isPushTokenRegistered()){
                final Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

        }
    }

    private void initialize(){
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
    }

    private void initImageLoader() {
        // Images are cached on disc under MD5-derived names in the app cache directory with no
        // size limit. Only one size per image is kept in memory, and LIFO order serves the most
        // recent request first. Worker threads run at priority 3, which is NORM_PRIORITY 5 minus
        // 2.
        final ImageLoaderConfiguration configImageLoader = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY-2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .discCache(new UnlimitedDiscCache(StorageUtils.getCacheDirectory(context)))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // ImageLoader is a singleton that must be initialised before any image is displayed; doing
        // it in onCreate makes sure of that.
        ImageLoader.getInstance().init(configImageLoader);
    }

    public static long getRestId(){
        return appPreferences.getLong(PREF_RESTAURANT_ID, RESTAURANT_EMPTY_ID);
    }

    public static void setRestId(long restId){
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putLong(PREF_RESTAURANT_ID, restId);
        editor.apply();
    }

    public static String getCurrency() {
        // Defaults to the currency resource string when no currency has been saved.
        return appPreferences.getString(PREF_CURRENCY, context.getString(R.string.currency));
    }

    public static void setCurrency(String currency) {
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putString(PREF_CURRENCY, currency);
        editor.apply();
    }

    public static String floatFormatting(float value) {
        // Rounds to two decimals: 2.499f becomes round(249.9) = 250, then 2.5. Math.round(float)
        // returns an int, so this holds for magnitudes below about 21.4 million.
        value = Math.round(value * 100) / 100f;
        // Whole numbers drop the decimal part, so 3.0f prints as "3". Other values such as 2.5f go
        // through Float.toString and print "2.5" with a dot whatever the locale.
        if (value == (int) value){
            return String.format("%d", (int) value);
        } else {
            return String.format("%s", value);
        }
    }

    public static String getAndroidId(){
        return deviceId;
    }

    public static boolean isFirstRunApplication() {
        return appPreferences.getBoolean(PREF_FIRST_RUN_APPLICATION, true);
    }

    public static void setFirstRunApplication(boolean isFirstRun) {
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean(PREF_FIRST_RUN_APPLICATION, isFirstRun);
        editor.apply();

    }

    public static boolean isDeviceRegistered()  {
        return appPreferences.getBoolean(PREF_DEVICE_REGISTERED, false);
    }

    public static void setDeviceRegistered(boolean isDeviceRegistered) {
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean(PREF_DEVICE_REGISTERED, isDeviceRegistered);
        editor.apply();
    }

    public static boolean isPushTokenRegistered()  {
        return appPreferences.getBoolean(PREF_PUSH_TOKEN_REGISTERED, false);
    }

    public static void setPushTokenRegistered(boolean isPushTokenRegistered) {
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean(PREF_PUSH_TOKEN_REGISTERED, isPushTokenRegistered);
        editor.apply();
    }

    public static String getPushToken(){
        String regId = appPreferences.getString(PREF_PUSH_TOKEN, "");
        // A missing or empty token is turned into "" and written back, so callers always get a
        // non-null string.
        if (TextUtils.isEmpty(regId)) {
            regId = "";
            final SharedPreferences.Editor editor = appPreferences.edit();
            editor.putString(PREF_PUSH_TOKEN, regId);
            editor.apply();
        }
        return regId;
    }


    public static void setPushToken(String token){
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putString(PREF_PUSH_TOKEN, token);
        editor.apply();
    }



    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. A network that is still
        // connecting already counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @SuppressWarnings("deprecation")
    public static void copyToClipboard(String text, String toastMessage) {
        // Before Honeycomb only the text-based clipboard exists. Later versions store a plain-text
        // ClipData with an empty label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
        }
        // A null message copies the text without any feedback. Toast needs a thread with a Looper,
        // so call this from the UI thread when a message is given.
        if (toastMessage != null) {
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Truncates to local midnight in the default time zone. For example, 14:35 on some day becomes
     * 00:00:00.000 of that same day.
     */
    public static long getStartOfDay(long dateMillis) {
        final Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(dateMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }


    public static String getOS() {
        return "android_" + Build.VERSION.SDK_INT;
    }

    public static String getDeviceName() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static boolean isRestaurantIdEmpty() {
        return getRestId() == AppManager.RESTAURANT_EMPTY_ID;
    }

    public static String getWSAddress(){
        return appPreferences.getString(WS_ADDRESS, "");
    }

    public static void setWSAddress(String WSAddress){
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putString(WS_ADDRESS, WSAddress);
        editor.apply();
    }

    public static void setWSPort(int WSPort){
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putInt(WS_PORT, WSPort);
        editor.apply();
    }

    public static int getWSPort(){
        // Returns 0 until setWSPort or setRegistration has stored a port.
        return  appPreferences.getInt(WS_PORT, 0);
    }

    public static String getWSURI(){
        return "ws://" + getWSAddress()+ ":" + getWSPort() + "/device" + getAndroidId() + "/";
    }

    public static void setRegistration(RegistrationInfo regInfo){
        // Copies the server's WebSocket endpoint and its success flag into preferences in one
        // call.
        setWSAddress(regInfo.WSAdress);
        setWSPort(regInfo.WSPort);
        setDeviceRegistered(regInfo.regSuccessful);
    }


    // seconds are counted from 2013-01-01 00:00:00 UTC
    public static String getUID(){
        // Joins "a", the ID's hash, the seconds offset and a random number from 0 to 999 with no
        // separators. The hash may be negative and add a minus sign, so the length of the result
        // varies.
        return "a" + getAndroidId().hashCode() + (System.currentTimeMillis() / 1000 - 1356998400) + (new Random()).nextInt(1000);
    }

    public static String getSOAPurl(){
        // The default is built on each call, so its scheme follows the current local-server flag.
        return appPreferences.getString(SOAP_URL, appendToSOAPurl("guest-server.example"));
    }

    public static void setSOAPurl(String SOAPurl){
        final SharedPreferences.Editor editor = appPreferences.edit();
        // Stores the full URL, so the scheme is fixed at the moment of saving. setLocalServer must
        // be called before this for the intended scheme to be used.
        editor.putString(SOAP_URL, appendToSOAPurl(SOAPurl));
        editor.apply();
    }

    // The brand's server is reached over https; a local server typed in the About screen keeps http.
    private static String appendToSOAPurl(String URL) {
        return (isLocalServer() ? "http://" : "https://") + URL +   "/trguest/devicesoap";
    }


    public static void setLocalServer(boolean isLocalServer){
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean(LOCAL_SERVER_CHECK, isLocalServer);
        editor.apply();
    }

    public static boolean isLocalServer(){
        return appPreferences.getBoolean(LOCAL_SERVER_CHECK, false);
    }

    public static void setIsFirstTimeRunRestaurant(boolean flag) {
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putBoolean(PREF_FIRST_TIME_RUN_RESTAURANT, flag);
        editor.apply();
    }

    public static boolean isDemo() {
        // Whitespace and case are ignored, so " PartnersB14 " counts as the demo brand.
        return getBrandName().trim().equalsIgnoreCase(DEMO_BRAND_NAME);
    }

    public static void setClientProcessed(long clientId){
        final SharedPreferences.Editor editor = appPreferences.edit();
        editor.putLong(PREF_CLIENT_PROCESSED, clientId);
        editor.apply();

    }

    public static long getClientProcessed() {
        // Returns 0 when no client has been recorded.
        return appPreferences.getLong(PREF_CLIENT_PROCESSED, 0);
    }
}
