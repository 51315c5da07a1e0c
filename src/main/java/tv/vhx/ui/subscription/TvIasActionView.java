package tv.vhx.ui.subscription;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatEditText;

import tv.vhx.R;
import tv.vhx.ui.subscription.utils.TitleDescriptionLayout;

/**
 * An action of the TV subscription steps: a focusable row with a title and description, and
 * either an input (R.id.input, shown while editable) or a check mark. Java, so Kotlin callers may
 * both assign title, isEditable, isChecked and call their setters.
 */
public class TvIasActionView extends TitleDescriptionLayout {

    private final AppCompatEditText input;
    private final CheckBox checkBox;
    private final boolean hasInput;
    private final boolean checkable;

    public TvIasActionView(Context context) {
        this(context, null);
    }

    public TvIasActionView(Context context, AttributeSet attrs) {
        // The layout supplies the title and description views by these ids.
        super(context, attrs, R.layout.tv_ias_action_view, R.id.tv_ias_action_title, R.id.tv_ias_action_description);
        input = findViewById(R.id.input);
        checkBox = findViewById(R.id.tv_ias_action_check);
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.TvIasActionView);
        hasInput = values.getBoolean(R.styleable.TvIasActionView_hasInput, false);
        checkable = values.getBoolean(R.styleable.TvIasActionView_checkable, false);
        input.setHint(values.getString(R.styleable.TvIasActionView_android_hint));
        // Without the attribute, the input keeps the layout's own input type.
        input.setInputType(values.getInt(R.styleable.TvIasActionView_android_inputType, input.getInputType()));
        setTitle(values.getString(R.styleable.TvIasActionView_actionTitle));
        setDescription(values.getString(R.styleable.TvIasActionView_actionDescription));
        // Recycled only after every attribute has been read.
        values.recycle();
        checkBox.setVisibility(checkable ? VISIBLE : GONE);
        setBackgroundResource(R.drawable.tv_button_background);
        // Must come after hasInput is read, since setEditable depends on it.
        setEditable(hasInput);
        // Installs the wrapping listener even with no listener, so a checkable row toggles on
        // every click.
        setOnClickListener(null);
    }

    public boolean isEditable() {
        return input.getVisibility() == VISIBLE;
    }

    /** An editable action shows its input; one that isn't acts as a plain button. */
    public void setEditable(boolean editable) {
        // A view made without hasInput never shows its input.
        input.setVisibility(editable && hasInput ? VISIBLE : GONE);
        // While the input is shown, the row itself takes no focus, so focus goes to the input.
        setFocusable(!editable || !hasInput);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /** A checkable action toggles its check mark before the listener hears of the click. */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(view -> {
            // Toggled first, so the listener reads the new state through isChecked.
            if (checkable) checkBox.toggle();
            if (listener != null) listener.onClick(view);
        });
    }
}
