/*
 * Runs engine jobs end to end through DictationController: a Rig per test supplies fake settings,
 * host field, recorder and platform, and its Service answers HTTP routes with queued replies. A
 * test queues the replies, starts a job, waits on the controller's state flow for the expected
 * DictationState, then checks the fake field and the recorded requests' bodies and headers.
 * Because Service repeats the last reply queued for a route, one reply answers every later call to
 * it. The polish-cancel and live tests poll and wait on Dispatchers.Default because their replies
 * arrive on real server threads.
 */
package com.renveza.appvoice.engine

import com.renveza.appvoice.engine.DictationState.Offer
import com.renveza.appvoice.engine.DictationState.Recording
import com.renveza.appvoice.engine.DictationState.Success
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

/**
 * One test per engine job: each drives [DictationController] the way the desktop does, with the
 * outside services answered by [Service] on loopback. Timers run on the test's virtual clock,
 * except for live dictation, whose socket waits are real.
 */
class DictationJobsTest : RigTests() {
    /**
     * Suspends until the state flow holds a state of type T and returns it; a matching current
     * value returns at once, but a state that was set and replaced before the wait began is not
     * seen.
     */
    private suspend inline fun <reified T : DictationState> Rig.await(): T =
        controller.state.first { it is T } as T

    /** Records a one-second take that the service transcribes as [words]. */
    private suspend fun TestScope.dictate(r: Rig, words: String, begin: DictationController.() -> Unit = { start() }) {
        // Queued before the job starts so the transcription request sent after stop finds its
        // reply.
        r.service.on("POST /v1/audio/transcriptions", heard(words))
        r.controller.begin()
        // Waits for Recording so the virtual second below is counted inside the take.
        r.await<Recording>()
        // Moves the test scheduler's clock, which rig() installs as Engine.clock, so the take
        // lasts one second without real waiting.
        advanceTimeBy(1000)
        r.controller.stop()
    }

    /**
     * Parses the latest request to path as JSON; last() throws when no request reached path.
     */
    private fun lastBody(r: Rig, path: String) = JSONObject(r.service.to(path).last().text)

    @Test fun dictationInsertsTheTranscriptAndCanBeUndone() = runTest {
        val r = rig()
        // The field keeps its trailing space; the insert appends to it, and FakeHost's undo
        // restores exactly "Hi " because it runs only while the field still holds the inserted
        // text.
        r.host.field = "Hi "
        dictate(r, "see you at eight")
        assertEquals(Success(Msg.Inserted), r.await<Success>())
        assertEquals("Hi see you at eight", r.host.field)
        val sent = r.service.to("/v1/audio/transcriptions").single()
        assertEquals("Bearer sk-own", sent.getHeader("Authorization"))
        // The prompt sent with the audio names the app from FakeHost's default com.whatsapp and
        // quotes the field's text without its trailing space.
        assertTrue("stt-model" in sent.text && "typed into WhatsApp (casual chat). The text so far: \"Hi\"" in sent.text)
        r.controller.undoLast()
        assertEquals("Hi ", r.host.field)
        assertEquals(DictationState.Idle, r.controller.state.value)
    }

    @Test fun aFailedTranscriptionIsRetriedWithoutRecordingAgain() = runTest {
        val r = rig()
        r.cloudOn()
        // The first call gets 503 and is used up; the transcript then answers the retry and any
        // later call.
        r.service.on("POST /cloud/transcribe", json("""{"error":"busy"}""", 503), heard("hello there"))
        r.controller.start()
        r.await<Recording>()
        advanceTimeBy(1000)
        r.controller.stop()
        val error = r.await<DictationState.Error>()
        assertEquals("ServiceDown", error.message)
        assertTrue(error.retryable)
        r.controller.toggle() // the hotkey on a retryable error retries
        r.await<Success>()
        assertEquals("hello there", r.host.field)
        // Still one recorder start: the retry resent the saved take instead of recording again.
        assertEquals(1, r.recorder.starts)
        // Pulls the multipart filename out of each upload; !! fails the test if a body has none,
        // and equal names show the same file was sent twice.
        val files = r.service.to("/cloud/transcribe").map { Regex("filename=\"([^\"]+)\"").find(it.text)!!.value }
        assertEquals(2, files.size)
        assertEquals(files[0], files[1])
    }

