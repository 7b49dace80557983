/*
 * File callback that does nothing with the file it receives.
 */
package com.torvabex.torvabex.screens.presentations

import java.io.File

/**
 * Related to [PresentationDetailsController.onMessageEvent]
 */
object NoOpFileHandler : (File) -> Unit {
    override fun invoke(file: File) {
    }
}
