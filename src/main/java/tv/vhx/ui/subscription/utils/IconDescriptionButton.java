package tv.vhx.ui.subscription.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.vhx.R;

/**
 * A button of the mobile subscription steps: a title over a smaller description, each hidden while
 * empty. Java, so Kotlin callers may both assign title and call setTitle.
 */
public class IconDescriptionButton extends LinearLayout {

    private final TextView titleView;
    private final TextView descriptionView;

    public IconDescriptionButton(Context context) {
        this(context, null);
    }

    public IconDescriptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        setFocusable(true);
        View.inflate(context, R.layout.icon_description_button, this);
        titleView = findViewById(R.id.icon_description_button_title);
        descriptionView = findViewById(R.id.icon_description_button_description);
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.IconDescriptionButton);
        setTitle(values.getString(R.styleable.IconDescriptionButton_buttonTitle));
        setDescription(values.getString(R.styleable.IconDescriptionButton_buttonDescription));
        values.recycle();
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

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }
}
