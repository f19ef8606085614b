/*
 * Converts between the app's database entities and the JSON exchanged with a server. On the way
 * in, parseBrand turns one sync response into a map from table name to entity lists, handing each
 * section under "brand" to a private parser, while parseNews, parsePushMessage and parseClient
 * handle other payloads. On the way out, orderToJSON, reviewToJSON, favoritesToJSON and the two
 * client methods build request bodies from entities or from database cursors. The class has no
 * fields, so calls share no state and need no particular order. Most methods catch JSONException
 * and print it, reporting failure as null, an empty string or a partial list depending on the
 * method; orderToJSON instead lets the exception reach its caller.
 */
package ru.britezo.traktir.guest.parse;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

public class JSONParser {

	/**
	 * Builds one order object with a nested "items" array, and each item carries its own
	 * "specificities" array. order.items and each item.specificities must be non-null, because
	 * iterating a null list throws NullPointerException. JSONException is not caught here but
	 * passed to the caller.
	 */
	public String orderToJSON(Order order) throws JSONException {
		JSONArray itemsArrayJSON = new JSONArray();
		JSONObject orderJSON = new JSONObject();
		orderJSON.put("mo_id", order._id);
		orderJSON.put("rest_id", order.restId);
		orderJSON.put("date", order.date);
		// The outgoing status is always the literal 0; order.status is not written into this
		// payload.
		orderJSON.put("status", 0);
		orderJSON.put("d_comment", order.info);
		orderJSON.put("delivery_status", order.deliveryStatus);

		orderJSON.put("tr_id", order.getSyncId());

		for (OrderItem item : order.items) {
			JSONObject itemJSON = new JSONObject();
			itemJSON.put("id", item.uniqId);
			itemJSON.put("item_id", item.productId);
			itemJSON.put("count", item.count);
			itemJSON.put("price", item.price);
			itemJSON.put("total", item.total);
			itemJSON.put("status", item.status);
			itemJSON.put("order_index", item.orderIndex);
			JSONArray specificities = new JSONArray();
			for (ItemSpecificity specificity : item.specificities) {
				JSONObject specificityJSON = new JSONObject();
				specificityJSON.put("spec_count", specificity.count);
				// Outbound specificities use the key "spec_code", while parseItemSpecificities
				// reads the same value from "fo_code", so the two directions do not share a key
				// name.
				specificityJSON.put("spec_code", specificity.foCode);
				specificities.put(specificityJSON);
			}
			itemJSON.put("specificities", specificities);
			itemsArrayJSON.put(itemJSON);
		}
		orderJSON.put("items", itemsArrayJSON);
		return orderJSON.toString();
	}

	/**
	 * Skips null or empty lists, so a section that yields no rows leaves no key in the map, and
	 * callers must treat a missing key as "nothing for this table".
	 */
	private void addToBrandMap(Map<String, List<DBEntity>> brandMap, String tableName, List<DBEntity> dbEntities) {
		if (dbEntities != null && !dbEntities.isEmpty()) {
			brandMap.put(tableName, dbEntities);
		}
	}

