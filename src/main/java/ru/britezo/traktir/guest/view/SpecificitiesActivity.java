/*
 * Dialog-sized screen where the user picks modifiers ("specificities") for one product, one
 * fragment per group, while a running "gravity" total is kept between the product's gravityMin and
 * gravityMax. initData loads the product and its groups from the database, plus any earlier
 * selection passed in extras; initViews adds a count or check fragment per group, tagged by the
 * group's foCode. Fragments report changes through onGravityChange; the activity updates the
 * total, tells every fragment how much gravity is left and enables Confirm once the minimum is
 * reached. Confirm gathers each fragment's code-to-count map into two parallel lists and returns
 * them with the product, restaurant and order item ids.
 */
package ru.britezo.traktir.guest.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Product;
import ru.britezo.traktir.guest.database.entity.Specificity;
import ru.britezo.traktir.guest.helpers.Utils;
import ru.britezo.traktir.guest.view.fragments.specificitites.SpecificityCheckFragment;
import ru.britezo.traktir.guest.view.fragments.specificitites.SpecificityCountFragment;
import ru.britezo.traktir.guest.view.fragments.specificitites.SpecificityFragment;

public class SpecificitiesActivity extends FragmentActivity implements SpecificityFragment.SpecificitiesGravityMonitor {
    private static final String SAVED_INSTANCE_STATE_GRAVITY_TOTAL = "gravity_total";

    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_RESTAURANT_ID = "restaurant_id";
    public static final String EXTRA_ORDER_ITEM_UNIQ_ID = "order_item_uniq_id";
    public static final String EXTRA_SPECIFICITIES_COUNTS = "specificities_counts";
    public static final String EXTRA_SPECIFICITIES_CODES = "specificities";

    private DBHelper dbHelper;
    private Product product;
    /**
     * Order is the parent group, then its child groups, then the common groups; fragments are
     * created and queried in this order.
     */
    private List<Specificity> specGroups = new ArrayList<>();
    /**
     * Sum of the current gravity of all group fragments; compared against product.gravityMin and
     * gravityMax.
     */
    private int gravityTotal = 0;

    /**
     * specCodes and specCounts are parallel: the count at index i belongs to the code at index i.
     */
    private ArrayList<String> specCodes = new ArrayList<>();
    private ArrayList<Integer> specCounts = new ArrayList<>();

    private Button confirmButton;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // сохраним текущее состояние общей гравитации для восстановления при
        // повороте экрана (пересоздании активити)
        outState.putInt(SAVED_INSTANCE_STATE_GRAVITY_TOTAL, gravityTotal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_specificities);

        initSize();

        dbHelper = DBHelper.get(this);

        // initData must run before initViews, which builds one fragment per entry of specGroups.
        initData();

