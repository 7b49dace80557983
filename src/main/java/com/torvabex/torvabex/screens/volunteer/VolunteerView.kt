/*
 * Drives the volunteer sign-up form inside the given content view. The form controls are wired
 * once, at construction, into Rx observables that a caller subscribes to. The caller also invokes
 * the exposed lambdas to fill the three spinners, toggle a progress dialog, report errors or leave
 * the screen. The only mutable state is the progress dialog reference, which is shared between
 * showing and hiding it. Hiding only dismisses a dialog that an earlier show created.
 */
package com.torvabex.torvabex.screens.volunteer

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Toast
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.utils.ScreensUtil
import com.andreabaccega.widget.FormEditText
import com.bluelinelabs.conductor.Router
import com.jakewharton.rxbinding.internal.VoidToUnit
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxAdapterView
import com.jakewharton.rxbinding.widget.RxCompoundButton
import com.jakewharton.rxbinding.widget.RxTextView
import es.dmoral.toasty.Toasty
import rx.Observable

/**
 * Every findViewById below runs during construction, so the content view must already hold all
 * these ids with the matching widget types, or a cast fails.
 */
class VolunteerView(
    private val content: View,
    private val router: Router?
) {

    // Callbacks
    val showLogin: (Unit) -> Unit = { ScreensUtil.showLoginForDownload(router) }

    /**
     * Each call builds a new adapter, so the spinner's list is replaced rather than extended.
     */
    val populateTracksList: (List<String?>) -> Unit = { tracks ->
        val spinner: Spinner = content.findViewById(R.id.volunteer_input_1)
        populateSpinner(tracks, spinner)
    }

    val populateTracksListSession: (List<String?>) -> Unit = { tracks ->
        val spinner: Spinner = content.findViewById(R.id.volunteer_input_2_1)
        populateSpinner(tracks, spinner)
    }

    /**
     * This fills the volunteer_input_2 spinner the same way the track lists are filled; there is
     * no text completion.
     */
    val autocompleteSessions: (List<String?>) -> Unit = { sessions ->
        val spinner: Spinner = content.findViewById(R.id.volunteer_input_2)
        populateSpinner(sessions, spinner)
    }

    val showLoading: (Boolean) -> Unit = { show ->
        this.showLoading(show)
    }

    val showHome: (Unit) -> Unit = {
        this.goBack()
    }

    /**
     * A null message falls back to the fixed network-error text.
     */
    val showFailure: (String?) -> Unit = { s ->
        Toasty.error(content.context, s ?: "Network Error", Toast.LENGTH_LONG, true).show()
    }

    // Events
    val track: Observable<Int> =
        RxAdapterView.itemSelections(content.findViewById(R.id.volunteer_input_1) as Spinner)

    /**
     * These emit the selected position, which indexes into the list last passed to the matching
     * populate lambda.
     */
    val session: Observable<Int> =
        RxAdapterView.itemSelections(content.findViewById(R.id.volunteer_input_2) as Spinner)

    val sessionTrack: Observable<Int> =
        RxAdapterView.itemSelections(content.findViewById(R.id.volunteer_input_2_1) as Spinner)

    /**
     * RxBinding's checkedChanges emits the current checked state on subscribe and then on every
     * change.
     */
    val cbOnline: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_3_1) as RadioButton)

    val cbInPerson: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_3_2) as RadioButton)

    val cbTechnicalProblem: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_1) as CheckBox)

    val cbPaperReview: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_2) as CheckBox)

    val cbPublications: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_3) as CheckBox)

    val cbWebsite: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_4) as CheckBox)

    val cbDatabaseManagement: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_5) as CheckBox)

    val cbConferenceOperations: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_6) as CheckBox)

    val cbRegistration: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_7) as CheckBox)

    val cbExhibitors: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_8) as CheckBox)

    val cbElectronicPresentation: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_9) as CheckBox)

    val cbPhotography: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_10) as CheckBox)

    val cbNetworking: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_11) as CheckBox)

    val cbJuniorEngineering: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_12) as CheckBox)

    val cbFinance: Observable<Boolean> =
        RxCompoundButton.checkedChanges(content.findViewById(R.id.volunteer_checkbox_4_13) as CheckBox)

    /**
     * textChanges emits a CharSequence that may be the live editable text, so it is copied to a
     * String here.
     */
    val name: Observable<String> =
        RxTextView.textChanges(content.findViewById(R.id.volunteer_et_name) as EditText)
            .map { it.toString() }

    val email: Observable<String> =
        RxTextView.textChanges(content.findViewById(R.id.volunteer_et_email) as FormEditText)
            .map { it.toString() }

    val phone: Observable<String> =
        RxTextView.textChanges(content.findViewById(R.id.volunteer_et_phone) as FormEditText)
            .map { it.toString() }

    /**
     * Each click emits the validation result, including false, so subscribers must check the value
     * before submitting.
     */
    val sendClicks: Observable<Boolean> =
        RxView.clicks(content.findViewById(R.id.volunteer_btn_send) as Button)
            .map(VoidToUnit)
            .map {
                return@map validateFields()
            }

    // References
    private val fieldsToValidate: Array<FormEditText> =
        arrayOf(
            content.findViewById(R.id.volunteer_et_email) as FormEditText,
            content.findViewById(R.id.volunteer_et_phone) as FormEditText
        )

    /**
     * This is set by showLoading(true) and read by showLoading(false) to dismiss the dialog.
     */
    private var volunteerProgress: ProgressDialog? = null


    // Methods
    private fun validateFields(): Boolean {
        var valid = true
        for (field in fieldsToValidate) {
            // testValidity() is called before the && so every field is checked and shows its own
            // error. For example, if the email is invalid, valid becomes false, but the phone
            // field is still tested. Putting valid first would skip the remaining fields.
            valid = field.testValidity() && valid
        }
        return valid
    }

    private fun populateSpinner(stringList: List<String?>, spinner: Spinner) {
        // The !! throws if the router or its activity is null, so spinners can only be filled
        // while the screen is attached.
        val adapter = ArrayAdapter(
            router?.activity!!,
            android.R.layout.simple_dropdown_item_1line,
            stringList
        )
        // The same one-line layout is used for the closed spinner and its drop-down rows.
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line)
        spinner.adapter = adapter
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            // The dialog is indeterminate (last argument true) and cancelable by neither code nor
            // timeout; only showLoading(false) removes it.
            volunteerProgress =
                    ProgressDialog.show(router?.activity, null, "Loading, please wait...", true)
        } else {
            // The safe call makes hiding a no-op when no dialog was ever shown.
            volunteerProgress?.dismiss()
        }
    }

    private fun goBack() {
        // The toast uses the application context rather than the router's activity. It is shown
        // before navigating back to the main screen.
        val context = TorvabexApplication.applicationContext as Context
        Toasty.success(context, "Thank you!", Toast.LENGTH_LONG, true).show()
        ScreensUtil.showMain(router)
    }
}