	/**
	 * Returns an empty map for null or empty input and null when any required key is missing or
	 * has the wrong type, because every section parser except parseInfo and parseFilters uses the
	 * throwing get methods. One bad section therefore discards all sections already parsed. For
	 * example, a "brand" that has "restaurants" but no "orders" array makes the whole result null.
	 * Keys of the returned map are table names.
	 */
	public synchronized Map<String, List<DBEntity>> parseBrand(String toParse) {

		Map<String, List<DBEntity>> brandMap = new HashMap<>();
		if (toParse != null && toParse.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(toParse);
				// "last_update" is read from the root object, not from "brand". parseInfo handles
				// its own error, so if that key is missing only the "spec_tab_info" entry is
				// dropped.
				addToBrandMap(brandMap, "spec_tab_info", parseInfo(jsonObject));
				JSONObject jBrand = jsonObject.getJSONObject("brand");
				addToBrandMap(brandMap, "restaurants", parseRestaurants(jBrand));
				addToBrandMap(brandMap, "news", parseNews(jBrand));
				addToBrandMap(brandMap, "products", parseProducts(jBrand));
				addToBrandMap(brandMap, "reviews", parseReviews(jBrand));
				addToBrandMap(brandMap, "favorites", parseFavorites(jBrand));
				addToBrandMap(brandMap, "orders", parseOrders(jBrand));
				addToBrandMap(brandMap, "requests", parseWaiterRequests(jBrand));
				addToBrandMap(brandMap, "specificities", parseSpecificities(jBrand));
				addToBrandMap(brandMap, "product_filters", parseFilters(jBrand));
			} catch (JSONException e) {
				e.printStackTrace();
				// The null result lets callers tell a malformed response apart from empty input,
				// which yields an empty map.
				brandMap = null;
			}
		}