        initViews(savedInstanceState);

    }

    private void initSize() {
        final Point size = Utils.getScreenSize(this);
        // Integer math multiplies before dividing, so a 1080x1920 screen gives a 900x1600 panel.
        findViewById(R.id.specificities).getLayoutParams().width = size.x * 5 / 6;
        findViewById(R.id.specificities).getLayoutParams().height = size.y * 5 / 6;
    }

    private void initData() {
        Bundle args = getIntent().getExtras();

        product = dbHelper.getProduct(args.getLong(EXTRA_PRODUCT_ID), args.getLong(EXTRA_RESTAURANT_ID));
        // An _id of 0 is treated as a missing product, and the screen cancels.
        if (product._id == 0) {
            sendResult(Activity.RESULT_CANCELED);
            return;
        }

        // добавим в список специфики особую "группу", специфики которой входят в основную специфику
        // то есть, к примеру, на пицце были модификатор-специфики "Большая" и "Маленькая" и
        // они входят в специфику-родитель "Размер"
        // основным параметром тут является спецификейшн GroupId
        if (!product.specGroupId.equalsIgnoreCase("")) {
            Specificity parentSpecificity = dbHelper.getSpecificityGroup(product.specGroupId, AppManager.getRestId(), null);
            // The parent group and its children are used only if the parent group was found
            // (positive _id).
            if (parentSpecificity._id > 0) {
                specGroups.add(parentSpecificity);
                specGroups.addAll(dbHelper.getGroupsSpecificitiesByParent(product.specGroupId, AppManager.getRestId(), null, true));
            }
        }

        // в список обычных специфик добавим общие "группы"-специфики
        final List<Specificity> commonSpecificities = dbHelper.getCommonSpecificitiesGroups(AppManager.getRestId(), null);

        // если не переданы коды специфик и специфика-родитель пустая, то просто стартуем
        // следующий экран без вызова диалога специфик
        if ((!args.containsKey(EXTRA_SPECIFICITIES_CODES) && specGroups.isEmpty())
                || (specGroups.isEmpty() && commonSpecificities.isEmpty())) {
            sendResult(Activity.RESULT_OK);
        }
        else {
            // добавляем в основной список список общих "групп"-специфик
            specGroups.addAll(commonSpecificities);
        }

        // Both lists must be present; they replace the empty defaults and feed getSavedCount.
        if (args.containsKey(EXTRA_SPECIFICITIES_CODES) && args.containsKey(EXTRA_SPECIFICITIES_COUNTS)) {
            specCodes = args.getStringArrayList(EXTRA_SPECIFICITIES_CODES);
            specCounts = args.getIntegerArrayList(EXTRA_SPECIFICITIES_COUNTS);
        }
    }

    /**
     * The result code is passed in; on cancel the lists go back unchanged, so the earlier
     * selection (or an empty one) reaches the caller.
     */
    private void sendResult(final int success) {
        final Bundle extras = getIntent().getExtras();
        Intent data = new Intent();
        data.putExtra(EXTRA_PRODUCT_ID, extras.getLong(EXTRA_PRODUCT_ID));
        data.putExtra(EXTRA_RESTAURANT_ID, extras.getLong(EXTRA_RESTAURANT_ID));
        data.putExtra(EXTRA_ORDER_ITEM_UNIQ_ID, extras.getString(EXTRA_ORDER_ITEM_UNIQ_ID));
        data.putIntegerArrayListExtra(EXTRA_SPECIFICITIES_COUNTS, specCounts);
        data.putStringArrayListExtra(EXTRA_SPECIFICITIES_CODES, specCodes);

        setResult(success, data);
        finish();
    }

    private void initViews(Bundle savedInstanceState) {
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(Activity.RESULT_CANCELED);
            }
        });
        confirmButton = (Button) findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(onConfirmButtonClickListener);
        // No fragment has reported yet and the total is 0, so Confirm starts enabled only if
        // gravityMin is 0 or less.
        updateConfirmButton();

        ViewGroup fragmentContainer = (ViewGroup) findViewById(R.id.fragments_container);
        // общий лэйаут, в который динамически добавляются фрагменты групп специфик
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A resource id is set so the fragment transactions below can target this layout.
        ll.setId(R.id.specificities_fragment_layout);

        // если в онкриэйт отдали стейт, значит идет пересоздание активити
        // и фрагменты заново не добавляются
        if (savedInstanceState == null) {
            SpecificityFragment specificityFragmentFragment;
            for (Specificity specGroup : specGroups) {
                // Groups that allow repeats and are not one-in-group get counters; all others get
                // check controls.
                if (specGroup.repeat && !specGroup.oneInGroup) {
                    specificityFragmentFragment = SpecificityCountFragment.newInstance(specGroup.foCode);
                }
                else {
                    specificityFragmentFragment = SpecificityCheckFragment.newInstance(specGroup.foCode);
                }
                // The foCode tag is how every later lookup finds a group's fragment. commit is
                // asynchronous, so the layout is added to the container before these transactions
                // run.
                getSupportFragmentManager().beginTransaction().add(ll.getId(), specificityFragmentFragment, specGroup.foCode).commit();
            }
        }
        fragmentContainer.addView(ll);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // общая гравитация пересчитывается по фрагментам групп спецификаций
        // после возобновления активити
        calculateTotalGravity();
    }

    /**
     * Recomputed from scratch after resume, when fragments are attached, so a recreated activity
     * gets a correct total; missing fragments add nothing.
     */
    private void calculateTotalGravity() {
        gravityTotal = 0; // начинаем считать с нуля
        SpecificityFragment fragment;
        for (Specificity specGroup : specGroups) {
            fragment = (SpecificityFragment) getSupportFragmentManager().findFragmentByTag(specGroup.foCode);
            if (fragment != null) {
                // складываем для каждого фрагмента текущее значение гравитации, чтоб получить
                // общую гравитацию
                gravityTotal += fragment.getGravity();
            }
        }
        sendGravityChangeEvent();
        updateConfirmButton();
    }

    private void sendGravityChangeEvent() {
        // теперь надо отправить сообщение каждому фрагменту, что общая гравитация изменилась
        int gravityAvailable = getGravityAvailable();
        SpecificityFragment fragment;
        for (Specificity specGroup : specGroups) {
            fragment = (SpecificityFragment) getSupportFragmentManager().findFragmentByTag(specGroup.foCode);
            if (fragment != null) {
                fragment.onGravityAvailableChange(gravityAvailable);
            }
        }
    }

    // внутренний обработчик события изменения гравитации для конкретной группы специфик (из фрагмента)
    @Override
    public void onGravityChange(String specificityCode, int oldGravity, int newGravity) {
        // Applies only the difference: total 3 with a group going from 1 to 2 gives 4.
        gravityTotal += -oldGravity + newGravity;
        sendGravityChangeEvent();
        updateConfirmButton();
    }

    // если набрана минимальная гравитация, то можем подтверждать ввод
    private void updateConfirmButton() {
        confirmButton.setEnabled(gravityTotal >= product.gravityMin);
    }

    // доступная гравитация с учетом уже набранной; если доступной гравитации нет,
    // она равна нулю
    @Override
    public int getGravityAvailable() {
        // Example: max 5 with total 7 would give -2, so it is clamped to 0.
        int gravityAvailable = product.gravityMax - gravityTotal;
        if (gravityAvailable < 0) gravityAvailable = 0;
        return gravityAvailable;
    }

    @Override
    public int getSavedCount(String specCode) {
        // Fragments use this to restore an earlier count; an unknown code gives 0.
        int codeIndex = specCodes.indexOf(specCode);
        return codeIndex >= 0 ? specCounts.get(codeIndex) : 0;
    }

    private View.OnClickListener onConfirmButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // очищаю списки перед созданием по каждой спецификации
            specCounts.clear();
            specCodes.clear();

            // сначала мы проходим в цикле по специфика-группам,
            // потом уже проходимся в цикле по их специфицированным элементам
            SpecificityFragment f;
            for (Specificity specGroup : specGroups) {
                f = (SpecificityFragment) getSupportFragmentManager().findFragmentByTag(specGroup.foCode);
                if (f != null) {
                    Map<String, Integer> specificitiesCounts = f.getSpecificitiesCounts();
                    // Entries follow group order, and within a group the iteration order of the
                    // fragment's map.
                    for (Map.Entry<String, Integer> entry : specificitiesCounts.entrySet()) {
                        specCodes.add(entry.getKey());
                        specCounts.add(entry.getValue());
                    }
                }
            }
            sendResult(Activity.RESULT_OK);
        }
    };
}
