/*
 * Shows the restaurant menu as a grid in one of three modes, a product group, the favorites list,
 * or keyword-and-filter search results, and routes taps either into subgroups or to the host. Mode
 * fields (inSearchMode, onlyFavorites, productGroupId) are changed only through the setters, which
 * rebuild every view through updateViews and request a new title. Adding to the order goes through
 * activities: UnitsGroupActivity, when used, relaunches SpecificitiesActivity, whose result
 * becomes an order line in onActivityResult. Scroll positions are kept per group in scrollStates,
 * and they and the search settings survive recreation as instance state.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.ItemSpecificity;
import ru.britezo.traktir.guest.database.entity.Product;
import ru.britezo.traktir.guest.database.entity.ProductFilter;
import ru.britezo.traktir.guest.events.DatabaseUpdatedEvent;
import ru.britezo.traktir.guest.helpers.ListScrollState;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.UnitsGroupActivity;
import ru.britezo.traktir.guest.view.adapters.MenuAdapter;
import ru.britezo.traktir.guest.view.adapters.filters.FilterStatus;
import ru.britezo.traktir.guest.view.dialogs.SearchDialogFragment;
import ru.britezo.traktir.guest.view.dialogs.SearchDialogFragment_;
import ru.britezo.traktir.guest.view.widgets.FlowLayout;

@EFragment(R.layout.fragment_product_list)
@OptionsMenu(R.menu.products)
public class ProductListFragment extends TraktirFragment implements MenuAdapter.Callback, SearchDialogFragment.Callback {

    /**
     * Request codes let onActivityResult tell the two launched activities' results apart.
     */
    private static final int REQUEST_SPECIFICITIES_ACTIVITY = 205;
    private static final int REQUEST_UNITS_GROUP_ACTIVITY   = 210;
    /**
     * Each filter chip in the search header reopens the search dialog with the current settings.
     */
    private View.OnClickListener onClickFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionSearch();
        }
    };
    /**
     * Grid scroll position per product group id, so going back into a group resumes where it was
     * left.
     */
    @InstanceState
    protected HashMap<Long, ListScrollState> scrollStates = new HashMap<Long, ListScrollState>();
    @ViewById(R.id.search_title_layout)
    View searchLayout;
    @ViewById(R.id.search_title)
    TextView searchTitle;
    @ViewById(R.id.listview_menu)
    GridView listViewMenu;
    @ViewById(R.id.empty_view)
    TextView emptyView;
    @ViewById(R.id.filters_layout)
    FlowLayout filtersLayout;
    @InstanceState String keywords = "";
    @InstanceState ArrayList<Long> includeFilters = new ArrayList<Long>();
    @InstanceState ArrayList<Long> excludeFilters = new ArrayList<Long>();
    @InstanceState boolean inSearchMode = false;
    /**
     * Set either from the fragment argument or from saved state; saved state is applied after the
     * argument and wins.
     */
    @FragmentArg @InstanceState boolean onlyFavorites = false;
    @InstanceState long productGroupId = 0;
    /**
     * Position is saved before anything runs, because both branches can switch the list away from
     * the current group.
     */
    AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            saveListPosition();
            if (id > 0) { // нулевой id у группы "Избранное"
                onProductClick(dbHelper.getProduct(id, AppManager.getRestId()));
            } else {
                setOnlyFavorites(true);
            }
        }
    };

    /**
     * Marks this fragment as showing menu content for the base fragment.
     */
    public ProductListFragment() {
        contentType = CONTENT_TYPE_MENU;
    }

    @AfterViews
    protected void init() {
        initListView();
    }

    private void initListView() {
        // The empty view appears whenever the adapter has no items, with its text chosen by
        // updateEmptyView.
        listViewMenu.setVerticalFadingEdgeEnabled(true);
        listViewMenu.setEmptyView(emptyView);
        listViewMenu.setOnItemClickListener(onListItemClickListener);
    }

    /**
     * Reuses the existing adapter when there is one, so the currency set in buildOrderAdapter is
     * kept and only the items are replaced.
     */
    private void updateListView() {
        if (listViewMenu.getAdapter() != null) {
            MenuAdapter adapter = (MenuAdapter) listViewMenu.getAdapter();
            adapter.setListener(this);
            adapter.setItems(buildAdapterItems());
            adapter.notifyDataSetChanged();
        } else {
            listViewMenu.setAdapter(buildOrderAdapter());
        }
        restoreListPosition();
    }

    private ListAdapter buildOrderAdapter() {
        MenuAdapter adapter = new MenuAdapter(getActivity(), buildAdapterItems());
        adapter.setListener(this);
        adapter.setMenuCurrency(AppManager.getCurrency());
        return adapter;
    }

    /**
     * The mode checks run in priority order: search results win over favorites, and favorites win
     * over a group, so search opened from favorites shows search results.
     */
    private List<Product> buildAdapterItems() {
        List<Product> products = null;

        if (inSearchMode) {
            products = dbHelper.findProducts(keywords, includeFilters, excludeFilters, AppManager.isDelivery());
        } else if (onlyFavorites) {
            products = dbHelper.getFavoriteProducts(AppManager.isDelivery());
        } else {
            products = dbHelper.getProducts(productGroupId, AppManager.isDelivery());
            // Group id 0 is the menu root, the only level that gets the synthetic favorites entry.
            if (productGroupId == 0) {
                // добавляем в меню группу "Избранное" 
                Product additionalItem = new Product(0);
                additionalItem.name = getString(R.string.favorites);
                additionalItem.isGroup = true;
                additionalItem.isFavorite = true;
                products.add(0, additionalItem);
            }
        }
        return products;
    }

    /**
     * A group with no saved state gets a new ListScrollState applied, so it does not keep the
     * previous list's position.
     */
    private void restoreListPosition() {
        if (scrollStates.containsKey(productGroupId)) {
            scrollStates.get(productGroupId).setScrollState(listViewMenu);
        } else {
            new ListScrollState().setScrollState(listViewMenu);
        }
    }

    /**
     * The list must be refreshed first, because the search title reads its item count from the
     * grid.
     */
    private void updateViews() {
        updateListView();
        updateEmptyView();
        updateSearchLayout();
    }

    private void updateSearchLayout() {
        if (inSearchMode) {
            updateSearchTitle();
            updateFiltersLayout();
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            searchLayout.setVisibility(View.GONE);
        }
    }

    private void updateFiltersLayout() {
        // Cleared first so repeated refreshes do not stack duplicate chips.
        filtersLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // строим первые (позитивные) фильтры
        List<ProductFilter> filters = dbHelper.getProductFilters(includeFilters);
        int count = filters.size();
        for (int i = 0; i < count; ++i) {
            // Included filters show their plain name, excluded ones the same chip prefixed with
            // the "not" string; both open the search dialog when tapped.
            TextView filterTextv = (TextView) inflater.inflate(R.layout.product_filter, null);
            filterTextv.setText(filters.get(i).name);
            filterTextv.setOnClickListener(onClickFilterListener);
            filtersLayout.addView(filterTextv);
        }
        // строим негативные фильтры
        filters = dbHelper.getProductFilters(excludeFilters);
        count = filters.size();
        for (int i = 0; i < count; ++i) {
            TextView filterTextv = (TextView) inflater.inflate(R.layout.product_filter, null);
            filterTextv.setText(getString(R.string.not) + " " + filters.get(i).name);
            filterTextv.setOnClickListener(onClickFilterListener);
            filtersLayout.addView(filterTextv);
        }
    }

    /**
     * With 3 hits and keywords "soup", the title is the found-count string formatted with 3,
     * followed by a space, the keyword label, ": soup" and a period.
     */
    private void updateSearchTitle() {
        String title = "";
        // формируем информацию о найденных позициях
        int count = listViewMenu.getCount();
        if (count > 0) { // найдено
            title = getString(R.string.products_found_count, count);
        } else {
            title = getString(R.string.nothing_found);
        }
        // формируем текстовое описание запроса
        if (!TextUtils.isEmpty(keywords)) {
            title += " " + getString(R.string.search_key_word) + ": " + keywords + ".";
        }
        searchTitle.setText(title);
    }

    private void updateEmptyView() {
        if (onlyFavorites) {
            emptyView.setText(R.string.favorites_empty_info);
        } else {
            emptyView.setText(R.string.menu_empty);
        }
    }

    @OptionsItem(R.id.action_search)
    public void actionSearch() {
        // An id in both lists ends up DISABLED, since the exclude loop runs second and overwrites
        // the entry.
        HashMap<Long, FilterStatus> filterSettings = new HashMap<Long, FilterStatus>();
        for (Long filterId : includeFilters) {
            filterSettings.put(filterId, FilterStatus.ENABLED);
        }
        for (Long filterId : excludeFilters) {
            filterSettings.put(filterId, FilterStatus.DISABLED);
        }
        SearchDialogFragment searchDialog = SearchDialogFragment_.builder()
                .keywords(keywords)
                .filterSettings(filterSettings)
                .build();
        searchDialog.show(getChildFragmentManager(), null);

    }

    /**
     * Registration here is paired with unregistration in onStop, so database events only refresh a
     * visible fragment; updateViews also picks up changes made while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        updateViews();
    }

    /**
     * Saving here keeps the position when another activity such as SpecificitiesActivity covers
     * the list.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Only updates touching the "products" entity rebuild the list; other entities are ignored.
     */
    public void onEventMainThread(DatabaseUpdatedEvent event) {
        if (event.containEntity("products")) {
            updateViews();
        }
    }

    @Override
    protected String getInstanceTitle() {
        return (inSearchMode) ?
                getString(R.string.search_results) :
                (onlyFavorites) ?
                            getString(R.string.favorites) :
                            (productGroupId == 0) ?
                                    getString(R.string.menu) :
                                    dbHelper.getProduct(productGroupId, AppManager.getRestId(), "prod_name").name;
    }

    /**
     * MenuAdapter.Callback
     */
    @Override
    public void onAddProductToOrder(long productId) {
        // Only the id and the units-group flag are loaded, which is all this method reads.
        Product product = dbHelper.getProduct(productId, AppManager.getRestId(),
                "product_id", "prod_is_units_group");
        // проверяем текущее состояние заказа
        int orderStatus = dbHelper.getOpenedOrder(AppManager.getRestId(),
            AppManager.isDelivery()).status;
        // A units group first opens a unit picker. Its result relaunches SpecificitiesActivity for
        // the chosen unit. With a printed pre-check it goes to the refusal below instead.
        if (product.isUnitsGroup && orderStatus != DBHelper.ORDER_STATUS_PRECHECK) {
            Intent intent = new Intent(getActivity(), UnitsGroupActivity.class);
            intent.putExtra("product_id", product.productId);
            intent.putExtra("restaurant_id", AppManager.getRestId());
            startActivityForResult(intent, REQUEST_UNITS_GROUP_ACTIVITY);
        } else {
            if (orderStatus == DBHelper.ORDER_STATUS_PRECHECK) { // по заказу уже выведен пречек
                Toast.makeText(getActivity(), R.string.error_order_status_prior_check, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getActivity(), SpecificitiesActivity.class);
                intent.putExtra("product_id", product.productId);
                intent.putExtra("restaurant_id", AppManager.getRestId());
                startActivityForResult(intent, REQUEST_SPECIFICITIES_ACTIVITY);
            }
        }
    }

    private void onProductClick(Product product) {
        // Units groups are not opened as folders; like plain products they are reported to the
        // host.
        if (product.isGroup && !product.isUnitsGroup) { // открываем группу товаров
            setProductGroupId(product.productId);
        } else { // отправляем событие клика хосту фрагмента
            Object host = getHostParent();
            // If the host does not implement Callback, the click is dropped.
            if (host instanceof Callback) {
                ((Callback) host).onClickProduct(product.productId);
            }
        }
    }

    /**
     * Stored under the current productGroupId, so it must run before that id changes. Search
     * results and favorites are not that group's list, so they store nothing.
     */
    private void saveListPosition() {
        if (!inSearchMode && !onlyFavorites)
            scrollStates.put(productGroupId, ListScrollState.getScrollState(listViewMenu));
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the caller the back press was handled here. Only the root menu
        // falls through to the parent. Search mode, shown over favorites, is left first, then
        // favorites mode, then the group moves up to its parent.
        boolean result = true;
        if (inSearchMode) {
           setSearchMode(false);
        } else if (onlyFavorites) {
            setOnlyFavorites(false);
        } else if (productGroupId > 0) {
            Product product = dbHelper.getProduct(productGroupId, AppManager.getRestId());
            setProductGroupId(product.parentId);
        } else {
            result = super.onBackPressed();
        }
        return result;
    }

    private void setSearchMode(boolean searchMode) {
        inSearchMode = searchMode;
        updateViews();
        updateTitleRequest();
    }

    private void setProductGroupId(long groupId) {
        saveListPosition();
        productGroupId = groupId;
        updateViews();
        updateTitleRequest();
    }

    private void setOnlyFavorites(boolean favorites) {
        onlyFavorites = favorites;
        updateViews();
        updateTitleRequest();
    }

    @Override
    public boolean hasBackStack() {
        return productGroupId > 0 || onlyFavorites;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        long restaurantId;
        long productId;
        switch (requestCode) {
            case REQUEST_SPECIFICITIES_ACTIVITY:
                // Cancelled or failed activities add nothing.
                if (resultCode == ProductListFragment.this.getActivity().RESULT_OK) {
                    Bundle extras = data.getExtras();
                    List<ItemSpecificity> items = null;
                    // Without the "specificities" extra, items stays null and the product is added
                    // without specificities.
                    if (extras.containsKey("specificities")) {
                        // build items
                        items = new ArrayList<ItemSpecificity>();
                        // The two extras are parallel lists; codes [A, B] with counts [2, 1] build
                        // items A×2 and B×1.
                        List<String> codes = extras.getStringArrayList("specificities");
                        List<Integer> counts = extras.getIntegerArrayList("specificities_counts");
                        for (String code : codes) {
                            ItemSpecificity item = new ItemSpecificity();
                            item.foCode = code;
                            item.count = counts.get(codes.indexOf(code));
                            items.add(item);
                        }
                    }
                    productId = extras.getLong("product_id");
                    restaurantId = extras.getLong("restaurant_id");
                    // The product comes from the restaurant id in the result, while the open order
                    // is looked up for the current restaurant and delivery mode.
                    Product product = dbHelper.getProduct(productId, restaurantId);
                    long orderId = dbHelper.getOpenedOrderId(AppManager.getRestId(),
                            AppManager.isDelivery());
                    // The added quantity is the product's multiplicity, not a value chosen by the
                    // user.
                    dbHelper.addOrder(product, orderId, product.multiplicity, items);
                    Toast.makeText(getActivity(), R.string.added_to_order, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_UNITS_GROUP_ACTIVITY:
                if (resultCode == ProductListFragment.this.getActivity().RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // запускаем SpecificitiesActivity для конечного unit'a группы
                    Intent intent = new Intent(getActivity(), SpecificitiesActivity.class);
                    intent.putExtra("product_id",
                            extras.getLong("unit_product_id"));
                    intent.putExtra("restaurant_id",
                            extras.getLong("restaurant_id"));
                    startActivityForResult(intent, REQUEST_SPECIFICITIES_ACTIVITY);
                }
                break;
        }
    }

    /**
     * SearchDialogFragment.Callback
     */
    @Override
    public void onCancelSearch(SearchDialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onConfirmSearch(SearchDialogFragment dialog, String keyWords, List<Long> includeFilters, List<Long> excludeFilters) {
        enableSearch(keyWords, includeFilters, excludeFilters);
        dialog.dismiss();
    }

    private void enableSearch(String keywords, List<Long> includeFilters, List<Long> excludeFilters) {
        this.keywords = keywords;
        // The elements are copied into the fragment's own lists instead of keeping the dialog's
        // list objects, so these lists remain the ones saved as instance state.
        this.includeFilters.clear();
        this.includeFilters.addAll(includeFilters);
        this.excludeFilters.clear();
        this.excludeFilters.addAll(excludeFilters);
        setSearchMode(true);
    }

    @Click(R.id.search_title_layout)
    void onClickSearch() {
        actionSearch();
    }

    /**
     * Implemented by the host to receive taps on products and units groups.
     */
    public interface Callback {
        public void onClickProduct(long productId);
    }
}
