/*
 * Runs the engine's calls in JavaScript's order and prints each answer, with a mock microphone
 * that replays a WAV file's PCM at real-time pace.
 */
package com.tellalio

import com.tellalio.engine.PhonemeEngineModule
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** The README's start command: does JavaScript's part against the app, with inputs from -D properties. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val wav = File(System.getProperty("mic", "src/main/assets/sample.wav")).readBytes()
    // ISO-8859-1 maps each byte to one char, so the index is a byte offset; PCM starts past the
    // data id and its 4-byte size.
    val pcm = wav.copyOfRange(String(wav, Charsets.ISO_8859_1).indexOf("data") + 8, wav.size)
    var played = 0
    // The microphone plays the file's PCM in real time, then silence.
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(buf: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
          // size / 32 ms paces reads at 32000 bytes per second.
          Thread.sleep(size / 32L)
          val n = minOf(size, pcm.size - played).coerceAtLeast(0)
          System.arraycopy(pcm, played, buf, off, n)
          // After the file ends, zeros fill the buffer and the full size is still returned, so
          // capture hears silence.
          buf.fill(0, off + n, off + size)
          played += n
          return size
        }
      }
    }
    val engine = startHost().getNativeModule("PhonemeEngine") as PhonemeEngineModule
    fun show(call: String, block: (Answer) -> Unit) = Answer().also(block).await()
      .let { println("$call -> " + (it.value ?: "rejected ${it.code}: ${it.message}")) }
    show("loadModel") {
      engine.loadModel(System.getProperty("model", "model.onnx"), System.getProperty("threads", "2").toDouble(), it)
    }
    show("runAsset") { engine.runAsset(System.getProperty("wav", "sample.wav"), it) }
    show("startRecording") { engine.startRecording(it) }
    // 6400 bytes is 200 ms at that rate, so the polls span the file plus two more.
    repeat(pcm.size / 6400 + 2) {
      Thread.sleep(200)
      println("level -> " + engine.level())
    }
    show("stopRecording") { engine.stopRecording(it) }
  }
}
