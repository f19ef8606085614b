/*
 * Keeps the guest app's local SQLite data: the restaurant menu, restaurants, orders and their
 * items with modifiers, favorites, reviews, news, the single user profile, waiter requests, push
 * messages and product filters. One connection is opened when the helper is built and is shared by
 * every data method through the singleton that get() returns. Server snapshots come in through
 * loadBrand, which empties and rewrites most tables but merges orders row by row. Local edits to
 * orders, favorites, reviews and the profile go through the update and add methods, which then
 * post EventBus events or send broadcasts so screens can refresh. Read methods turn rows into
 * entity objects through the setXByCursor helpers, which copy only the columns the cursor holds.
 */
package ru.britezo.traktir.guest.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.britezo.database.SmartCursor;
import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.database.entity.DBEntity;
import ru.britezo.traktir.guest.database.entity.DBInfo;
import ru.britezo.traktir.guest.database.entity.Favorite;
import ru.britezo.traktir.guest.database.entity.ItemSpecificity;
import ru.britezo.traktir.guest.database.entity.News;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.database.entity.OrderItem;
import ru.britezo.traktir.guest.database.entity.Product;
import ru.britezo.traktir.guest.database.entity.ProductFilter;
import ru.britezo.traktir.guest.database.entity.PushMessage;
import ru.britezo.traktir.guest.database.entity.Restaurant;
import ru.britezo.traktir.guest.database.entity.Review;
import ru.britezo.traktir.guest.database.entity.Specificity;
import ru.britezo.traktir.guest.database.entity.WaiterRequest;
import ru.britezo.traktir.guest.database.helpers.OrderTotal;
import ru.britezo.traktir.guest.events.ClientSyncRequiredEvent;
import ru.britezo.traktir.guest.events.ClientUpdatedEvent;
import ru.britezo.traktir.guest.events.DatabaseUpdatedEvent;
import ru.britezo.traktir.guest.events.OrderChangeEvent;
import ru.britezo.traktir.guest.events.OrderClosedEvent;
import ru.britezo.traktir.guest.helpers.Utils;

