/*
 * Scans QR codes continuously with the camera, or takes a typed order code, and hands the caller
 * an order id under "sync_id" and a restaurant id under "rest_id" with RESULT_OK. Scanned text
 * goes through handleTGInfo, which reads the r and o parameters from text containing TG_QR_KEY and
 * throws with a localized message when either is missing. barcodeResult shows that message as a
 * toast and keeps scanning. Typed codes must look like digits#digits and are paired with the app's
 * configured restaurant id. The flashlight switch appears only on devices with a flash, and the
 * scanner pauses and resumes with the activity.
 */
package ru.britezo.traktir.guest.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.databinding.QrCodeCaptureBinding;

public class QRCaptureActivity extends AppCompatActivity implements BarcodeCallback,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Marker text that scanned content must contain, checked after lowercasing, so it must itself
     * be lowercase to match.
     */
    public static final String TG_QR_KEY = "qrcode.example?";
    private QrCodeCaptureBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.qr_code_capture);

        CompoundBarcodeView barcodeView = binding.barcodeScanner;
        barcodeView.decodeContinuous(this);

        // опция включения\выключения фонарика
        if (hasFlash()) {
            binding.flashlightSwitcher.setOnCheckedChangeListener(this);
        }
        else {
            binding.flashlightSwitcher.setVisibility(View.GONE);
        }

        // если id ресторана пустой, то значит сборка не для одной точки, а универсальная
        // и ручной ввод кода заказа лишен смысла, потому что неясно, с рестораном
        // с каким id надо связывать заказ
        EditText codeInput = binding.qrCodeInput;
        if (!AppManager.isRestaurantIdEmpty()) {
            codeInput.setOnEditorActionListener(onCodeInputActionListener);
            codeInput.setVisibility(View.VISIBLE);
        }
        else {
            codeInput.setVisibility(View.GONE);
        }

    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private boolean isOrderIdMatch(String qrCode) {
        // matches needs the whole string to fit: "12#345" passes, while "12#", "#5" or " 12#3"
        // fail.
        return qrCode.matches("([0-9]+)#([0-9]+)");
    }

    private void handleTGInfo(String orderInfo) throws Exception {
        long restaurantId = 0;
        String orderId = "";

        // Lowercasing makes the key and parameter names case-insensitive, but it also lowercases
        // the order id value.
        orderInfo = orderInfo.toLowerCase();
        if (orderInfo.contains(TG_QR_KEY)) {

            // Parameters start after the first "?" in the text.
            int startIndexParameters = orderInfo.indexOf("?");
            // The listed punctuation is stripped from all parameters, so "r=12&o=3-4" becomes r
            // "12" and o "34".
            String[] parameters = orderInfo.substring(startIndexParameters + 1, orderInfo.length())
                    .replaceAll("[-+.^:,;]", "")
                    .split("&");

            // Example: text "qrcode.example?r=15&o=77" gives restaurantId 15 and orderId "77"; a
            // later duplicate key overwrites an earlier one. Parse errors from a missing "=" or a
            // non-numeric r propagate to barcodeResult.
            for (String parameter : parameters) {
                String[] keyValue = parameter.split("=");
                if (keyValue[0].equalsIgnoreCase("r")) restaurantId = Long.parseLong(keyValue[1]);
                else if (keyValue[0].equalsIgnoreCase("o")) orderId = keyValue[1];
            }
        }
        // Text without the key leaves both defaults, so it fails here just like a code missing r,
        // missing o, or with r=0.
        if (restaurantId == 0 || TextUtils.isEmpty(orderId)) {
            throw new Exception(getString(R.string.qrcode_reading_error));
        }

        returnResult(orderId, restaurantId);
    }

    /**
     * The caller reads the order id under "sync_id" and the restaurant id under "rest_id".
     */
    private void returnResult(String orderId, long restaurantId) {
        Intent result = new Intent();
        result.putExtra("sync_id", orderId);
        result.putExtra("rest_id", restaurantId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.barcodeScanner.resume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        binding.barcodeScanner.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles the key first; only keys it ignores reach the default handling.
        return binding.barcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        if (result.getText() != null) {
            try {
                handleTGInfo(result.getText());
            }
            catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            binding.barcodeScanner.setTorchOn();
        }
        else {
            binding.barcodeScanner.setTorchOff();
        }
    }

    /**
     * Handles the keyboard's search or done action and Enter on the manual code field.
     */
    private TextView.OnEditorActionListener onCodeInputActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = true;

            // && binds tighter than ||, so Enter counts only with a non-null event on key down,
            // while the IME actions need no event.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() ==
                    KeyEvent.KEYCODE_ENTER) {

                // проверяем валидность формата кода.
                String orderId = "";
                try {
                    orderId = binding.qrCodeInput.getText().toString();
                }
                catch (Exception e) {
                }

                // An invalid code returns true to consume the action, so the field stays open for
                // a new attempt.
                if (TextUtils.isEmpty(orderId) || !isOrderIdMatch(orderId)) {
                    Toast.makeText(QRCaptureActivity.this, R.string.wrong_order_id, Toast.LENGTH_LONG).show();
                    return result;
                }

                // если формат верен, то возвращаем полученное значение
                returnResult(orderId, AppManager.getRestId());
                // After a valid code the activity is already finishing, and false is returned.
                result = false;
            }
            return result;
        }
    };
}
