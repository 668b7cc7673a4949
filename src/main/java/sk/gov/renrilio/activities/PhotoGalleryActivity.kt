/*
 * Parses the image list from the intent once, in onCreate, and hands it to a vertical RecyclerView
 * through PhotoGalleryAdapter; the toolbar's up arrow closes the screen.
 */
package sk.gov.renrilio.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.PhotoGalleryAdapter
import sk.gov.renrilio.entities.newsfeed.PostImage

/**
 * Shows a news-feed post's photos, passed as a JSON list of PostImage in "images", one below
 * another.
 */
class PhotoGalleryActivity : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    lateinit var list: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_gallery)
        toolbar = findViewById(R.id.toolbar)
        list = findViewById(R.id.list)
        // setSupportActionBar must come first. Without it supportActionBar would be null, and the
        // title and up arrow below would be skipped.
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "Photos"
            setDisplayHomeAsUpEnabled(true)
        }

        // Without the extra the gallery is empty.
        val images: ArrayList<PostImage> = Gson().fromJson<ArrayList<PostImage>>(
            intent.getStringExtra("images"), object : TypeToken<ArrayList<PostImage>>() {}.type
        ) ?: ArrayList()
        // LinearLayoutManager defaults to vertical orientation, which puts one photo below
        // another.
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = PhotoGalleryAdapter(images)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // home is the toolbar's up arrow enabled above; tapping it just closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
