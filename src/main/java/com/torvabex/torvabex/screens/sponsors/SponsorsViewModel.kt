/*
 * Holds the sponsor screen's state as RxRelay relays. connect pushes a fixed, grouped sponsor list
 * into populateList and turns each Sponsor arriving on selection into its URL on openURL when that
 * sponsor has a website. Because PublishRelay delivers only to current subscribers, anything
 * listening to populateList or openURL must subscribe before connect or after it respectively, or
 * it misses those values.
 */
package com.torvabex.torvabex.screens.sponsors

import com.torvabex.torvabex.data.pojo.Sponsor
import com.torvabex.torvabex.data.pojo.SponsorGroup
import com.torvabex.torvabex.R
import com.torvabex.torvabex.utils.plusAssign
import com.jakewharton.rxrelay.PublishRelay
import rx.Observable
import rx.subscriptions.CompositeSubscription

class SponsorsViewModel {

    /**
     * Callers push tapped sponsors here; nothing observes it until connect runs, so sponsors
     * pushed earlier are dropped.
     */
    val selection = PublishRelay.create<Sponsor>()

    /**
     * Outputs for the view, typed to match the view's populateSponsorList, showError, showIssue
     * and openURL function values.
     */
    val populateList = PublishRelay.create<List<SponsorGroup>>()
    val showError = PublishRelay.create<String>()
    val showIssue = PublishRelay.create<String>()
    val openURL = PublishRelay.create<String>()

    private var subscription = CompositeSubscription()
    /**
     * Guards connect so that the list is emitted and selection subscribed at most once until
     * disconnect resets it.
     */
    private var connected = false


    fun connect(){
        if(connected){ return }
        // Three groups, emitted in this order; two sponsors appear in both Patrons and Exhibitors,
        // so the same logo and URL are listed twice.
        populateList.call(listOf(
                SponsorGroup("Patrons", listOf(
                        Sponsor(R.drawable.sponsor_caltech, "https://ctme.caltech.edu/?utm_source=ieeeaero"),
                        Sponsor(R.drawable.sponsor_swri, "https://www.swri.org/industries/space-research-technology/"),
                        Sponsor(R.drawable.sponsor_stell, "https://www.stell-engineering.com/", true),
                        Sponsor(R.drawable.sponsor_lockheed_martin, "https://www.lockheedmartin.com/", true),
                        Sponsor(R.drawable.sponsor_co_state, "https://www.engr.colostate.edu/se/")
                )),
                SponsorGroup("JR Conference Scholarship", listOf(
                        Sponsor(R.drawable.sponsor_ieee, "https://www.ieee.org/"),
                        Sponsor(R.drawable.sponsor_aess, "https://ieee-aess.org/")
                )),
                SponsorGroup("Exhibitors", listOf(
                        Sponsor(R.drawable.sponsor_caltech, "https://ctme.caltech.edu/?utm_source=ieeeaero"),
                        Sponsor(R.drawable.sponsor_star_dundee, "https://www.star-dundee.com/"),
                        Sponsor(R.drawable.sponsor_swri, "https://www.swri.org/industries/space-research-technology/"),
                        Sponsor(R.drawable.sponsor_nasa, "https://www.nasa.gov/technology/rps/"),
                        Sponsor(R.drawable.sponsor_motiv, "https://www.motivss.com/"),
                        Sponsor(R.drawable.sponsor_john_hopkins, "https://ep.jhu.edu/programs/space-systems-engineering/")
                ))
        ))

        // A fresh composite is created before the selection subscription is added to it.
        subscription = CompositeSubscription()

        // Both branches return Observable.just(Unit); the link is opened only as a side effect.
        // For example, a sponsor with an empty websiteURL produces nothing on openURL.
        subscription.plusAssign(selection.switchMap {
            if(it.websiteURL.isNotEmpty()){
                openURL.call(it.websiteURL)
                Observable.just(Unit)
            } else Observable.just(Unit)
        }.subscribe())

        // Set last, so a second connect call returns at the guard.
        connected = true
    }

    /**
     * Only clears the flag, so the next connect emits the list again and subscribes to selection
     * again.
     */
    fun disconnect(){
        connected = false
    }
}
