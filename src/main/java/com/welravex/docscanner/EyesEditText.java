/*
 * A text field with an eye icon as its right compound drawable. Tapping the icon switches the text
 * between masked password display and plain display. onTextChanged and onFocusChanged both call
 * updateIconVisibility, which shows the icon only when there is text, and optionally only when the
 * field is focused. The icon chooses showIcon while the text is masked and hideIcon otherwise.
 */
package com.welravex.docscanner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EyesEditText extends AppCompatEditText {

    private Drawable showIcon;
    private Drawable hideIcon;

    private boolean showOnlyWhenFocused;

    public EyesEditText(Context context) {
        this(context, null);
    }

    public EyesEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EyesEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attributeSet) {
        // Styled attributes give the two icon resources, a tint and the focus-only flag; the
        // design library visibility icons are the defaults.
        final TypedArray attributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.EyesEditTextStyle);

        if (attributes == null) {
            return;
        }

        int showResId = attributes.getResourceId(R.styleable.EyesEditTextStyle_eyeVisibleIcon, R.drawable.design_ic_visibility);
        int hideResId = attributes.getResourceId(R.styleable.EyesEditTextStyle_eyeVisibleOffIcon, R.drawable.design_ic_visibility_off);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showIcon = getContext().getDrawable(showResId);
            hideIcon = getContext().getDrawable(hideResId);
        } else {
            showIcon = getResources().getDrawable(showResId);
            hideIcon = getResources().getDrawable(hideResId);
        }

        if (showIcon == null) {
            return;
        } else {
            // mutate gives these drawables their own state, so tinting them does not change other
            // users of the same resource.
            showIcon.mutate();
        }

        if (hideIcon == null) {
            return;
        } else {
            hideIcon.mutate();
        }

        // -1 is read as unset, and the icons then take the field's text colours.
        final int color = attributes.getColor(R.styleable.EyesEditTextStyle_eyeTint, -1);
        final ColorStateList tint = color == -1 ? getTextColors() : ColorStateList.valueOf(color);
        DrawableCompat.setTintList(showIcon, tint);
        DrawableCompat.setTintList(hideIcon, tint);

        showOnlyWhenFocused = attributes.getBoolean(R.styleable.EyesEditTextStyle_eyeFocusedOnly, false);

        attributes.recycle();

        updateIconVisibility();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateIconVisibility();
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateIconVisibility();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final Drawable drawable = getCompoundDrawables()[2];

            // Only a release whose x falls within the right icon's width, inside the right
            // padding, toggles the mode; the event is still passed to super afterwards.
            if (drawable != null && event.getX() <= (getWidth() - getPaddingRight()) && event.getX() >= (getWidth() - getPaddingRight() - drawable.getBounds().width())) {
                if (getTransformationMethod() instanceof PasswordTransformationMethod) {
                    setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        }

        return super.onTouchEvent(event);
    }

    private void updateIconVisibility() {
        if (showOnlyWhenFocused) {
            setDrawableVisible(hasFocus() && length() > 0);
        } else {
            setDrawableVisible(length() > 0);
        }
    }

    private void setDrawableVisible(final boolean visible) {
        // The other three compound drawables are read back and set again unchanged; only the right
        // slot changes.
        Drawable visibleIcon = getTransformationMethod() instanceof PasswordTransformationMethod ? showIcon : hideIcon;
        setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], getCompoundDrawables()[1], visible ? visibleIcon : null, getCompoundDrawables()[3]);
    }
}
