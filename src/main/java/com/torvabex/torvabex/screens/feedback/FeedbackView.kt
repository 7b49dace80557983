/*
 * Binds a feedback form layout to RxJava. Each input is exposed as an Observable of its current
 * value, and the send button as an Observable that emits whether validation passed. A consumer
 * subscribes to these streams. It then drives the screen through the showLoading, showHome and
 * showFailure lambdas, which show or dismiss a progress dialog, thank the user and leave the
 * screen, or show an error toast. All views are looked up from content at construction, so content
 * must already hold the inflated layout.
 */
package com.torvabex.torvabex.screens.feedback

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.torvabex.torvabex.utils.KeyboardUtil
import com.torvabex.torvabex.utils.ScreensUtil
import com.andreabaccega.widget.FormEditText
import com.bluelinelabs.conductor.Router
import com.jakewharton.rxbinding.view.clicks
import com.jakewharton.rxbinding.widget.RxAdapterView
import com.jakewharton.rxbinding.widget.RxCompoundButton
import com.jakewharton.rxbinding.widget.RxTextView
import es.dmoral.toasty.Toasty
import org.greenrobot.eventbus.EventBus
import rx.Observable

class FeedbackView(private val content: View, private val router: Router?) {

    /**
     * Checkbox streams emit the current checked state on subscription and then each change.
     */
    val registrant: Observable<Boolean> = RxCompoundButton.checkedChanges(content.findViewById<CheckBox>(R.id.feedback_registrant))
    val guest: Observable<Boolean> = RxCompoundButton.checkedChanges(content.findViewById<CheckBox>(R.id.feedback_guest))
    /**
     * Text streams map each CharSequence to a String, so subscribers get a value that later edits
     * to the field do not change.
     */
    val track: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_track)).map { it.toString() }
    val professionalValue: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fed_input_1)).map { it.toString() }
    val technicalPaper: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fed_input_2_1)).map { it.toString() }
    val panels: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fed_input_2_2)).map { it.toString() }
    val plenary: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fed_input_2_3)).map { it.toString() }
    val electronic: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fed_input_2_4)).map { it.toString() }
    /**
     * Emits the selected spinner position as an index, not the item's text.
     */
    val registrationValue: Observable<Int> = RxAdapterView.itemSelections(content.findViewById<Spinner>(R.id.feedback_sp_input_3))

    val onlineRegistration: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_4_1)).map { it.toString() }
    val lodginReservations: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_4_2)).map { it.toString() }
    val onSiteServices: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_4_3)).map { it.toString() }
    val website: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_4_4)).map { it.toString() }
    val app: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_4_5)).map { it.toString() }
    val liftTickets: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_4_6)).map { it.toString() }
    val suggestions: Observable<String> = RxTextView.textChanges(content.findViewById<EditText>(R.id.feedback_et_input_4_7)).map { it.toString() }
    val lodging: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_6_1)).map { it.toString() }
    val facilities: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_6_2)).map { it.toString() }
    val food: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_fet_input_6_3)).map { it.toString() }
    val ownWords: Observable<String> = RxTextView.textChanges(content.findViewById<EditText>(R.id.feedback_input_7)).map { it.toString() }
    val name: Observable<String> = RxTextView.textChanges(content.findViewById<EditText>(R.id.feedback_et_name)).map { it.toString() }
    val email: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_et_email)).map { it.toString() }
    val phone: Observable<String> = RxTextView.textChanges(content.findViewById<FormEditText>(R.id.feedback_et_phone)).map { it.toString() }

    // Tests every field (so each one shows its error) and reports whether all passed
    private fun validateFields(): Boolean {
        // Copies the base list so that adding the track field for this click never grows
        // fieldsToValidate. Without the copy, each click with registrant checked would append
        // another duplicate track entry.
        val fields = ArrayList(fieldsToValidate)
        // Reads the checkbox at click time rather than the registrant stream, so the track rule
        // follows whatever is checked when send is pressed.
        if (content.findViewById<CheckBox>(R.id.feedback_registrant).isChecked) {
            fields.add(content.findViewById(R.id.feedback_fet_track))
        }
        var valid = true
        fields.forEach { field ->
            if (!field.testValidity()) {
                valid = false
            }
        }
        return valid
    }

    /**
     * Validation runs inside map on each click, after construction has finished, so
     * fieldsToValidate, declared below, is already set when it is read. Emits false if any field
     * fails, true otherwise.
     */
    val sendClicks: Observable<Boolean> = content.findViewById<Button>(R.id.feedback_btn_send).clicks()
            .map { validateFields() }


    private var feedbackProgress: ProgressDialog? = null
    /**
     * These are exposed as function values so a subscriber can pass them straight to subscribe.
     * showHome takes Unit to match a Unit stream.
     */
    val showLoading = { enabled: Boolean -> showLoading(enabled) }
    val showHome = { _: Unit -> goBack() }
    /**
     * A null message falls back to the generic "Network Error" text.
     */
    val showFailure = { text: String? -> Toasty.error(content.context, text ?: "Network Error", Toast.LENGTH_LONG, true).show() }

    /**
     * The base set of required fields. The track field is added per click in validateFields, and
     * the name, suggestions and own-words fields are never checked.
     */
    private val fieldsToValidate = arrayListOf<FormEditText>(
            content.findViewById(R.id.feedback_fed_input_1),
            content.findViewById(R.id.feedback_fed_input_2_1),
            content.findViewById(R.id.feedback_fed_input_2_2),
            content.findViewById(R.id.feedback_fed_input_2_3),
            content.findViewById(R.id.feedback_fed_input_2_4),
            content.findViewById(R.id.feedback_fet_input_4_1),
            content.findViewById(R.id.feedback_fet_input_4_2),
            content.findViewById(R.id.feedback_fet_input_4_3),
            content.findViewById(R.id.feedback_fet_input_4_4),
            content.findViewById(R.id.feedback_fet_input_4_5),
            content.findViewById(R.id.feedback_fet_input_4_6),
            content.findViewById(R.id.feedback_fet_input_6_1),
            content.findViewById(R.id.feedback_fet_input_6_2),
            content.findViewById(R.id.feedback_fet_input_6_3),
            content.findViewById(R.id.feedback_et_email),
            content.findViewById(R.id.feedback_et_phone)
    )

    private fun showLoading(enabled: Boolean) {
        if (enabled) {
            val text = content.resources.getString(R.string.loading_message)
            // Keeps the indeterminate dialog so that a later call with false can dismiss it.
            feedbackProgress = ProgressDialog.show(router?.activity, null, text, true)
        } else {
            // The safe call makes a dismiss before any show a no-op.
            feedbackProgress?.dismiss()
        }
    }

    private fun goBack() {
        // Uses the application context, so the toast does not depend on the activity being left.
        Toasty.success(TorvabexApplication.applicationContext as Context, "Thank you for feedback!", Toast.LENGTH_LONG, true).show()
        KeyboardUtil.hideKeyboardFrom(router?.activity?.applicationContext, content)
        // With a back stack of 3, the current controller is popped and listeners get a
        // ControllerChangedEvent. With a back stack of 1 there is nothing to return to, so the
        // main screen is shown instead. A null router yields 2 and takes the pop branch, where the
        // pop is skipped and only the event is posted.
        if ((router?.backstackSize ?: 2) > 1) {
            router?.popCurrentController()
            EventBus.getDefault().post(ControllerChangedEvent())
        } else {
            ScreensUtil.showMain(router)
        }
    }

}
