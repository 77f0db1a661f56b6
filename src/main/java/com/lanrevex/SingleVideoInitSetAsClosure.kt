/*
 * Handles a click on the set-as action. It writes a MediaStore audio row for the file at
 * video.filePath, flagged as a ringtone, and gets its Uri from MediaStoreRows.rowFor. It then
 * toggles the bottom sheet and binds the sheet's three options. Each option makes that Uri the
 * default ringtone, notification sound or alarm. On Android M and later this needs write-settings
 * permission, and without it each option calls video.writeSettings instead. The options are
 * rebound on every click, so they always use the Uri from the latest click.
 */
package com.lanrevex

import android.content.ContentValues
import android.media.RingtoneManager
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.lanrevex.utils.MediaStoreRows

import java.io.File

internal class SingleVideoInitSetAsClosure(private val video: SingleVideo) : View.OnClickListener {
    override fun onClick(view: View) {
        val file = File(video.filePath)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, "RingtoneApp")
        // The size is read from the file now, and File.length gives 0 for a missing file.
        values.put(MediaStore.MediaColumns.SIZE, file.length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
        values.put(MediaStore.Audio.Media.ARTIST, "")
        // The value comes from MediaPlayer.getDuration, which is in milliseconds, so
        // video.mediaPlayer must already hold this file.
        values.put(MediaStore.Audio.Media.DURATION, video.mediaPlayer.duration)
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
        values.put(MediaStore.Audio.Media.IS_ALARM, false)
        values.put(MediaStore.Audio.Media.IS_MUSIC, false)

        // Chooses the internal or external audio content Uri from the file's path.
        val uri = MediaStore.Audio.Media.getContentUriForPath(file.absolutePath)

        val newUri = MediaStoreRows.rowFor(video.contentResolver, uri, file.absolutePath, values)
        // When no row can be written, the user sees a toast and the sheet and options are left
        // unchanged.
        if (newUri == null) {
            Toast.makeText(video, "Unable to set this audio", Toast.LENGTH_SHORT).show()
            return
        }

        // A click while the sheet is open hides it, but the row is still rewritten and the options
        // rebound.
        if (video.sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            video.sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            video.sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        video.findViewById<TextView>(R.id.setAsRingtone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Below M no runtime check is needed; from M on, Settings.System.canWrite must be
                // true before default sounds can change.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(video)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            video, RingtoneManager.TYPE_RINGTONE, newUri

                    )

                    video.sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

                    Toast.makeText(video, "Ringtone Set Successfully",
                            Toast.LENGTH_SHORT).show()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without permission the sound is not set and the sheet stays open, so the
                    // user can tap again after granting it.
                    video.writeSettings()
                }
            }
        })

        video.findViewById<TextView>(R.id.setAsNotification).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(video)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            video, RingtoneManager.TYPE_NOTIFICATION, newUri
                    )
                    // Same flow as the ringtone option, but it changes the default notification
                    // sound.
                    video.sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    Toast.makeText(video, "Notification Set Successfully",
                            Toast.LENGTH_SHORT).show()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    video.writeSettings()
                }
            }
        })

        video.findViewById<TextView>(R.id.setAsAlarm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(video)) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                            video, RingtoneManager.TYPE_ALARM, newUri
                    )
                    // Same flow as the ringtone option, but it changes the default alarm sound.
                    video.sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    Toast.makeText(video, "Alarm Set Successfully",
                            Toast.LENGTH_SHORT).show()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    video.writeSettings()
                }
            }
        })
    }
}
