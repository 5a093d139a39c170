package com.renveza.appvoice.engine

import com.renveza.appvoice.data.Style
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.AfterTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.TestScope
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Test doubles shared by the engine tests: the program's interfaces (settings, texts, host, field,
 * platform, recorder, PCM source, live target, key-value store) and [Service], one loopback HTTP
 * server that answers both the OpenAI API (under `/v1`) and the cloud service (under `/cloud`).
 * [Rig] wires them into a [DictationController] the way a host does.
 */
class Rig(scope: CoroutineScope) {
    val settings = FakeSettings()
    val host = FakeHost()
    val recorder = FakeRecorder()
    val platform = FakePlatform(recorder)
    val service = Service()

    /**
     * This runs before [controller] below, because initializers run in order, so the engine's
     * globals point at this rig when the controller is built.
     */
    init {
        Engine.settings = settings
        // A message reads as its name, followed by its arguments.
        Engine.texts = { m, a -> (listOf(m.name) + a.map { "$it" }).joinToString(" ") }
        Engine.openAiUrl = service.url("/v1")
        Engine.cloudUrl = ""
        Engine.log = { _, _ -> }
        // Each rig gives Style an empty store of its own.
        Style.init(MapStore())
    }

    val controller = DictationController(platform, scope, host)

    /** Turns the cloud route on, with [token] as the stored session. */
    fun cloudOn(token: String? = "tok") {
        Engine.cloudUrl = service.url("/cloud")
        // Both keys are cleared so that neither key route applies.
        settings.ownApiKey = null
        settings.apiKey = null
        settings.cloudToken = token
    }
}

/** Stands in for OpenAI and the cloud service: replies per "METHOD /path", in order, the last repeating. */
class Service {
    private val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, ArrayDeque<MockResponse>>()
    /** Every request but the warm-up HEADs, oldest first. */
    val calls = ConcurrentLinkedQueue<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // HEADs get an empty 200 on any route and stay out of [calls].
                if (request.method == "HEAD") return MockResponse()
                calls += request
                // The query string is dropped, so a route matches any query. An unknown route
                // still counts as a call and gets a 404.
                val q = routes["${request.method} ${request.path?.substringBefore('?')}"]
                    ?: return MockResponse().setResponseCode(404)
                // Dispatch runs on the server's threads, hence the lock. The last reply is kept so
                // it repeats; a route set with no replies throws here.
                return synchronized(q) { if (q.size > 1) q.removeFirst() else q.first() }
            }
        }
        // Port 0 takes any free port, on loopback only.
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    fun url(path: String) = server.url(path).toString()

    /**
     * Setting a route again replaces its queue and starts it afresh.
     */
    fun on(route: String, vararg replies: MockResponse) { routes[route] = ArrayDeque(replies.toList()) }

    fun close() = server.shutdown()

    /** The requests made to [path], oldest first. */
    fun to(path: String) = calls.filter { it.path?.substringBefore('?') == path }
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

fun json(o: JSONObject, code: Int = 200) = json(o.toString(), code)

/** A transcription reply. */
fun heard(text: String) = json(JSONObject().put("text", text))

/** A Responses API reply carrying [text]. */
fun written(text: String) = json(JSONObject().put("output", JSONArray().put(JSONObject()
    .put("content", JSONArray().put(JSONObject().put("type", "output_text").put("text", text))))))

/** A chat-completions reply whose message content is [content] as JSON text. */
fun chat(content: JSONObject) = json(JSONObject().put("choices", JSONArray().put(JSONObject()
    .put("message", JSONObject().put("content", content.toString())))))

/** The request body as text, leaving it readable again. */
val RecordedRequest.text: String get() = body.clone().readUtf8()

/** The user message of a chat-completions request. */
val RecordedRequest.userMessage: String
    get() = JSONObject(text).getJSONArray("messages").getJSONObject(1).getString("content")

class FakeSettings : EngineSettings {
    // Both keys match, so a fresh rig takes the own-key route.
    override var ownApiKey: String? = "sk-own"
    override var apiKey: String? = "sk-own"
    override var cloudToken: String? = null
    override val installId = "install-1"
    override var trialOver = false
    override val transcribeModel = "stt-model"
    override val polishModel = "text-model"
    override val liveModel = "live-model"
    override var polishEnabled = false
    override var liveMode = false
    override var useContext = true
    override var silenceStopSec = 0
    val keywords = mutableListOf<Pair<String, Boolean>>()
    override fun keywordList() = keywords.map { it.first }
    override val declinedWords = mutableSetOf<String>()
    override fun addKeyword(word: String, learned: Boolean) { keywords += word to learned }
    override fun declineWord(word: String) { declinedWords += word }
    val history = mutableListOf<String>()
    override fun addHistory(text: String) { history += text }
    val rejected = mutableListOf<String?>()
    // Records each rejected key, null included.
    override fun onUnauthorized(key: String?) { rejected += key }
}

/** The focused field of the app in front: [field] is its text; inserts append with an undo. */
class FakeHost : DictationHost {
    @Volatile var field = ""
    var app: String? = "com.whatsapp"
    /** Whether a fix session can open on the field. */
    var editable = false
    var live: FakeLiveTarget? = null

    override fun captureField() = FieldContext(app, field)
    override fun insert(text: String): InsertOutcome {
        val before = field
        field += text
        return InsertOutcome.Inserted(undoTo(before, field))
    }
    override fun readField() = field
    override fun beginLive(): LiveTarget? = FakeLiveTarget().also { live = it }
    /**
     * No fix session opens unless [editable] is set.
     */
    override fun beginFix(): FixTarget? = if (editable) FakeField(this) else null

