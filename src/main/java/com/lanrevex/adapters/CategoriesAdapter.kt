/*
 * ArrayAdapter showing each string as one row of the platform's one-line list layout.
 */
package com.lanrevex.adapters

import android.content.Context
import android.widget.ArrayAdapter

class CategoriesAdapter(context: Context, list: List<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, list)