    @Test fun polishCleansUpALongEnoughDictationWithTheUsersWords() = runTest {
        val r = rig()
        r.settings.polishEnabled = true
        // The false is the learned flag addKeyword would record; keywordList hands on only the
        // word.
        r.settings.keywords += "Renveza" to false
        r.service.on("POST /v1/responses", written("I think we should meet Renveza tomorrow."))
        // The reply is fixed, so the assertions below check what was sent: the raw transcript as
        // input and the keyword inside the instructions.
        dictate(r, "um so I think we should meet ren vesa tomorrow")
        r.await<Success>()
        assertEquals("I think we should meet Renveza tomorrow.", r.host.field)
        val sent = lastBody(r, "/v1/responses")
        assertEquals("um so I think we should meet ren vesa tomorrow", sent.getString("input"))
        assertTrue("Renveza" in sent.getString("instructions"))

        // A take cancelled while its polish is on the way is neither kept nor inserted.
        r.service.on("POST /v1/responses", written("Too late.").setHeadersDelay(300, TimeUnit.MILLISECONDS))
        // The queued reply holds its headers back 300 ms, leaving a window where the request has
        // arrived but no answer has.
        dictate(r, "so this one is cancelled while it is polished")
        // Polls in real time until the second polish request reaches the server, which runs on its
        // own threads.
        withContext(Dispatchers.Default) { while (r.service.to("/v1/responses").size < 2) delay(10) }
        r.controller.cancel()
        // Waits a real second, well past the 300 ms delay, so a late reply would have had time to
        // insert.
        withContext(Dispatchers.Default) { delay(1000) }
        assertEquals("I think we should meet Renveza tomorrow.", r.host.field)
        // One history entry, the first take's, so the cancelled take was not kept.
        assertEquals(1, r.settings.history.size)
    }

    @Test fun englishModeTranslatesBeforeInserting() = runTest {
        val r = rig()
        r.service.on("POST /v1/responses", written("Hello everyone"))
        // The trailing lambda swaps start() for startEnglish(); the Hebrew transcript is sent as
        // the input and the English reply is what gets inserted.
        dictate(r, "שלום לכולם") { startEnglish() }
        assertEquals(Success(Msg.Translated), r.await<Success>())
        assertEquals("Hello everyone", r.host.field)
        assertEquals("שלום לכולם", lastBody(r, "/v1/responses").getString("input"))
    }

    @Test fun voiceWriteDraftsRefinesAndUndoesTheWholeChain() = runTest {
        val r = rig()
        r.host.editable = true
        // Two replies: the first serves the draft, the second the refinement and any later call.
        r.service.on("POST /v1/responses", written("Dear Dana, thank you so much for the lovely gift!"), written("Thanks for the gift, Dana!"))
        dictate(r, "write Dana a thank-you note for the gift") { startWrite() }
        // Written follows a placed draft; a refinement passes through Processing before the next
        // Written.
        r.await<DictationState.Written>()
        assertEquals("Dear Dana, thank you so much for the lovely gift!", r.host.field)
        assertTrue("write Dana a thank-you note" in lastBody(r, "/v1/responses").getString("input"))

        r.controller.transform("shorter")
        r.await<DictationState.Processing>()
        r.await<DictationState.Written>()
        assertEquals("Thanks for the gift, Dana!", r.host.field)
        val refine = lastBody(r, "/v1/responses").getString("input")
        // The refinement request holds both the instruction for "shorter" and the previous draft,
        // since "lovely gift" appears only in the first reply.
        assertTrue("Make it shorter" in refine && "lovely gift" in refine)

        // With these fakes the field returns to empty only if the refinement is undone before the
        // draft, since each undo runs only while the field holds its own result.
        r.controller.undoAny()
        assertEquals("", r.host.field)
        assertEquals(DictationState.Idle, r.controller.state.value)
    }

    @Test fun fixProofreadsTheFieldInPlace() = runTest {
        val r = rig()
        r.host.editable = true
        // editable makes beginFix return a FakeField over the whole field; without it beginFix
        // returns null.
        r.host.field = "I has a apple"
        r.service.on("POST /v1/responses", written("I have an apple"))
        r.controller.fixText()
        assertEquals(Success(Msg.Fixed), r.await<Success>())
        assertEquals("I have an apple", r.host.field)
        assertEquals("I has a apple", lastBody(r, "/v1/responses").getString("input"))
    }

