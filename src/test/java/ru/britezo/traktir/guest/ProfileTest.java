/*
 * Robolectric tests that drive the guest app's profile features through AppHarness against a
 * restaurant server. They cover registering a name, the profile screen and its loyalty card,
 * taking and cropping a photo, the "is this you?" prompt when a card is attached to a table order,
 * reviews, and two SOAP calls. Each test acts on real views, then waits for state it can observe:
 * the local client row in DBHelper, the server's console command replies, or
 * WebServiceCommunication answers. All helpers read the shared app field and app.activity, so a
 * test that rebuilds the activity or the harness must reassign them before calling a helper again.
 */
package ru.britezo.traktir.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.database.entity.DBEntity;
import ru.britezo.traktir.guest.database.entity.Review;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;
import ru.britezo.traktir.guest.view.CropPhotoActivity;
import ru.britezo.traktir.guest.view.MainActivity_;
import ru.britezo.traktir.guest.view.fragments.ProductFragment;
import ru.britezo.traktir.guest.view.fragments.OrderListFragment;
import ru.britezo.traktir.guest.view.fragments.RestaurantFragment;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;
import ru.britezo.traktir.guest.view.fragments.profile.ProfileFragment;
import ru.britezo.traktir.guest.view.fragments.profile.ProfileRegisterFragment;
import ru.britezo.traktir.server.RestaurantServer;

