package ru.britezo.traktir.guest.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;

/**
 * Subclass that sets the layout, binds the views and wires the clicks for
 * DeliveryRegistrationActivity. Start it through intent(...) so this class is the one launched.
 */
public final class DeliveryRegistrationActivity_
    extends DeliveryRegistrationActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is current only while init_ and super.onCreate run, so the
        // listener registration lands here. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout notifies the listener, which binds the views and runs init().
        setContentView(R.layout.activity_delivery_registartion);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DeliveryRegistrationActivity_.IntentBuilder_ intent(Context context) {
        return new DeliveryRegistrationActivity_.IntentBuilder_(context);
    }

    public static DeliveryRegistrationActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new DeliveryRegistrationActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        name = ((EditText) hasViews.findViewById(R.id.name));
        phones = ((AutoCompleteTextView) hasViews.findViewById(R.id.phones));
        address = ((AutoCompleteTextView) hasViews.findViewById(R.id.address));
        comment = ((TextView) hasViews.findViewById(R.id.comment));
        {
            View view = hasViews.findViewById(R.id.map);
            // A view missing from the layout is skipped and does not throw.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickMap();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.add_to_cart);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        DeliveryRegistrationActivity_.this.onClickSendButton(view);
                    }

                }
                );
            }
        }
        // Runs last, because init() fills the bound fields from the stored client.
        init();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<DeliveryRegistrationActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DeliveryRegistrationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), DeliveryRegistrationActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Started through the fragment when there is one, so the result comes back to that
         * fragment's onActivityResult and not only to its activity.
         */
        @Override
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    // Options can be passed to startActivity only from API 16 on.
                    if (Build.VERSION.SDK_INT >= 16) {
                        context.startActivity(intent, lastOptions);
                    } else {
                        context.startActivity(intent);
                    }
                }
            }
        }

    }

}
