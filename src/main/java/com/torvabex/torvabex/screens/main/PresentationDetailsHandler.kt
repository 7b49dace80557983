/*
 * Opens the details screen for a given presentation through the controller, passing isScreenLarge,
 * which throws if it is still null.
 */
package com.torvabex.torvabex.screens.main

import com.torvabex.torvabex.data.pojo.Presentation

internal class PresentationDetailsHandler(
    private val controller: MainController,
) : Function1<Presentation, Unit> {
    override fun invoke(presentation: Presentation) {
        controller.showPresentationDetailsScreen(presentation, controller.isScreenLarge!!)
    }
}
