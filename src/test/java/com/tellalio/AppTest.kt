/*
 * Drives the PhonemeEngine module through a started host under Robolectric, as JavaScript would:
 * each call hands the module an Answer and blocks until it resolves or rejects. Each test gets a
 * fresh host and engine from the field initialisers, and tearDown destroys that host, so capture
 * and worker state do not carry over between tests.
 */
package com.tellalio

import android.util.Base64
import com.facebook.react.bridge.Promise
import com.tellalio.engine.PhonemeEngineModule
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** JavaScript's side of one call: keeps the module's answer. */
class Answer : Promise {
  /**
   * Released by the first resolve or reject; await waits up to 60 seconds, and check fails the
   * test on a timeout.
   */
  private val done = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String, message: String?) { this.code = code; this.message = message; done.countDown() }
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  fun await() = apply { check(done.await(60, TimeUnit.SECONDS)) }
}

/** Opens MainActivity and returns the host that the app started. */
fun startHost() = (Robolectric.buildActivity(MainActivity::class.java).setup().get().application as MainApplication).reactHost

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val host = startHost()
  private val engine = host.getNativeModule("PhonemeEngine") as PhonemeEngineModule
  private val modelSize = 13066L // bytes of src/main/assets/model.onnx

  @After
  fun tearDown() = host.destroy()

  private fun call(block: (Answer) -> Unit) = Answer().also(block).await()
  /**
   * Expects a resolved JSON string; after a rejection value is null and the cast throws.
   */
  private fun json(block: (Answer) -> Unit) = JSONObject(call(block).value as String)
  private fun load() = json { engine.loadModel("model.onnx", 1.0, it) }

  @Test
  fun startFindsPhonemeEngineByNameOnce() {
    assertSame(engine, host.getNativeModule("PhonemeEngine"))
    assertNull(host.getNativeModule("Other"))
  }

  @Test
  fun loadModelCopiesTheAssetOnceAndCreatesASession() {
    val res = load()
    // sizeMb is bytes over 1e6, so 13066 bytes gives exactly 0.013066.
    assertEquals(modelSize / 1e6, res.getDouble("sizeMb"), 0.0)
    assertTrue(res.getString("ortVersion").isNotEmpty())
    val copy = File(engine.reactApplicationContext.filesDir, "model.onnx")
    // The marker timestamp would change if the next load rewrote the file.
    copy.setLastModified(1_000_000L)
    load()
    assertEquals("same-size copy reused", 1_000_000L, copy.lastModified())
    // A 3-byte file no longer matches the asset's size, so the next load copies it again.
    copy.writeText("old")
    load()
    assertEquals(modelSize, copy.length())
    assertEquals("E_LOAD", call { engine.loadModel("missing.onnx", 1.0, it) }.code)
  }

  @Test
  fun runAssetDecodesTheSampleAndReturnsItsLogits() {
    load()
    val res = json { engine.runAsset("sample.wav", it) }
    val samples = 26118 // sample.wav's data chunk
    // (26118 - 400) / 320 + 1 = 80 + 1 = 81 frames.
    val frames = (samples - 400) / 320 + 1 // the model's 400-sample window at stride 320
    assertEquals(frames, res.getInt("frames"))
    assertEquals(8, res.getInt("vocabSize"))
    val logits = ByteBuffer.wrap(Base64.decode(res.getString("logits"), 0)).order(ByteOrder.LITTLE_ENDIAN)
    // 81 frames times 8 logits times 4 bytes per float is 2592 bytes.
    assertEquals(frames * 8 * 4, logits.capacity())
    val v = FloatArray(frames * 8) { logits.getFloat(it * 4) }
    assertTrue(v.all { abs(it) < 1e4 } && v.any { abs(it) > 0.01 }) // read big-endian they would not be
    assertEquals(samples / 16000.0, res.getDouble("audioSec"), 1e-9)
    assertEquals(25616 / 32768.0, res.getDouble("peak"), 1e-9) // its loudest sample is -25616
  }

  @Test
  fun runAssetWalksChunksAndRejectsWhatItCannotRun() {
    val notLoaded = call { engine.runAsset("sample.wav", it) }
    assertEquals("E_RUN" to "Model not loaded", notLoaded.code to notLoaded.message)
    load()
    // chunks.wav: fmt, a 3-byte LIST with its pad byte, then a data chunk whose size runs past the
    // file: 4000 samples of 0.25 but one of -0.5.
    val res = json { engine.runAsset("chunks.wav", it) }
    // 4000 samples at 16000 per second is 0.25 s, so reading stops at the file's end rather than
    // at the oversized chunk length.
    assertEquals(0.25, res.getDouble("audioSec"), 0.0)
    // The one -0.5 sample sets the peak, so the peak is a magnitude.
    assertEquals(0.5, res.getDouble("peak"), 0.0)
    assertEquals("No data chunk in WAV", call { engine.runAsset("nodata.wav", it) }.message)
    // With chunks.wav's 4000 samples accepted, this puts the shortest accepted input at 4000
    // samples.
    assertEquals("Recording too short", call { engine.runAsset("short.wav", it) }.message) // 3999 samples
  }

  /** Plays samples of +0.5 and -0.5 until [limit] bytes are read, then nothing. */
  private class Mic(val limit: Int) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var read = 0

    override fun readInByteArray(buf: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
      // Rounds down to a multiple of 4 so each read ends on a whole pair of 16-bit samples; once
      // limit is reached n is 0.
      val n = minOf(size, limit - read) and 3.inv()
      // Only the high byte of each little-endian sample is written: 0x40 gives 16384, half of
      // 32768, and 0xC0 gives the negative.
      for (i in 0 until n step 4) { buf[off + i + 1] = 0x40; buf[off + i + 3] = 0xC0.toByte() }
      read += n
      return n
    }
  }

  private fun record(mic: Mic): JSONObject {
    ShadowAudioRecord.setSourceProvider { mic }
    load()
    assertEquals(true, call { engine.startRecording(it) }.value)
    // Waits until the mic has handed over all limit bytes.
    while (mic.read < mic.limit) Thread.sleep(10)
    // Every sample is +0.5 or -0.5, so the level is 0.5.
    assertEquals(0.5, engine.level(), 0.0)
    assertEquals("while recording", true, call { engine.startRecording(it) }.value)
    return json { engine.stopRecording(it) }
  }

  @Test
  fun liveCaptureReportsItsLevelAndRunsOnWhatWasCaptured() {
    // 32000 bytes are 16000 16-bit samples, one second at 16000 per second.
    val res = record(Mic(32000))
    assertEquals(1.0, res.getDouble("audioSec"), 0.0)
    assertEquals(0.5, res.getDouble("peak"), 0.0)
  }

  @Test
  fun liveCaptureStopsAtEightSeconds() = assertEquals(8.0, record(Mic(32000 * 12)).getDouble("audioSec"), 0.0)

  @Test
  fun destroyingTheHostEndsCaptureAndClosesTheWorker() {
    val mic = Mic(Int.MAX_VALUE)
    ShadowAudioRecord.setSourceProvider { mic }
    call { engine.startRecording(it) }
    host.destroy()
    // Capture gets 100 ms to stop; the 200 ms after that must add no bytes.
    Thread.sleep(100)
    val read = mic.read
    Thread.sleep(200)
    assertEquals("capture ended", read, mic.read)
    // runAsset throws at once, not through the Answer, because the worker no longer takes tasks.
    assertThrows(RejectedExecutionException::class.java) { engine.runAsset("sample.wav", Answer()) }
  }
}
