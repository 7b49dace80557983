// Stand-in for Toasty (es.dmoral.toasty.Toasty), a styled-toast library that no registry reachable
// here serves. Each call makes a plain android.widget.Toast with the given text and duration; the
// caller shows it.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {

    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean = true): Toast =
            Toast.makeText(context, message, duration)

    fun success(context: Context, message: CharSequence, duration: Int, withIcon: Boolean = true): Toast =
            Toast.makeText(context, message, duration)

    fun info(context: Context, message: CharSequence, duration: Int, withIcon: Boolean = true): Toast =
            Toast.makeText(context, message, duration)

    fun warning(context: Context, message: CharSequence, duration: Int, withIcon: Boolean = true): Toast =
            Toast.makeText(context, message, duration)
}