		return brandMap;
	}

	/**
	 * The "requests" array is required, and each entry must carry all four keys, or parseBrand
	 * fails as a whole.
	 */
	private List<DBEntity> parseWaiterRequests(JSONObject jBrand) throws JSONException {
		List<DBEntity> waiterRequests = new ArrayList<>();
		JSONArray jArrayWaiterRequests = jBrand.getJSONArray("requests");

		for (int i = 0; i < jArrayWaiterRequests.length(); i++) {
			JSONObject jWaiterRequests = jArrayWaiterRequests.getJSONObject(i);
			WaiterRequest waiterRequest = new WaiterRequest();
			waiterRequest.name = jWaiterRequests.getString("name");
			waiterRequest.traktirId = jWaiterRequests.getInt("fo_code");
			waiterRequest.parentTraktirId = jWaiterRequests.getInt("parent_code");
			waiterRequest.restId = jWaiterRequests.getLong("restaurant_key");

			waiterRequests.add(waiterRequest);
		}

		return waiterRequests;
	}

	private List<DBEntity> parseFilters(JSONObject jBrand) throws JSONException {
		List<DBEntity> filters = new ArrayList<>();
		// "tags" is optional: optJSONArray returns null when it is absent, the loop is skipped,
		// and addToBrandMap then leaves out "product_filters".
		JSONArray jArrayProductFilters = jBrand.optJSONArray("tags");

		if (jArrayProductFilters != null) {
			for (int i = 0; i < jArrayProductFilters.length(); i++) {
				JSONObject jProductFilter = jArrayProductFilters.getJSONObject(i);
				ProductFilter productFilter = new ProductFilter();
				productFilter.trId = jProductFilter.getLong("id");
				productFilter.name = jProductFilter.getString("name");
				filters.add(productFilter);
			}
		}
		return filters;
	}

	private List<DBEntity> parseSpecificities(JSONObject jBrand) throws JSONException {
		List<DBEntity> specificities = new ArrayList<>();
		JSONArray jArraySpecificities = jBrand.getJSONArray("specificities");
		for (int i = 0; i < jArraySpecificities.length(); i++) {
			JSONObject jSpecificity = jArraySpecificities.getJSONObject(i);
			Specificity specificity = new Specificity();
			specificity.foCode = jSpecificity.getString("fo_code");
			specificity.name = jSpecificity.getString("name");
			specificity.restId = jSpecificity.getLong("restaurant_key");
			specificity.gravity = jSpecificity.getInt("gravity");
			// Integer flags become booleans through a greater-than-zero test, so 2 counts as true
			// and 0 or a negative value as false. "active" is normalised to exactly 1 or 0 in the
			// same way.
			specificity.oneInGroup = jSpecificity.getInt("one_group") > 0;
			specificity.repeat = jSpecificity.getInt("repeat") > 0;
			specificity.isGroup = jSpecificity.getInt("is_group") > 0;
			specificity.groupId = jSpecificity.getString("group_id");
			specificity.isCommon = jSpecificity.getInt("common") > 0;
			specificity.status = jSpecificity.getInt("active") > 0 ? 1 : 0;

			specificities.add(specificity);
		}
		return specificities;
	}

	/**
	 * Never throws. It returns a one-element list when "last_update" reads as a long, and
	 * otherwise an empty list.
	 */
	private List<DBEntity> parseInfo(JSONObject jsonObject) {
		List<DBEntity> infoList = new ArrayList<>();
		DBInfo dbInfo = new DBInfo();
		try {
			dbInfo.dateLastUpdate = jsonObject.getLong("last_update");
			infoList.add(dbInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return infoList;
	}

	/**
	 * Regular orders come first, then delivery orders, in one list. Both arrays are required, even
	 * when they are empty.
	 */
	private List<DBEntity> parseOrders(JSONObject jBrand) throws JSONException {
		List<DBEntity> orders = new ArrayList<>();

		JSONArray jArrayOrders = jBrand.getJSONArray("orders");
		orders.addAll(parseOrders(jArrayOrders, false));

		JSONArray jArrayDeliveryOrders = jBrand.getJSONArray("delivery_orders");
		orders.addAll(parseOrders(jArrayDeliveryOrders, true));

		return orders;
	}

	/**
	 * Each order keeps the server "id" as serverId and "fo_id" as traktirId, while _id is set to
	 * 0. The optional "comment" is a nested object whose own "comment" string becomes info.
	 * "table_name" and "waiter" are read only for non-delivery orders, so delivery entries may
	 * omit them.
	 */
	private Collection<? extends DBEntity> parseOrders(JSONArray jArrayOrders, boolean isDelivery) throws JSONException {
		List<DBEntity> orders = new ArrayList<>();
		for (int i = 0; i < jArrayOrders.length(); i++) {
			JSONObject jOrder = jArrayOrders.getJSONObject(i);

			Order order = new Order();
			order._id = 0L;
			order.date = jOrder.getLong("date");
			order.restId = jOrder.getLong("restaurant_key");
			order.status = jOrder.getInt("status");
			order.traktirId = jOrder.getLong("fo_id");
			order.serverId = jOrder.getLong("id");
			order.deliveryStatus = isDelivery ? Order.DELIVERY : Order.NOT_DELIVERY;
			JSONObject commentJson = jOrder.optJSONObject("comment");
			if (commentJson != null) {
				order.info = commentJson.getString("comment");
			}
			if (!isDelivery) {
				order.location = jOrder.getString("table_name");
				order.waiter = jOrder.getString("waiter");
			}
			// Items are parsed from the same order object, so they inherit its "id" and
			// "restaurant_key".
			order.items = parseOrderItems(jOrder);

			orders.add(order);
		}

		return orders;
	}

	/**
	 * The order's "id" and "restaurant_key" are read once and copied into every item. This links
	 * each item to the order whose serverId holds the same "id". count, price and total are
	 * narrowed from double to float.
	 */
	private List<OrderItem> parseOrderItems(JSONObject jOrder) throws JSONException {
		List<OrderItem> orderItems = new ArrayList<>();
		JSONArray jArrayOrderItems = jOrder.getJSONArray("items");
		long orderId = jOrder.getLong("id");
		long restId = jOrder.getLong("restaurant_key");

		for (int i = 0; i < jArrayOrderItems.length(); i++) {
			JSONObject jOrderItem = jArrayOrderItems.getJSONObject(i);

			OrderItem orderItem = new OrderItem();
			orderItem.uniqId = jOrderItem.getString("id");
			orderItem.orderId = orderId;
			orderItem.restId = restId;
			orderItem.productId = jOrderItem.getLong("fo_code");
			orderItem.count = (float) jOrderItem.getDouble("count");
			orderItem.price = (float) jOrderItem.getDouble("price");
			orderItem.total = (float) jOrderItem.getDouble("total");
			orderItem.status = jOrderItem.getInt("status");
			orderItem.orderIndex = jOrderItem.getInt("order_index");
			orderItem.specificities = parseItemSpecificities(jOrderItem);

			orderItems.add(orderItem);
		}

		return orderItems;
	}

	private List<ItemSpecificity> parseItemSpecificities(JSONObject jOrderItem) throws JSONException {
		List<ItemSpecificity> specificities = new ArrayList<>();
		// The item's "id" is stamped on each of its specificities as itemUniqId, which is the same
		// value the item stores as uniqId. The "specificities" array is required even when it is
		// empty.
		String itemUniqId = jOrderItem.getString("id");

		JSONArray jArraySpecificities = jOrderItem.getJSONArray("specificities");

		for (int i = 0; i < jArraySpecificities.length(); i++) {
			JSONObject jSpecificity = jArraySpecificities.getJSONObject(i);

			ItemSpecificity specificity = new ItemSpecificity();
			specificity.count = jSpecificity.getInt("spec_count");
			specificity.foCode = jSpecificity.getString("fo_code");
			specificity.itemUniqId = itemUniqId;
			specificities.add(specificity);
		}

		return specificities;
	}

	/**
	 * "object_id" becomes the favorite's _id. Every favorite read here is flagged isPosted = true,
	 * and the date is stored exactly as received.
	 */
	private List<DBEntity> parseFavorites(JSONObject jBrand) throws JSONException {
		List<DBEntity> favorites = new ArrayList<>();
		JSONArray jArrayFavorites = jBrand.getJSONArray("favorites");

		for (int i = 0; i < jArrayFavorites.length(); i++) {
			JSONObject jFavorite = jArrayFavorites.getJSONObject(i);

			Favorite favorite = new Favorite();

			favorite._id = jFavorite.getLong("object_id");
			favorite.restId = jFavorite.getLong("restaurant_key");
			favorite.type = jFavorite.getInt("object_type");
			favorite.isPosted = true;
			favorite.date = jFavorite.getLong("date");

			favorites.add(favorite);
		}

		return favorites;
	}

	/**
	 * The three rating criteria are stored through putRate under the keys "criteria1" to
	 * "criteria3". These match the cursor column names that reviewToJSON reads back into
	 * "criteria_1" to "criteria_3".
	 */
	private List<DBEntity> parseReviews(JSONObject jBrand) throws JSONException {
		List<DBEntity> reviews = new ArrayList<>();
		JSONArray jsonReviews = jBrand.getJSONArray("reviews");

		for (int i = 0; i < jsonReviews.length(); i++) {
			JSONObject jReview = jsonReviews.getJSONObject(i);
			Review review = new Review();
			review.itemId = jReview.getLong("object_id");
			review.restId = jReview.getLong("restaurant_key");
			review.type = jReview.getInt("object_type");
			review.putRate("criteria1", jReview.getInt("criteria_1"));
			review.putRate("criteria2", jReview.getInt("criteria_2"));
			review.putRate("criteria3", jReview.getInt("criteria_3"));
			review.comment = jReview.getString("comments");
			review.date = jReview.getLong("date");
			reviews.add(review);
		}

		return reviews;
	}

	/**
	 * Public, and used both by parseBrand (with the "brand" object) and by parseNews(String) (with
	 * a top-level object). Each item is created with id 0.
	 */
	public List<DBEntity> parseNews(JSONObject jBrand) throws JSONException {
		List<DBEntity> newsList = new ArrayList<>();
		JSONArray jsonNews = jBrand.getJSONArray("news");

		for (int i = 0; i < jsonNews.length(); i++) {
			JSONObject jNews = jsonNews.getJSONObject(i);

			News news = new News(0L);
			news.title = jNews.getString("title");
			news.description = jNews.getString("description");
			// The incoming date is scaled by 1000, so 1234 is stored as 1234000. favoritesToJSON
			// applies the matching division by 1000 when sending favorite dates.
			news.date = jNews.getLong("date") * 1000;
			news.imageUrl = jNews.getString("image_url");
			news.imageUrlMini = jNews.getString("preview_url");
			news.url = jNews.getString("link");
			newsList.add(news);
		}

		return newsList;
	}

	/**
	 * "restaurant_key" becomes the entity id, and latitude and longitude are narrowed to float.
	 * "currency" is optional: optString yields an empty string when it is absent.
	 */
	private List<DBEntity> parseRestaurants(JSONObject jBrand) throws JSONException {
		List<DBEntity> restaurants = new ArrayList<>();
		JSONArray jsonRestaurants = jBrand.getJSONArray("restaurants");

		for (int i = 0; i < jsonRestaurants.length(); i++) {
			JSONObject jRestaurant = jsonRestaurants.getJSONObject(i);
			Restaurant restaurant = new Restaurant(jRestaurant.getLong("restaurant_key"));
			restaurant.name = jRestaurant.getString("name");
			restaurant.description = jRestaurant.getString("description");
			restaurant.address = jRestaurant.getString("address");
			restaurant.latitude = (float) jRestaurant.getDouble("latitude");
			restaurant.longitude = (float) jRestaurant.getDouble("longitude");
			restaurant.cuisines = jRestaurant.getString("cuisine_name");
			restaurant.imageUrl = jRestaurant.getString("image_url");
			restaurant.imageUrlMini = jRestaurant.getString("preview_url");
			restaurant.deliveryMode = jRestaurant.getInt("delivery_mode");
			restaurant.currency = jRestaurant.optString("currency");

			restaurants.add(restaurant);
		}
		return restaurants;
	}

	private List<DBEntity> parseProducts(JSONObject jBrand) throws JSONException {
		List<DBEntity> products = new ArrayList<>();
		JSONArray jsonProducts = jBrand.getJSONArray("menu");

		for (int i = 0; i < jsonProducts.length(); i++) {
			JSONObject jProduct = jsonProducts.getJSONObject(i);
			// "fo_code" is used both as the entity id and as productId, so the two fields always
			// hold the same value after parsing.
			Product product = new Product(jProduct.getLong("fo_code"));
			product.restId = jProduct.getLong("restaurant_key");
			product.productId = product._id;
			product.name = jProduct.getString("name");
			product.description = jProduct.getString("description");
			product.price = (float) jProduct.getDouble("price");
			product.orderIndex = jProduct.getInt("sort_index");
			product.imageUrl = jProduct.getString("image_url");
			product.imageUrlMini = jProduct.getString("preview_url");
			product.isGroup = jProduct.getInt("is_group") > 0;
			product.status = jProduct.getInt("active");
			// A missing "in_root" counts as 0, which makes "group_id" required. Only when in_root
			// is exactly 1 is "group_id" skipped, and parentId then keeps whatever value Product
			// was constructed with.
			int rootFlag = jProduct.optInt("in_root", 0);
			if (rootFlag != 1) {
				product.parentId = jProduct.getInt("group_id");
			}

			// optDouble falls back to 1 both when "multiplicity" is absent and when its value is
			// not numeric. The later opt calls likewise default to 0 or an empty string.
			product.multiplicity = (float) jProduct.optDouble("multiplicity", 1);
			product.deliveryStatus = jProduct.getInt("delivery");
			product.gravityMax = jProduct.getInt("max_gravity");
			product.gravityMin = jProduct.getInt("min_gravity");
			product.specGroupId = jProduct.getString("spec_group_code");
			product.isUnitsGroup = jProduct.optInt("is_units_group", 0) > 0;
			product.isInStopList = jProduct.optInt("stop_list", 0) > 0;
			product.unitDimension = jProduct.optString("unit", "");
			product.filters = jProduct.optString("tags", "");

			products.add(product);
		}
		return products;
	}

	/**
	 * Rewinding to position -1 makes the moveToNext loop start at the first row whatever the
	 * cursor's current position, and the cursor is left past the last row. Local column names are
	 * renamed to server keys, for example "item_id" becomes "object_id". An empty cursor gives
	 * {"reviews":[]}, and a JSONException gives an empty string.
	 */
	public String reviewToJSON(Cursor reviews) {
		JSONObject reviewsJSON = new JSONObject();
		JSONArray reviewsArrayJSON = new JSONArray();
		reviews.moveToPosition(-1);

		try {
			while (reviews.moveToNext()) {
				JSONObject itemJSON = new JSONObject();
				itemJSON.put("object_id", reviews.getLong(reviews.getColumnIndex("item_id")));
				itemJSON.put("restaurant_key", reviews.getLong(reviews.getColumnIndex("rest_id")));
				itemJSON.put("object_type", reviews.getInt(reviews.getColumnIndex("type")));
				itemJSON.put("criteria_1", reviews.getInt(reviews.getColumnIndex("criteria1")));
				itemJSON.put("criteria_2", reviews.getInt(reviews.getColumnIndex("criteria2")));
				itemJSON.put("criteria_3", reviews.getInt(reviews.getColumnIndex("criteria3")));
				itemJSON.put("date", reviews.getLong(reviews.getColumnIndex("date")));
				itemJSON.put("comments", reviews.getString(reviews.getColumnIndex("comment")));
				reviewsArrayJSON.put(itemJSON);
			}
			reviewsJSON.put("reviews", reviewsArrayJSON);
		} catch (JSONException e) {
			e.printStackTrace();
			reviewsJSON = null;
		}
		return reviewsJSON != null ? reviewsJSON.toString() : "";
	}

	/**
	 * Uses the same rewind-and-iterate pattern as reviewToJSON, and the local "_id" is sent as
	 * "object_id".
	 */
	public String favoritesToJSON(Cursor favorites) {
		JSONObject favoritesJSON = new JSONObject();
		JSONArray favoritesArrayJSON = new JSONArray();
		favorites.moveToPosition(-1);

		try {
			while (favorites.moveToNext()) {
				JSONObject itemJSON = new JSONObject();
				itemJSON.put("object_id", favorites.getLong(favorites.getColumnIndex("_id")));
				itemJSON.put("restaurant_key", favorites.getLong(favorites.getColumnIndex("rest_id")));
				itemJSON.put("object_type", favorites.getInt(favorites.getColumnIndex("type")));
				// Integer division by 1000 drops the remainder, so 1234567 is sent as 1234. This
				// is the reverse of the scaling parseNews applies.
				itemJSON.put("date", favorites.getLong(favorites.getColumnIndex("date")) / 1000);
				itemJSON.put("is_favorite", favorites.getInt(favorites.getColumnIndex("is_favorite")));
				favoritesArrayJSON.put(itemJSON);
			}
			favoritesJSON.put("favorites", favoritesArrayJSON);
		} catch (JSONException e) {
			e.printStackTrace();
			favoritesJSON = null;
		}
		return favoritesJSON != null ? favoritesJSON.toString() : "";
	}

	/**
	 * Expects "news" at the top level of this payload rather than under "brand". Unlike
	 * parseBrand, it returns null on any JSONException instead of an empty collection.
	 */
	public List<DBEntity> parseNews(String toParse) {
		List<DBEntity> news = null;
		try {
			news = parseNews(new JSONObject(toParse));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return news;
	}

	/**
	 * Phones and addresses are wrapped into JSON arrays, and the device identifier from AppManager
	 * is added as "devicehash". It returns an empty string instead of partial JSON if any put
	 * fails.
	 */
	public String clientToJson(Client client) {
		JSONObject clientJSON = new JSONObject();
		try {
			clientJSON.put("name", client.name);
			clientJSON.put("password", client.password);
			clientJSON.put("email", client.email);
			clientJSON.put("phone", new JSONArray(client.phones));
			clientJSON.put("address", new JSONArray(client.address));
			clientJSON.put("comment", client.comment);
			clientJSON.put("devicehash", AppManager.getAndroidId());
		} catch (JSONException e) {
			e.printStackTrace();
			clientJSON = null;
		}

		return clientJSON != null ? clientJSON.toString() : "";
	}

	/**
	 * Writes the same seven keys with the same values as clientToJson. The only difference is that
	 * both arrays are built before any key is put. Failure again returns an empty string.
	 */
	public String clientToDeliveryJson(Client client) {
		JSONObject clientJSON = new JSONObject();
		try {
			JSONArray phonesArray = new JSONArray(client.phones);
			JSONArray addressArray = new JSONArray(client.address);

			clientJSON.put("address", addressArray);
			clientJSON.put("name", client.name);
			clientJSON.put("password", client.password);
			clientJSON.put("phone", phonesArray);
			clientJSON.put("comment", client.comment);

			clientJSON.put("email", client.email);
			clientJSON.put("devicehash", AppManager.getAndroidId());
		} catch (JSONException e) {
			e.printStackTrace();
			clientJSON = null;
		}

		return clientJSON != null ? clientJSON.toString() : "";
	}

	/**
	 * "type" is read from the outer object and copied into every message, while title and the
	 * argument object "a" (keys "r", "c" and "t") are read per message. The result is never null.
	 * Because the catch wraps the whole loop, an error keeps the messages parsed so far: with
	 * three messages where the second lacks "a", the list holds one.
	 */
	public ArrayList<PushMessage> parsePushMessage(String message) {
		ArrayList<PushMessage> pushMessages = new ArrayList<>();
		try {
			JSONObject pushMessageJSON = new JSONObject(message);
			JSONArray messagesJSONArray = pushMessageJSON.getJSONArray("messages");
			for (int i = 0; i < messagesJSONArray.length(); i++) {
				PushMessage pushMessage = new PushMessage();
				JSONObject messageJSON = messagesJSONArray.getJSONObject(i);
				pushMessage.setType(pushMessageJSON.getInt("type"));
				pushMessage.setTitle(messageJSON.getString("title"));
				JSONObject argumentJSON = messageJSON.getJSONObject("a");
				pushMessage.setRestaurantId(argumentJSON.getLong("r"));
				pushMessage.setTraktirId(argumentJSON.getInt("c"));
				pushMessage.setTag(argumentJSON.getString("t"));
				pushMessages.add(pushMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pushMessages;
	}

	/**
	 * Returns null only when the string is not JSON or has no "fo_client" object. Every field is
	 * read with opt methods, so missing values become an empty string or 0 instead of failing.
	 */
	public Client parseClient(String str) {
		Client client = null;
		try {
			JSONObject clientJSON = new JSONObject(str).getJSONObject("fo_client");
			client = new Client();
			client.password = clientJSON.optString("password");
			client.name = clientJSON.optString("name");
			client.email = clientJSON.optString("email");
			client.traktirId = clientJSON.optLong("tr_client_id");
			// optLong returns 0 for a missing key, so has("id") decides which key wins.
			// {"id":7,"client_id":42} gives 7, {"client_id":42} gives 42, and neither key gives 0.
			if (clientJSON.has("id")) {
				client.serverId = clientJSON.optLong("id");
			} else {
				client.serverId = clientJSON.optLong("client_id");
			}

			client.setPhones(clientJSON.optJSONArray("phone"));
			client.setAddress(clientJSON.optJSONArray("address"));
			client.cardNumber = clientJSON.optString("discount_card");
			client.discount = clientJSON.optString("discount");
			client.bonus = clientJSON.optString("bonuses");
			client.bonusSum = clientJSON.optInt("bonus_sum");
			client.cash = clientJSON.optString("account_sum");
			client.comment = clientJSON.optString("comment");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return client;
	}
}
