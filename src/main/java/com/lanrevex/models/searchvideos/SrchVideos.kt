/*
 * Every field is nullable and starts null, so readers must cope with any part of the answer being
 * missing.
 */
package com.lanrevex.models.searchvideos

/** The srch/ answer: {"items":[{"id":{"videoId":…},"snippet":{"title":…}}]}. */
class SrchVideos {
    var items: List<Item>? = null

    class Item {
        var id: Id? = null
        var snippet: Snippet? = null
    }

    class Id {
        var videoId: String? = null
    }

    class Snippet {
        var title: String? = null
    }
}
