package ru.britezo.traktir.guest.databinding;

import ru.britezo.traktir.guest.R;
import android.view.View;

/**
 * Stands in for the binding class that data binding's build step generates from qr_code_capture.
 * The layout has no variables or expressions, so the class only holds the views with ids.
 */
public class QrCodeCaptureBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Index 0 is the root, found through its "layout/qr_code_capture_0" tag.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.barcode_scanner, 1);
        sViewsWithIds.put(R.id.flashlight_switcher, 2);
        sViewsWithIds.put(R.id.qr_code_input, 3);
    }
    // views
    public final com.journeyapps.barcodescanner.CompoundBarcodeView barcodeScanner;
    public final android.widget.ToggleButton flashlightSwitcher;
    private final android.widget.FrameLayout mboundView0;
    public final android.widget.EditText qrCodeInput;

    public QrCodeCaptureBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.barcodeScanner = (com.journeyapps.barcodescanner.CompoundBarcodeView) bindings[1];
        this.flashlightSwitcher = (android.widget.ToggleButton) bindings[2];
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // The layout tag has done its job; clearing it leaves the root's tag free.
        this.mboundView0.setTag(null);
        this.qrCodeInput = (android.widget.EditText) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables, so no id is accepted.
     */
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    public static QrCodeCaptureBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static QrCodeCaptureBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<QrCodeCaptureBinding>inflate(inflater, R.layout.qr_code_capture, root, attachToRoot, bindingComponent);
    }
    public static QrCodeCaptureBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Only a view inflated from qr_code_capture carries this tag on its root.
     */
    public static QrCodeCaptureBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/qr_code_capture_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new QrCodeCaptureBinding(bindingComponent, view);
    }
}
