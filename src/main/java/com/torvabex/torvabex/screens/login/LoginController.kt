/*
 * Builds the login screen as a Conductor controller. onCreateView inflates the layout, wraps it in
 * a LoginView and creates a LoginViewModel that runs on the IO scheduler. onAttach pairs the
 * view's input streams with the view model's inputs, and the view model's outputs with the view's
 * callbacks, keeping the result in subscription until onDetach unsubscribes it. Both lateinit
 * fields are set in onCreateView, so onAttach depends on that call having run first. Attaching and
 * popping back each post a ControllerChangedEvent on the default EventBus.
 */
package com.torvabex.torvabex.screens.login

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.data.networking.ApiService
import com.torvabex.torvabex.utils.bind
import com.torvabex.torvabex.utils.to
import com.torvabex.torvabex.utils.ScreensUtil
import com.bluelinelabs.conductor.Controller
import org.greenrobot.eventbus.EventBus
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class LoginController : Controller() {

    /**
     * Replaced on every attach and released on every detach, so the bindings exist only while the
     * view is attached.
     */
    private lateinit var subscription: CompositeSubscription

    private lateinit var loginView: LoginView
    private lateinit var loginViewModel: LoginViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(R.layout.controller_login, container, false)
        loginView = LoginView(view, router)

        // A new view model is built and connected on every view creation; the one it replaces is
        // disconnected first, and the last one in onDestroy.
        if (::loginViewModel.isInitialized)
            loginViewModel.disconnect()
        loginViewModel = LoginViewModel(ApiService, Schedulers.io())
        loginViewModel.connect()

        return view
    }

    override fun onAttach(view: View) {
        // The first three pairs carry typed text and button taps into the view model, and the
        // other four carry its enabled, success, failure and loading outputs back to the view.
        subscription = bind(
                loginView.username to loginViewModel.login,
                loginView.password to loginViewModel.password,
                loginView.signInClicks to loginViewModel.signInClicks,
                loginViewModel.signInEnabled to loginView.signInEnabled,
                loginViewModel.signInSuccess to loginView.signInSuccess,
                loginViewModel.signInFailure to loginView.signInFailure,
                loginViewModel.showLoading to loginView.showLoading)

        super.onAttach(view)
        // Posted after super.onAttach, so listeners hear of the change once this controller is
        // attached.
        EventBus.getDefault().post(ControllerChangedEvent())
    }

    override fun onDestroy() {
        if (::loginViewModel.isInitialized)
            loginViewModel.disconnect()
        super.onDestroy()
    }

    override fun onDetach(view: View) {
        subscription.unsubscribe()
        // Closes the soft keyboard for this view's window as the screen leaves.
        val imm = router.activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        super.onDetach(view)
    }

    /**
     * Every back press is consumed. With backstackSize 2 the login controller is popped and a
     * change event is posted; with backstackSize 1 the main screen is shown instead.
     */
    override fun handleBack(): Boolean {
        if (router.backstackSize > 1) {
            router.popCurrentController()
            EventBus.getDefault().post(ControllerChangedEvent())
        } else {
            ScreensUtil.showMain(router)
        }
        return true
    }

}
