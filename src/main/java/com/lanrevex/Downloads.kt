package com.lanrevex

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter

import com.lanrevex.utils.Constants

import java.io.File

import kotlinx.android.synthetic.main.activity_search.*

/** Lists the mp3 files saved in Constants.FILE_DIR; a tap opens the saved copy in SingleVideo. */
class Downloads : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(toolbar)

        val names = File(Constants.FILE_DIR).list { _, name -> name.endsWith(".mp3") }.orEmpty().sorted()
        list_videos.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        list_videos.setOnItemClickListener { _, _, position, _ ->
            // <id>.<main>.mp3, the name SingleVideo looks for when hasExtra is set
            val name = names[position].removeSuffix(".mp3")
            val main = name.substringAfter(".")
            val intent = Intent(this, SingleVideo::class.java)
            intent.putExtra("id", name.substringBefore("."))
            intent.putExtra("hasExtra", true)
            intent.putExtra("main", main)
            intent.putExtra("title", main)
            startActivity(intent)
        }
    }
}
