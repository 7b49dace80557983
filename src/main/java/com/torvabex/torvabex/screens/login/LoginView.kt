/*
 * Wraps the inflated login layout for the controller. It exposes typed text and button taps as
 * RxBinding observables, and it provides lambda sinks that enable the button, show or hide a
 * progress dialog, toast an error, or on success toast and leave the screen. loginProgress keeps
 * the dialog between the show and hide calls.
 */
package com.torvabex.torvabex.screens.login

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.pojo.User
import com.torvabex.torvabex.utils.KeyboardUtil
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.Router
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.textChanges
import es.dmoral.toasty.Toasty
import org.greenrobot.eventbus.EventBus
import rx.Observable

class LoginView(private val content: View, private val router: Router) {

    /**
     * Holds the dialog from the last showLoading(true) so that showLoading(false) can dismiss it;
     * it stays null until the first show.
     */
    private var loginProgress: ProgressDialog? = null

    val signInEnabled: (Boolean) -> Unit = { enabled ->
        content.findViewById<Button>(R.id.login_button)?.isEnabled = enabled
    }

    val signInSuccess: (User) -> Unit = {
        goBack()
    }

    val signInFailure: (String) -> Unit = { error ->
        Toasty.error(content.context, error, Toast.LENGTH_LONG, true).show()
    }

    val showLoading: (Boolean) -> Unit = { show ->
        showLoading(show)
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            val loadingMessage = content.resources.getString(R.string.loading_message)
            // The dialog is indeterminate, has no title and is shown on the router's activity.
            loginProgress = ProgressDialog.show(router.activity, null, loadingMessage, true)
        } else {
            // If no dialog has been shown yet, this does nothing.
            loginProgress?.dismiss()
        }
    }

    private fun goBack() {
        Toasty.success(TorvabexApplication.applicationContext as Context, "Logged in successfully", Toast.LENGTH_LONG, true).show()
        KeyboardUtil.hideKeyboardFrom(router.activity?.applicationContext, content)
        // This follows the same rule as LoginController.handleBack: pop when another controller
        // lies below, otherwise show the main screen.
        if (router.backstackSize > 1) {
            router.popCurrentController()
            EventBus.getDefault().post(ControllerChangedEvent())
        } else {
            ScreensUtil.showMain(router)
        }
    }

    /**
     * RxBinding's textChanges also emits the current text on subscription, and each CharSequence
     * is turned into a String.
     */
    val username: Observable<String> = content.findViewById<EditText>(R.id.login_username)
            .textChanges()
            .map { it.toString() }

    val password: Observable<String> = content.findViewById<EditText>(R.id.login_password)
            .textChanges()
            .map { it.toString() }

    /**
     * Emits one Unit for each tap on the sign-in button.
     */
    val signInClicks: Observable<Unit> = content.findViewById<Button>(R.id.login_button)
            .clicks()
}
