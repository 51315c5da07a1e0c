package tv.vhx.ui.subscription.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout of the subscription steps with a title over a description, each hidden while
 * empty. Java, so Kotlin callers may both assign title and call setTitle.
 */
public abstract class TitleDescriptionLayout extends LinearLayout {

    private final TextView titleView;
    private final TextView descriptionView;

    protected TitleDescriptionLayout(Context context, AttributeSet attrs, int layout, int titleId, int descriptionId) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Being clickable and focusable lets the whole layout take taps and D-pad focus as one
        // control.
        setClickable(true);
        setFocusable(true);
        // The layout is inflated into this view, so it must contain views with titleId and
        // descriptionId. Otherwise the fields are null and the setters throw.
        View.inflate(context, layout, this);
        titleView = findViewById(titleId);
        descriptionView = findViewById(descriptionId);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence title) {
        show(titleView, title);
    }

    public CharSequence getDescription() {
        return descriptionView.getText();
    }

    public void setDescription(CharSequence description) {
        show(descriptionView, description);
    }

    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        // Null and empty text both set GONE, so the view gives up its space.
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }
}