    @Test fun aSpokenEditCommandEditsTheFieldInsteadOfBeingTyped() = runTest {
        val r = rig()
        r.host.editable = true
        r.host.field = "See you at the big party"
        // The transcript comes back as a command, so "party" is cut from the field instead of the
        // words being appended.
        dictate(r, "delete the last word")
        assertEquals(Success(Msg.Fixed), r.await<Success>())
        assertEquals("See you at the big", r.host.field)
        // Only a whole word is a target: "cat" is not cut out of "concatenate".
        assertEquals(VoiceEdit.NotFound("cat"), VoiceEdit.apply(VoiceEdit.parse("delete cat")!!, "concatenate the files"))
    }

    @Test fun theAssistantShowsTheAgentsTasksAndItsCardAddsThem() = runTest {
        val r = rig()
        // chat() wraps this actions JSON as the message content string.
        r.service.on("POST /v1/chat/completions", chat(JSONObject(
            """{"actions":[{"type":"tasks","tasks":[{"title":"Buy milk","start":null},{"title":"Call the bank","start":"2030-01-02T09:00"}]}]}""")))
        dictate(r, "add buy milk and call the bank tomorrow to my tasks") { startAssistant() }
        val card = r.await<Offer>().card
        assertEquals(Card.Kind.Tasks, card.kind)
        assertTrue("add buy milk and call the bank" in r.service.to("/v1/chat/completions").single().userMessage)
        r.controller.cardAction(Card.Action.AddAll)
        assertEquals(Success(Msg.TasksAdded), r.await<Success>())
        // Tasks reach the platform in the given order, with the null start kept for "Buy milk".
        assertEquals(listOf(TaskSuggestion("Buy milk", null), TaskSuggestion("Call the bank", "2030-01-02T09:00")), r.platform.tasks)
    }

    @Test fun aSpokenReminderBecomesACardThatSetsIt() = runTest {
        val r = rig()
        // Reminders may be offered only with canRemind on; a created reminder lands in
        // platform.reminders.
        r.platform.canRemind = true
        r.service.on("POST /v1/chat/completions", chat(JSONObject()
            .put("kind", "reminder").put("title", "Call mom").put("start", "2030-05-02T09:00").put("timeGiven", true)))
        // Started with plain start(); the spoken reminder still leads to one chat-completions
        // call, whose reply fills the card.
        dictate(r, "remind me to call mom tomorrow at nine")
        val card = r.await<Offer>().card
        assertEquals(Card.Kind.Reminder, card.kind)
        assertEquals("remind me to call mom tomorrow at nine", card.spoken)
        assertTrue("remind me to call mom" in r.service.to("/v1/chat/completions").single().userMessage)
        r.controller.cardAction(Card.Action.Create)
        assertEquals(Success(Msg.ReminderSet), r.await<Success>())
        assertEquals(Reminder(Reminder.Kind.Reminder, "Call mom", "2030-05-02T09:00"), r.platform.reminders.single())
    }

    @Test fun aSpokenNoteIsKeptAndLaterAnswersAQuestion() = runTest {
        val r = rig()
        r.platform.canRemind = true
        // No chat reply is queued before this take; the kept note is the transcript without its
        // "remember that" lead-in.
        dictate(r, "remember that the spare key is under the blue pot")
        assertEquals(Card.Kind.Note, r.await<Offer>().card.kind)
        r.controller.cardAction(Card.Action.Keep)
        // Keep swaps the Note card for a NoteKept card while the state stays an Offer.
        assertEquals(Card.Kind.NoteKept, (r.controller.state.value as Offer).card.kind)
        assertEquals(listOf("the spare key is under the blue pot"), r.platform.notes)
        // After "write down for me" a ש starts the note's first word ("a new song"), not "that".
        assertEquals("שיר חדש", Notes.noteRequest("תרשום לי שיר חדש"))
        r.controller.toggle() // the hotkey closes a card without a main action
        assertEquals(DictationState.Idle, r.controller.state.value)

        r.service.on("POST /v1/chat/completions", chat(JSONObject("""{"actions":[{"type":"answer","answer":"Under the blue pot.","found":true}]}""")))
        dictate(r, "where is the spare key?") { startAssistant() }
        assertEquals(Card(Card.Kind.Answer, text = "Under the blue pot."), r.await<Offer>().card)
        // The question request lists the kept note as a "- " line; FakePlatform.notesFor returns
        // every saved note.
        assertTrue("- the spare key is under the blue pot" in r.service.to("/v1/chat/completions").single().userMessage)
    }

