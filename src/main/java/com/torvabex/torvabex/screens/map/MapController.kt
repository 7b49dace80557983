/*
 * Shows one of three bundled map images in a zoomable PhotoView, switched by a spinner that lives
 * in the host activity. onCreateView builds the view and loads whichever map the spinner currently
 * shows. onAttach fills the spinner once per view and installs a listener that records the chosen
 * name and position in currentMap and mapInd. It then reloads that map and restores the spinner
 * position, so the choice survives detach and reattach.
 */
package com.torvabex.torvabex.screens.map

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.torvabex.torvabex.R
import com.torvabex.torvabex.data.eventbusevents.ControllerChangedEvent
import com.bluelinelabs.conductor.Controller
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import com.github.chrisbanes.photoview.PhotoView

import org.greenrobot.eventbus.EventBus

class MapController : Controller() {

    private var mapImageView: PhotoView? = null
    private var mapInd: Int = 0
    private var currentMap: String = MAP1
    /**
     * Reset to false in every onCreateView, so each new view repopulates the spinner and replaces
     * its listener in onAttach.
     */
    private var loaded = false

    companion object {
        /**
         * These strings are both the spinner labels and the keys showMap matches on, so renaming
         * one changes both.
         */
        val MAP1 = "Rooms map"
        val MAP2 = "Resort map"
        val MAP3 = "Street map"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?) : View {
        loaded = false
        mapImageView = PhotoView(activity)

        // Falls back to the rooms map when the activity, the spinner or its selection is missing.
        var mapName = router?.activity?.findViewById<Spinner>(R.id.spinner_maps)?.selectedItem?.toString()
        if (mapName == null) { mapName = MAP1 }

        // Display the selected map
        showMap(mapName)

        return mapImageView!!
    }

    override fun onAttach(view: View) {
        // Hide the title of the toolbar
        router?.activity?.findViewById<Toolbar>(R.id.app_bar)?.title = ""
        (activity as AppCompatActivity).supportActionBar?.title = ""

        if (!loaded) {
            // Populate the spinner
            val mapNames: MutableList<String> = ArrayList()
            mapNames.add(MAP1); mapNames.add(MAP2); mapNames.add(MAP3)
            val adapter = ArrayAdapter<String>(applicationContext!!, R.layout.layout_spinner, mapNames)
            adapter.setDropDownViewResource(R.layout.layout_spinner)
            router.activity?.findViewById<Spinner>(R.id.spinner_maps)?.adapter = adapter
            router.activity?.findViewById<Spinner>(R.id.spinner_maps)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    var mapName = router?.activity?.findViewById<Spinner>(R.id.spinner_maps)?.selectedItem?.toString()

                    if (mapName == null) { mapName = MAP1 }

                    // Display the selected map
                    showMap(mapName)

                    currentMap = mapName
                    // Position 0 is stored if the spinner cannot be found.
                    mapInd = router.activity?.findViewById<Spinner>(R.id.spinner_maps)?.selectedItemPosition ?: 0
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }

            loaded = true
        }

        // Runs on every attach, so returning to this controller shows the last chosen map and
        // spinner position.
        showMap(currentMap)
        router.activity?.findViewById<Spinner>(R.id.spinner_maps)?.setSelection(mapInd)

        super.onAttach(view)

        EventBus.getDefault().post(ControllerChangedEvent())
    }

    private fun showMap(mapName: String) {
        // Any name other than MAP1 or MAP2 loads the street map.
        val drawableRes = when (mapName) {
            MAP1 -> R.drawable.map_rooms
            MAP2 -> R.drawable.map_resort
            else -> R.drawable.map_streets
        }

        // Glide decodes the drawable as a full ARGB_8888 bitmap with no disk caching or fade,
        // scaled to fit inside the PhotoView.
        Glide.with(applicationContext)
            .load(drawableRes)
            .asBitmap()
            .format(DecodeFormat.PREFER_ARGB_8888)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .encoder(BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
            .dontAnimate()
            .fitCenter()
            .into(mapImageView)
    }
}
