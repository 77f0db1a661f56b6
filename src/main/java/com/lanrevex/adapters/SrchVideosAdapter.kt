/*
 * Shows each search item's snippet title as one row; null items give no rows, and a missing
 * snippet or title gives an empty row.
 */
package com.lanrevex.adapters

import android.content.Context
import android.widget.ArrayAdapter

import com.lanrevex.models.searchvideos.SrchVideos

class SrchVideosAdapter(context: Context, items: List<SrchVideos.Item>?) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items.orEmpty().map { it.snippet?.title.orEmpty() })
