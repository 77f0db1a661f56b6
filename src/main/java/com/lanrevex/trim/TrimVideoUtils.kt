package com.lanrevex.trim

import android.net.Uri

import com.coremedia.iso.boxes.Container
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack

import java.io.File
import java.io.FileOutputStream

object TrimVideoUtils {

    /**
     * Writes the samples of src that start between startMs and endMs to <dst><fileName>.<src's extension>
     * and hands its uri to the listener. src must be an mp4 container (mp4, m4a); errors throw.
     */
    fun startTrim(src: File, dst: String, fileName: String, startMs: Long, endMs: Long, listener: OnTrimVideoListener) {
        val movie = MovieCreator.build(src.absolutePath)
        val part = Movie()
        for (track in movie.tracks) {
            val timescale = track.trackMetaData.timescale
            var time = 0L
            var from = 0
            var to = 0
            for (duration in track.sampleDurations) {
                if (time < startMs * timescale / 1000) from++
                if (time < endMs * timescale / 1000) to++
                time += duration
            }
            part.addTrack(CroppedTrack(track, from.toLong(), to.toLong()))
        }
        val container: Container = DefaultMp4Builder().build(part)
        val file = File(dst + fileName + "." + src.extension)
        FileOutputStream(file).use { container.writeContainer(it.channel) }
        listener.getResult(Uri.fromFile(file))
    }
}
