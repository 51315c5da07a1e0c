/*
 * Builds a clickable title-over-description button from the icon_description_button layout, fills
 * both texts from XML attributes, and dims itself when disabled. The parent constructor inflates
 * the layout and finds the text views first, so the setters here already have views to fill. An
 * absent attribute gives null, which hides that text.
 */
package tv.vhx.ui.subscription.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import tv.vhx.R;

/** A button of the mobile subscription steps: a title over a smaller description. */
public class IconDescriptionButton extends TitleDescriptionLayout {

    public IconDescriptionButton(Context context) {
        this(context, null);
    }

    public IconDescriptionButton(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.icon_description_button, R.id.icon_description_button_title,
                R.id.icon_description_button_description);
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.IconDescriptionButton);
        setTitle(values.getString(R.styleable.IconDescriptionButton_buttonTitle));
        setDescription(values.getString(R.styleable.IconDescriptionButton_buttonDescription));
        // Gives the TypedArray back for reuse, so it must not be read after this.
        values.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Half opacity is the only disabled look drawn here; enabling brings back full opacity.
        setAlpha(enabled ? 1f : 0.5f);
    }
}