    /** An undo that restores [before] unless the field changed since it held [after]. */
    fun undoTo(before: String, after: String): () -> Boolean =
        { if (field != after) false else { field = before; true } }
}

class FakeField(private val host: FakeHost) : FixTarget {
    override val text get() = host.field
    override suspend fun apply(fixed: String): InsertOutcome.Inserted {
        val before = host.field
        host.field = fixed
        return InsertOutcome.Inserted(host.undoTo(before, fixed))
    }
}

class FakeLiveTarget : LiveTarget {
    val updates = ConcurrentLinkedQueue<String>()
    /**
     * Every update is accepted and kept in order.
     */
    override fun update(text: String): Boolean { updates += text; return true }
    override fun abort() {}
    override val undo: () -> Boolean = { true }
}

/** The microphone for batch takes: [level] scripts the meter; stop hands back a tiny WAV file. */
class FakeRecorder : AudioCapture {
    var level: () -> Float = { 0.6f }
    /**
     * 480 000 ms is an 8-minute cap; tests lower it to reach the cap quickly.
     */
    override var maxDurationMs = 480_000
    var starts = 0
    var stoppedAt: Long? = null
    var cancelled = false
    override fun start() { starts++ }
    override fun stop(): File {
        // Read from the engine clock, which the tests set to virtual time.
        stoppedAt = Engine.clock()
        return Files.createTempFile("take", ".wav").toFile().apply { writeBytes(tinyWav()) }
    }
    override fun cancel() { cancelled = true }
    override fun level(): Float = level.invoke()
}

/** The microphone for live takes: [loudChunks] reads of loud 24 kHz PCM, then silence on the wire. */
class FakePcm(private val loudChunks: Int) : PcmSource {
    @Volatile var reads = 0
    override fun open(sampleRate: Int, bufferBytes: Int) {}
    override fun read(buf: ByteArray): Int {
        // Sleeps 10 ms of real time, which the test clock does not skip.
        Thread.sleep(10)
        // After [loudChunks] reads, each read returns 0 bytes. Before that the buffer is filled in
        // byte pairs, so its length must be even.
        if (reads >= loudChunks) return 0
        reads++
        for (i in buf.indices step 2) { buf[i] = 0; buf[i + 1] = 0x30 } // 0x3000 ≈ 0.38 of full scale
        return buf.size
    }
    override fun close() {}
}

class FakePlatform(private val recorder: FakeRecorder) : DictationPlatform {
    override val cacheDir: File = Files.createTempDirectory("yvoice-test").toFile()
    /**
     * Gives no loud chunks unless a test sets its own source.
     */
    var pcm = FakePcm(0)
    override fun micAllowed() = true
    override suspend fun beforeRecording() {}
    override fun afterRecording() {}
    val pro = mutableListOf<Feature>()
    override fun openPro(feature: Feature) { pro += feature }
    override fun newRecorder(): AudioCapture = recorder
    override fun newPcmSource(): PcmSource = pcm
    override var canRemind = false
    val reminders = mutableListOf<Reminder>()
    override fun addReminder(reminder: Reminder) = reminders.add(reminder)
    val notes = mutableListOf<String>()
    override fun saveNote(text: String) = notes.add(text)
    override fun notes(): List<String> = notes
    override suspend fun notesFor(question: String): List<String> = notes
    val tasks = mutableListOf<TaskSuggestion>()
    override fun addTasks(tasks: List<TaskSuggestion>) = this.tasks.addAll(tasks)
}

class MapStore : KeyValueStore {
    private val m = HashMap<String, Any>()
    override fun getString(key: String) = m[key] as? String
    override fun putString(key: String, value: String) { m[key] = value }
    /**
     * A value stored as another type reads as [def].
     */
    override fun getInt(key: String, def: Int) = m[key] as? Int ?: def
    override fun putInt(key: String, value: Int) { m[key] = value }
    override fun remove(key: String) { m.remove(key) }
}

/** A 16 kHz mono PCM-16 WAV holding 10 ms of silence. */
fun tinyWav(): ByteArray {
    // 320 bytes is 10 ms of 16 000 samples/s at 2 bytes each: 16 000 × 2 × 0.01.
    val data = 320
    // [v] as [n] little-endian bytes.
    fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
    // Header: RIFF size 36 + 320 = 356, fmt size 16, PCM 1, mono 1, byte rate 16 000 × 2 = 32 000,
    // block align 2, 16 bits.
    return "RIFF".toByteArray() + le(36 + data, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
        le(16000, 4) + le(32000, 4) + le(2, 2) + le(16, 2) + "data".toByteArray() + le(data, 4) + ByteArray(data)
}

/** Test classes that build [Rig]s on the test clock; each rig's service closes after the test. */
abstract class RigTests {
    protected val rigs = mutableListOf<Rig>()

    @AfterTest fun closeServices() = rigs.forEach { it.service.close() }

    protected fun TestScope.rig(): Rig {
        // Engine time follows the virtual test clock, so time-scripted levels and the engine's
        // waits run without real delay.
        Engine.clock = { testScheduler.currentTime }
        // Built on backgroundScope so that the controller's jobs are cancelled when the test ends
        // instead of holding runTest open.
        return Rig(backgroundScope).also { rigs += it }
    }
}