    @Test fun aCorrectionOfTheInsertedTextIsOfferedAndLearned() = runTest {
        val r = rig()
        dictate(r, "meet Jon tomorrow")
        r.await<Success>()
        // Changes the field after the insert as a hand edit would; the controller then offers the
        // new word, and accepting stores it with the learned flag true.
        r.host.field = "meet Yonatan tomorrow" // the user fixes the name by hand
        assertEquals(DictationState.Learn("Yonatan"), r.await<DictationState.Learn>())
        r.controller.acceptLearn()
        assertEquals(Success(Msg.LearnAdded), r.await<Success>())
        assertEquals(listOf("Yonatan" to true), r.settings.keywords)
    }

    /**
     * runBlocking instead of runTest: the socket and PCM reads run on real threads, so
     * Engine.clock is pinned to an AtomicLong the test moves by hand.
     */
    @Test fun liveDictationStreamsOverTheRealtimeSocketOnACloudGrant() = runBlocking {
        val now = AtomicLong()
        Engine.clock = { now.get() }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Built on a real-dispatcher scope instead of through rig(), which would point
        // Engine.clock at the test scheduler; still added to rigs so its service is closed after
        // the test.
        val r = Rig(scope).also { rigs += it }
        r.cloudOn()
        r.settings.liveMode = true
        // Three loud reads of PCM, after which every read returns 0.
        r.platform.pcm = FakePcm(3)
        // The account grants the live feature, and /cloud/live hands out the session id and the
        // secret the socket must present.
        r.service.on("GET /cloud/account", json("""{"plan":"Pro","features":["live"],"userId":"u1"}"""))
        r.service.on("POST /cloud/live", json("""{"sessionId":"s1","secret":"ek_live","maxSeconds":60}"""))
        r.service.on("POST /cloud/live/finish", json("{}"))
        val frames = ConcurrentLinkedQueue<JSONObject>()
        r.service.on("GET /v1/realtime", MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = JSONObject(text).also { frames += it }
                // Answers only the commit frame, with a committed event and then a completed
                // transcript for the same item id; append frames are just recorded.
                if (o.getString("type") != "input_audio_buffer.commit") return
                webSocket.send("""{"type":"input_audio_buffer.committed","item_id":"i1"}""")
                webSocket.send("""{"type":"conversation.item.input_audio_transcription.completed","item_id":"i1","transcript":"שלום עולם"}""")
            }
            // Closes back when the client starts closing so the socket's close handshake
            // completes.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        try {
            // Loads the account before start so the live feature is known when the take begins.
            Cloud.refresh()
            r.controller.start()
            withTimeout(5000) {
                r.controller.state.first { it is Recording }
                // Waits until all three loud reads have been sent as append frames.
                while (frames.count { it.getString("type") == "input_audio_buffer.append" } < 3) delay(20)
            }
            // Moves the pinned clock 1500 ms; the finish report below carries 1 second for this
            // span.
            now.addAndGet(1500)
            r.controller.stop()
            withTimeout(5000) {
                r.controller.state.first { it is Success }
                // Success can come before the finish call lands, so the finish request is polled
                // for separately.
                while (r.service.to("/cloud/live/finish").isEmpty()) delay(20)
            }
            assertEquals("שלום עולם", r.host.live!!.updates.last())
            assertEquals("Bearer ek_live", r.service.to("/v1/realtime").single().getHeader("Authorization"))
            // The first frame is the session setup, naming FakeSettings' liveModel as the
            // transcription model.
            assertEquals("live-model", frames.first().getJSONObject("session").getJSONObject("audio")
                .getJSONObject("input").getJSONObject("transcription").getString("model"))
            val finish = lastBody(r, "/cloud/live/finish")
            assertEquals("s1", finish.getString("sessionId"))
            assertEquals(1, finish.getInt("seconds"))
        } finally {
            // Cancels the scope so the controller's background work ends even when an assertion
            // fails.
            scope.cancel()
        }
    }
}
