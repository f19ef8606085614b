/*
 * Autocomplete field with a clear icon drawn as the right compound drawable. The icon is visible
 * only while the field is focused and holds text. Lifting a touch inside the icon's area empties
 * the text and notifies an optional Listener. The view registers itself as its own touch, focus,
 * click and text-change handler. Touch and focus listeners passed to the public setters are stored
 * and called from its own handlers rather than replacing them.
 */
package ru.britezo.traktir.guest.view.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;

import ru.britezo.traktir.guest.R;

public class CleanedAutoCompleteTextView extends AutoCompleteTextView implements View.OnTouchListener,
        View.OnFocusChangeListener, TextWatcher, View.OnClickListener {
    private Drawable clearIcon;
    /**
     * Outside listeners are stored here because the overridden setters must not replace this
     * view's own handlers.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;
    /**
     * Focus events are ignored unless this is true; it is set on attach and cleared on detach.
     */
    private boolean isAttachedToWindow;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public CleanedAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public CleanedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CleanedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns the content of popup entries onClick
     * Here in autocompletetextview it is set to the whole description of the place
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // HashMap suggestions insert their "description" value, and any other suggestion uses the
        // default conversion.
        return (selectedItem instanceof HashMap) ? (CharSequence) ((HashMap) selectedItem).get("description") : super.convertSelectionToString(selectedItem);
    }
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener f) {
        focusChangeListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final float X = event.getX();
        // Left edge of the clear area. For example, a width of 500, right padding of 20 and an
        // icon 48 wide give 432, so touches with x above 432 hit the icon.
        final int clearButtonStart = (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
        boolean consumed;
        // The right drawable is non-null only while the icon is visible. Every event in the area
        // is consumed, but only ACTION_UP clears the text.
        if ((getCompoundDrawables()[2] != null) && (X > clearButtonStart)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (listener != null) {
                    listener.didClearText(v);
                }
            }
            consumed = true;
        } else {
            // Touches outside the icon go to the outside listener, and count as not consumed when
            // there is none.
            consumed = false;
            if (touchListener != null) {
                consumed = touchListener.onTouch(v, event);
            }
        }
        return consumed;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus changes are handled only while the view is attached
        if (isAttachedToWindow) {
            if (hasFocus) {
                ((CleanedAutoCompleteTextView) v).showDropDown();
                setClearIconVisible(getText().length() > 0);
            } else {
                setClearIconVisible(false);
            }
            if (focusChangeListener != null) {
                focusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
    }

    private void init() {
        // An icon set as the right drawable in XML is kept, and the built-in drawable is used only
        // when none is set.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(getDefaultClearIconId());
        }
        final int paddingRight = -13;
        // The bounds are shifted 13 pixels left of the drawable's slot while keeping its intrinsic
        // size.
        clearIcon.setBounds(paddingRight, 0, clearIcon.getIntrinsicWidth() + paddingRight, clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // The super setters are needed because the overridden versions only store delegates.
        super.setOnTouchListener(this);

        super.setOnFocusChangeListener(this);
        setOnClickListener(this);

        addTextChangedListener(this);
        setThreshold(0);
    }

    private int getDefaultClearIconId() {
        return R.drawable.btn_delete;
    }

    /**
     * Keeps the left, top and bottom drawables and swaps only the right one.
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable resolvedClearIcon = visible ? clearIcon : null;
        Drawable[] cd = getCompoundDrawables();
        setCompoundDrawables(cd[0], cd[1], resolvedClearIcon, cd[3]);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Text set while the field is unfocused does not show the icon.
        if (isFocused()) {
            setClearIconVisible(text.length() > 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Show the dropdown again when the already focused field is clicked
        if (v.isFocused()) {
            ((CleanedAutoCompleteTextView) v).showDropDown();
        }
    }

    /**
     * Receives the view whose text was just cleared by the icon.
     */
    public interface Listener {
        void didClearText(View view);
    }
}
