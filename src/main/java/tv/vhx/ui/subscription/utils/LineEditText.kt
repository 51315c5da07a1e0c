package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import tv.vhx.R
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.hideKeyboard

/**
 * A form field of the subscription flow: an edit text over a line, with an error text under it
 * that validate() shows while the validator refuses the text.
 */
class LineEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val editText: EditText
    private val errorTextView: TextView
    private var validator: ((String?) -> Boolean)? = null
    private var onTextChanged: ((String?) -> Unit)? = null
    private var validateWhileEditing = true

    val text: String?
        get() = editText.text?.toString()

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.line_edit_text, this)
        editText = findViewById(R.id.line_edit_text_input)
        errorTextView = findViewById(R.id.line_edit_text_error)
        context.obtainStyledAttributes(attrs, R.styleable.LineEditText).apply {
            editText.hint = getString(R.styleable.LineEditText_android_hint)
            // If the attribute is not set, the edit text keeps its own inputType and imeOptions.
            editText.inputType = getInt(R.styleable.LineEditText_android_inputType, editText.inputType)
            editText.imeOptions = getInt(R.styleable.LineEditText_android_imeOptions, editText.imeOptions)
            errorTextView.text = getString(R.styleable.LineEditText_errorText)
            // The TypedArray is recycled only after every attribute is read.
            recycle()
        }
        // With validateWhileEditing off, typing only hides the error until validate() is called.
        // The change action runs after validation, with the new text.
        editText.addOnTextChangedListener(afterTextChanged = { _, _, _, _ ->
            if (validateWhileEditing) validate() else errorTextView.visibility = View.GONE
            onTextChanged?.invoke(text)
        })
    }

    fun setTextValidator(validator: (String?) -> Boolean) {
        this.validator = validator
    }

    fun setOnTextChangedAction(action: (String?) -> Unit) {
        onTextChanged = action
    }

    /** The action runs for the keyboard's editor actions, which it then consumes. */
    fun setOnEditingDoneAction(action: (String?, Int) -> Unit) {
        // Returning true consumes every editor action, including Next and Done, so the keyboard's
        // own handling of them never runs.
        editText.setOnEditorActionListener { _, actionId, _ ->
            action(text, actionId)
            true
        }
    }

    fun setValidateWhileEditing(validate: Boolean) {
        validateWhileEditing = validate
    }

    /** Shows or hides the error text; true when the text is valid or there is no validator. */
    fun validate(): Boolean {
        // Having no validator counts as valid.
        val valid = validator?.invoke(text) ?: true
        errorTextView.visibility = if (valid) View.GONE else View.VISIBLE
        return valid
    }

    /** Scrolls the scroll view that holds this field to [y]. */
    fun scrollToY(y: Int) {
        var parent: ViewGroup? = this.parent as? ViewGroup
        // This walks up to the nearest ScrollView ancestor; without one, nothing scrolls. y is in
        // that scroll view's content coordinates.
        while (parent != null && parent !is ScrollView) parent = parent.parent as? ViewGroup
        (parent as? ScrollView)?.smoothScrollTo(0, y)
    }
}

/** Touching this view outside the given fields takes the keyboard away from them. */
fun View.dismissKeyboardOnTouchFor(editTexts: List<EditText?>) {
    setOnTouchListener { view, _ ->
        editTexts.filterNotNull().filter { it.hasFocus() }.forEach {
            it.clearFocus()
            it.hideKeyboard()
        }
        // performClick keeps the click reachable for accessibility. Returning false lets the touch
        // go on to normal handling.
        view.performClick()
        false
    }
}