/** Profile, the loyalty card at the table and reviews. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ProfileTest {
    /**
     * Id the harness registers the device under; server-side profiles are matched to this device
     * through it.
     */
    private static final String DEVICE = AppHarness.DEVICE_ID;
    private AppHarness app = new AppHarness();
    /**
     * Set only by the card test, which needs a server that outlives an app restart; otherwise
     * null.
     */
    private RestaurantServer server;
    /**
     * The real System.out, saved by captureConsole; non-null means it must be put back.
     */
    private PrintStream consoleOut;

    /**
     * Runs after every test, even a failed one; the null checks exist because only some tests set
     * the server and the console capture.
     */
    @After
    public void stop() throws Exception {
        app.stop();
        if (server != null) {
            server.stop();
        }
        if (consoleOut != null) {
            System.setOut(consoleOut);
        }
    }

    @Test
    public void registerSendsTheNameAndTheNextPullKeepsIt() throws Exception {
        app.start();
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_PROFILE);
        app.waitUntil("the register screen", () -> app.activity.getContent() instanceof ProfileRegisterFragment);
        EditText name = (EditText) view(R.id.user_name);
        name.setText("Al");
        view(R.id.profile_data_update).performClick();
        // A two-letter name is rejected: the field shows the error_name string and the register
        // screen stays.
        assertEquals(app.activity.getString(R.string.error_name), String.valueOf(name.getError()));

        name.setText("Anna");
        view(R.id.profile_data_update).performClick();
        app.waitUntil("the profile screen", () -> app.activity.getContent() instanceof ProfileFragment);
        assertEquals("Anna", text(R.id.name));
        // Blocks until the server lists this device's profile, so the staff command below has an
        // id to address.
        String id = serverClientId("Anna");

        // The staff change the guest's e-mail: message 9 makes the app pull the profile (get_client).
        app.waitUntil("message 9", () -> app.server.command("profile " + id + " email anna@example.com").contains("sent to 1"));
        // The e-mail reaching the local row proves get_client ran; the name checks after it show
        // that the pull left the registered name on the row and on screen.
        app.waitUntil("the pulled profile", () -> "anna@example.com".equals(client().email));
        assertEquals("Anna", client().name);
        assertEquals("Anna", text(R.id.name));

        // The stored guest passed on as a serializable extra keeps its row id.
        Parcel parcel = Parcel.obtain();
        // Round-trips the Client through Java serialization; _id must come out equal.
        parcel.writeSerializable(client());
        // Rewinds the parcel so readSerializable starts from the written data rather than its end.
        parcel.setDataPosition(0);
        assertEquals(client()._id, ((Client) parcel.readSerializable())._id);
    }

    @Test
    public void profileScreenShowsTheGuestDataAndSavesItOnLeaving() throws Exception {
        app.start();
        register("Anna");
        String id = serverClientId("Anna");
        // Leaving the profile saves and syncs it; the staff's changes come after that.
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_NEWS);
        // Waits for the save-and-sync of leaving the screen to finish, so the staff edits below
        // land on a profile the app has already saved.
        app.waitUntil("the synced profile", () -> !client().syncRequired);
        // Only the first change waits for delivery to one device; the rest are sent without
        // waiting once the socket is known to be live.
        app.waitUntil("message 9", () -> app.server.command("profile " + id + " discount_card 3003").contains("sent to 1"));
        for (String change : new String[]{"discount 7%", "bonuses Silver", "account_sum 12.50", "bonus_sum 40"}) {
            app.server.command("profile " + id + " " + change);
        }
        // bonus_sum is the last change sent, so its value 40 is the signal that the pulls arrived.
        app.waitUntil("the pulled guest data", () -> client().bonusSum == 40);
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_PROFILE);
        // Also waits for the card number, since the fragment can be current before its views are
        // bound.
        app.waitUntil("the profile screen again", () -> app.activity.getContent() instanceof ProfileFragment
                && "3003".equals(text(R.id.code)));
        // Expected mapping: name, account_sum on bill, bonuses on decsription_bonuses, discount on
        // description_discount, bonus_sum on bonus_sum.
        assertEquals(Arrays.asList("Anna", "12.50", "Silver", "7%", "40"),
                Arrays.asList(text(R.id.name), text(R.id.bill), text(R.id.decsription_bonuses), text(R.id.description_discount), text(R.id.bonus_sum)));
        assertEquals(View.VISIBLE, view(R.id.card).getVisibility());

        // Tapping the card turns it over, and back again.
        View front = view(R.id.front_layout);
        View back = view(R.id.back_layout);
        // Each click swaps which side is VISIBLE and which is GONE; waits because the flip is not
        // instant.
        front.performClick();
        app.waitUntil("the back of the card", () -> back.getVisibility() == View.VISIBLE && front.getVisibility() == View.GONE);
        back.performClick();
        app.waitUntil("the front of the card", () -> front.getVisibility() == View.VISIBLE && back.getVisibility() == View.GONE);

        // A phone row, a second one removed with its clear icon, an address from the builder.
        LinearLayout phones = (LinearLayout) view(R.id.phones_container);
        // The first add_phone creates row 0 of the container.
        view(R.id.add_phone).performClick();
        ((TextView) phones.getChildAt(0)).setText("+7 900 000-00-01");
        view(R.id.add_phone).performClick();
        TextView second = (TextView) phones.getChildAt(1);
        // The clear icon is waited for on a focused row with text; index 2 of getCompoundDrawables
        // is the right-hand drawable, and width above zero means the row has been laid out.
        second.requestFocus();
        second.setText("+7 900 999-99-99");
        app.waitUntil("the clear icon", () -> second.getWidth() > 0 && second.getCompoundDrawables()[2] != null);
        // A tap on the icon removes the row, leaving one.
        tapRightEdge(second);
        assertEquals(1, phones.getChildCount());

        view(R.id.add_address).performClick();
        // The app is left with the builder open and its process ends; Android rebuilds the screen from its saved state.
        Bundle saved = new Bundle();
        // Pause, save state and stop, then build a new activity from that bundle, as Android does
        // after the process dies with the builder still open.
        app.controller.pause().saveInstanceState(saved).stop();
        app.controller = Robolectric.buildActivity(MainActivity_.class).setup(saved);
        app.activity = app.controller.get();
        // The restored profile fragment owns the builder as a child fragment, so the dialog is
        // looked up in its child manager.
        Fragment profile = app.activity.getContent();
        app.waitUntil("the address builder", () -> profile.getChildFragmentManager().findFragmentByTag("AddressBuilderDialog") != null);
        // getRootView climbs from the send button to the dialog's whole view tree, where the input
        // fields live.
        View builder = ((DialogFragment) profile.getChildFragmentManager().findFragmentByTag("AddressBuilderDialog")).getDialog().findViewById(R.id.send).getRootView();
        ((EditText) builder.findViewById(R.id.city)).setText("Moscow");
        ((EditText) builder.findViewById(R.id.street)).setText("Tverskaya");
        ((EditText) builder.findViewById(R.id.building)).setText("7");
        builder.findViewById(R.id.send).performClick();
        // The builder joins city, street and building with ", " into a new address row.
        assertEquals("Moscow, Tverskaya, 7", ((TextView) ((LinearLayout) view(R.id.address_container)).getChildAt(0)).getText().toString());
        ((EditText) view(R.id.email)).setText("anna@example.com");

        // Leaving the screen saves the profile and syncs it (save_client, then get_client).
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_RESTAURANTS);
        app.waitUntil("the saved profile on the server", () -> {
            JSONObject onServer = serverClient();
            return onServer.getJSONArray("address").toString().contains("Moscow, Tverskaya, 7")
                    && onServer.getString("email").equals("anna@example.com");
        });
        // Only the first phone is saved; the row removed with its clear icon never reaches the
        // server.
        assertEquals("[\"+7 900 000-00-01\"]", serverClient().getJSONArray("phone").toString());
        app.waitUntil("the synced profile", () -> !client().syncRequired);
        Client synced = client();
        // Lists compare through toString, e.g. a one-item phone list prints as "[+7 900
        // 000-00-01]".
        assertEquals(Arrays.asList("Anna", "anna@example.com", "3003", "[+7 900 000-00-01]", "[Moscow, Tverskaya, 7]"),
                Arrays.asList(synced.name, synced.email, synced.cardNumber, synced.phones.toString(), synced.address.toString()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromCameraOrGalleryIsCroppedStoredAndShown() throws Exception {
        app.start();
        // Registers the fake scanner under the media authority so the camera output uri the app
        // builds resolves to a file.
        MediaScanner scanner = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        register("Anna");

        // The camera needs two permissions, asked one at a time as the user picks the camera.
        choosePhotoSource(0);
        // The first camera pick only asks for CAMERA; storage is asked for on the next pick once
        // camera is granted.
        assertEquals(Manifest.permission.CAMERA, lastRequestedPermission());
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA);
        choosePhotoSource(0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, lastRequestedPermission());
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions granted, the third pick starts the capture intent.
        choosePhotoSource(0);
        ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri is one the scanner handed out, so its map gives the file path; the test
        // plays the camera by writing a JPEG there.
        File taken = scanner.files.get(output);
        try (OutputStream out = new FileOutputStream(taken)) {
            // Quality 95 leaves small colour errors that isColor's tolerance of 40 per channel
            // absorbs.
            picture(Color.RED).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // A null data intent, as a camera given EXTRA_OUTPUT returns; the app must read its own
        // output file.
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        expectPhoto(crop(Uri.fromFile(taken)), Color.RED);

        choosePhotoSource(1);
        ShadowActivity.IntentForResult gallery = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        // The gallery pick is a file in the cache dir, returned as the result's data uri.
        File picked = new File(app.app.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(app.activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Uri cropped = crop(Uri.fromFile(picked));
        expectPhoto(cropped, Color.BLUE);

        // Opened again, the profile shows the stored photo.
        Fragment before = app.activity.getContent();
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_PROFILE);
        app.waitUntil("the profile opened again", () -> app.activity.getContent() != before && app.activity.getContent().isResumed());
        expectPhoto(cropped, Color.BLUE);
    }

    @Test
    public void cardGuestAtTheTableIsAskedAboutOnceAndConfirmedOrDeclined() throws Exception {
        // Captured before the server starts so everything it prints lands in the buffer.
        ByteArrayOutputStream log = captureConsole();
        server = new RestaurantServer();
        // Port 0 lets the system pick a free port; getHostAndPort gives the real address to the
        // app.
        server.start(0);
        app.start(server.getHostAndPort());
        String syncId = openTableOrder(server);

        // The app is closed while the staff attach a card to the table order; reopened, it fetches
        // the card's guest of its opened in-house order and asks.
        app.stop();
        // "reload" reaching 0 devices shows the app's socket is closed, so the card can only reach
        // the app through the fetch on restart.
        app.waitUntil("the app's socket closed", () -> server.command("reload").contains("sent to 0"));
        server.command("card " + syncId + " 1001");
        // The field is replaced so helpers and the @After method use the restarted harness.
        app = new AppHarness().start(server.getHostAndPort());
        DialogFragment ask = askDialog();
        assertEquals(Arrays.asList("Ivan Petrov", "+7 900 111-22-33"),
                Arrays.asList(dialogText(ask, R.id.name), dialogText(ask, R.id.phones)));
        // A rotation keeps the question.
        app.controller.recreate();
        app.activity = app.controller.get();
        ask = askDialog();
        ask.getDialog().findViewById(R.id.button_confirm).performClick();
        // The server lists the card's guest with this device attached once the confirmation is
        // sent.
        app.waitUntil("change_client_data", () -> server.command("clients").contains("7001 Ivan Petrov, card 1001, bonus sum 250, devices [" + DEVICE + "]"));
        app.waitUntil("the card guest's profile", () -> client().serverId == 7001 && !client().syncRequired);
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_PROFILE);
        app.waitUntil("the profile screen", () -> app.activity.getContent() instanceof ProfileFragment);
        assertEquals(Arrays.asList("Ivan Petrov", "1001", "250"), Arrays.asList(text(R.id.name), text(R.id.code), text(R.id.bonus_sum)));

        // The same guest again is not asked about; a profile change on the server (message 9) is pulled.
        assertTrue(server.command("card " + syncId + " 1001").contains("sent to 1"));
        server.command("profile 1001 bonus_sum 300");
        app.waitUntil("the pulled profile", () -> client().bonusSum == 300);
        // Runs whatever the main looper has pending before asserting that no dialog was added.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("AskNewClient"));

        // Socket message 5 for another guest asks; declining sends save_temp_person.
        server.command("card " + syncId + " 1002");
        ask = askDialog();
        assertEquals("Maria Ivanova", dialogText(ask, R.id.name));
        ask.getDialog().findViewById(R.id.button_cancel).performClick();
        // The server prints the decline on its own thread, hence the wait on the captured log.
        app.waitUntil("save_temp_person", () -> log.toString().contains("the guest declined card 1002"));
        // Declining leaves the local guest as it was.
        assertEquals("Ivan Petrov", client().name);
    }

    @Test
    public void reviewsAreStoredSentAndShownAgain() throws Exception {
        app.start();
        String syncId = openTableOrder(app.server);
        // Order reviews are keyed by this number, so expectOnServer looks them up by it.
        long orderNumber = DBHelper.get(app.app).getOpenedOrder(2, false).getTraktirId();

        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_RESTAURANT);
        app.waitUntil("the restaurant screen", () -> app.activity.getContent() instanceof RestaurantFragment);
        app.selectOptionsItem(R.id.action_review);
        // A first review opens blank: three unrated criteria and an empty comment.
        assertEquals("0 0 0|", review("Cosy", 4, 2, 5));
        expectOnServer(Review.TYPE_RESTAURANT, 2, "4 2 5|Cosy");
        app.selectOptionsItem(R.id.action_review);
        // Reopening shows the review just sent.
        assertEquals("4 2 5|Cosy", review("Cosy", 4, 2, 5));

        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_MENU);
        app.waitUntil("the menu", () -> app.activity.findViewById(R.id.listview_menu) != null);
        app.tapGrid("Starters");
        app.tapGrid("Pkhali");
        app.waitUntil("the product card", () -> app.activity.getContent() instanceof ProductFragment);
        app.selectOptionsItem(R.id.action_review);
        // Product and order reviews have two criteria; the server reports the third as 0.
        assertEquals("0 0|", review("Tasty", 5, 3));
        expectOnServer(Review.TYPE_PRODUCT, 2002, "5 3 0|Tasty");

        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_ORDER);
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment);
        app.selectOptionsItem(R.id.action_review);
        assertEquals("0 0|", review("Quick", 3, 4));
        expectOnServer(Review.TYPE_ORDER, orderNumber, "3 4 0|Quick");

        // The staff close the order: its review dialog opens with what was saved.
        app.server.command("close " + syncId);
        // Closing the order opens its review dialog on its own, with no menu action.
        app.waitUntil("the closed order's review", () -> app.activity.getSupportFragmentManager().findFragmentByTag("ReviewDialog") != null);
        // The dialog opens with the saved order review, and the new one replaces it on the server.
        assertEquals("3 4|Quick", review("Very quick", 5, 5));
        expectOnServer(Review.TYPE_ORDER, orderNumber, "5 5 0|Very quick");
    }

    @Test
    public void linkToClientAndDeleteClientPropertyReachTheServer() throws Exception {
        app.start();
        WebServiceCommunication ws = new WebServiceCommunication();
        // A wrong password yields an empty string, and deleting a property of a device not yet
        // linked returns 0.
        assertEquals("", ws.linkToClient("local", "localpass", "ivan.petrov@example.com", "wrong", DEVICE));
        assertEquals(0, ws.deleteClientProperty("local", "localpass", DEVICE, "phone"));

        String linked = ws.linkToClient("local", "localpass", "ivan.petrov@example.com", "ivan-secret", DEVICE);
        assertEquals(7001, new JSONObject(linked).getJSONObject("fo_client").getLong("id"));
        // 1 for the deleted phone and 0 for discount_card, which the server still holds
        // afterwards.
        assertEquals(1, ws.deleteClientProperty("local", "localpass", DEVICE, "phone"));
        assertEquals(0, ws.deleteClientProperty("local", "localpass", DEVICE, "discount_card"));
        JSONObject onServer = serverClient();
        assertEquals(Arrays.asList("Ivan Petrov", "[]", "1001"),
                Arrays.asList(onServer.getString("name"), onServer.getJSONArray("phone").toString(), onServer.getString("discount_card")));
    }

    // ---- helpers ----

    private View view(int id) {
        // Searches the current activity only; returns null when the view is not on screen.
        return app.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Reads the row anew on each call, so waitUntil lambdas see the latest sync.
     */
    private Client client() {
        return DBHelper.get(app.app).getClient();
    }

    private void register(String name) throws Exception {
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_PROFILE);
        app.waitUntil("the register screen", () -> app.activity.getContent() instanceof ProfileRegisterFragment);
        ((EditText) view(R.id.user_name)).setText(name);
        view(R.id.profile_data_update).performClick();
        app.waitUntil("the profile screen", () -> app.activity.getContent() instanceof ProfileFragment);
    }

    /** Waits until the server holds a profile of this device under the name; returns its id. */
    private String serverClientId(String name) throws Exception {
        // The name goes into the regex as it stands; group 1 captures the numeric client id.
        Pattern pattern = Pattern.compile("(\\d+) " + name + ", bonus sum \\d+, devices \\[" + DEVICE + "\\]");
        app.waitUntil("the profile on the server", () -> pattern.matcher(app.server.command("clients")).find());
        // The command is run again because the matcher used inside the wait is not kept.
        Matcher matcher = pattern.matcher(app.server.command("clients"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    /** The device's profile as the server answers get_client. */
    private JSONObject serverClient() throws Exception {
        // Unwraps the fo_client object from the get_client JSON.
        return new JSONObject(new WebServiceCommunication().getClient("local", "localpass", DEVICE)).getJSONObject("fo_client");
    }

    /** A touch on the right end of a row, where its clear icon is. */
    private void tapRightEdge(View row) {
        // Just inside the right padding where the icon is drawn; e.g. width 300 and padding 16
        // give x = 283, at y = 5.
        float x = row.getWidth() - row.getPaddingRight() - 1;
        // A DOWN then an UP at the same point, 10 ms apart, make a complete tap.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** Taps the header photo and picks camera (0) or gallery (1) in the dialog it opens. */
    private void choosePhotoSource(int item) throws Exception {
        view(R.id.photo).performClick();
        app.waitUntil("the photo dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the row's view at that position, passing the position as the id too.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        // Runs what the click posted, such as the permission request or the started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastRequestedPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // The tests ask one permission at a time, so the first entry is the one asked for.
        return request.requestedPermissions[0];
    }

    private static Bitmap picture(int color) {
        // A solid 60 by 40 image; its centre pixel is the colour.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The system's media scanner as far as a camera intent needs it: Android turns a file:// camera
     * output into the content uri the scanner gives the file; the camera writes to that file.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Content uris handed out, mapped to the file path each was issued for.
         */
        final Map<Uri, File> files = new HashMap<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Numbered by the map size: the first call yields ".../media/1", the second
            // ".../media/2"; arg is the file path.
            Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
            files.put(uri, new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        // Nothing else of the media provider is used.
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The crop screen that the profile started on the picture: confirmed, and its result handed back. */
    private Uri crop(Uri picture) throws Exception {
        // The next activity started for a result must be the crop screen, opened on the picture's
        // uri.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(CropPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(picture, started.intent.getData());
        CropPhotoActivity crop = Robolectric.buildActivity(CropPhotoActivity.class, started.intent).setup().get();
        ViewGroup root = (ViewGroup) crop.findViewById(android.R.id.content);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // The crop's own result intent is handed back to the profile, as the system would.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return result.getData();
    }

    /** The cropped file is stored, shown in the header and, blurred, behind it. */
    private void expectPhoto(Uri cropped, int color) throws Exception {
        // The client stores the cropped uri as a string, and the file must exist at its path.
        assertEquals(cropped.toString(), client().photoPath);
        assertTrue(new File(cropped.getPath()).isFile());
        ImageView header = (ImageView) view(R.id.photo);
        // Waits because the header picture loads after the result is handled.
        app.waitUntil("the header photo", () -> isColor(header.getDrawable(), color));
        assertTrue(isColor(((ImageView) view(R.id.blur_photo)).getDrawable(), color));
    }

    /**
     * Samples the centre pixel and accepts it when each channel is within 40, e.g. (250, 3, 0)
     * passes for pure red; any other drawable type fails, so waiting continues while a placeholder
     * shows.
     */
    private static boolean isColor(Drawable drawable, int color) {
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    /** Selects restaurant 2, the staff open table 5 and the guest scans its QR code; returns the sync id. */
    private String openTableOrder(RestaurantServer server) throws Exception {
        app.waitForFirstScreen();
        app.openMenu("Traktir by the River");
        // The server answers "open" with a line holding "sync id: " and the id, which is captured.
        Matcher opened = Pattern.compile("sync id: (\\S+)").matcher(server.command("open 2 5"));
        assertTrue(opened.find());
        String syncId = opened.group(1);
        // Granted up front so the connect action starts the scanner without a prompt.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA);
        app.selectOptionsItem(R.id.action_connect_to_order);
        ShadowActivity.IntentForResult scan = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("rest_id", 2L).putExtra("sync_id", syncId));
        app.expectToast(R.string.connection_to_order_success);
        // The staff's reload brings the order's server id with the brand.
        app.waitUntil("the socket", () -> server.command("reload " + syncId).contains("sent to 1"));
        // A positive serverId shows the reload delivered the order's server id.
        app.waitUntil("the order from the server", () -> DBHelper.get(app.app).getOpenedOrder(2, false).serverId > 0);
        return syncId;
    }

    /**
     * In the open review dialog: rates the criteria with the given stars, writes the comment and
     * confirms. Returns what the dialog showed when it opened, as "stars ...|comment".
     */
    private String review(String comment, int... stars) throws Exception {
        // Waits for the dialog's view as well, which is created after the fragment is added.
        app.waitUntil("the review dialog", () -> app.activity.getSupportFragmentManager().findFragmentByTag("ReviewDialog") != null
                && ((DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("ReviewDialog")).getView() != null);
        DialogFragment dialog = (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("ReviewDialog");
        ViewGroup rates = (ViewGroup) dialog.getView().findViewById(R.id.layout_rates);
        EditText commentView = (EditText) dialog.getView().findViewById(R.id.comment);
        List<String> shown = new ArrayList<>();
        // Reads each bar before overwriting it; stars needs at least one value per bar, or the
        // loop fails on an index.
        for (int i = 0; i < rates.getChildCount(); i++) {
            RatingBar bar = (RatingBar) rates.getChildAt(i).findViewById(R.id.rating_bar);
            // The float rating is cut to an int, so 4.0 prints as "4".
            shown.add(String.valueOf((int) bar.getRating()));
            bar.setRating(stars[i]);
        }
        // E.g. three bars at 0 and no comment give "0 0 0|".
        String before = String.join(" ", shown) + "|" + commentView.getText();
        commentView.setText(comment);
        dialog.getView().findViewById(R.id.button_confirm).performClick();
        // Waits until the dialog is removed so the next step sees the state after confirming.
        app.waitUntil("the dialog closed", () -> app.activity.getSupportFragmentManager().findFragmentByTag("ReviewDialog") == null);
        return before;
    }

    /** Waits until the server's brand carries the review as "criteria1 criteria2 criteria3|comment". */
    private void expectOnServer(int type, long item, String expected) throws Exception {
        app.waitUntil("the review on the server: " + expected, () -> expected.equals(serverReview(type, item)));
    }

    private String serverReview(int type, long item) {
        // Asks for restaurant 2's brand as a phone; a missing "reviews" entry is treated as empty,
        // so the method returns null.
        List<DBEntity> reviews = new WebServiceCommunication().getBrand("local", "localpass", DEVICE, 2, AppManager.DEVICE_TYPE_PHONE, 0).get("reviews");
        for (DBEntity entity : reviews == null ? new ArrayList<DBEntity>() : reviews) {
            Review review = (Review) entity;
            if (review.type == type && review.itemId == item && review.restId == 2) {
                List<String> rates = new ArrayList<>();
                // Iterating a Review yields its rates in order.
                for (Review.Rate rate : review) {
                    rates.add(String.valueOf(rate.rate));
                }
                return String.join(" ", rates) + "|" + review.comment;
            }
        }
        return null;
    }

    private DialogFragment askDialog() throws Exception {
        app.waitUntil("the 'is this you?' dialog", () -> {
            Fragment ask = app.activity.getSupportFragmentManager().findFragmentByTag("AskNewClient");
            return ask != null && ((DialogFragment) ask).getDialog() != null && ((DialogFragment) ask).getDialog().isShowing();
        }, 30000);
        return (DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("AskNewClient");
    }

    private static String dialogText(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /** Copies what the server prints for the staff into a buffer, besides the console. */
    private ByteArrayOutputStream captureConsole() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        consoleOut = System.out;
        // Every byte goes to the real console and to the buffer; buffer writes lock on it because
        // the server's threads print while the test reads it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                consoleOut.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        return log;
    }
}
