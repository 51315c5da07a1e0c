/*
 * Decides from the latest email and password text events whether sign-up may continue: the email
 * must pass isEmail, and the password counts only when Branded.hasPassword is set.
 */
package tv.vhx.ui.subscription.stepviews.signup

import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent

import io.reactivex.functions.BiFunction

import tv.vhx.api.models.subscription.Password
import tv.vhx.extension.isEmail
import tv.vhx.util.Branded

internal object CredentialsValidator : BiFunction<TextViewTextChangeEvent, TextViewTextChangeEvent, Boolean> {
    override fun apply(email: TextViewTextChangeEvent, password: TextViewTextChangeEvent): Boolean {
        return email.text().toString().isEmail() &&
                (!Branded.hasPassword || Password.isValidPassword(password.text().toString()))
    }
}
