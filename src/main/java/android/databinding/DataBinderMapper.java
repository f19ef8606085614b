package android.databinding;

/**
 * Stands in for the class that data binding's build step generates. DataBindingUtil creates one
 * instance and maps layout ids and root tags to the app's binding classes through it.
 * ViewDataBinding reads TARGET_MIN_SDK.
 */
class DataBinderMapper {

    /**
     * The manifest's minSdkVersion.
     */
    final static int TARGET_MIN_SDK = 14;

    public DataBinderMapper() {
    }

    public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        switch(layoutId) {
            case ru.britezo.traktir.guest.R.layout.qr_code_capture:
                return ru.britezo.traktir.guest.databinding.QrCodeCaptureBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * No layout of this app is merged into a parent, so no binding spans several root views.
     */
    android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        switch(layoutId) {
        }
        return null;
    }

    /**
     * Returns 0 for a tag that belongs to no binding layout; DataBindingUtil then reports that the
     * view is not a binding layout.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        final int code = tag.hashCode();
        switch(code) {
            case -757399586: {
                // hashCode of "layout/qr_code_capture_0"
                if(tag.equals("layout/qr_code_capture_0")) {
                    return ru.britezo.traktir.guest.R.layout.qr_code_capture;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Names of the BR ids, indexed by id; BR._all is 0.
     */
    String convertBrIdToString(int id) {
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        static String[] sKeys = new String[]{
            "_all"};
    }
}