/**
 * Extends SQLiteOpenHelper, so onCreate or onUpgrade runs inside the constructor the first time
 * the database is opened, before any other method can use it.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file on the device. It happens to have the same text as TABLE_PRODUCTS,
     * but the two are used independently.
     */
    private static final String DB_NAME = "products";
    /**
     * Raising this number makes onUpgrade drop and recreate every table, which loses all local
     * orders, favorites, reviews and the stored profile.
     */
    private static final int DB_VERSION = 10;
    /**
     * The profile table holds at most this one row, and updateClient and updateClientPhoto either
     * update it or insert it with this id.
     */
    private static final long DEFAULT_PROFILE_ID = 1;
    /**
     * Created on the first call to get() and reused for the rest of the process.
     */
    private static DBHelper instance = null;
    /**
     * Used only to send the broadcasts that announce favorite and review changes.
     */
    private final Context context;
    /**
     * Opened once in the constructor. Every query, write and transaction wrapper goes through it,
     * so a transaction a caller begins also covers the writes made by any helper called inside it.
     */
    private SQLiteDatabase database;

    /**
     * A view over the products table left-joined to product favorites, so a row read from it
     * carries an is_favorite flag. getProduct reads from this view instead of the base table.
     */
    private static final String TABLE_PRODUCTS_VIEW = "products_view";

    public static final String TABLE_PRODUCTS = "products";
    public static final String PRODUCTS_NAME = "prod_name";
    /**
     * This is a local autoincrement row id. The menu id from the server is PRODUCTS_PRODUCT_ID,
     * and lookups, favorites and order items identify a product by product_id together with
     * rest_id.
     */
    public static final String PRODUCTS_ID = "_id";
    public static final String PRODUCTS_DESCRIPTION = "description";
    public static final String PRODUCTS_PRICE = "price";
    /**
     * Holds the product_id of the enclosing group, and defaults to 0. getProducts and
     * getUnitsProducts list the children of a group by matching this column.
     */
    public static final String PRODUCTS_PARENT_ID = "parent_id";
    public static final String PRODUCTS_IS_GROUP = "is_group";
    public static final String PRODUCTS_ORDER_INDEX = "order_index";
    public static final String PRODUCTS_IMAGE_URL_MINI = "image_url_mini";
    public static final String PRODUCTS_IMAGE_URL = "image_url";
    public static final String PRODUCTS_STATUS = "product_status";
    /**
     * findProducts, getProducts and getFavoriteProducts treat 2 or 3 as available for delivery and
     * 1 or 3 as available in the restaurant, so 3 passes in both modes.
     */
    public static final String PRODUCTS_DELIVERY_STATUS = "prod_delivery_status";
    public static final String PRODUCTS_GRAVITY_MAX = "prod_grav_max";
    public static final String PRODUCTS_GRAVITY_MIN = "prod_grav_min";
    public static final String PRODUCTS_SPEC_GROUP_ID = "prod_spec_group_id";
    public static final String PRODUCTS_IS_UNITS_GROUP = "prod_is_units_group";
    public static final String PRODUCTS_REST_ID = "rest_id";
    public static final String PRODUCTS_PRODUCT_ID = "product_id";
    public static final String PRODUCTS_UNIT_DIM = "prod_unit_dim";
    public static final String PRODUCTS_STOP_LIST = "product_stop_list";
    public static final String PRODUCTS_MULTIPLICITY = "prod_mltplcty";
    /**
     * A comma-separated list of filter ids. findProducts wraps it in commas before matching, so a
     * list such as "3,12" is tested as ",3,12,".
     */
    public static final String PRODUCTS_FILTERS = "filters";

    public static final String TABLE_RESTAURANTS = "restaurants";
    /**
     * Unlike most tables, this key is the restaurant id taken straight from the server and not an
     * autoincrement value.
     */
    public static final String RESTAURANTS_ID = "_id";
    public static final String RESTAURANTS_NAME = "rest_name";
    public static final String RESTAURANTS_DESCRIPTION = "description";
    public static final String RESTAURANTS_CITY = "city";
    public static final String RESTAURANTS_ADDRESS = "address";
    public static final String RESTAURANTS_IMAGE_URL_MINI = "image_url_mini";
    public static final String RESTAURANTS_IMAGE_URL = "image_url";
    public static final String RESTAURANTS_DELIVERY_MODE = "delivery_mode";
    public static final String RESTAURANTS_CUISINES = "cuisines";
    public static final String RESTAURANTS_LATITUDE = "latitude";
    public static final String RESTAURANTS_LONGITUDE = "longitude";
    public static final String RESTAURANTS_CURRENCY = "currency";

    public static final String TABLE_ORDERS = "orders";


    /**
     * Holds product modifiers and their groups. A group row is found by its spec_fo_code, and its
     * children point back at it through spec_group_id, which is how the group queries walk the
     * tree.
     */
    public static final String TABLE_SPEC = "specificities";
    public static final String SPEC_ID = "_id";
    public static final String SPEC_FO_CODE = "spec_fo_code";
    public static final String SPEC_NAME = "spec_name";
    public static final String SPEC_REST_ID = "spec_rest_id";
    public static final String SPEC_GRAVITY = "spec_gravity";
    public static final String SPEC_ONE_GROUP = "spec_one_group";
    public static final String SPEC_REPEAT = "spec_repeat";
    public static final String SPEC_IS_GROUP = "spec_if_group";
    public static final String SPEC_GROUP_ID = "spec_group_id";
    public static final String SPEC_IS_COMMON = "spec_is_common";
    public static final String SPEC_STATUS = "spec_status";

    /**
     * Only active rows are returned by getSpecificityGroup, getSpecificitiesByGroup and
     * getGroupsSpecificitiesByParent.
     */
    public static final int SPEC_STATUS_INACTIVE = 0;
    public static final int SPEC_STATUS_ACTIVE = 1;

    /**
     * Requests form a tree. The parent column stores the parent's requests_fo_code value, and
     * getWaiterRequests reads one level of that tree at a time.
     */
    public static final String TABLE_WAITER_REQUESTS = "requests";
    public static final String WAITER_REQUESTS_ID = "_id";
    public static final String WAITER_REQUESTS_NAME = "requests_name";
    public static final String WAITER_REQUESTS_PARENT_TRAKTIR_ID = "requests_parent_fo_code";
    public static final String WAITER_REQUESTS_TRAKTIR_ID = "requests_fo_code";
    public static final String WAITER_REQUESTS_REST_ID = "requests_rest_id";


    /**
     * The table has no primary key, so a row is identified by the triple of _id, rest_id and type.
     * For restaurant favorites both _id and rest_id hold the restaurant id.
     */
    public static final String TABLE_FAVORITES = "favorites";
    public static final String FAVORITES_ID = "_id";
    public static final String FAVORITES_REST_ID = "rest_id";
    public static final String FAVORITES_TYPE = "type";
    public static final String FAVORITES_IS_FAVORITE = "is_favorite";
    public static final String FAVORITES_IS_POSTED = "is_posted";
    public static final String FAVORITES_DATE = "date";


    /**
     * Holds one row per item_id, rest_id and type. The criteria columns are written under the
     * criteriaName keys of Review.Rate, so those names must match these columns.
     */
    public static final String TABLE_REVIEWS = "reviews";
    public static final String REVIEWS_ITEM_ID = "item_id";
    public static final String REVIEWS_REST_ID = "rest_id";
    public static final String REVIEWS_TYPE = "type";
    public static final String REVIEWS_CRITERIA1 = "criteria1";
    public static final String REVIEWS_CRITERIA2 = "criteria2";
    public static final String REVIEWS_CRITERIA3 = "criteria3";
    /**
     * writeTable stores the server value multiplied by 1000, while setReview stores review.date
     * exactly as the caller gives it.
     */
    public static final String REVIEWS_DATE = "date";
    public static final String REVIEWS_COMMENT = "comment";
    public static final String REVIEWS_IS_POSTED = "is_posted";


    public static final String TABLE_NEWS = "news";
    public static final String NEWS_ID = "_id";
    public static final String NEWS_TITLE = "title";
    public static final String NEWS_DESCRIPTION = "description";
    public static final String NEWS_IMAGE_URL_MINI = "image_url_mini";
    public static final String NEWS_IMAGE_URL = "image_url";
    public static final String NEWS_URL = "url";
    public static final String NEWS_DATE = "date";
    /**
     * These are not stored in any table. getNews adds them as the push_news_type column to tell
     * news rows (1) apart from push messages (2) in its union.
     */
    public static final int NEWS_TYPE_PUBLIC = 1;
    public static final int NEWS_TYPE_PRIVATE = 2;


    /**
     * This is not a real table. It is the snapshot key whose first entry is a DBInfo that carries
     * the new last-update date for loadBrand.
     */
    public static final String TABLE_INFO = "spec_tab_info";


    /**
     * Stores the single user profile row, keyed by DEFAULT_PROFILE_ID.
     */
    public static final String TABLE_PROFILE = "profile";
    public static final String PROFILE_ID = "_id";
    public static final String PROFILE_NAME = "profile_name";
    public static final String PROFILE_PASSWORD = "profile_password";
    public static final String PROFILE_ADDRESS = "profile_address";
    public static final String PROFILE_PHONES = "profile_phones";
    public static final String PROFILE_COMMENT = "profile_comments";
    public static final String PROFILE_EMAIL = "profile_email";
    public static final String PROFILE_CARD_NUMBER = "profile_card_number";
    public static final String PROFILE_BONUS = "profile_bonus_text";
    public static final String PROFILE_BONUS_SUM = "profile_bonus_sum";
    public static final String PROFILE_DISCOUNT = "profile_discount";
    public static final String PROFILE_CASH = "profile_cash";
    public static final String PROFILE_SYNC_REQUIRED = "profile_sync_required";
    public static final String PROFILE_PHOTO_PATH = "profile_photo_path";
    public static final String PROFILE_SERVER_ID = "profile_real_id";
    public static final String PROFILE_TRAKTIR_ID = "profile_traktir_id";

    /**
     * An item row belongs to an order through order_id, which holds the local orders._id. Its
     * modifier rows in order_specificities are linked through uniq_id and not through _id.
     */
    public static final String TABLE_ORDER_ITEMS = "order_items";
    public static final String ORDER_ITEMS_ID = "_id";
    public static final String ORDER_ITEMS_PRODUCT_ID = "item_id";
    public static final String ORDER_ITEMS_REST_ID = "rest_id";
    public static final String ORDER_ITEMS_COUNT = "order_count";
    public static final String ORDER_ITEMS_PRICE = "price";
    public static final String ORDER_ITEMS_STATUS = "item_status";
    public static final String ORDER_ITEMS_TOTAL = "order_total";
    public static final String ORDER_ITEMS_ORDER_ID = "order_id";
    public static final String ORDER_ITEMS_ORDER_INDEX = "order_index";
    /**
     * A string key that AppManager.getUID generates for each new item. It stays the same while the
     * item moves between orders, and it is the link to the item's modifier rows.
     */
    public static final String ORDER_ITEMS_UNIQ_ID = "uniq_id";
    /**
     * The canonical string that genOrderSpecCodes builds. addOrder compares it to decide whether a
     * new addition merges into an existing item.
     */
    public static final String ORDER_ITEMS_SPEC_CODES = "ord_item_spec_codes";

    /**
     * Holds one row per modifier chosen on an order item, tied to the item through
     * order_spec_item_uniq_id.
     */
    public static final String TABLE_ORDER_SPEC = "order_specificities";
    public static final String ORDER_SPEC_ID = "_id";
    public static final String ORDER_SPEC_CODE = "order_spec_code";
    public static final String ORDER_SPEC_COUNT = "order_spec_count";
    public static final String ORDER_SPEC_ITEM_UNIQ_ID = "order_spec_item_uniq_id";

    public static final int FAVORITE_TYPE_PRODUCT = 0;
    public static final int FAVORITE_TYPE_RESTAURANT = 1;


    /**
     * VIRTUAL marks an item the guest has added but not yet sent, and setOrderSent turns it into
     * POSTED. removeVirtualItems turns TRAKTIR_NA into HIDDEN. The numbers do not follow the
     * lifecycle order (75 comes after 71 and 72), so compare statuses by exact value and not by
     * range.
     */
    public static final int ORDER_ITEM_STATUS_VIRTUAL = 0;
    public static final int ORDER_ITEM_STATUS_POSTED = 10;
    public static final int ORDER_ITEM_STATUS_TRAKTIR = 20;
    public static final int ORDER_ITEM_STATUS_KITCHEN = 30;
    public static final int ORDER_ITEM_STATUS_READY = 40;
    public static final int ORDER_ITEM_STATUS_SHIPPED = 50;
    public static final int ORDER_ITEM_STATUS_CANCELED = 60;
    public static final int ORDER_ITEM_STATUS_TRAKTIR_NA = 70;
    public static final int ORDER_ITEM_STATUS_ERROR = 75;
    public static final int ORDER_ITEM_STATUS_NOT_FOR_SALE = 71;
    public static final int ORDER_ITEM_STATUS_STOP_LIST = 72;
    public static final int ORDER_ITEM_STATUS_HIDDEN = 80;

    public static final String ORDERS_ID = "_id";
    public static final String ORDERS_SERV_ID = "serv_id";
    /**
     * An external order id. setOrderSent writes it, and updateOrder matches incoming orders by it
     * together with rest_id. It defaults to 0 until the order has been sent.
     */
    public static final String ORDERS_TRAKTIR_ID = "tr_id";
    public static final String ORDERS_REST_ID = "rest_id";
    public static final String ORDERS_DATE = "date";
    public static final String ORDERS_STATUS = "order_status";
    public static final String ORDERS_LOCATION = "order_location";
    public static final String ORDERS_WAITER = "order_waiter";
    public static final String ORDERS_INFO = "order_info";
    /**
     * The open-order queries filter this column with the literals 1 for delivery and 0 for
     * dine-in.
     */
    public static final String ORDERS_DELIVERY_STATUS = "ord_delivery_status";
    public static final String ORDERS_PHONE = "delivery_orders_phone";
    public static final String ORDERS_ADDRESS = "delivery_orders_address";
    public static final String ORDERS_TIME = "delivery_orders_delivery_time";
    public static final String ORDERS_SYNC_ID = "delivery_orders_sync_id";

    /**
     * Every status except CLOSED counts as open, so the open-order lookups also return a PRECHECK
     * order.
     */
    public static final int ORDER_STATUS_OPENED = 0;
    public static final int ORDER_STATUS_CLOSED = 1;
    public static final int ORDER_STATUS_PRECHECK = 2;

    public static final int PRODUCT_STATUS_OUT = 0;
    public static final int PRODUCT_STATUS_SALE = 1;

    /**
     * tr_id is the id that a product's filters list refers to, while _id is only the local row id.
     */
    public static final String TABLE_FILTERS = "product_filters";
    public static final String FILTERS_ID = "_id";
    public static final String FILTERS_NAME = "name";
    public static final String FILTERS_TR_ID = "tr_id";

    public static final String TABLE_PUSH_MESSAGES = "push_messages";
    public static final String PUSH_MESSAGES_ID = "_id";
    public static final String PUSH_MESSAGE_TITLE = "push_messages_title";
    public static final String PUSH_MESSAGE_TAG = "push_messages_tag";
    public static final String PUSH_MESSAGE_TYPE = "push_messages_type";
    public static final String PUSH_MESSAGE_CODE = "push_messages_code";
    public static final String PUSH_MESSAGE_RESTAURANT_ID = "push_messages_rest_id";
    public static final String PUSH_MESSAGE_DATE = "push_messages_date";
    public static final String PUSH_MESSAGE_STATUS = "push_messages_status";
    /**
     * The alias column that getNews adds to mark where each row came from.
     */
    public static final String PUSH_NEWS_TYPE = "push_news_type";

    /**
     * openFor 0 opens the database writable and 1 opens it read-only. Any other value leaves
     * database null. Opening it here runs onCreate or onUpgrade right away.
     */
    private DBHelper(Context context, int openFor) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        switch (openFor) {
            case 0: { // writable
                database = getWritableDatabase();
                break;
            }
            case 1: { // read-only
                database = getReadableDatabase();
                break;
            }
        }
    }

    /**
     * Builds the writable helper on the first call. The context passed on that call is kept for
     * broadcasts, and the contexts of later calls are ignored.
     */
    public static DBHelper get(Context context) {
        if (instance == null)
            instance = new DBHelper(context, 0);
        return instance;
    }


    /**
     * Creates the tables, then the products view last, after the products and favorites tables it
     * reads from exist.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTableRestaurants(sqLiteDatabase);
        createTableProducts(sqLiteDatabase);
        createTableOrders(sqLiteDatabase);
        createTableOrderItems(sqLiteDatabase);
        createTableSpecificities(sqLiteDatabase);
        createTableSpecOrderItems(sqLiteDatabase);
        createTableFavorites(sqLiteDatabase);
        createTableReviews(sqLiteDatabase);
        createTableNews(sqLiteDatabase);
        createTableProfile(sqLiteDatabase);
        createTableRequests(sqLiteDatabase);
        createTablePushMessages(sqLiteDatabase);
        createTableProductFilters(sqLiteDatabase);
        createTableProductsView(sqLiteDatabase);
    }

    /**
     * Drops the view first, because it depends on the products and favorites tables dropped after
     * it.
     */
    private void dropTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("drop view if exists " + TABLE_PRODUCTS_VIEW);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_PRODUCTS);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_FAVORITES);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_NEWS);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_ORDERS);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_ORDER_ITEMS);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_ORDER_SPEC);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_SPEC);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_RESTAURANTS);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_REVIEWS);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_PROFILE);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_WAITER_REQUESTS);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_PUSH_MESSAGES);
        sqLiteDatabase.execSQL("drop table if exists " + TABLE_FILTERS);
    }

    /**
     * On tables declared "integer primary key on conflict replace autoincrement", inserting a row
     * with an _id that already exists replaces the old row. Inserts that leave _id out get a new
     * id that is higher than any used before.
     */
    private void createTableRequests(SQLiteDatabase sqLiteDatabase) {
        String sql =
                "create table " + TABLE_WAITER_REQUESTS + " ( " +
                        WAITER_REQUESTS_ID + " integer primary key on conflict replace autoincrement, " +
                        WAITER_REQUESTS_NAME + " text, " +
                        WAITER_REQUESTS_PARENT_TRAKTIR_ID +" int, " +
                        WAITER_REQUESTS_REST_ID + " long, " +
                        WAITER_REQUESTS_TRAKTIR_ID +" int);";
        sqLiteDatabase.execSQL(sql);
    }

    private void createTablePushMessages(SQLiteDatabase sqLiteDatabase) {
        String sql =
                "create table " + TABLE_PUSH_MESSAGES + " ( " +
                        PUSH_MESSAGES_ID + " integer primary key on conflict replace autoincrement, " +
                        PUSH_MESSAGE_TITLE + " text, " +
                        PUSH_MESSAGE_TAG + " text, " +
                        PUSH_MESSAGE_TYPE + " int, " +
                        PUSH_MESSAGE_RESTAURANT_ID + " long, " +
                        PUSH_MESSAGE_CODE + " long, " +
                        PUSH_MESSAGE_DATE + " long," +
                        PUSH_MESSAGE_STATUS + " int);";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * The profile photo path, the sync flag and the two server ids are stored next to the contact
     * fields in the same single row.
     */
    private void createTableProfile(SQLiteDatabase sqLiteDatabase) {
        String sql =
                "create table " + TABLE_PROFILE + " ( " +
                        PROFILE_ID + " integer primary key on conflict replace autoincrement, " +
                        PROFILE_SERVER_ID + " long, " +
                        PROFILE_NAME + " text, " +
                        PROFILE_PASSWORD + " text, " +
                        PROFILE_ADDRESS + " text, " +
                        PROFILE_PHONES + " text, " +
                        PROFILE_COMMENT + " text, " +
                        PROFILE_EMAIL + " text," +
                        PROFILE_CARD_NUMBER + " text, " +
                        PROFILE_BONUS + " text, " +
                        PROFILE_DISCOUNT + " text, " +
                        PROFILE_BONUS_SUM + " integer, " +
                        PROFILE_PHOTO_PATH + " text," +
                        PROFILE_CASH + " text, " +
                        PROFILE_SYNC_REQUIRED + " int, " +
                        PROFILE_TRAKTIR_ID + " long" +
                        ");";
        sqLiteDatabase.execSQL(sql);
    }


    /**
     * The primary key has no conflict clause, so inserting a duplicate restaurant id fails.
     * SQLiteDatabase.insert reports that by returning -1, and writeTable then silently skips the
     * duplicate.
     */
    private void createTableRestaurants(SQLiteDatabase sqLiteDatabase) {
        String sql = "" +
                "create table " + TABLE_RESTAURANTS + " ( " +
                RESTAURANTS_ID + " long, " +
                RESTAURANTS_NAME + " text, " +
                RESTAURANTS_DESCRIPTION + " text, " +
                RESTAURANTS_CITY + " text, " +
                RESTAURANTS_ADDRESS + " text, " +
                RESTAURANTS_IMAGE_URL_MINI + " text, " +
                RESTAURANTS_IMAGE_URL + " text, " +
                RESTAURANTS_CUISINES + " text, " +
                RESTAURANTS_DELIVERY_MODE + " int, " +
                RESTAURANTS_LATITUDE + " double, " +
                RESTAURANTS_LONGITUDE + " double, " +
                RESTAURANTS_CURRENCY + " text, " +
                "CONSTRAINT [sqlite_autoindex_" + TABLE_RESTAURANTS + "_1] primary key (" + RESTAURANTS_ID +
                "));";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * The column defaults (status on sale, multiplicity 1, empty text for the spec group, unit and
     * filters) apply only when writeTable leaves a value unset. writeTable sets all of them
     * explicitly.
     */
    private void createTableProducts(SQLiteDatabase sqLiteDatabase) {
        String sql = "" +
                "create table " + TABLE_PRODUCTS + " " +
                "(" +
                PRODUCTS_ID + " integer primary key on conflict replace autoincrement, " +
                PRODUCTS_PRODUCT_ID + " long, " +
                PRODUCTS_REST_ID + " long, " +
                PRODUCTS_NAME + " text, " +
                PRODUCTS_DESCRIPTION + " text, " +
                PRODUCTS_PRICE + " float default 0, " +
                PRODUCTS_PARENT_ID + " long default 0, " +
                PRODUCTS_IS_GROUP + " integer default 0, " +
                PRODUCTS_ORDER_INDEX + " integer, " +
                PRODUCTS_IMAGE_URL_MINI + " text, " +
                PRODUCTS_IMAGE_URL + " text, " +
                PRODUCTS_DELIVERY_STATUS + " int, " +
                PRODUCTS_GRAVITY_MAX + " int, " +
                PRODUCTS_STOP_LIST + " int, " +
                PRODUCTS_GRAVITY_MIN + " int, " +
                PRODUCTS_SPEC_GROUP_ID + " text default '', " +
                PRODUCTS_UNIT_DIM + " text default '', " +
                PRODUCTS_IS_UNITS_GROUP + " int default 0, " +
                PRODUCTS_MULTIPLICITY + " float default 1," +
                PRODUCTS_FILTERS + " text default ''," +
                PRODUCTS_STATUS + " integer default " + PRODUCT_STATUS_SALE +
                "); " +
                "create index [product_rest_id_index] on " + TABLE_PRODUCTS + " (" + PRODUCTS_ID + ", " + PRODUCTS_REST_ID + ", " + PRODUCTS_ORDER_INDEX + " asc);";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * tr_id and serv_id default to 0, so an order that has never been sent has a traktir id of 0.
     */
    private void createTableOrders(SQLiteDatabase sqLiteDatabase) {
        String sql = "" +
                "create table " + TABLE_ORDERS + " (" +
                ORDERS_ID + " integer primary key on conflict replace autoincrement, " +
                ORDERS_REST_ID + " long, " +
                ORDERS_TRAKTIR_ID + " long default 0, " +
                ORDERS_SERV_ID + " long default 0, " +
                ORDERS_DATE + " long, " +
                ORDERS_STATUS + " integer, " +
                ORDERS_LOCATION + " text, " +
                ORDERS_WAITER + " text, " +
                ORDERS_DELIVERY_STATUS + " int, " +
                ORDERS_PHONE + " text, " +
                ORDERS_SYNC_ID + " text, " +
                ORDERS_ADDRESS + " text, " +
                ORDERS_TIME + " long, " +
                ORDERS_INFO + " text" +
                "); " +
                "create index [orders_index] on " + TABLE_ORDERS + " (" + ORDERS_REST_ID + ", " + ORDERS_STATUS + ", " + ORDERS_TRAKTIR_ID + ");";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * order_index gets the current time in seconds from addOrder, so items can be sorted by when
     * they were added.
     */
    private void createTableOrderItems(SQLiteDatabase sqLiteDatabase) {
        String sql = "" +
                "create table " + TABLE_ORDER_ITEMS + " (" +
                ORDER_ITEMS_ID + " integer primary key on conflict replace autoincrement, " +
                ORDER_ITEMS_UNIQ_ID + " text, " +
                ORDER_ITEMS_ORDER_ID + " long, " +
                ORDER_ITEMS_REST_ID + " long, " +
                ORDER_ITEMS_PRODUCT_ID + " long, " +
                ORDER_ITEMS_COUNT + " float default 0, " +
                ORDER_ITEMS_PRICE + " float default 0, " +
                ORDER_ITEMS_TOTAL + " float default 0, " +
                ORDER_ITEMS_STATUS + " integer, " +
                ORDER_ITEMS_SPEC_CODES + " text default '', " +
                ORDER_ITEMS_ORDER_INDEX + " long default 0" +
                "); " +
                "create index [order_items_index] on " + TABLE_ORDER_ITEMS + " (" + ORDER_ITEMS_ORDER_ID + ", " + ORDER_ITEMS_STATUS + ");";
        sqLiteDatabase.execSQL(sql);
    }

    private void createTableSpecificities(SQLiteDatabase sqLiteDatabase) {
        String sql = "" +
                "create table " + TABLE_SPEC + " (" +
                SPEC_ID + " integer primary key on conflict replace autoincrement, " +
                SPEC_FO_CODE + " text, " +
                SPEC_NAME + " text, " +
                SPEC_REST_ID + " long, " +
                SPEC_GRAVITY + " int, " +
                SPEC_ONE_GROUP + " int, " +
                SPEC_REPEAT + " int, " +
                SPEC_IS_GROUP + " int, " +
                SPEC_GROUP_ID + " int, " +
                SPEC_IS_COMMON + " int, " +
                SPEC_STATUS + " int" +
                "); " +
                " create index [specificities_res_id] on " + TABLE_SPEC + " (" + SPEC_REST_ID + ");";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * Holds a modifier code and its count per order item. Rows are found and deleted only through
     * the item's uniq_id.
     */
    private void createTableSpecOrderItems(SQLiteDatabase sqLiteDatabase) {
        String sql = "" +
                "create table " + TABLE_ORDER_SPEC + " (" +
                ORDER_SPEC_ID + " integer primary key on conflict replace autoincrement, " +
                ORDER_SPEC_CODE + " text, " +
                ORDER_SPEC_COUNT + " int, " +
                ORDER_SPEC_ITEM_UNIQ_ID + " text " +
                ");";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * _id is not a key here. Callers keep each triple unique themselves: setProductFavorite
     * updates before it inserts, and setRestaurantFavorite deletes before it inserts.
     */
    private void createTableFavorites(SQLiteDatabase sqLiteDatabase) {
        String sql = "" +
                "create table " + TABLE_FAVORITES + " (" +
                FAVORITES_ID + " long, " +
                FAVORITES_REST_ID + " long default 0," +
                FAVORITES_TYPE + " integer default 0," +
                FAVORITES_IS_FAVORITE + " integer default 0," +
                FAVORITES_IS_POSTED + " integer default 0," +
                FAVORITES_DATE + " long" +
                "); " +
                "create index [favorite_index] on " + TABLE_FAVORITES + " (" + FAVORITES_ID + ", " + FAVORITES_REST_ID + ");";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * There is no key, so setReview keeps one row per item by updating first and inserting only
     * when nothing matched.
     */
    private void createTableReviews(SQLiteDatabase sqLiteDatabase) {
        String sql =
                "create table " + TABLE_REVIEWS + " (" +
                        REVIEWS_ITEM_ID + " long, " +
                        REVIEWS_REST_ID + " long, " +
                        REVIEWS_TYPE + " integer, " +
                        REVIEWS_CRITERIA1 + " integer, " +
                        REVIEWS_CRITERIA2 + " integer, " +
                        REVIEWS_CRITERIA3 + " integer, " +
                        REVIEWS_COMMENT + " text, " +
                        REVIEWS_IS_POSTED + " integer default 0, " +
                        REVIEWS_DATE + " long" +
                        "); " +
                        "create index [rating_index] on " + TABLE_REVIEWS + " (" + REVIEWS_ITEM_ID + ", " + REVIEWS_REST_ID + ");";
        sqLiteDatabase.execSQL(sql);
    }

    private void createTableProductFilters(SQLiteDatabase sqLiteDatabase) {
        String sql =
                "create table " + TABLE_FILTERS + " (" +
                        FILTERS_ID + " integer primary key on conflict replace autoincrement, " +
                        FILTERS_TR_ID + " long, " +
                        FILTERS_NAME + " text);";
        sqLiteDatabase.execSQL(sql);
    }

    private void createTableNews(SQLiteDatabase sqLiteDatabase) {
        String sql = "" +
                "create table " + TABLE_NEWS + " (" +
                NEWS_ID + " integer primary key on conflict replace autoincrement, " +
                NEWS_DATE + " long, " +
                NEWS_TITLE + " text, " +
                NEWS_DESCRIPTION + " text, " +
                NEWS_IMAGE_URL_MINI + " text, " +
                NEWS_IMAGE_URL + " text, " +
                NEWS_URL + " text" +
                ");";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * Handles any upgrade by wiping everything and rebuilding the schema. It then resets the
     * AppManager first-run flags and sets the last-update date to 0, the value that loadBrand
     * would otherwise replace after the next snapshot.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        dropTables(sqLiteDatabase);
        onCreate(sqLiteDatabase);
        AppManager.setFirstRunApplication(true);
        AppManager.setIsFirstTimeRunRestaurant(true);
        AppManager.setDateLastUpdate(0);
    }

    /**
     * Drops the view before creating it so the method can run again on an existing database.
     * ifnull turns a missing favorite row into 0, and the join matches product_id, rest_id and the
     * product favorite type.
     */
    private void createTableProductsView(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL("drop view if exists " + TABLE_PRODUCTS_VIEW);
        String sql =
                "create view "+ TABLE_PRODUCTS_VIEW +" as " +
                "select "+
                TABLE_PRODUCTS+"."+PRODUCTS_ID+","+
                TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+","+
                TABLE_PRODUCTS+"."+PRODUCTS_REST_ID+","+
                TABLE_PRODUCTS+"."+PRODUCTS_NAME+","+
                TABLE_PRODUCTS+"."+PRODUCTS_DESCRIPTION+","+
                TABLE_PRODUCTS+"."+PRODUCTS_PRICE+","+
                TABLE_PRODUCTS+"."+PRODUCTS_PARENT_ID+","+
                TABLE_PRODUCTS+"."+PRODUCTS_IS_GROUP+","+
                TABLE_PRODUCTS+"."+PRODUCTS_ORDER_INDEX+","+
                TABLE_PRODUCTS+"."+PRODUCTS_IMAGE_URL_MINI+","+
                TABLE_PRODUCTS+"."+PRODUCTS_IMAGE_URL+","+
                TABLE_PRODUCTS+"."+PRODUCTS_GRAVITY_MAX+","+
                TABLE_PRODUCTS+"."+PRODUCTS_GRAVITY_MIN+","+
                TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+","+
                TABLE_PRODUCTS+"."+PRODUCTS_SPEC_GROUP_ID+","+
                TABLE_PRODUCTS+"."+PRODUCTS_STOP_LIST+","+
                TABLE_PRODUCTS+"."+PRODUCTS_UNIT_DIM+","+
                TABLE_PRODUCTS+"."+PRODUCTS_IS_UNITS_GROUP+","+
                TABLE_PRODUCTS+"."+PRODUCTS_MULTIPLICITY+","+
                TABLE_PRODUCTS+"."+PRODUCTS_FILTERS+","+
                "ifnull("+TABLE_FAVORITES+"."+FAVORITES_IS_FAVORITE+",0) as "+FAVORITES_IS_FAVORITE+","+
                TABLE_PRODUCTS+"."+PRODUCTS_STATUS+" "+
                "from "+
                TABLE_PRODUCTS+" "+
                "left join "+TABLE_FAVORITES+" on "+
                TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+"="+TABLE_FAVORITES+"."+FAVORITES_ID+" and "+
                TABLE_PRODUCTS+"."+PRODUCTS_REST_ID+"="+TABLE_FAVORITES+"."+FAVORITES_REST_ID+" and "+
                TABLE_FAVORITES+"."+FAVORITES_TYPE+"="+FAVORITE_TYPE_PRODUCT+";";
        sqLiteDatabase.execSQL(sql);
    }

    /**
     * Each table is emptied separately. The deletes are atomic together only if the caller has
     * already begun a transaction.
     */
    public void clearTables(String... tables) {
        for (String table : tables) {
            clearTable(table);
        }
    }

    /**
     * Leaves the push messages and product filters tables untouched.
     */
    public void clearAllTables() {
        clearTables(TABLE_PRODUCTS, TABLE_FAVORITES, TABLE_NEWS, TABLE_ORDERS, TABLE_ORDER_ITEMS, TABLE_ORDER_SPEC, TABLE_SPEC, TABLE_RESTAURANTS, TABLE_REVIEWS,
                    TABLE_PROFILE, TABLE_WAITER_REQUESTS);
    }

    /**
     * A null where clause deletes every row. On autoincrement tables the ids still continue from
     * the highest one used before.
     */
    public void clearTable(String table) {
        database.delete(table, null, null);
    }

    /**
     * Checking is table exists
     *
     * @param table table name
     * @return true if exists
     */
    public boolean isTableExists(String table) {
        // Looks the name up in sqlite_master. A view's entry there carries its own name in
        // tbl_name, so a view name also returns true.
        boolean result = false;
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Wraps the platform cursor in SmartCursor. The caller owns the result and must close it.
     */
    public SmartCursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return new SmartCursor(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public SmartCursor rawQuery(String sql, String[] args) {
        return new SmartCursor(database.rawQuery(sql, args));
    }

    /**
     * The ids are placed straight into the where clause. An empty columns list selects every
     * column. When no row matches, the fresh Product(0L) comes back unchanged.
     */
    public Product getProduct(long productId, long restId, String... columns) {
        Cursor menuCursor = query(TABLE_PRODUCTS_VIEW, columns,
                PRODUCTS_PRODUCT_ID + "=" + productId + " AND " + PRODUCTS_REST_ID + "=" + restId,
                null, null, null, null);
        Product productItem = setProductByCursor(new Product(0L), menuCursor);
        menuCursor.close();
        return productItem;
    }

    /**
     * A cursor that is still before the first row is moved one step and read. A cursor that is
     * already on a row is read where it stands, which lets loops call this after their own
     * moveToNext. Each field is copied only if its column is in the cursor, so a narrow projection
     * leaves the other fields at their defaults. For example, findProducts aliases product_id as
     * _id, so there product._id receives the menu id.
     */
    public Product setProductByCursor(Product product, Cursor cursor) {
        if (!cursor.isBeforeFirst() || cursor.moveToNext()) {
            if (cursorHasColumn(cursor, PRODUCTS_ID))
                product._id = cursor.getLong(cursor.getColumnIndex(PRODUCTS_ID));
            if (cursorHasColumn(cursor, PRODUCTS_NAME))
                product.name = cursor.getString(cursor.getColumnIndex(PRODUCTS_NAME));
            if (cursorHasColumn(cursor, PRODUCTS_PRODUCT_ID))
                product.productId = cursor.getLong(cursor.getColumnIndex(PRODUCTS_PRODUCT_ID));
            if (cursorHasColumn(cursor, PRODUCTS_REST_ID))
                product.restId = cursor.getLong(cursor.getColumnIndex(PRODUCTS_REST_ID));
            if (cursorHasColumn(cursor, PRODUCTS_DESCRIPTION))
                product.description = cursor.getString(cursor.getColumnIndex(PRODUCTS_DESCRIPTION));
            if (cursorHasColumn(cursor, PRODUCTS_PRICE))
                product.price = cursor.getFloat(cursor.getColumnIndex(PRODUCTS_PRICE));
            if (cursorHasColumn(cursor, PRODUCTS_PARENT_ID))
                product.parentId = cursor.getInt(cursor.getColumnIndex(PRODUCTS_PARENT_ID));
            if (cursorHasColumn(cursor, PRODUCTS_IS_GROUP))
                product.isGroup = cursor.getInt(cursor.getColumnIndex(PRODUCTS_IS_GROUP)) > 0;
            if (cursorHasColumn(cursor, PRODUCTS_ORDER_INDEX))
                product.orderIndex = cursor.getInt(cursor.getColumnIndex(PRODUCTS_ORDER_INDEX));
            if (cursorHasColumn(cursor, PRODUCTS_IMAGE_URL))
                product.imageUrl = cursor.getString(cursor.getColumnIndex(PRODUCTS_IMAGE_URL));
            if (cursorHasColumn(cursor, PRODUCTS_IMAGE_URL_MINI))
                product.imageUrlMini = cursor.getString(cursor.getColumnIndex(PRODUCTS_IMAGE_URL_MINI));
            if (cursorHasColumn(cursor, PRODUCTS_STATUS))
                product.status = cursor.getInt(cursor.getColumnIndex(PRODUCTS_STATUS));
            if (cursorHasColumn(cursor, FAVORITES_IS_FAVORITE))
                product.isFavorite = cursor.getInt(cursor.getColumnIndex(FAVORITES_IS_FAVORITE)) > 0;
            if (cursorHasColumn(cursor, PRODUCTS_DELIVERY_STATUS))
                product.deliveryStatus = cursor.getInt(cursor.getColumnIndex(PRODUCTS_DELIVERY_STATUS));
            if (cursorHasColumn(cursor, PRODUCTS_GRAVITY_MAX))
                product.gravityMax = cursor.getInt(cursor.getColumnIndex(PRODUCTS_GRAVITY_MAX));
            if (cursorHasColumn(cursor, PRODUCTS_GRAVITY_MIN))
                product.gravityMin = cursor.getInt(cursor.getColumnIndex(PRODUCTS_GRAVITY_MIN));
            if (cursorHasColumn(cursor, PRODUCTS_SPEC_GROUP_ID))
                product.specGroupId = cursor.getString(cursor.getColumnIndex(PRODUCTS_SPEC_GROUP_ID));
            if (cursorHasColumn(cursor, PRODUCTS_UNIT_DIM))
                product.unitDimension = cursor.getString(cursor.getColumnIndex(PRODUCTS_UNIT_DIM));
            if (cursorHasColumn(cursor, PRODUCTS_IS_UNITS_GROUP))
                product.isUnitsGroup = cursor.getInt(cursor.getColumnIndex(PRODUCTS_IS_UNITS_GROUP)) > 0;
            if (cursorHasColumn(cursor, PRODUCTS_STOP_LIST))
                product.isInStopList = cursor.getInt(cursor.getColumnIndex(PRODUCTS_STOP_LIST)) > 0;
            if (cursorHasColumn(cursor, PRODUCTS_MULTIPLICITY))
                product.multiplicity = cursor.getFloat(cursor.getColumnIndex(PRODUCTS_MULTIPLICITY));
            if (cursorHasColumn(cursor, PRODUCTS_FILTERS))
                product.filters = cursor.getString(cursor.getColumnIndex(PRODUCTS_FILTERS));
        }
        return product;
    }

    /**
     * Updates the order row by its _id. If no row matched, it inserts one instead and writes the
     * delivery status only on that insert path. order._id then becomes the new row id, or -1 if
     * the insert failed.
     */
    public void confirmOrder(Order order) {
        ContentValues cvOrder = new ContentValues();
        cvOrder.put(ORDERS_REST_ID, order.restId);
        cvOrder.put(ORDERS_DATE, order.date);
        cvOrder.put(ORDERS_STATUS, order.status);
        cvOrder.put(ORDERS_TRAKTIR_ID, order.getTraktirId());
        cvOrder.put(ORDERS_SYNC_ID, order.getSyncId());
        String where = ORDERS_ID + "=" + order._id;
        // A new Order whose _id is still 0 matches no row, since autoincrement ids start at 1, so
        // it always takes the insert path.
        boolean updateResult = database.update(TABLE_ORDERS, cvOrder, where, null) > 0;
        if (!updateResult) {
            cvOrder.put(ORDERS_DELIVERY_STATUS, order.deliveryStatus);
            order._id = database.insert(TABLE_ORDERS, null, cvOrder);
        }
        // The change event is posted on both the update and the insert path.
        EventBus.getDefault().post(new OrderChangeEvent(order._id));
    }


    /**
     * Returns the first non-closed order of the restaurant whose delivery flag matches. Without an
     * order-by, any one of several matches may come back. If none exists and create is true and
     * restId is not the empty-restaurant id, it inserts a new opened order dated now in seconds.
     * Otherwise it returns 0.
     */
    public long getOpenedOrderId(long restId, boolean OrderIsDelivery, boolean create){
        String selection = ORDERS_STATUS + "!=" + ORDER_STATUS_CLOSED + " AND " + ORDERS_REST_ID + "=" + restId;
        if (OrderIsDelivery) {
            selection += " AND " + ORDERS_DELIVERY_STATUS + "=1";
        } else {
            selection += " AND " + ORDERS_DELIVERY_STATUS + "=0";
        }
        Cursor orderCursor = query(TABLE_ORDERS, new String[]{ORDERS_ID}, selection, null, null, null, null);
        long orderId = 0;
        if (orderCursor.moveToNext()) {
            orderId = orderCursor.getInt(orderCursor.getColumnIndex(ORDERS_ID));
        }
        else if(create && restId != AppManager.RESTAURANT_EMPTY_ID){
            ContentValues cvOrder = new ContentValues();
            cvOrder.put(ORDERS_REST_ID, restId);
            cvOrder.put(ORDERS_DATE, getCurrentDate());
            if (OrderIsDelivery){
                cvOrder.put(ORDERS_DELIVERY_STATUS, Order.DELIVERY);
            }
            else{
                cvOrder.put(ORDERS_DELIVERY_STATUS, Order.NOT_DELIVERY);
            }
            cvOrder.put(ORDERS_STATUS, ORDER_STATUS_OPENED);
            orderId = database.insert(TABLE_ORDERS, null, cvOrder);
        }
        orderCursor.close();
        return orderId;
    }


    /**
     * The two-argument form always creates the order when none is open.
     */
    public long getOpenedOrderId(long restId, boolean OrderIsDelivery){
        return getOpenedOrderId(restId, OrderIsDelivery, true);
    }

    /**
     * Deletes virtual item rows with a count of 0 across all orders, not just one. Order rows and
     * modifier rows are left alone.
     */
    private void clearEmptyOrders() {
        String where = ORDER_ITEMS_COUNT + "=0 and " + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_VIRTUAL;
        database.delete(TABLE_ORDER_ITEMS, where, null);
    }

    /**
     * Works like getOpenedOrderId but returns the whole row. When nothing is open it saves a new
     * opened order built from a fresh Order. The delivery status is set only for delivery, and
     * phone, address, sync id and time keep whatever defaults a new Order has.
     */
    public Order getOpenedOrder(long restId, boolean delivery) {
        String selection = ORDERS_REST_ID + "=" + restId + " AND " + ORDERS_STATUS + "!=" + ORDER_STATUS_CLOSED;
        if (delivery) {
            selection += " AND " + ORDERS_DELIVERY_STATUS + "=1";
        } else {
            selection += " AND " + ORDERS_DELIVERY_STATUS + "=0";
        }
        Order order = new Order();
        Cursor orderCursor = query(TABLE_ORDERS, null, selection, null, null, null, null);
        if (orderCursor.getCount() > 0) {
            setOrderByCursor(order, orderCursor);
        } else {
            order.date = getCurrentDate();
            order.restId = restId;
            order.status = ORDER_STATUS_OPENED;
            if (delivery) {
               order.deliveryStatus = Order.DELIVERY;
            }
            ContentValues cvOrder = new ContentValues();
            cvOrder.put(ORDERS_DATE, order.date);
            cvOrder.put(ORDERS_REST_ID, order.restId);
            cvOrder.put(ORDERS_STATUS, order.status);
            cvOrder.put(ORDERS_PHONE, order.deliveryPhone);
            cvOrder.put(ORDERS_ADDRESS, order.deliveryAddress);
            cvOrder.put(ORDERS_SYNC_ID, order.getSyncId());
            cvOrder.put(ORDERS_TIME, order.deliveryTime);
            cvOrder.put(ORDERS_DELIVERY_STATUS, order.deliveryStatus);
            order._id = database.insert(TABLE_ORDERS, null, cvOrder);
        }
        orderCursor.close();
        return order;
    }

     /**
      * Updates the existing favorite row or inserts one. Removing a favorite keeps the row with
      * is_favorite 0 instead of deleting it. The row is marked not posted with a date in
      * milliseconds, so setFavoritesPosted can later record that the change was sent.
      */
     public void setProductFavorite(long prodId, long restId, boolean add) {
        String selection = FAVORITES_ID + "=" + prodId + " AND " + FAVORITES_REST_ID + "=" + restId + " AND " + FAVORITES_TYPE + "=" + FAVORITE_TYPE_PRODUCT;
        ContentValues cvFavorite = new ContentValues();
        cvFavorite.put(FAVORITES_ID, prodId);
        cvFavorite.put(FAVORITES_REST_ID, restId);
        cvFavorite.put(FAVORITES_TYPE, FAVORITE_TYPE_PRODUCT);
        cvFavorite.put(FAVORITES_IS_FAVORITE, add ? 1 : 0);
        cvFavorite.put(FAVORITES_IS_POSTED, 0);
        cvFavorite.put(FAVORITES_DATE, System.currentTimeMillis());
        boolean needInsert = database.update(TABLE_FAVORITES, cvFavorite, selection, null) == 0;
        if (needInsert) {
            database.insert(TABLE_FAVORITES, null, cvFavorite);
        }
        sendBroadcast("caramel.ru.britezo.traktir.guest.update_favorites");
    }

    /**
     * Deletes any existing row first, so removing a favorite leaves no row behind. The inserted
     * row sets only the three key columns, so is_favorite and is_posted take their default 0 and
     * date stays null.
     */
    public void setRestaurantFavorite(long restId, boolean add) {
        String selection = FAVORITES_ID + "=" + restId + " AND " + FAVORITES_REST_ID + "=" + restId + " AND " + FAVORITES_TYPE + "=" + FAVORITE_TYPE_RESTAURANT;
        database.delete(TABLE_FAVORITES, selection, null);
        if (add) {
            ContentValues cvFavorite = new ContentValues();
            cvFavorite.put(FAVORITES_ID, restId);
            cvFavorite.put(FAVORITES_REST_ID, restId);
            cvFavorite.put(FAVORITES_TYPE, FAVORITE_TYPE_RESTAURANT);
            database.insert(TABLE_FAVORITES, null, cvFavorite);
        }
        sendBroadcast("caramel.ru.britezo.traktir.guest.update_favorites");
    }

    private void sendBroadcast(String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * Drops the order's virtual items and hides its TRAKTIR_NA items. The modifier rows are
     * deleted first, because the subquery finds their uniq ids only while the item rows still
     * exist. Deleting the items first would leave their modifiers orphaned.
     */
    public void removeVirtualItems(long orderId) {
        String where = ORDER_ITEMS_ORDER_ID + "=" + orderId + " and " + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_VIRTUAL;
        String subQuery = "select " + ORDER_ITEMS_UNIQ_ID + " from " + TABLE_ORDER_ITEMS + " where " + where;
        database.delete(TABLE_ORDER_SPEC, ORDER_SPEC_ITEM_UNIQ_ID + " in (" + subQuery + ")", null);
        database.delete(TABLE_ORDER_ITEMS, where, null);
        ContentValues cv = new ContentValues();
        cv.put(ORDER_ITEMS_STATUS, ORDER_ITEM_STATUS_HIDDEN);
        where = ORDER_ITEMS_ORDER_ID + "=" + orderId + " and " + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_TRAKTIR_NA;
        database.update(TABLE_ORDER_ITEMS, cv, where, null);
        // Runs across every order, not just this one, before the change is announced.
        clearEmptyOrders();
        EventBus.getDefault().post(new OrderChangeEvent(orderId));
    }

    public Restaurant getRestaurantById(long restId) {
        Cursor restCursor = query(TABLE_RESTAURANTS, null, RESTAURANTS_ID + "=" + restId, null, null, null, null);
        Restaurant restaurant = setRestaurantByCursor(new Restaurant(0L), restCursor);
        restCursor.close();
        return restaurant;
    }

    /**
     * Uses the same positioning rule as setProductByCursor. Latitude and longitude are read with
     * getFloat, so they keep only float precision, about 7 significant digits.
     */
    private Restaurant setRestaurantByCursor(Restaurant rest, Cursor restCursor) {
        if (!restCursor.isBeforeFirst() || restCursor.moveToNext()) {
            if (cursorHasColumn(restCursor, RESTAURANTS_ID))
                rest._id = restCursor.getLong(restCursor.getColumnIndex(RESTAURANTS_ID));
            if (cursorHasColumn(restCursor, RESTAURANTS_NAME))
                rest.name = restCursor.getString(restCursor.getColumnIndex(RESTAURANTS_NAME));
            if (cursorHasColumn(restCursor, RESTAURANTS_DESCRIPTION))
                rest.description = restCursor.getString(restCursor.getColumnIndex(RESTAURANTS_DESCRIPTION));
            if (cursorHasColumn(restCursor, RESTAURANTS_ADDRESS))
                rest.address = restCursor.getString(restCursor.getColumnIndex(RESTAURANTS_ADDRESS));
            if (cursorHasColumn(restCursor, RESTAURANTS_CITY))
                rest.city = restCursor.getString(restCursor.getColumnIndex(RESTAURANTS_CITY));
            if (cursorHasColumn(restCursor, RESTAURANTS_IMAGE_URL))
                rest.imageUrl = restCursor.getString(restCursor.getColumnIndex(RESTAURANTS_IMAGE_URL));
            if (cursorHasColumn(restCursor, RESTAURANTS_IMAGE_URL_MINI))
                rest.imageUrlMini = restCursor.getString(restCursor.getColumnIndex(RESTAURANTS_IMAGE_URL_MINI));
            if (cursorHasColumn(restCursor, RESTAURANTS_CUISINES))
                rest.cuisines = restCursor.getString(restCursor.getColumnIndex(RESTAURANTS_CUISINES));
            if (cursorHasColumn(restCursor, RESTAURANTS_DELIVERY_MODE))
                rest.deliveryMode = restCursor.getInt(restCursor.getColumnIndex(RESTAURANTS_DELIVERY_MODE));
            if (cursorHasColumn(restCursor, RESTAURANTS_LONGITUDE))
                rest.longitude = restCursor.getFloat(restCursor.getColumnIndex(RESTAURANTS_LONGITUDE));
            if (cursorHasColumn(restCursor, RESTAURANTS_LATITUDE))
                rest.latitude = restCursor.getFloat(restCursor.getColumnIndex(RESTAURANTS_LATITUDE));
            if (cursorHasColumn(restCursor, RESTAURANTS_CURRENCY))
                rest.currency = restCursor.getString(restCursor.getColumnIndex(RESTAURANTS_CURRENCY));
        }
        return rest;
    }

    /**
     * These four wrappers act on the shared connection. endTransaction commits only if
     * setTransactionSuccessful was called in between, and otherwise it rolls back. Calls may nest
     * by the platform's rules.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public boolean inTransaction() {
        return database.inTransaction();
    }

    /**
     * Passes an empty sync id, which leaves any stored sync id as it is.
     */
    public void setOrderSent(long id, long traktirId) {
        setOrderSent(id, traktirId, "");
    }

    /**
     * Records the external id, and the sync id only when one is given. It then marks every virtual
     * item of the order as POSTED. The two updates are not wrapped in their own transaction.
     */
    public void setOrderSent(long id, long traktirId, String syncId) {
        ContentValues cv = new ContentValues();
        String where = ORDERS_ID + "=" + id;
        cv.put(ORDERS_TRAKTIR_ID, traktirId);
        if (!TextUtils.isEmpty(syncId)) {
            cv.put(ORDERS_SYNC_ID, syncId);
        }
        database.update(TABLE_ORDERS, cv, where, null);

        ContentValues cv1 = new ContentValues();
        where = ORDER_ITEMS_ORDER_ID + "=" + id + " and " + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_VIRTUAL;
        cv1.put(ORDER_ITEMS_STATUS, ORDER_ITEM_STATUS_POSTED);
        database.update(TABLE_ORDER_ITEMS, cv1, where, null);
    }

    /**
     * Applies one server snapshot in a single transaction, matching keys to table names ignoring
     * case. The orders key is merged row by row and never cleared. The info key only supplies the
     * new last-update date. Every other key has its table emptied and rewritten. Synchronized so
     * two loadBrand calls cannot interleave. Returns false when the snapshot was rolled back.
     */
    public synchronized boolean loadBrand(Map<String, java.util.List<DBEntity>> brandHash) {
        boolean loaded = false;
        if (brandHash != null) {
            Set<String> keys = brandHash.keySet();
            // Starts from the stored date, so a snapshot with no info key keeps the previous date.
            long dateLastUpdate = AppManager.getDateLastUpdate();
            List<String> tableNames = new ArrayList<String>();
            try {
                beginTransaction();
                for (String key : keys) {
                    // Orders are merged and not cleared, because clearing would also drop the
                    // local virtual items and any unsent orders.
                    if (key.equalsIgnoreCase(TABLE_ORDERS)) {
                        updateOrders(brandHash.get(key));
                        tableNames.add(key);
                        continue;
                    } else if (key.equalsIgnoreCase(TABLE_INFO)) {
                        // Reads only the first entry. An empty list or a different entity type
                        // throws, which rolls back the whole snapshot.
                        DBInfo info = (DBInfo) brandHash.get(key).get(0);
                        dateLastUpdate = info.dateLastUpdate;
                        continue;
                    }
                    // The key is used directly as a table name. A key that names no table throws
                    // and rolls everything back. A real table that writeTable does not handle ends
                    // up emptied with nothing written.
                    clearTable(key);
                    writeTable(key, brandHash.get(key));
                    tableNames.add(key);
                }
                setTransactionSuccessful();
                loaded = true;
                // The new date is saved only after the transaction has been marked successful.
                AppManager.setDateLastUpdate(dateLastUpdate);
            } catch (Exception e) {
                // Any exception skips setTransactionSuccessful, so endTransaction rolls back every
                // table this snapshot touched, so no table is announced as updated.
                e.printStackTrace();
                tableNames.clear();
            } finally {
                database.endTransaction();
            }
            // An event goes out only if at least one table key was applied. A snapshot that holds
            // only the info key updates the date without any event.
            if (!tableNames.isEmpty()) {
                EventBus.getDefault().post(new DatabaseUpdatedEvent(dateLastUpdate, tableNames));
            }
        }
        return loaded;
    }


    /**
     * Matches the incoming order by external id and restaurant. An existing row is updated and its
     * server-side items are cleared so that updateOrders can insert them again. An unknown order
     * is inserted, and order._id gets the local row id in either case.
     */
    public  void updateOrder(Order order){
        ContentValues cvOrder = new ContentValues();
        String where = ORDERS_TRAKTIR_ID + "=" + order.getTraktirId() + " and " + ORDERS_REST_ID + "=" + order.restId;
        Cursor orderCursor = query(TABLE_ORDERS, new String[]{ORDERS_ID, ORDERS_STATUS}, where, null, null, null, null);
        if (orderCursor.moveToNext()) {
            order._id = orderCursor.getLong(orderCursor.getColumnIndex(ORDERS_ID));
            // Index 1 is the status, because the projection is exactly _id followed by status.
            int orderStatus = orderCursor.getInt(1);
            // Delivery orders are always stored as closed, whatever status the server sends, and
            // they never post a close event here.
            if (order.deliveryStatus == Order.DELIVERY) {
                cvOrder.put(ORDERS_STATUS, ORDER_STATUS_CLOSED);
            }
            else {
                // The close event fires only on a real transition. For example, a stored status of
                // 0 or 2 with an incoming status of 1 fires it, while 1 to 1 does not.
                if ((orderStatus == ORDER_STATUS_OPENED || orderStatus == ORDER_STATUS_PRECHECK) && order.status == ORDER_STATUS_CLOSED) {
                    sendOrderClosedEvent(order._id);
                }
                cvOrder.put(ORDERS_STATUS, order.status);
            }
            cvOrder.put(ORDERS_SERV_ID, order.serverId);
            cvOrder.put(ORDERS_DATE, order.date);
            cvOrder.put(ORDERS_LOCATION, order.location);
            cvOrder.put(ORDERS_WAITER, order.waiter);
            cvOrder.put(ORDERS_INFO, order.info);
            cvOrder.put(ORDERS_PHONE, order.deliveryPhone);
            cvOrder.put(ORDERS_ADDRESS, order.deliveryAddress);
            cvOrder.put(ORDERS_TIME, order.deliveryTime);
            cvOrder.put(ORDERS_DELIVERY_STATUS, order.deliveryStatus);
            database.update(TABLE_ORDERS, cvOrder, where, null);

            // Переносим виртуальные позиции в открытый заказ.
            if (order.status == ORDER_STATUS_CLOSED) {
                ContentValues cv = new ContentValues();
                // Uses the app's current delivery mode, not the order's own flag, and creates an
                // open order if none exists.
                cv.put(ORDER_ITEMS_ORDER_ID, getOpenedOrderId(order.restId, AppManager.isDelivery()));
                where = ORDER_ITEMS_ORDER_ID + "=" + order._id + " and " + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_VIRTUAL;
                database.update(TABLE_ORDER_ITEMS, cv, where, null);
            }

            where = ORDER_ITEMS_ORDER_ID + "=" + order._id;
            if (order.status == ORDER_STATUS_OPENED || order.status == ORDER_STATUS_PRECHECK) {
                // include ORDER_ITEM_STATUS_TRAKTIR and ORDER_ITEM_STATUS_TRAKTIR_NA
                where += " and " + ORDER_ITEMS_STATUS + "!=" + ORDER_ITEM_STATUS_VIRTUAL + " and " + ORDER_ITEMS_STATUS + "!=" + ORDER_ITEM_STATUS_HIDDEN;
            }
            String subQuery = "select " + ORDER_ITEMS_UNIQ_ID + " from " + TABLE_ORDER_ITEMS + " where " + where;
            // The modifier rows go first, because the subquery can find their uniq ids only while
            // the items still exist.
            database.delete(TABLE_ORDER_SPEC, ORDER_SPEC_ITEM_UNIQ_ID + " in (" + subQuery + ")", null);
            database.delete(TABLE_ORDER_ITEMS, where, null);
        } else {
            cvOrder.put(ORDERS_REST_ID, order.restId);
            cvOrder.put(ORDERS_TRAKTIR_ID, order.getTraktirId());
            cvOrder.put(ORDERS_SERV_ID, order.serverId);
            cvOrder.put(ORDERS_DATE, order.date);
            if (order.deliveryStatus == Order.DELIVERY)
                cvOrder.put(ORDERS_STATUS, ORDER_STATUS_CLOSED);
            else
                cvOrder.put(ORDERS_STATUS, order.status);
            cvOrder.put(ORDERS_LOCATION, order.location);
            cvOrder.put(ORDERS_WAITER, order.waiter);
            cvOrder.put(ORDERS_INFO, order.info);
            cvOrder.put(ORDERS_PHONE, order.deliveryPhone);
            cvOrder.put(ORDERS_ADDRESS, order.deliveryAddress);
            cvOrder.put(ORDERS_TIME, order.deliveryTime);
            cvOrder.put(ORDERS_DELIVERY_STATUS, order.deliveryStatus);
            order._id = database.insert(TABLE_ORDERS, null, cvOrder);
        }
        orderCursor.close();
    }

    private void sendOrderClosedEvent(long orderId) {
        EventBus.getDefault().post(new OrderClosedEvent(orderId));
    }

    /**
     * For each incoming order: delete a matching local delivery order, merge the order row,
     * collect the uniq ids of items the guest has hidden, then insert the incoming items except
     * those hidden ones. The hidden rows were not deleted by updateOrder, so skipping them keeps
     * them hidden and avoids a second copy.
     */
    private void updateOrders(List<DBEntity> dbEntities) {
        for(DBEntity dbEntity : dbEntities){
            Order order = (Order)dbEntity;
            checkEmptyDeliveryOrders(order);
            updateOrder(order);
            HashSet<String> hiddenItems = new HashSet<>();
            Cursor c = query(TABLE_ORDER_ITEMS, new String[]{ORDER_ITEMS_UNIQ_ID}, ORDER_ITEMS_ORDER_ID + "=" + order._id + " and " + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_HIDDEN, null, null, null, null);
            while (c.moveToNext())
                hiddenItems.add(c.getString(c.getColumnIndex(ORDER_ITEMS_UNIQ_ID)));
            c.close();
            HashSet<String> itemsSet = new HashSet<String>();
            for (OrderItem item : order.items) {
                itemsSet.add(item.uniqId);
                if (!hiddenItems.contains(item.uniqId)) {
                    // The server item carries no local id, so it is pointed at the local order row
                    // that updateOrder just found or created.
                    item.orderId = order._id;
                    addOrderItem(item);
                }
            }
        }
    }

    /**
     * Only delivery orders are checked. When no local match exists, the id is -1 and the delete
     * removes nothing. Only the order row is deleted, and its item rows are left in place.
     */
    private void checkEmptyDeliveryOrders(Order order) {
        if (order.deliveryStatus == Order.DELIVERY) {
            long orderId = findSameEmptyDeliveryOrder(order);
            deleteOrder(orderId);
        }
    }

    private void deleteOrder(long id) {
        String where = ORDERS_ID + "=" + id;
        database.delete(TABLE_ORDERS, where, null);
    }

    /**
     * Finds a local delivery order that holds an item with any of the incoming uniq ids and
     * returns the first such id, or -1. Each uniq id is bound as a parameter, in the same order as
     * the placeholders that createWhere emits.
     */
    private long findSameEmptyDeliveryOrder(Order order) {
        String where = createWhere(order);
        String query = "Select " + ORDER_ITEMS_ORDER_ID + " from " + TABLE_ORDER_ITEMS + " " + where;
        query = "Select " + ORDERS_ID + " from " + TABLE_ORDERS + " where " + ORDERS_DELIVERY_STATUS + " = 1 and " + ORDERS_ID + " in (" + query + ")";
        String[] args = new String[order.items.size()];
        int i = 0;
        for (OrderItem item : order.items) {
            args[i++] = item.uniqId;
        }
        Cursor cursor = database.rawQuery(query, args);
        long orderId = -1;
        if (cursor.moveToNext()) {
            orderId = cursor.getLong(0);
        }
        cursor.close();
        return orderId;
    }

    /**
     * Emits one placeholder per item. For two items the result is "where uniq_id in (? , ? ,
     * 'x')". With no items the list holds only 'x'.
     */
    private String createWhere(Order order) {
        String where = "";
        for (int i = 0; i < order.items.size(); i++) {
            where += "? , ";
        }
        // 'x' closes the list after the trailing separator
        where = "where " + ORDER_ITEMS_UNIQ_ID + " in (" + where + "'x')";
        return where;
    }

    /**
     * Modifier rows are inserted before the item row, and each takes its item link from the
     * specificity's own itemUniqId and not from orderItem.uniqId. specificities must not be null,
     * because the loop does not check for it.
     */
    private void addOrderItem(OrderItem orderItem) {
        ContentValues cv = new ContentValues();
        cv.put(ORDER_ITEMS_UNIQ_ID, orderItem.uniqId);
        cv.put(ORDER_ITEMS_ORDER_ID, orderItem.orderId);
        cv.put(ORDER_ITEMS_REST_ID, orderItem.restId);
        cv.put(ORDER_ITEMS_PRODUCT_ID, orderItem.productId);
        cv.put(ORDER_ITEMS_COUNT, orderItem.count);
        cv.put(ORDER_ITEMS_PRICE, orderItem.price);
        cv.put(ORDER_ITEMS_TOTAL, orderItem.total);
        cv.put(ORDER_ITEMS_STATUS, orderItem.status);
        cv.put(ORDER_ITEMS_ORDER_INDEX, orderItem.orderIndex);
        cv.put(ORDER_ITEMS_SPEC_CODES, genOrderSpecCodes(orderItem.specificities));

        for (ItemSpecificity specificity : orderItem.specificities) {
            addOrderSpecificity(specificity);
        }
        database.insert(TABLE_ORDER_ITEMS, null, cv);
    }

    private void addOrderSpecificity(ItemSpecificity specificity) {
        ContentValues cv = new ContentValues();
        cv.put(ORDER_SPEC_CODE, specificity.foCode);
        cv.put(ORDER_SPEC_COUNT, specificity.count);
        cv.put(ORDER_SPEC_ITEM_UNIQ_ID, specificity.itemUniqId);
        database.insert(TABLE_ORDER_SPEC, null, cv);
    }


    /**
     * A positive count updates the count and sets total to count times the item's price, so count
     * 2 at price 150 stores 300. A count of 0 or less deletes the modifiers and then the item,
     * matched by uniq id. The event is posted only if a row changed.
     */
    public boolean updateOrderItem(OrderItem item) {
        boolean result;
        if (item.count > 0) {
            ContentValues cv = new ContentValues();
            cv.put(ORDER_ITEMS_COUNT, item.count);
            cv.put(ORDER_ITEMS_TOTAL, item.count * item.price);
            String where = ORDER_ITEMS_UNIQ_ID + "=?";
            result = database.update(TABLE_ORDER_ITEMS, cv, where, new String[]{item.uniqId}) > 0;
        }
        else {
            database.delete(TABLE_ORDER_SPEC, ORDER_SPEC_ITEM_UNIQ_ID + "=?", new String[]{item.uniqId});
            result = database.delete(TABLE_ORDER_ITEMS, ORDER_ITEMS_UNIQ_ID + "=?", new String[]{item.uniqId}) > 0;
        }
        if (result) {
            EventBus.getDefault().post(new OrderChangeEvent(item.orderId));
        }
        return result;
    }

    /**
     * A count of 0 or less is ignored. The new units merge into a virtual item of the same
     * product, order and restaurant whose modifier string is identical, so the same dish with
     * different modifiers becomes a separate line.
     */
    public void addOrder(Product product, long orderId, float count, List<ItemSpecificity> specificities) {
        if (count <= 0) {
            return;
        }
        String orderCodes = genOrderSpecCodes(specificities);
        // firstly check is such item exists in order
        String query = ORDER_ITEMS_PRODUCT_ID + "=" + product.productId + " and " + ORDER_ITEMS_ORDER_ID + "=" + orderId + " and " + ORDER_ITEMS_REST_ID + "=" + product.restId
                + " and " + ORDER_ITEMS_SPEC_CODES + "=? and " + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_VIRTUAL;
        Cursor cursor = query(TABLE_ORDER_ITEMS, new String[]{ORDER_ITEMS_UNIQ_ID, ORDER_ITEMS_COUNT, ORDER_ITEMS_PRICE}, query, new String[]{orderCodes}, null, null, null);
        ContentValues cv = new ContentValues();
        if (cursor.moveToNext()) {
            // A merge keeps the stored price, not product.price. For example, 3 units stored at
            // 100 plus 2 more gives a count of 5 and a total of 500.
            float newCount = cursor.getFloat(cursor.getColumnIndex(ORDER_ITEMS_COUNT)) + count;
            cv.put(ORDER_ITEMS_COUNT, newCount);
            cv.put(ORDER_ITEMS_TOTAL, cursor.getFloat(cursor.getColumnIndex(ORDER_ITEMS_PRICE)) * newCount);
            // Only the first matching row is updated when several match.
            database.update(TABLE_ORDER_ITEMS, cv, ORDER_ITEMS_UNIQ_ID + "=?", new String[]{cursor.getString(cursor.getColumnIndex(ORDER_ITEMS_UNIQ_ID))});
        } else {
            String itemUniqId = AppManager.getUID();
            cv.put(ORDER_ITEMS_UNIQ_ID, itemUniqId);
            cv.put(ORDER_ITEMS_ORDER_ID, orderId);
            cv.put(ORDER_ITEMS_REST_ID, product.restId);
            cv.put(ORDER_ITEMS_PRODUCT_ID, product.productId);
            cv.put(ORDER_ITEMS_COUNT, count);
            cv.put(ORDER_ITEMS_PRICE, product.price);
            cv.put(ORDER_ITEMS_TOTAL, product.price * count);
            cv.put(ORDER_ITEMS_STATUS, ORDER_ITEM_STATUS_VIRTUAL);
            // Stores the add time in seconds as the sort key.
            cv.put(ORDER_ITEMS_ORDER_INDEX, getCurrentDate());
            cv.put(ORDER_ITEMS_SPEC_CODES, orderCodes);

            // The item row is inserted before its modifiers, which reuse the freshly generated
            // uniq id.
            database.insert(TABLE_ORDER_ITEMS, null, cv);
            addSpecificitiesToOrderItem(itemUniqId, specificities);
        }
        cursor.close();
        EventBus.getDefault().post(new OrderChangeEvent(orderId));
    }

    /**
     * Returns the result of the last insert only, and false for a null or empty list.
     */
    private boolean addSpecificitiesToOrderItem(String itemUniqId, List<ItemSpecificity> specificities) {
        boolean success = false;
        if (specificities != null && !specificities.isEmpty()) {
            for (ItemSpecificity specificity : specificities) {
                ContentValues cv = new ContentValues();
                cv.put(ORDER_SPEC_CODE, specificity.foCode);
                cv.put(ORDER_SPEC_COUNT, specificity.count);
                cv.put(ORDER_SPEC_ITEM_UNIQ_ID, itemUniqId);
                success = database.insert(TABLE_ORDER_SPEC, null, cv) > 0;
            }
        }
        return success;
    }


    /**
     * Seconds since the epoch. Order dates and item order_index use seconds, while favorite and
     * push message dates are stored in milliseconds.
     */
    private long getCurrentDate() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Builds "code-count;" for each modifier and sorts the pieces with the default-locale
     * Collator, so the order in which modifiers were picked does not matter. For example, B×1 and
     * A×2 become "A-2;B-1;". A null or empty list gives "".
     */
    private String genOrderSpecCodes(List<ItemSpecificity> specificities) {
        String orderCodes = "";
        if (specificities != null && !specificities.isEmpty()) {
            List<String> list = new ArrayList<String>();
            for (ItemSpecificity specificity : specificities) {
                list.add(specificity.foCode + "-" + specificity.count + ";");
            }
            Collections.sort(list, Collator.getInstance());
            for (String str : list) {
                orderCodes += str;
            }
        }
        return orderCodes;
    }


    /**
     * Chooses the mapping by table name, ignoring case. A name that matches no branch writes
     * nothing.
     */
    private void writeTable(String tableName, List<DBEntity> dbClasses) {
        if (tableName.equalsIgnoreCase(TABLE_PRODUCTS)) {
            for (DBEntity dbClass : dbClasses) {
                Product product = (Product) dbClass;
                // Leaves _id unset, so products get new local row ids on every reload. Anything
                // that refers to products does so through product_id.
                ContentValues contentValues = new ContentValues();
                contentValues.put(PRODUCTS_NAME, product.name);
                contentValues.put(PRODUCTS_PRODUCT_ID, product.productId);
                contentValues.put(PRODUCTS_REST_ID, product.restId);
                contentValues.put(PRODUCTS_DESCRIPTION, product.description);
                contentValues.put(PRODUCTS_PRICE, product.price);
                contentValues.put(PRODUCTS_PARENT_ID, product.parentId);
                contentValues.put(PRODUCTS_IS_GROUP, product.isGroup ? 1 : 0);
                contentValues.put(PRODUCTS_ORDER_INDEX, product.orderIndex);
                contentValues.put(PRODUCTS_IMAGE_URL_MINI, product.imageUrlMini);
                contentValues.put(PRODUCTS_IMAGE_URL, product.imageUrl);
                contentValues.put(PRODUCTS_STATUS, product.status);
                contentValues.put(PRODUCTS_DELIVERY_STATUS, product.deliveryStatus);
                contentValues.put(PRODUCTS_GRAVITY_MAX, product.gravityMax);
                contentValues.put(PRODUCTS_GRAVITY_MIN, product.gravityMin);
                contentValues.put(PRODUCTS_SPEC_GROUP_ID, product.specGroupId);
                contentValues.put(PRODUCTS_UNIT_DIM, product.unitDimension);
                contentValues.put(PRODUCTS_IS_UNITS_GROUP, product.isUnitsGroup ? 1 : 0);
                contentValues.put(PRODUCTS_STOP_LIST, product.isInStopList ? 1 : 0);
                contentValues.put(PRODUCTS_MULTIPLICITY, product.multiplicity);
                contentValues.put(PRODUCTS_FILTERS, product.filters);
                database.insert(tableName, null, contentValues);
            }
        } else if (tableName.equalsIgnoreCase(TABLE_RESTAURANTS)) {
            for (DBEntity dbClass : dbClasses) {
                Restaurant rest = (Restaurant) dbClass;
                ContentValues contentValues = new ContentValues();
                contentValues.put(RESTAURANTS_ID, rest._id);
                contentValues.put(RESTAURANTS_NAME, rest.name);
                contentValues.put(RESTAURANTS_DESCRIPTION, rest.description);
                contentValues.put(RESTAURANTS_CITY, rest.city);
                contentValues.put(RESTAURANTS_ADDRESS, rest.address);
                contentValues.put(RESTAURANTS_IMAGE_URL_MINI, rest.imageUrlMini);
                contentValues.put(RESTAURANTS_IMAGE_URL, rest.imageUrl);
                contentValues.put(RESTAURANTS_CUISINES, rest.cuisines);
                contentValues.put(RESTAURANTS_DELIVERY_MODE, rest.deliveryMode);
                contentValues.put(RESTAURANTS_LATITUDE, rest.latitude);
                contentValues.put(RESTAURANTS_LONGITUDE, rest.longitude);
                contentValues.put(RESTAURANTS_CURRENCY, rest.currency);
                database.insert(tableName, null, contentValues);
            }
        } else if (tableName.equalsIgnoreCase(TABLE_NEWS)) {
            addNews(dbClasses);
        } else if (tableName.equalsIgnoreCase(TABLE_REVIEWS)) {
            for (DBEntity dbClass : dbClasses) {
                Review review = (Review) dbClass;
                ContentValues contentValues = new ContentValues();
                // Each rate is stored under its criteriaName. A name that is not a column makes
                // this insert fail, and insert returns -1.
                for (Review.Rate rate : review) {
                    contentValues.put(rate.criteriaName, rate.rate);
                }
                contentValues.put(REVIEWS_COMMENT, review.comment);
                // Server reviews are marked as already posted, with the date multiplied by 1000.
                contentValues.put(REVIEWS_IS_POSTED, 1);
                contentValues.put(REVIEWS_DATE, review.date * 1000);
                contentValues.put(REVIEWS_ITEM_ID, review.itemId);
                contentValues.put(REVIEWS_REST_ID, review.restId);
                contentValues.put(REVIEWS_TYPE, review.type);
                database.insert(tableName, null, contentValues);
            }
        } else if (tableName.equalsIgnoreCase(TABLE_FAVORITES)) {
            for (DBEntity dbClass : dbClasses) {
                Favorite favorite = (Favorite) dbClass;
                ContentValues contentValues = new ContentValues();
                contentValues.put(FAVORITES_ID, favorite._id);
                contentValues.put(FAVORITES_REST_ID, favorite.restId);
                contentValues.put(FAVORITES_TYPE, favorite.type);
                // Every server favorite is stored as active and posted, with the date multiplied
                // by 1000.
                contentValues.put(FAVORITES_IS_FAVORITE, 1);
                contentValues.put(FAVORITES_IS_POSTED, 1);
                contentValues.put(FAVORITES_DATE, favorite.date * 1000);
                database.insert(tableName, null, contentValues);
            }
        } else if (tableName.equalsIgnoreCase(TABLE_WAITER_REQUESTS)) {
            // _id is left to autoincrement, and requests are looked up later by their
            // requests_fo_code value.
            for(DBEntity dbEntity : dbClasses){
                WaiterRequest request = (WaiterRequest)dbEntity;
                ContentValues contentValues = new ContentValues();
                contentValues.put(WAITER_REQUESTS_REST_ID, request._id);
                contentValues.put(WAITER_REQUESTS_TRAKTIR_ID, request.traktirId);
                contentValues.put(WAITER_REQUESTS_REST_ID, request.restId);
                contentValues.put(WAITER_REQUESTS_PARENT_TRAKTIR_ID, request.parentTraktirId);
                contentValues.put(WAITER_REQUESTS_NAME, request.name);
                database.insert(tableName, null, contentValues);
            }
        } else if (tableName.equalsIgnoreCase(TABLE_SPEC)) {
            for (DBEntity dbClass : dbClasses) {
                Specificity specificity = (Specificity) dbClass;
                ContentValues contentValues = new ContentValues();
                contentValues.put(SPEC_FO_CODE, specificity.foCode);
                contentValues.put(SPEC_NAME, specificity.name);
                contentValues.put(SPEC_REST_ID, specificity.restId);
                contentValues.put(SPEC_GRAVITY, specificity.gravity);
                contentValues.put(SPEC_ONE_GROUP, specificity.oneInGroup ? 1 : 0);
                contentValues.put(SPEC_REPEAT, specificity.repeat ? 1 : 0);
                contentValues.put(SPEC_IS_GROUP, specificity.isGroup ? 1 : 0);
                contentValues.put(SPEC_GROUP_ID, specificity.groupId);
                contentValues.put(SPEC_IS_COMMON, specificity.isCommon ? 1 : 0);
                contentValues.put(SPEC_STATUS, specificity.status);
                database.insert(tableName, null, contentValues);
            }
        } else if (tableName.equalsIgnoreCase(TABLE_FILTERS)) {
            for (DBEntity dbClass : dbClasses) {
                ProductFilter filter = (ProductFilter) dbClass;
                ContentValues contentValues = new ContentValues();
                contentValues.put(FILTERS_TR_ID, filter.trId);
                contentValues.put(FILTERS_NAME, filter.name);
                database.insert(tableName, null, contentValues);
            }
        }
    }

    /**
     * Rewinds the cursor so every row is processed, whatever position the caller left it in. The
     * cursor must contain item_id, rest_id and type. All matching rows get the same posted flag.
     */
    public void setReviewPosted(Cursor notPosted, boolean posted) {
        ContentValues cv = new ContentValues();
        cv.put(REVIEWS_IS_POSTED, posted ? 1 : 0);
        notPosted.moveToPosition(-1);
        while (notPosted.moveToNext()) {
            String where = REVIEWS_ITEM_ID + "=" + notPosted.getLong(notPosted.getColumnIndex(REVIEWS_ITEM_ID))
                    + " and " + REVIEWS_REST_ID + "=" + notPosted.getLong(notPosted.getColumnIndex(REVIEWS_REST_ID))
                    + " and " + REVIEWS_TYPE + "=" + notPosted.getInt(notPosted.getColumnIndex(REVIEWS_TYPE));
            database.update(TABLE_REVIEWS, cv, where, null);
        }
    }


    /**
     * Returns an open cursor that the caller must close.
     */
    public Cursor getFavoritesCursor(String[] columns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
        return query(TABLE_FAVORITES, columns, whereClause, whereArgs, groupBy, having, orderBy);
    }


    /**
     * Returns the number of rows changed, which is 0 for an unknown uniq id. No change event is
     * posted.
     */
    public int setItemStatus(String orderItemId, int status) {
        ContentValues cv = new ContentValues();
        cv.put(ORDER_ITEMS_STATUS, status);
        return database.update(TABLE_ORDER_ITEMS, cv, ORDER_ITEMS_UNIQ_ID + "=?", new String[]{orderItemId});
    }


    /**
     * Appends without clearing the table. loadBrand empties the news table before it reaches this.
     */
    public void addNews(List<DBEntity> news) {
        for (DBEntity dbNews : news) {
            News anew = (News) dbNews;
            ContentValues contentValues = new ContentValues();
            contentValues.put(NEWS_DATE, anew.date);
            contentValues.put(NEWS_TITLE, anew.title);
            contentValues.put(NEWS_DESCRIPTION, anew.description);
            contentValues.put(NEWS_IMAGE_URL_MINI, anew.imageUrlMini);
            contentValues.put(NEWS_IMAGE_URL, anew.imageUrl);
            contentValues.put(NEWS_URL, anew.url);
            database.insert(TABLE_NEWS, null, contentValues);
        }
    }

    /**
     * Follows the same rewind-and-update pattern as setReviewPosted. The cursor must contain _id,
     * rest_id and type.
     */
    public void setFavoritesPosted(Cursor notPosted, boolean posted) {
        ContentValues cv = new ContentValues();
        cv.put(FAVORITES_IS_POSTED, posted ? 1 : 0);
        notPosted.moveToPosition(-1);
        while (notPosted.moveToNext()) {
            String where = FAVORITES_ID + "=" + notPosted.getLong(notPosted.getColumnIndex(FAVORITES_ID))
                    + " and " + FAVORITES_REST_ID + "=" + notPosted.getLong(notPosted.getColumnIndex(FAVORITES_REST_ID))
                    + " and " + FAVORITES_TYPE + "=" + notPosted.getInt(notPosted.getColumnIndex(FAVORITES_TYPE));
            database.update(TABLE_FAVORITES, cv, where, null);
        }
    }

    /**
     * An unknown id returns the unchanged News(0L).
     */
    public News getNewsById(long newsId, String[] columns) {
        Cursor cursor = query(TABLE_NEWS, columns, NEWS_ID + "=" + newsId, null, null, null, null);
        News news = setNewsByCursor(new News(0L), cursor);
        cursor.close();
        return news;
    }

    private News setNewsByCursor(News news, Cursor cursor) {
        if (!cursor.isBeforeFirst() || cursor.moveToNext()) {
            if (cursorHasColumn(cursor, NEWS_ID))
                news._id = cursor.getLong(cursor.getColumnIndex(NEWS_ID));
            if (cursorHasColumn(cursor, NEWS_TITLE))
                news.title = cursor.getString(cursor.getColumnIndex(NEWS_TITLE));
            if (cursorHasColumn(cursor, NEWS_DATE))
                news.date = cursor.getLong(cursor.getColumnIndex(NEWS_DATE));
            if (cursorHasColumn(cursor, NEWS_DESCRIPTION))
                news.description = cursor.getString(cursor.getColumnIndex(NEWS_DESCRIPTION));
            if (cursorHasColumn(cursor, NEWS_URL))
                news.url = cursor.getString(cursor.getColumnIndex(NEWS_URL));
            if (cursorHasColumn(cursor, NEWS_IMAGE_URL_MINI))
                news.imageUrlMini = cursor.getString(cursor.getColumnIndex(NEWS_IMAGE_URL_MINI));
            if (cursorHasColumn(cursor, NEWS_IMAGE_URL))
                news.imageUrl = cursor.getString(cursor.getColumnIndex(NEWS_IMAGE_URL));
        }
        return news;
    }

    /**
     * An empty columns list selects every column. An unknown id returns a fresh Order.
     */
    public Order getOrderById(long orderId, String... columns) {
        Cursor cursor = query(TABLE_ORDERS, columns, ORDERS_ID + "=" + orderId, null, null, null, null);
        Order order = setOrderByCursor(new Order(), cursor);
        cursor.close();
        return order;
    }

    /**
     * Uses the same positioning rule as the other setXByCursor helpers. The stored sync id is
     * passed to setSyncTraktirId.
     */
    private Order setOrderByCursor(Order order, Cursor cursor) {
        if (!cursor.isBeforeFirst() || cursor.moveToNext()) {
            if (cursorHasColumn(cursor, ORDERS_ID))
                order._id = cursor.getInt(cursor.getColumnIndex(ORDERS_ID));
            if (cursorHasColumn(cursor, ORDERS_SYNC_ID))
                order.setSyncTraktirId(cursor.getString(cursor.getColumnIndex(ORDERS_SYNC_ID)));
            if (cursorHasColumn(cursor, ORDERS_DATE))
                order.date = cursor.getLong(cursor.getColumnIndex(ORDERS_DATE));
            if (cursorHasColumn(cursor, ORDERS_REST_ID))
                order.restId = cursor.getLong(cursor.getColumnIndex(ORDERS_REST_ID));
            if (cursorHasColumn(cursor, ORDERS_STATUS))
                order.status = cursor.getInt(cursor.getColumnIndex(ORDERS_STATUS));
            if (cursorHasColumn(cursor, ORDERS_TRAKTIR_ID))
                order.setTraktirId(cursor.getLong(cursor.getColumnIndex(ORDERS_TRAKTIR_ID)));
            if (cursorHasColumn(cursor, ORDERS_SERV_ID))
                order.serverId = cursor.getLong(cursor.getColumnIndex(ORDERS_SERV_ID));
            if (cursorHasColumn(cursor, ORDERS_LOCATION))
                order.location = cursor.getString(cursor.getColumnIndex(ORDERS_LOCATION));
            if (cursorHasColumn(cursor, ORDERS_WAITER))
                order.waiter = cursor.getString(cursor.getColumnIndex(ORDERS_WAITER));
            if (cursorHasColumn(cursor, ORDERS_DELIVERY_STATUS))
                order.deliveryStatus = cursor.getInt(cursor.getColumnIndex(ORDERS_DELIVERY_STATUS));
            if (cursorHasColumn(cursor, ORDERS_INFO))
                order.info = cursor.getString(cursor.getColumnIndex(ORDERS_INFO));
            if (cursorHasColumn(cursor, ORDERS_PHONE))
                order.deliveryPhone = cursor.getString(cursor.getColumnIndex(ORDERS_PHONE));
            if (cursorHasColumn(cursor, ORDERS_ADDRESS))
                order.deliveryAddress = cursor.getString(cursor.getColumnIndex(ORDERS_ADDRESS));
            if (cursorHasColumn(cursor, ORDERS_TIME))
                order.deliveryTime = cursor.getLong(cursor.getColumnIndex(ORDERS_TIME));
        }
        return order;
    }


    /**
     * The aggregate query always returns one row. order_count is sum(1), so it counts item rows,
     * not units. order_total adds the row totals, and virtual_count adds the units of virtual
     * rows. For example, a virtual row with 2 units and a total of 200, plus a posted row with 1
     * unit and a total of 50, plus a canceled row give a count of 2, a total of 250 and 2 virtual
     * units. With no rows the sums are NULL, and getFloat reads them as 0.
     */
    public OrderTotal getOpenedOrderTotal(long orderId) {
        String ORDER_ITEMS_VIRTUAL_COUNT = "virtual_count";
        OrderTotal total = new OrderTotal();
        String[] columns = new String[]{
                "sum(1) as " + ORDER_ITEMS_COUNT,
                "sum(" + ORDER_ITEMS_TOTAL + ") as " + ORDER_ITEMS_TOTAL,
                "sum( case when (" + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_VIRTUAL + ") then " + ORDER_ITEMS_COUNT + " else 0  end) as " + ORDER_ITEMS_VIRTUAL_COUNT
        };
        String selection = ORDER_ITEMS_ORDER_ID + "=" + orderId
                + " and " + ORDER_ITEMS_STATUS + "!=" + ORDER_ITEM_STATUS_TRAKTIR_NA
                + " and " + ORDER_ITEMS_STATUS + "!=" + ORDER_ITEM_STATUS_CANCELED
                + " and " + ORDER_ITEMS_STATUS + "!=" + ORDER_ITEM_STATUS_STOP_LIST
                + " and " + ORDER_ITEMS_STATUS + "!=" + ORDER_ITEM_STATUS_NOT_FOR_SALE
                + " and " + ORDER_ITEMS_STATUS + "!=" + ORDER_ITEM_STATUS_ERROR
                + " and " + ORDER_ITEMS_STATUS + "!=" + ORDER_ITEM_STATUS_HIDDEN;
        Cursor c = query(TABLE_ORDER_ITEMS, columns, selection, null, null, null, null);
        if (c.moveToNext()) {
            total.count = c.getFloat(c.getColumnIndex(ORDER_ITEMS_COUNT));
            total.total = c.getFloat(c.getColumnIndex(ORDER_ITEMS_TOTAL));
            total.countVirtual = c.getFloat(c.getColumnIndex(ORDER_ITEMS_VIRTUAL_COUNT));
        }
        c.close();
        return total;
    }

    /**
     * Duplicates an item under a new uniq id, copying the status unless one is given. Its modifier
     * rows are copied under the new id. An unknown id does nothing, and no event is posted.
     */
    public void copyOrderItem(String orderItemId, Integer orderItemStatus) {
        Cursor cursor = query(TABLE_ORDER_ITEMS, null, ORDER_ITEMS_UNIQ_ID + "=?", new String[]{orderItemId}, null, null, null);
        if (cursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            String newUniqId = AppManager.getUID();
            cv.put(ORDER_ITEMS_UNIQ_ID, newUniqId);
            cv.put(ORDER_ITEMS_ORDER_ID, cursor.getLong(cursor.getColumnIndex(ORDER_ITEMS_ORDER_ID)));
            cv.put(ORDER_ITEMS_REST_ID, cursor.getLong(cursor.getColumnIndex(ORDER_ITEMS_REST_ID)));
            cv.put(ORDER_ITEMS_PRODUCT_ID, cursor.getLong(cursor.getColumnIndex(ORDER_ITEMS_PRODUCT_ID)));
            cv.put(ORDER_ITEMS_COUNT, cursor.getFloat(cursor.getColumnIndex(ORDER_ITEMS_COUNT)));
            cv.put(ORDER_ITEMS_PRICE, cursor.getFloat(cursor.getColumnIndex(ORDER_ITEMS_PRICE)));
            cv.put(ORDER_ITEMS_TOTAL, cursor.getFloat(cursor.getColumnIndex(ORDER_ITEMS_TOTAL)));
            if (orderItemStatus == null) {
                cv.put(ORDER_ITEMS_STATUS, cursor.getInt(cursor.getColumnIndex(ORDER_ITEMS_STATUS)));
            } else {
                cv.put(ORDER_ITEMS_STATUS, orderItemStatus);
            }
            cv.put(ORDER_ITEMS_ORDER_INDEX, cursor.getLong(cursor.getColumnIndex(ORDER_ITEMS_ORDER_INDEX)));
            cv.put(ORDER_ITEMS_SPEC_CODES, cursor.getString(cursor.getColumnIndex(ORDER_ITEMS_SPEC_CODES)));
            database.insert(TABLE_ORDER_ITEMS, null, cv);

            Cursor specCursor = query(TABLE_ORDER_SPEC, null, ORDER_SPEC_ITEM_UNIQ_ID + "=?", new String[]{orderItemId}, null, null, null);
            while (specCursor.moveToNext()) {
                cv = new ContentValues();
                cv.put(ORDER_SPEC_CODE, specCursor.getString(specCursor.getColumnIndex(ORDER_SPEC_CODE)));
                cv.put(ORDER_SPEC_COUNT, specCursor.getInt(specCursor.getColumnIndex(ORDER_SPEC_COUNT)));
                cv.put(ORDER_SPEC_ITEM_UNIQ_ID, newUniqId);
                database.insert(TABLE_ORDER_SPEC, null, cv);
            }
            specCursor.close();
        }
        cursor.close();
    }

    /**
     * Fills in the review key (type, restaurant, product id) and loads any stored ratings for it.
     */
    public Review getProductReview(Product product) {
        Review review = new Review();
        review.type = Review.TYPE_PRODUCT;
        review.restId = product.restId;
        review.itemId = product.productId;
        return getReview(review);
    }

    /**
     * Updates the stored review or inserts a new one, marking it not posted. The key columns are
     * added only for the insert, because the update already matches on them.
     */
    public void setReview(Review review) {
        ContentValues cv = new ContentValues();
        for (Review.Rate rate : review) {
            cv.put(rate.criteriaName, rate.rate);
        }
        cv.put(REVIEWS_COMMENT, review.comment);
        cv.put(REVIEWS_IS_POSTED, 0);
        cv.put(REVIEWS_DATE, review.date);
        String condition = REVIEWS_ITEM_ID + "=" + review.itemId + " and " + REVIEWS_REST_ID + "=" + review.restId + " and " + REVIEWS_TYPE + "=" + review.type;
        if (database.update(TABLE_REVIEWS, cv, condition, null) == 0) {
            cv.put(REVIEWS_ITEM_ID, review.itemId);
            cv.put(REVIEWS_REST_ID, review.restId);
            cv.put(REVIEWS_TYPE, review.type);
            database.insert(TABLE_REVIEWS, null, cv);
        }
        // The broadcast is sent whether the review was updated or newly inserted.
        sendBroadcast("caramel.ru.britezo.traktir.guest.update_review");
    }

    public Review getRestaurantReview(Restaurant restaurant) {
        Review review = new Review();
        review.type = Review.TYPE_RESTAURANT;
        review.restId = restaurant._id;
        review.itemId = restaurant._id;
        return getReview(review);
    }

    /**
     * An order review is keyed by the external order id, so it is 0 for an order that was never
     * sent.
     */
    public Review getOrderReview(Order order) {
        Review review = new Review();
        review.type = Review.TYPE_ORDER;
        review.restId = order.restId;
        review.itemId = order.getTraktirId();
        return getReview(review);
    }

    /**
     * Fills in the Review it is given. When no row exists, all three criteria are set to 0 and
     * isPosted keeps its default. setCriteriaTexts runs in both cases.
     */
    private Review getReview(Review review) {
        String condition = REVIEWS_ITEM_ID + "=" + review.itemId + " and " + REVIEWS_TYPE + "=" + review.type + " and " + REVIEWS_REST_ID + "=" + review.restId;
        Cursor cursor = query(TABLE_REVIEWS, null, condition, null, null, null, null);
        if (cursor.moveToNext()) {
            review.isPosted = cursor.getInt(cursor.getColumnIndex(REVIEWS_IS_POSTED)) > 0;
            review.comment = cursor.getString(cursor.getColumnIndex(REVIEWS_COMMENT));
            review.date = cursor.getLong(cursor.getColumnIndex(REVIEWS_DATE));
            review.putRate(REVIEWS_CRITERIA1, cursor.getInt(cursor.getColumnIndex(REVIEWS_CRITERIA1)));
            review.putRate(REVIEWS_CRITERIA2, cursor.getInt(cursor.getColumnIndex(REVIEWS_CRITERIA2)));
            review.putRate(REVIEWS_CRITERIA3, cursor.getInt(cursor.getColumnIndex(REVIEWS_CRITERIA3)));
        } else {
            review.putRate(REVIEWS_CRITERIA1, 0);
            review.putRate(REVIEWS_CRITERIA2, 0);
            review.putRate(REVIEWS_CRITERIA3, 0);
        }
        review.setCriteriaTexts();
        cursor.close();
        return review;
    }

    /**
     * Matches the first restaurant inside a square of offset degrees around the point, using the
     * same offset for latitude and longitude. For example, a latitude of 55.75 with an offset of
     * 0.01 accepts 55.74 to 55.76. No match returns Restaurant(0L).
     */
    public Restaurant getRestaurantByCoords(double latitude, double longitude, double offset) {
        Restaurant restaurant = new Restaurant(0L);
        String where = RESTAURANTS_LATITUDE + " BETWEEN " + latitude + "-" + offset + " AND " + latitude + "+" + offset + " AND " +
                RESTAURANTS_LONGITUDE + " BETWEEN " + longitude + "-" + offset + " AND " + longitude + "+" + offset;
        Cursor cursor = query(TABLE_RESTAURANTS, null, where, null, null, null, null);
        setRestaurantByCursor(restaurant, cursor);
        cursor.close();
        return restaurant;
    }

    /**
     * Takes the cursor first, unlike the other setXByCursor helpers, but uses the same positioning
     * rule. The group id is read as a string.
     */
    private Specificity setSpecificityByCursor(Cursor specCursor, Specificity spec) {
        if (!specCursor.isBeforeFirst() || specCursor.moveToNext()) {
            if (cursorHasColumn(specCursor, SPEC_ID))
                spec._id = specCursor.getLong(specCursor.getColumnIndex(SPEC_ID));
            if (cursorHasColumn(specCursor, SPEC_FO_CODE))
                spec.foCode = specCursor.getString(specCursor.getColumnIndex(SPEC_FO_CODE));
            if (cursorHasColumn(specCursor, SPEC_NAME))
                spec.name = specCursor.getString(specCursor.getColumnIndex(SPEC_NAME));
            if (cursorHasColumn(specCursor, SPEC_REST_ID))
                spec.restId = specCursor.getLong(specCursor.getColumnIndex(SPEC_REST_ID));
            if (cursorHasColumn(specCursor, SPEC_GRAVITY))
                spec.gravity = specCursor.getInt(specCursor.getColumnIndex(SPEC_GRAVITY));
            if (cursorHasColumn(specCursor, SPEC_ONE_GROUP))
                spec.oneInGroup = specCursor.getInt(specCursor.getColumnIndex(SPEC_ONE_GROUP)) > 0;
            if (cursorHasColumn(specCursor, SPEC_REPEAT))
                spec.repeat = specCursor.getInt(specCursor.getColumnIndex(SPEC_REPEAT)) > 0;
            if (cursorHasColumn(specCursor, SPEC_IS_GROUP))
                spec.isGroup = specCursor.getInt(specCursor.getColumnIndex(SPEC_IS_GROUP)) > 0;
            if (cursorHasColumn(specCursor, SPEC_GROUP_ID))
                spec.groupId = specCursor.getString(specCursor.getColumnIndex(SPEC_GROUP_ID));
            if (cursorHasColumn(specCursor, SPEC_IS_COMMON))
                spec.isCommon = specCursor.getInt(specCursor.getColumnIndex(SPEC_IS_COMMON)) > 0;
            if (cursorHasColumn(specCursor, SPEC_STATUS))
                spec.status = specCursor.getInt(specCursor.getColumnIndex(SPEC_STATUS));
        }
        return spec;
    }

    /**
     * getColumnIndex returns -1 when the cursor has no such column.
     */
    private boolean cursorHasColumn(Cursor cursor, String columnName) {
        return cursor.getColumnIndex(columnName) >= 0;
    }

    /**
     * Finds the active group row with this code in the restaurant, sorted by name. Without a match
     * it returns an empty Specificity.
     */
    public Specificity getSpecificityGroup(String specCode, long restId, String[] columns) {
        String where = SPEC_FO_CODE + "=? and " + SPEC_REST_ID + "=" + restId + " and " + SPEC_IS_GROUP + "> 0 and " + SPEC_STATUS + "=" + SPEC_STATUS_ACTIVE;
        Cursor specCursor = query(TABLE_SPEC, columns, where, new String[]{specCode}, null, null, SPEC_NAME);
        Specificity spec = setSpecificityByCursor(specCursor, new Specificity());
        specCursor.close();
        return spec;
    }

    /**
     * Returns the active non-group children of a group, sorted by name.
     */
    public List<Specificity> getSpecificitiesByGroup(String groupCode, long restId, String[] columns) {
        String where = SPEC_GROUP_ID + "=? and " + SPEC_REST_ID + "=" + restId + " and " + SPEC_IS_GROUP + "=0 and " + SPEC_STATUS + "=" + SPEC_STATUS_ACTIVE;
        Cursor specCursor = query(TABLE_SPEC, columns, where, new String[]{groupCode}, null, null, SPEC_NAME);
        List<Specificity> specList = new ArrayList<>(specCursor.getCount());
        while (specCursor.moveToNext()) {
            specList.add(setSpecificityByCursor(specCursor, new Specificity()));
        }
        specCursor.close();
        return specList;
    }

    /**
     * Lists the active subgroups depth-first, with each one followed by its own subgroups when
     * recursive is true. Rows with an empty code are skipped, which also stops recursion under
     * them. columns must include spec_fo_code, or every row is skipped. The group links must form
     * a tree, because a cycle would recurse without end.
     */
    public List<Specificity> getGroupsSpecificitiesByParent(String groupCode, long restId, String[] columns, boolean recursive) {
        String where = SPEC_GROUP_ID + "=? and " + SPEC_REST_ID + "=" + restId + " and " + SPEC_IS_GROUP + ">0 and " + SPEC_STATUS + "=" + SPEC_STATUS_ACTIVE;
        Cursor specCursor = query(TABLE_SPEC, columns, where, new String[]{groupCode}, null, null, SPEC_NAME);
        List<Specificity> specList = new ArrayList<>(specCursor.getCount());
        while (specCursor.moveToNext()) {
            Specificity spec = setSpecificityByCursor(specCursor, new Specificity());
            if (!TextUtils.isEmpty(spec.foCode)) {
                specList.add(spec);
                if (recursive)
                    specList.addAll(getGroupsSpecificitiesByParent(spec.foCode, restId, columns, true));
            }
        }
        specCursor.close();
        return specList;
    }

    /**
     * Unlike the other group queries, this one does not filter by status.
     */
    public List<Specificity> getCommonSpecificitiesGroups(long restId, String[] columns) {
        String where = SPEC_REST_ID + "=" + restId + " and " + SPEC_IS_GROUP + ">0 and " + SPEC_IS_COMMON + ">0";
        Cursor specCursor = query(TABLE_SPEC, columns, where, null, null, null, SPEC_NAME);
        List<Specificity> specList = new ArrayList<>(specCursor.getCount());
        while (specCursor.moveToNext()) {
            Specificity spec = setSpecificityByCursor(specCursor, new Specificity());
            specList.add(spec);
        }
        specCursor.close();
        return specList;
    }

    /**
     * Rewrites the item's modifier string, then replaces its modifier rows. It returns false in
     * every case.
     */
    public boolean updateSpecificities(String orderItemId, List<ItemSpecificity> specList) {
        ContentValues cv = new ContentValues();
        cv.put(ORDER_ITEMS_SPEC_CODES, genOrderSpecCodes(specList));
        database.update(TABLE_ORDER_ITEMS, cv, ORDER_ITEMS_UNIQ_ID + "=?", new String[]{orderItemId});

        database.delete(TABLE_ORDER_SPEC, ORDER_SPEC_ITEM_UNIQ_ID + "=?", new String[]{orderItemId});
        addSpecificitiesToOrderItem(orderItemId, specList);
        return false;
    }

    /**
     * Loads the order row, then attaches only the virtual and hidden items, plus TRAKTIR_NA items
     * when the app is in delivery mode. Each attached item gets its modifier rows.
     */
    public Order getVirtualOrder(long orderId) {
        Order order = getOrderById(orderId);
        List<OrderItem> items = getOrderItems(orderId, null);
        for (OrderItem item : items) {
            if (item.status == ORDER_ITEM_STATUS_VIRTUAL || item.status == ORDER_ITEM_STATUS_HIDDEN || (item.status == ORDER_ITEM_STATUS_TRAKTIR_NA && AppManager.isDelivery())) {
                List<ItemSpecificity> specList = getItemSpecificities(item.uniqId, null);
                for (ItemSpecificity spec : specList)
                    item.specificities.add(spec);
                order.items.add(item);
            }
        }
        return order;
    }

    /**
     * Returns every item of the order, whatever its status, with no modifiers attached.
     */
    private List<OrderItem> getOrderItems(long orderId, String[] columns) {
        List<OrderItem> list = new ArrayList<>();
        Cursor cursor = query(TABLE_ORDER_ITEMS, columns, ORDER_ITEMS_ORDER_ID + "=" + orderId, null, null, null, null);
        while (cursor.moveToNext()) {
            list.add(setOrderItemByCursor(new OrderItem(), cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Uses the same positioning rule as the other setXByCursor helpers. The spec-code string goes
     * into specCode, and the specificities list is left empty.
     */
    private OrderItem setOrderItemByCursor(OrderItem orderItem, Cursor itemCursor) {
        if (!itemCursor.isBeforeFirst() || itemCursor.moveToNext()) {
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_ID))
                orderItem._id = itemCursor.getInt(itemCursor.getColumnIndex(ORDER_ITEMS_ID));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_UNIQ_ID))
                orderItem.uniqId = itemCursor.getString(itemCursor.getColumnIndex(ORDER_ITEMS_UNIQ_ID));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_ORDER_ID))
                orderItem.orderId = itemCursor.getLong(itemCursor.getColumnIndex(ORDER_ITEMS_ORDER_ID));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_REST_ID))
                orderItem.restId = itemCursor.getLong(itemCursor.getColumnIndex(ORDER_ITEMS_REST_ID));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_PRODUCT_ID))
                orderItem.productId = itemCursor.getLong(itemCursor.getColumnIndex(ORDER_ITEMS_PRODUCT_ID));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_COUNT))
                orderItem.count = itemCursor.getFloat(itemCursor.getColumnIndex(ORDER_ITEMS_COUNT));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_PRICE))
                orderItem.price = itemCursor.getFloat(itemCursor.getColumnIndex(ORDER_ITEMS_PRICE));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_TOTAL))
                orderItem.total = itemCursor.getFloat(itemCursor.getColumnIndex(ORDER_ITEMS_TOTAL));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_STATUS))
                orderItem.status = itemCursor.getInt(itemCursor.getColumnIndex(ORDER_ITEMS_STATUS));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_ORDER_INDEX))
                orderItem.orderIndex = itemCursor.getInt(itemCursor.getColumnIndex(ORDER_ITEMS_ORDER_INDEX));
            if (cursorHasColumn(itemCursor, ORDER_ITEMS_SPEC_CODES))
                orderItem.specCode = itemCursor.getString(itemCursor.getColumnIndex(ORDER_ITEMS_SPEC_CODES));
        }
        return orderItem;
    }

    private List<ItemSpecificity> getItemSpecificities(String uniqId, String[] columns) {
        List<ItemSpecificity> list = new ArrayList<ItemSpecificity>();
        Cursor specCursor = query(TABLE_ORDER_SPEC, columns, ORDER_SPEC_ITEM_UNIQ_ID + "=?", new String[]{uniqId}, null, null, null);
        while (specCursor.moveToNext()) {
            list.add(setItemSpecificityByCursor(new ItemSpecificity(), specCursor));
        }
        specCursor.close();
        return list;
    }

    private ItemSpecificity setItemSpecificityByCursor(ItemSpecificity spec, Cursor specCursor) {
        if (!specCursor.isBeforeFirst() || specCursor.moveToNext()) {
            if (cursorHasColumn(specCursor, ORDER_SPEC_ID))
                spec._id = specCursor.getInt(specCursor.getColumnIndex(ORDER_SPEC_ID));
            if (cursorHasColumn(specCursor, ORDER_SPEC_CODE))
                spec.foCode = specCursor.getString(specCursor.getColumnIndex(ORDER_SPEC_CODE));
            if (cursorHasColumn(specCursor, ORDER_SPEC_COUNT))
                spec.count = specCursor.getInt(specCursor.getColumnIndex(ORDER_SPEC_COUNT));
            if (cursorHasColumn(specCursor, ORDER_SPEC_ITEM_UNIQ_ID))
                spec.itemUniqId = specCursor.getString(specCursor.getColumnIndex(ORDER_SPEC_ITEM_UNIQ_ID));
        }
        return spec;
    }

    /**
     * Returns the on-sale, non-group children of a parent, ordered by order_index and then name.
     * It reads the base table, so isFavorite is not filled.
     */
    public List<Product> getUnitsProducts(long parentId, long restId, String[] columns) {
        String where = PRODUCTS_REST_ID + "=" + restId + " and " + PRODUCTS_PARENT_ID + "=" + parentId + " and " + PRODUCTS_IS_GROUP  + "<1 and " + PRODUCTS_STATUS + "=" + PRODUCT_STATUS_SALE;
        Cursor cursor = query(TABLE_PRODUCTS, columns, where, null, null, null, PRODUCTS_ORDER_INDEX + "," + PRODUCTS_NAME);
        List<Product> products = new ArrayList<>();
        while (cursor.moveToNext()) {
            products.add(setProductByCursor(new Product(0L), cursor));
        }
        cursor.close();
        return products;
    }

    /**
     * Reads the first profile row with no where clause. An empty table returns a fresh Client.
     */
    public Client getClient() {
        Client client = new Client();
        Cursor cursor = query(TABLE_PROFILE, null, null, null, null, null, null);
        client = setClientByCursor(client, cursor);
        cursor.close();
        return client;
    }

    /**
     * Address and phones pass through the Client setters instead of being assigned directly.
     */
    private Client setClientByCursor(Client client, Cursor cursor) {
        if (!cursor.isBeforeFirst() || cursor.moveToNext()) {
            if (cursorHasColumn(cursor, PROFILE_ADDRESS))
                client.setAddress(cursor.getString(cursor.getColumnIndex(PROFILE_ADDRESS)));
            if (cursorHasColumn(cursor, PROFILE_COMMENT))
                client.comment = cursor.getString(cursor.getColumnIndex(PROFILE_COMMENT));
            if (cursorHasColumn(cursor, PROFILE_EMAIL))
                client.email = cursor.getString(cursor.getColumnIndex(PROFILE_EMAIL));
            if (cursorHasColumn(cursor, PROFILE_NAME))
                client.name = cursor.getString(cursor.getColumnIndex(PROFILE_NAME));
            if (cursorHasColumn(cursor, PROFILE_PASSWORD))
                client.password = cursor.getString(cursor.getColumnIndex(PROFILE_PASSWORD));
            if (cursorHasColumn(cursor, PROFILE_PHONES))
                client.setPhones(cursor.getString(cursor.getColumnIndex(PROFILE_PHONES)));
            if (cursorHasColumn(cursor, PROFILE_CARD_NUMBER))
                client.cardNumber = cursor.getString(cursor.getColumnIndex(PROFILE_CARD_NUMBER));
            if (cursorHasColumn(cursor, PROFILE_BONUS))
                client.bonus = cursor.getString(cursor.getColumnIndex(PROFILE_BONUS));
            if (cursorHasColumn(cursor, PROFILE_DISCOUNT))
                client.discount = cursor.getString(cursor.getColumnIndex(PROFILE_DISCOUNT));
            if (cursorHasColumn(cursor, PROFILE_BONUS_SUM))
                client.bonusSum = cursor.getInt(cursor.getColumnIndex(PROFILE_BONUS_SUM));
            if (cursorHasColumn(cursor, PROFILE_PHOTO_PATH))
                client.photoPath = cursor.getString(cursor.getColumnIndex(PROFILE_PHOTO_PATH));
            if (cursorHasColumn(cursor, PROFILE_CASH))
                client.cash = cursor.getString(cursor.getColumnIndex(PROFILE_CASH));
            if (cursorHasColumn(cursor, PROFILE_SYNC_REQUIRED))
                client.syncRequired = cursor.getInt(cursor.getColumnIndex(PROFILE_SYNC_REQUIRED)) > 0;
            if (cursorHasColumn(cursor, PROFILE_TRAKTIR_ID))
                client.traktirId = cursor.getLong(cursor.getColumnIndex(PROFILE_TRAKTIR_ID));
            if (cursorHasColumn(cursor, PROFILE_ID))
                client._id = cursor.getLong(cursor.getColumnIndex(PROFILE_ID));
            if (cursorHasColumn(cursor, PROFILE_SERVER_ID))
                client.serverId = cursor.getLong(cursor.getColumnIndex(PROFILE_SERVER_ID));
        }
        return client;
    }

    /**
     * Updates profile row 1 or inserts it. shrinkPhones runs before the phones are turned into a
     * string. The sync event, if needed, is posted before the general client update event.
     */
    public void updateClient(Client client) {
        ContentValues cvProfile = new ContentValues();
        cvProfile.put(PROFILE_ADDRESS, client.getAddressString());

        client.shrinkPhones();
        cvProfile.put(PROFILE_PHONES, client.getPhonesString());
        cvProfile.put(PROFILE_COMMENT, client.comment);
        cvProfile.put(PROFILE_EMAIL, client.email);
        cvProfile.put(PROFILE_NAME, client.name);
        cvProfile.put(PROFILE_PASSWORD, client.password);
        cvProfile.put(PROFILE_CARD_NUMBER, client.cardNumber);
        cvProfile.put(PROFILE_BONUS, client.bonus);
        cvProfile.put(PROFILE_BONUS_SUM, client.bonusSum);
        cvProfile.put(PROFILE_DISCOUNT, client.discount);
        cvProfile.put(PROFILE_CASH, client.cash);
        cvProfile.put(PROFILE_SYNC_REQUIRED, client.syncRequired);
        cvProfile.put(PROFILE_SERVER_ID, client.serverId);
        cvProfile.put(PROFILE_TRAKTIR_ID, client.traktirId);
        long rowCount = database.update(TABLE_PROFILE, cvProfile, PROFILE_ID + "=" + DEFAULT_PROFILE_ID, null);
        if (rowCount == 0) {
            cvProfile.put(PROFILE_ID, DEFAULT_PROFILE_ID);
            database.insert(TABLE_PROFILE, null, cvProfile);
        }
        if (client.syncRequired)
            EventBus.getDefault().post(new ClientSyncRequiredEvent());
        EventBus.getDefault().post(new ClientUpdatedEvent());
    }

    /**
     * Writes only the photo path and posts no events, unlike updateClient.
     */
    public void updateClientPhoto(String photoPath) {
        ContentValues cvProfile = new ContentValues();
        cvProfile.put(PROFILE_PHOTO_PATH, photoPath);
        long rowCount = database.update(TABLE_PROFILE, cvProfile, PROFILE_ID + "=" + DEFAULT_PROFILE_ID, null);
        if (rowCount == 0) {
            cvProfile.put(PROFILE_ID, DEFAULT_PROFILE_ID);
            database.insert(TABLE_PROFILE, null, cvProfile);
        }
    }

    /**
     * Marks the order as a closed delivery order. It sets the status on the passed object as well
     * as in the row, and stores the date in seconds.
     */
    public void closeDeliveryOrder(Order openedOrder) {
        openedOrder.deliveryStatus = Order.DELIVERY;
        ContentValues cvOrder = new ContentValues();
        Calendar c = Calendar.getInstance();
        // order date is moved one hour ahead
        c.set(Calendar.HOUR, c.get(Calendar.HOUR) + 1);
        cvOrder.put(ORDERS_DATE, c.getTimeInMillis() / 1000);
        cvOrder.put(ORDERS_DELIVERY_STATUS, openedOrder.deliveryStatus);
        cvOrder.put(ORDERS_STATUS, ORDER_STATUS_CLOSED);
        database.update(TABLE_ORDERS, cvOrder, ORDERS_ID + "=" + openedOrder._id, null);
        EventBus.getDefault().post(new OrderChangeEvent(openedOrder._id));
    }


    /**
     * Returns one level of the request tree for a restaurant, ordered by requests_fo_code.
     */
    public List<WaiterRequest> getWaiterRequests(long restId, int parentTrId){
        String where = WAITER_REQUESTS_REST_ID + "=" + restId + " and " + WAITER_REQUESTS_PARENT_TRAKTIR_ID + "=" + parentTrId;
        return getWaiterRequests(where);
    }

    private List<WaiterRequest> getWaiterRequests(String where){
        List<WaiterRequest> waiterRequests = new ArrayList<>();
        Cursor cursor = query(TABLE_WAITER_REQUESTS, null, where, null, null, null, WAITER_REQUESTS_TRAKTIR_ID + " ASC");
        WaiterRequest waiterRequest;
        while (cursor.moveToNext()) {
            waiterRequest = new WaiterRequest();
            waiterRequest = setWaiterRequestByCursor(waiterRequest, cursor);
            waiterRequests.add(waiterRequest);
        }
        cursor.close();
        return waiterRequests;
    }

    private WaiterRequest setWaiterRequestByCursor(WaiterRequest waiterRequest, Cursor cursor){
        if (!cursor.isBeforeFirst() || cursor.moveToNext()) {
            if (cursorHasColumn(cursor, WAITER_REQUESTS_ID))
                waiterRequest._id = cursor.getLong(cursor.getColumnIndex(WAITER_REQUESTS_ID));
            if (cursorHasColumn(cursor, WAITER_REQUESTS_NAME))
                waiterRequest.name = cursor.getString(cursor.getColumnIndex(WAITER_REQUESTS_NAME));
            if (cursorHasColumn(cursor, WAITER_REQUESTS_PARENT_TRAKTIR_ID))
                waiterRequest.parentTraktirId = cursor.getInt(cursor.getColumnIndex(WAITER_REQUESTS_PARENT_TRAKTIR_ID));
            if (cursorHasColumn(cursor, WAITER_REQUESTS_TRAKTIR_ID))
                waiterRequest.traktirId = cursor.getInt(cursor.getColumnIndex(WAITER_REQUESTS_TRAKTIR_ID));
            if (cursorHasColumn(cursor, WAITER_REQUESTS_REST_ID))
                waiterRequest.restId = cursor.getLong(cursor.getColumnIndex(WAITER_REQUESTS_REST_ID));
        }
        return waiterRequest;
    }

    /**
     * Counts virtual item rows, not units. One virtual row with 3 units gives 1 here, while
     * getOpenedOrderTotal reports 3 virtual units.
     */
    public int getOpenedOrderVirtualCount(long orderId) {
        int count = 0;
        String[] columns = new String[]{"count(*)",};
        String selection = ORDER_ITEMS_ORDER_ID + "=" + orderId + " and " + ORDER_ITEMS_STATUS + "=" + ORDER_ITEM_STATUS_VIRTUAL;
        Cursor cursor = query(TABLE_ORDER_ITEMS, columns, selection, null, null, null, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Each row is handed to the PushMessage constructor while the loop has the cursor positioned
     * on it.
     */
    public List<PushMessage> getPushMessages(int status){
        List<PushMessage> pushMessage = new ArrayList<>();
        SmartCursor cursor = query(TABLE_PUSH_MESSAGES, null,
                PUSH_MESSAGE_STATUS + "=" + status,
                null, null, null, null);
        while (cursor.moveToNext()) {
            pushMessage.add(new PushMessage(cursor));
        }
        cursor.close();
        return pushMessage;
    }

    /**
     * The date is the current time in milliseconds. Returns the new row id, or -1 if the insert
     * failed.
     */
    public long savePushMessage(PushMessage pushMessage){
        ContentValues cvPushMessage = new ContentValues();
        cvPushMessage.put(PUSH_MESSAGE_TITLE, pushMessage.getTitle());
        cvPushMessage.put(PUSH_MESSAGE_TYPE, pushMessage.getType());
        cvPushMessage.put(PUSH_MESSAGE_RESTAURANT_ID, pushMessage.getRestaurantId());
        cvPushMessage.put(PUSH_MESSAGE_TAG, pushMessage.getTag());
        cvPushMessage.put(PUSH_MESSAGE_CODE, pushMessage.getTraktirId());
        cvPushMessage.put(PUSH_MESSAGE_DATE, Calendar.getInstance().getTimeInMillis());
        cvPushMessage.put(PUSH_MESSAGE_STATUS, pushMessage.getStatus());
        pushMessage._id = database.insert(TABLE_PUSH_MESSAGES, null, cvPushMessage);
        return pushMessage._id;
    }

    /**
     * Merges news rows (type 1) with push messages tagged 'pers' (type 2). The push title is
     * mapped into the description and the other text columns are left blank. The result is sorted
     * by date, newest first. The ids from the two tables can coincide, so the type column is what
     * tells them apart. The caller must close the cursor.
     */
    public Cursor getNews() {
        String query = "Select * from " + TABLE_PUSH_MESSAGES + " where " + PUSH_MESSAGE_TAG + " == 'pers' ";
        query = "Select " +
                NEWS_TITLE + " as " + NEWS_TITLE + ", " +
                NEWS_DATE + " as " + NEWS_DATE + ", " +
                NEWS_DESCRIPTION + " as " + NEWS_DESCRIPTION + ", " +
                NEWS_IMAGE_URL_MINI + " as " + NEWS_IMAGE_URL_MINI + ", " +
                NEWS_IMAGE_URL + " as " + NEWS_IMAGE_URL + ", " +
                NEWS_URL + " as " + NEWS_URL + ", "+
                NEWS_ID + " as " + NEWS_ID + ", "+
                NEWS_TYPE_PUBLIC + " as " + PUSH_NEWS_TYPE +
                " from " + TABLE_NEWS + " Union  " +
                "Select " +
                " '' " + " as " + NEWS_TITLE + ", " +
                PUSH_MESSAGE_DATE + " as " + NEWS_DATE + ", " +
                PUSH_MESSAGE_TITLE + " as " + NEWS_DESCRIPTION + ", " +
                " '' " + " as " + NEWS_IMAGE_URL_MINI + ", " +
                " '' " + " as " + NEWS_IMAGE_URL + ", " +
                " '' " + " as " + NEWS_URL + ", "+
                PUSH_MESSAGES_ID + " as " + NEWS_ID + ", "+
                NEWS_TYPE_PRIVATE + " as " + PUSH_NEWS_TYPE +
                " from (" + query + ") order by " + NEWS_DATE + " desc";
        return database.rawQuery(query, null);
    }

    /**
     * The cursor is handed to PushMessage still before its first row. The ids are placed straight
     * into the where clause.
     */
    public PushMessage getMessageById(long messageId, String[] columns){
        SmartCursor cursor = query(TABLE_PUSH_MESSAGES, columns, PUSH_MESSAGES_ID + "=" + messageId, null, null, null, null);
        PushMessage pushMessage = new PushMessage(cursor);
        cursor.close();
        return pushMessage;
    }

    public News getMessageAsNewsById(long messageId, String[] columns){
        return new News(getMessageById(messageId, columns));
    }

    /**
     * An unknown uniq id returns a fresh OrderItem.
     */
    public OrderItem getOrderItem(String uniqId, String... columns){
        Cursor cur = query(TABLE_ORDER_ITEMS, columns, ORDER_ITEMS_UNIQ_ID + "=?", new String[]{uniqId}, null, null, null);
        OrderItem item = new OrderItem();
        setOrderItemByCursor(item, cur);
        cur.close();
        return item;
    }

    /**
     * Looks the request up by requests_fo_code across all restaurants and returns the first match,
     * or an empty WaiterRequest.
     */
    public WaiterRequest getWaiterRequest(long traktirRequestId){
        String where = WAITER_REQUESTS_TRAKTIR_ID + "=" + traktirRequestId;
        Cursor cursor = query(TABLE_WAITER_REQUESTS, null, where, null, null, null, null);
        WaiterRequest waiterRequest = new WaiterRequest();
        setWaiterRequestByCursor(waiterRequest, cursor);
        cursor.close();
        return waiterRequest;
    }

    /**
     * Uses the same condition as getCommonSpecificitiesGroups, so it is true exactly when that
     * method would return a non-empty list.
     */
    public boolean isCommonSpecificitiesExists(long restId){
        String where = SPEC_REST_ID + "=" + restId + " and " + SPEC_IS_GROUP + ">0 and " + SPEC_IS_COMMON + ">0";
        Cursor cursor = query(TABLE_SPEC, new String[]{SPEC_ID}, where, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * The ids are joined with commas and placed straight into the SQL, so they must be numeric. No
     * ids returns every filter. Results are ordered by tr_id and then name.
     */
    public List<ProductFilter> getProductFilters(String... ids) {
        List<ProductFilter> filters = new ArrayList<>();
        String where = null;
        if (!Utils.isEmpty(ids))
            where = FILTERS_TR_ID + " in (" + join(ids) + ")";
        SmartCursor cur = query(TABLE_FILTERS, null, where, null, null, null, FILTERS_TR_ID + "," + FILTERS_NAME);
        while(cur.moveToNext()){
            filters.add(new ProductFilter().setBy(cur));
        }
        cur.close();
        return filters;
    }

    /**
     * Joins the collection into one string such as "1,2,3" and passes it as a single id, which
     * still builds "tr_id in (1,2,3)".
     */
    public List<ProductFilter> getProductFilters(Collection ids) {
        return getProductFilters(join(ids));
    }

    public String join(Object[] array){
        return Utils.join(array, ",");
    }

    public String join(Iterable iterable){
        return Utils.join(iterable, ",");
    }

    public String join(long[] array){
        return Utils.join(array, ",");
    }

    /**
     * SQL selects the current restaurant's on-sale, non-group products that are not in the stop
     * list and fit the delivery mode. Java then applies the text and filter tests. product_id is
     * selected twice, once aliased as _id, so the product's _id ends up holding the menu id.
     */
    public List<Product> findProducts(String searchQuery, List<Long> includeFiltersId, List<Long> excludeFiltersId, boolean delivery) {
        String searchStrings[];
        if(TextUtils.isEmpty(searchQuery))
            searchStrings = new String[0];
        else
            searchStrings = searchQuery.toLowerCase().split(" ");
        List<Product> products = new ArrayList<>();
        String query =
                "select "+
                TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+" as "+PRODUCTS_ID+","+
                TABLE_PRODUCTS+"."+PRODUCTS_NAME+","+
                TABLE_PRODUCTS+"."+PRODUCTS_DESCRIPTION+","+
                TABLE_PRODUCTS+"."+PRODUCTS_PRICE+","+
                TABLE_PRODUCTS+"."+PRODUCTS_IMAGE_URL_MINI+","+
                TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+","+
                TABLE_PRODUCTS+"."+PRODUCTS_IS_GROUP+","+
                TABLE_PRODUCTS+"."+PRODUCTS_IS_UNITS_GROUP+","+
                TABLE_PRODUCTS+"."+PRODUCTS_STATUS+","+
                TABLE_PRODUCTS+"."+PRODUCTS_FILTERS+","+
                "ifnull("+TABLE_FAVORITES+"."+FAVORITES_IS_FAVORITE+",0) as "+FAVORITES_IS_FAVORITE+" "+
                "from "+
                TABLE_PRODUCTS+" "+
                "left join "+TABLE_FAVORITES+" on "+
                TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+"="+TABLE_FAVORITES+"."+FAVORITES_ID+" and "+
                TABLE_PRODUCTS+"."+PRODUCTS_REST_ID+"="+TABLE_FAVORITES+"."+FAVORITES_REST_ID+" and "+
                TABLE_FAVORITES+"."+FAVORITES_TYPE+"="+FAVORITE_TYPE_PRODUCT+" "+
                "where "+
                TABLE_PRODUCTS+"."+PRODUCTS_REST_ID+"="+AppManager.getRestId()+" "+
                "and "+TABLE_PRODUCTS+"."+PRODUCTS_IS_GROUP+"=0 "+
                "and "+TABLE_PRODUCTS+"."+PRODUCTS_STOP_LIST+"=0 "+
                "and "+TABLE_PRODUCTS+"."+PRODUCTS_STATUS+"="+PRODUCT_STATUS_SALE;
        if (delivery)
            query += " and ("+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=2 or "+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=3)";
        else
            query += " and ("+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=1 or "+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=3)";
        query +=
                " order by "+
                        TABLE_PRODUCTS+"."+PRODUCTS_ORDER_INDEX+", "+
                        TABLE_PRODUCTS+"."+PRODUCTS_NAME
        ;
        SmartCursor cur = rawQuery(query, null);
        while (cur.moveToNext()) {
            Product product = new Product(cur.getLong(PRODUCTS_ID));
            if(!Utils.isEmpty(searchStrings)){
                product.name = cur.getString(PRODUCTS_NAME);
                product.description = cur.getString(PRODUCTS_DESCRIPTION);
                boolean keywordFound = false;
                for(int i = 0; i < searchStrings.length; i++){
                    if(product.name.toLowerCase().contains(searchStrings[i]) ||
                            product.description.toLowerCase().contains(searchStrings[i])){
                        keywordFound = true;
                        break;
                    }
                }
                if(!keywordFound)
                    continue;
            }
            product.filters = cur.getString(PRODUCTS_FILTERS);
            // An include list requires all of its ids to be present. For example, with filters
            // "3,12", id 12 is found because ",3,12," contains ",12,", while id 1 is not.
            if(!Utils.isEmpty(includeFiltersId)){
                boolean filterFound = true;
                for(int i = 0; i < includeFiltersId.size(); i++){
                    if(!("," + product.filters + ",").contains("," + includeFiltersId.get(i) + ",")){
                        filterFound = false;
                        break;
                    }
                }
                if(!filterFound)
                    continue;
            }
            // An exclude list drops the product if any one of its ids is present.
            if(!Utils.isEmpty(excludeFiltersId)){
                boolean filterFound = false;
                for(int i = 0; i < excludeFiltersId.size(); i++){
                    if(("," + product.filters + ",").contains("," + excludeFiltersId.get(i) + ",")){
                        filterFound = true;
                        break;
                    }
                }
                if(filterFound)
                    continue;
            }
            // Fills in the remaining fields from the row after the product passes every test.
            products.add(setProductByCursor(product, cur));
        }
        cur.close();
        return products;
    }

    /**
     * Returns the direct children of a group that are on sale, not in the stop list and fit the
     * delivery mode. Subgroups are included because is_group is not filtered. Order is by
     * order_index and then name.
     */
    public List<Product> getProducts(long groupId, boolean delivery) {
        List<Product> products = new ArrayList<>();
        String query =
                "select "+
                        TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+" as "+PRODUCTS_ID+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_NAME+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_DESCRIPTION+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_PRICE+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_IMAGE_URL_MINI+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_IS_GROUP+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_IS_UNITS_GROUP+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_STATUS+","+
                        "ifnull("+TABLE_FAVORITES+"."+FAVORITES_IS_FAVORITE+",0) as "+FAVORITES_IS_FAVORITE+" "+
                        "from "+
                        TABLE_PRODUCTS+" "+
                        "left join "+TABLE_FAVORITES+" on "+
                        TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+"="+TABLE_FAVORITES+"."+FAVORITES_ID+" and "+
                        TABLE_PRODUCTS+"."+PRODUCTS_REST_ID+"="+TABLE_FAVORITES+"."+FAVORITES_REST_ID+" and "+
                        TABLE_FAVORITES+"."+FAVORITES_TYPE+"="+FAVORITE_TYPE_PRODUCT+" "+
                        "where "+
                        TABLE_PRODUCTS+"."+PRODUCTS_REST_ID+"="+AppManager.getRestId()+" "+
                        "and "+TABLE_PRODUCTS+"."+PRODUCTS_STOP_LIST+"=0";
        query+=" and "+TABLE_PRODUCTS+"."+PRODUCTS_PARENT_ID+"="+groupId+" and "+TABLE_PRODUCTS+"."+PRODUCTS_STATUS+"="+PRODUCT_STATUS_SALE;
        if (delivery)
            query += " and ("+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=2 or "+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=3)";
        else
            query += " and ("+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=1 or "+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=3)";
        query +=
                " order by "+
                        TABLE_PRODUCTS+"."+PRODUCTS_ORDER_INDEX+", "+
                        TABLE_PRODUCTS+"."+PRODUCTS_NAME
        ;
        SmartCursor cur = rawQuery(query, null);
        while (cur.moveToNext()) {
            Product product = setProductByCursor(new Product(0L), cur);
            product.isFavorite = cur.getBoolean(FAVORITES_IS_FAVORITE);
            products.add(product);
        }
        cur.close();
        return products;
    }

    /**
     * The is_favorite condition in the where clause keeps only products that have an active
     * favorite row. Only non-group items are returned, and unlike getProducts the sale status is
     * not filtered.
     */
    public List<Product> getFavoriteProducts(boolean delivery){
        List<Product> products = new ArrayList<>();
        String query =
                "select "+
                        TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+" as "+PRODUCTS_ID+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_NAME+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_DESCRIPTION+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_PRICE+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_IMAGE_URL_MINI+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_IS_GROUP+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_IS_UNITS_GROUP+","+
                        TABLE_PRODUCTS+"."+PRODUCTS_STATUS+","+
                        "ifnull("+TABLE_FAVORITES+"."+FAVORITES_IS_FAVORITE+",0) as "+FAVORITES_IS_FAVORITE+" "+
                        "from "+
                        TABLE_PRODUCTS+" "+
                        "left join "+TABLE_FAVORITES+" on "+
                        TABLE_PRODUCTS+"."+PRODUCTS_PRODUCT_ID+"="+TABLE_FAVORITES+"."+FAVORITES_ID+" and "+
                        TABLE_PRODUCTS+"."+PRODUCTS_REST_ID+"="+TABLE_FAVORITES+"."+FAVORITES_REST_ID+" and "+
                        TABLE_FAVORITES+"."+FAVORITES_TYPE+"="+FAVORITE_TYPE_PRODUCT+" "+
                        "where "+
                        TABLE_PRODUCTS+"."+PRODUCTS_REST_ID+"="+AppManager.getRestId()+" "+
                        "and "+TABLE_PRODUCTS+"."+PRODUCTS_STOP_LIST+"=0";
        query+=" and "+TABLE_FAVORITES+"."+FAVORITES_IS_FAVORITE+">0 and "+TABLE_PRODUCTS+"."+PRODUCTS_IS_GROUP+"=0";
        if (delivery)
            query += " and ("+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=2 or "+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=3)";
        else
            query += " and ("+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=1 or "+TABLE_PRODUCTS+"."+PRODUCTS_DELIVERY_STATUS+"=3)";
        query +=
                " order by "+
                        TABLE_PRODUCTS+"."+PRODUCTS_ORDER_INDEX+", "+
                        TABLE_PRODUCTS+"."+PRODUCTS_NAME
        ;
        SmartCursor cur = rawQuery(query, null);
        while (cur.moveToNext()) {
            Product product = setProductByCursor(new Product(0L), cur);
            product.isFavorite = cur.getBoolean(FAVORITES_IS_FAVORITE);
            products.add(product);
        }
        cur.close();
        return products;
    }
}
