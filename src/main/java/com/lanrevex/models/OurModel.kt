/*
 * Mutable holder for one ringtone record's fields, each starting as an empty string.
 */
package com.lanrevex.models

class OurModel {
    var url = ""
    var filename = ""
    var tag = ""
    var title = ""
    var id = ""
}
