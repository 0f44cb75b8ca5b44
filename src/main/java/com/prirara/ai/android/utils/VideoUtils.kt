/*
 * Trims a local video to its first stretch by remuxing. MediaExtractor reads the compressed
 * samples of the audio and video tracks, and MediaMuxer writes them into an mp4 with the same
 * track formats, so nothing is decoded. Both objects live only for one call, and the finally block
 * releases both and removes a partial output.
 */
package com.prirara.ai.android.utils

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.prirara.ai.android.cons.logd
import java.io.File
import java.nio.ByteBuffer

object VideoUtils {

    /**
     * Copies the first durationMs of every audio and video track of src into the mp4 dst, without
     * re-encoding. Blocking. On failure dst is deleted, so the caller's existence check fails.
     */
    fun trimVideo(src: String, dst: String, durationMs: Long) {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var done = false
        try {
            extractor.setDataSource(src)
            muxer = MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // Maps each extractor track index to the muxer's track index, because writeSampleData
            // needs the muxer's numbering; e.g. if extractor track 0 is skipped as non-media,
            // extractor track 1 becomes muxer track 0.
            val tracks = HashMap<Int, Int>()
            // Starts at 1 MiB (1 shl 20 = 1048576 bytes) and grows to the largest
            // KEY_MAX_INPUT_SIZE any kept track reports, so one buffer can hold any sample.
            var bufferSize = 1 shl 20
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                extractor.selectTrack(i)
                tracks[i] = muxer.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                if (format.containsKey(MediaFormat.KEY_ROTATION))
                    // The orientation hint must be set before muxer.start(), which is why it is
                    // taken from the track formats inside this loop.
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
            }
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            // Sample times are in microseconds and durationMs in milliseconds, e.g. 5000 ms gives
            // endUs 5,000,000.
            val endUs = durationMs * 1000
            muxer.start()
            while (true) {
                // A negative size means no selected track has samples left, which also happens
                // once every track has been unselected past endUs.
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val track = extractor.sampleTrackIndex
                // A sample exactly at endUs is still written; the check works per track because
                // samples from the tracks arrive interleaved.
                if (extractor.sampleTime > endUs) {
                    extractor.unselectTrack(track) // this track is done; the others go on
                    continue
                }
                // Only the sync flag is carried over, mapped to the key-frame flag the muxer
                // reads.
                val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                    MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                info.set(0, size, extractor.sampleTime, flags)
                muxer.writeSampleData(tracks.getValue(track), buffer, info)
                extractor.advance()
            }
            muxer.stop()
            // Set only after stop returned, so an exception at any earlier step leaves it false
            // and the output is deleted below.
            done = true
        } catch (e: Exception) {
            logd("trimVideo err: ${e.message}")
        } finally {
            // runCatching keeps an exception from muxer.release() from skipping the extractor
            // release and the delete that follow.
            runCatching { muxer?.release() }
            extractor.release()
            if (!done) File(dst).delete()
        }
    }
}
