/*
 * Builds a detail screen for one person, taken from author when it is set and otherwise from
 * speaker, so one of them must be assigned before the view is created. onCreateView copies the
 * chosen source's name, bio, affiliation, avatar and position into locals, then fills the layout
 * with initials, name, optional bio and affiliation sections, and either the avatar image or a
 * coloured circle behind the initials. onAttach clears the activity toolbar title, and
 * onCreateOptionsMenu hides the shared menu's actions.
 */
package com.torvabex.torvabex.screens.author

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.torvabex.torvabex.TorvabexApplication
import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.PresentationAuthor
import com.bluelinelabs.conductor.Controller
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import rx.subscriptions.CompositeSubscription

/**
 * Screen showing the author's biography.
 */
class AuthorBioController: Controller() {

    lateinit var databaseManager: DatabaseManager

    /**
     * Author takes precedence: when both author and speaker are set, onCreateView reads only
     * author. If neither is set, the name stays empty and building the initials throws.
     */
    var author: PresentationAuthor? = null
    var speaker: com.torvabex.torvabex.data.pojo.Speaker? = null
    /**
     * Keeps the last inflated view so it can be reached outside onCreateView.
     */
    var vi: View? = null

    private var context = TorvabexApplication.applicationContext as Context

    val subscriptions = CompositeSubscription()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        context = TorvabexApplication.applicationContext as Context
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.author_bio, container, false)
        vi = view
        var fullName = ""
        var bio = ""
        var work = ""
        var avatar = ""
        // Drives the placeholder colour. For authors it is the list row index that AuthorsAdapter
        // writes into the item when binding, so the circle here matches the list row.
        var positionInConf = 0

        if (author != null) {
            fullName = author!!.fullName
            bio = author!!.bio
            work = author!!.work
            avatar = author!!.avatar
            positionInConf = author!!.position
        } else if (speaker != null) {
            fullName = speaker!!.fullName
            bio = speaker!!.bio
            work = speaker!!.workAffiliation
            avatar = speaker!!.avatar
            positionInConf = speaker!!.position
        }

        // Splitting on single spaces leaves empty pieces where spaces repeat, so they are filtered
        // out. "Ada  Lovelace" gives [Ada, Lovelace] and initials "AL"; a one-word name "Plato"
        // gives "PP".
        val fullNameSplit = fullName.split(" ").filter({ it != "" })
        // Precondition: the name must contain at least one non-space character, or the index and
        // substring calls throw.
        val avatarInitials = fullNameSplit[0].substring(0, 1) + fullNameSplit[fullNameSplit.size - 1].substring(0, 1)

        view.findViewById<TextView>(R.id.author_avatar_initials).text = avatarInitials
        view.findViewById<TextView>(R.id.tv_author_name).text = fullName

        // An empty bio hides the whole biography section rather than leaving a blank block.
        if (bio != "") {
            view.findViewById<LinearLayout>(R.id.author_biography_layout).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_author_bio).text = bio
        } else {
            view.findViewById<LinearLayout>(R.id.author_biography_layout).visibility = View.GONE
            view.findViewById<TextView>(R.id.tv_author_bio).text = context.getString(R.string.no_author_biography)
        }
        if (work != "") {
            view.findViewById<LinearLayout>(R.id.author_affiliation_layout).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_author_affiliation).text = work
        } else {
            view.findViewById<LinearLayout>(R.id.author_affiliation_layout).visibility = View.GONE
        }

        // With an avatar URL, the initials are hidden and Glide draws the image. Without one, the
        // initials stay visible and the placeholder paints a colour that
        // AuthorsAdapter.getAvatarColor picks from positionInConf.
        if (avatar != null && avatar != "") {
            view.findViewById<TextView>(R.id.author_avatar_initials).visibility = View.GONE
            Glide.with(context)
                    .load(avatar)
                    .into(view.findViewById(R.id.iv_author) as CircleImageView)
        } else {
            view.findViewById<TextView>(R.id.author_avatar_initials).visibility = View.VISIBLE
            Glide.with(context)
                    .load(avatar)
                    .placeholder(ColorDrawable(ContextCompat.getColor(context, AuthorsAdapter.getAvatarColor(positionInConf))))
                    .into(view.findViewById(R.id.iv_author) as CircleImageView)
        }

        return view
    }

    /**
     * Runs each time the view attaches. It blanks the title through both the support action bar
     * and the app_bar toolbar, so this screen shows no title.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        (activity as AppCompatActivity).findViewById<Toolbar>(R.id.app_bar)?.title = ""
        (activity as AppCompatActivity).supportActionBar?.title = ""
    }

    // Creates toolbar menu
    override fun onCreateOptionsMenu(menu: Menu, inflater: android.view.MenuInflater) {
        // The toolbar items are MainController's search_menu, shared with other screens. Its
        // search, download and refresh actions do not apply here, so they are hidden; the
        // MainController's onPrepareOptionsMenu that follows sets them by its own screen type.
        super.onCreateOptionsMenu(menu, inflater)
        val searchItem = menu.findItem(R.id.action_search)
        val downloadItem = menu.findItem(R.id.action_download)
        val refreshItem = menu.findItem(R.id.action_refresh)
        searchItem.isVisible = false
        downloadItem.isVisible = false
        refreshItem.isVisible = false
    }
}
