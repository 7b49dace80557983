package com.torvabex.torvabex.utils.fcm

/**
 * The ACTION values are extra keys on the MainActivity intent, set to true. Renaming one changes
 * what the activity receives.
 */
object Constants {
    // Action of the Notification, put as an intent extra key
    val NOTIFICATION_ACTION_DEFAULT = "default"
    val NOTIFICATION_ACTION_FEEDBACK = "feedback"
    val NOTIFICATION_ACTION_ATTENDEES = "attendees"
    val NOTIFICATION_ACTION_VOLUNTEER = "volunteer"
    val NOTIFICATION_ACTION_FAVOURITE = "favourite"

    // Title of the Notification
    val NOTIFICATION_TITLE_DEFAULT = "IEEE Aerospace Conference"
    val NOTIFICATION_TITLE_FEEDBACK = "Feedback"
    val NOTIFICATION_TITLE_ATTENDEES = "Attendees"
    val NOTIFICATION_TITLE_VOLUNTEER = "Volunteer"

    // Message body of the Notification, used when the payload has no alert
    val NOTIFICATION_MESSAGE_DEFAULT = "IEEE AEROSPACE CONFERENCE"
    /**
     * Fallback texts, used only when the payload's "alert" is null.
     */
    val NOTIFICATION_MESSAGE_FEEDBACK =
        "Please don't forget to fill out the IEEE Aerospace Conference evaluation form using your app"
    val NOTIFICATION_MESSAGE_ATTENDEES =
        "Please don't forget to fill out attandees for presentation"
    val NOTIFICATION_MESSAGE_VOLUNTEER =
        "Please don't forget to fill out the volunteer IEEE Aerospace Conference form using your app"
}
