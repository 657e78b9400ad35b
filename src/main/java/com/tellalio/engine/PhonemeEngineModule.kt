/*
 * Runs an ONNX speech model on 16 kHz mono audio and returns per-frame logits to JavaScript as
 * base64 little-endian floats inside a JSON string. loadModel copies the model asset into app
 * storage and opens a session. runAsset decodes a bundled WAV, while startRecording and
 * stopRecording capture microphone PCM into a shared buffer capped at eight seconds. Model
 * loading, inference and teardown all run on one single-thread executor, so they execute in the
 * order queued and a load cannot overlap an inference.
 */
package com.tellalio.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.Executors

import kotlin.math.abs

import org.json.JSONObject

class PhonemeEngineModule(reactContext: ReactApplicationContext) :
  NativePhonemeEngineSpec(reactContext) {

  companion object {
    const val NAME = NativePhonemeEngineSpec.NAME
    /**
     * Sample rate in Hz. Every sample count and byte budget below derives from it, and 16-bit mono
     * means SR * 2 bytes per second.
     */
    const val SR = 16000
    /**
     * Capture cap in seconds: 16000 * 2 * 8 = 256000 bytes of PCM are kept.
     */
    const val MAX_SEC = 8
  }

  override fun getName(): String = NAME

  private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
  private var session: OrtSession? = null
  /**
   * Serialises load, inference and release, so session is only read and written on this thread.
   */
  private val worker = Executors.newSingleThreadExecutor()

  // ---------- load ----------

  override fun loadModel(assetName: String, threads: Double, promise: Promise) {
    worker.execute {
      try {
        val t0 = System.nanoTime()
        val ctx = reactApplicationContext
        val out = File(ctx.filesDir, assetName)
        // The asset's length is used to skip the copy when a file of the same size already sits in
        // filesDir.
        val expected = ctx.assets.openFd(assetName).use { it.length }
        // Only the size is compared, so a different model of equal length already in filesDir is
        // reused as is.
        if (!(out.exists() && out.length() == expected)) {
          ctx.assets.open(assetName).use { input ->
            FileOutputStream(out).use { output -> input.copyTo(output, bufferSize = 1 shl 20) }
          }
        }
        val t1 = System.nanoTime()
        val opts = OrtSession.SessionOptions().apply {
          // threads arrives as a JS number and is truncated, so 2.9 becomes 2.
          setIntraOpNumThreads(threads.toInt())
          setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        // The old session is closed before the new one is created, so a reload does not hold two
        // models at once.
        session?.close()
        session = null // so a failed load below leaves no closed session behind
        session = env.createSession(out.absolutePath, opts)
        val t2 = System.nanoTime()
        val res = JSONObject().apply {
          // Bytes over 1e6 give MB, and nanosecond differences over 1e6 give ms.
          put("sizeMb", out.length() / 1_000_000.0)
          put("copyMs", (t1 - t0) / 1e6)
          put("sessionMs", (t2 - t1) / 1e6)
          put("ortVersion", env.version)
        }
        promise.resolve(res.toString())
      } catch (e: Throwable) {
        // Any failure, such as a missing asset or an invalid model, rejects with E_LOAD.
        promise.reject("E_LOAD", e.message, e)
      }
    }
  }

  // ---------- offline inference ----------

  override fun runAsset(assetPath: String, promise: Promise) {
    worker.execute {
      try {
        // The whole WAV is read into memory, and wavToFloat then locates its data chunk.
        val bytes = reactApplicationContext.assets.open(assetPath).use { it.readBytes() }
        promise.resolve(infer(wavToFloat(bytes)))
      } catch (e: Throwable) {
        promise.reject("E_RUN", e.message, e)
      }
    }
  }

  // ---------- live capture ----------

  private var recorder: AudioRecord? = null
  private var recThread: Thread? = null
  /**
   * Checked by the capture loop on each pass and cleared from another thread to end it.
   */
  @Volatile private var recording = false
  /**
   * Raw little-endian 16-bit PCM for one recording; the capture thread and stopRecording both
   * synchronize on it.
   */
  private val pcm = ByteArrayOutputStream()
  /**
   * Peak of the latest 100 ms chunk as a fraction of full scale, polled through level().
   */
  @Volatile private var lastLevel = 0.0

  override fun startRecording(promise: Promise) {
    try {
      // A second start while already recording changes nothing and still resolves true.
      if (recording) { promise.resolve(true); return }
      val minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      // The buffer is the platform minimum or 16000 bytes, whichever is larger; 16000 bytes is
      // half a second of 16-bit mono.
      val rec = AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        maxOf(minBuf, SR), // ≥0.5s buffer
      )
      // A constructed AudioRecord may still be uninitialised, so its state is checked and it is
      // released before rejecting.
      if (rec.state != AudioRecord.STATE_INITIALIZED) {
        rec.release()
        promise.reject("E_MIC", "Microphone unavailable")
        return
      }
      // The buffer is cleared before recording is set, so each capture starts empty.
      pcm.reset()
      recorder = rec
      recording = true
      rec.startRecording()
      recThread = Thread {
        // 1600 samples * 2 bytes = 3200 bytes per read, which is 100 ms at 16 kHz.
        val buf = ByteArray(SR / 10 * 2) // 100ms hops
        while (recording) {
          val n = rec.read(buf, 0, buf.size)
          if (n > 0) {
            synchronized(pcm) {
              // Once the cap is reached, later chunks are dropped but the level keeps updating. A
              // chunk written at 255999 bytes can overshoot the cap by up to 3199 bytes.
              if (pcm.size() < SR * 2 * MAX_SEC) pcm.write(buf, 0, n)
            }
            var peak = 0
            var i = 0
            while (i + 1 < n) {
              // Rebuilds a signed little-endian sample, masking the low byte to stop sign
              // extension; bytes 0x00, 0x80 give -32768.
              val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort().toInt()
              peak = maxOf(peak, abs(s)); i += 2
            }
            // A peak of 16384 reads as 0.5, and -32768 reads as 1.0.
            lastLevel = peak / 32768.0
          }
        }
      }.also { it.start() }
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.reject("E_MIC", e.message, e)
    }
  }

  override fun stopRecording(promise: Promise) {
    // Cleared on the calling thread so the capture loop exits after its current read.
    recording = false
    worker.execute {
      try {
        // Waits at most 500 ms for the loop to end before the recorder is stopped and released.
        recThread?.join(500)
        // Errors from stop() are ignored so release() still runs.
        recorder?.apply { runCatching { stop() }; release() }
        recorder = null
        // Copied under the lock, since the capture thread may still be writing if the join timed
        // out.
        val bytes = synchronized(pcm) { pcm.toByteArray() }
        // An empty or very short capture is refused by infer and rejects as E_RUN.
        promise.resolve(infer(pcm16ToFloat(bytes, 0, bytes.size)))
      } catch (e: Throwable) {
        promise.reject("E_RUN", e.message, e)
      }
    }
  }

  override fun level(): Double = lastLevel

  // ---------- core ----------

  private fun infer(raw: FloatArray): String {
    // Throws until loadModel has succeeded, and callers turn this into an E_RUN rejection.
    val sess = session ?: throw IllegalStateException("Model not loaded")
    // Fewer than 4000 samples (0.25 s) is refused.
    if (raw.size < SR / 4) throw IllegalArgumentException("Recording too short")

    // Zero-mean/unit-variance normalization. Peak is computed before it, since
    // normalization hides the input gain.
    var peak = 0f
    // Peak of the raw signal on the [-1, 1) scale, reported so callers can judge input gain.
    for (s in raw) peak = maxOf(peak, abs(s))
    var mean = 0.0
    for (s in raw) mean += s
    mean /= raw.size
    var varSum = 0.0
    for (s in raw) { val d = s - mean; varSum += d * d }
    // The 1e-7 term keeps silent input (variance 0) from dividing by zero, so all-zero input
    // normalises to all zeros.
    val invStd = 1.0 / kotlin.math.sqrt(varSum / raw.size + 1e-7)
    val norm = FloatArray(raw.size) { ((raw[it] - mean) * invStd).toFloat() }

    val t0 = System.nanoTime()
    // The model takes one batch row shaped [1, samples], passed under the input name input_values.
    OnnxTensor.createTensor(env, FloatBuffer.wrap(norm), longArrayOf(1, norm.size.toLong())).use { input ->
      sess.run(mapOf("input_values" to input)).use { result ->
        val t1 = System.nanoTime()
        // The first output is taken as the logits.
        val logitsT = result[0] as OnnxTensor
        val shape = logitsT.info.shape // [1, T, vocab]
        val fb = logitsT.floatBuffer
        // Writes the floats in little-endian order whatever the buffer's native order, so JS can
        // decode a fixed layout; 50 frames by 40 symbols gives 8000 bytes before base64.
        val bb = ByteBuffer.allocate(fb.remaining() * 4).order(ByteOrder.LITTLE_ENDIAN)
        bb.asFloatBuffer().put(fb)
        val b64 = Base64.encodeToString(bb.array(), Base64.NO_WRAP)
        return JSONObject().apply {
          put("frames", shape[1])
          put("vocabSize", shape[2])
          put("logits", b64)
          put("inferMs", (t1 - t0) / 1e6)
          // Duration from sample count, so 40000 samples is 2.5 s.
          put("audioSec", raw.size.toDouble() / SR)
          put("peak", peak.toDouble())
        }.toString()
      }
    }
  }

  // ---------- decode ----------

  private fun wavToFloat(b: ByteArray): FloatArray {
    // Assumes a 12-byte RIFF header, then walks chunks as a 4-byte id plus a little-endian size.
    var off = 12 // skip "RIFF"+size+"WAVE"
    while (off + 8 <= b.size) {
      val id = String(b, off, 4, Charsets.US_ASCII)
      val sz = ByteBuffer.wrap(b, off + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
      // The data size is clamped to the bytes actually present, so a truncated file decodes what
      // it has.
      if (id == "data") return pcm16ToFloat(b, off + 8, minOf(sz, b.size - off - 8))
      // Chunks are padded to even length, so a size of 17 advances the offset by 8 + 17 + 1 = 26.
      off += 8 + sz + (sz and 1)
    }
    throw IllegalArgumentException("No data chunk in WAV")
  }

  private fun pcm16ToFloat(b: ByteArray, off: Int, len: Int): FloatArray {
    // A trailing odd byte is dropped, so 5 bytes yield 2 samples.
    val n = len / 2
    val sb = ByteBuffer.wrap(b, off, n * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // Dividing by 32768 keeps samples in [-1, 1), and -32768 maps to -1.0.
    return FloatArray(n) { sb[it] / 32768f }
  }

  override fun invalidate() {
    recording = false
    // Released on the worker, after the tasks already queued, which may still use them.
    worker.execute {
      recThread?.join(500)
      recorder?.apply { runCatching { stop() }; release() }
      recorder = null
      session?.close()
    }
    worker.shutdown()
    super.invalidate()
  }
}
