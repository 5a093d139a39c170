package com.renveza.appvoice.engine

/** Every message the engine can show, by its text key. */
/**
 * Keys for the user-visible text the ENGINE produces: success and failure
 * statuses and errors. The engine only names the message; the [Texts]
 * implementation owns the wording.
 */
enum class Msg(val key: String) {
    /**
     * Each key is looked up in the engine's text table, so a renamed key loses its text while the
     * enum name stays the same; keep keys and table entries in step.
     */
    Inserted("status_inserted"),
    Translated("status_translated"),
    StayedHebrew("status_stayed_hebrew"),
    LiveUsedUp("hint_live_used_up"),
    LiveNotInPlan("hint_live_not_in_plan"),
    /**
     * Fixed, AllGood and NothingToFix split a fix pass into changed, already correct, and no
     * input; keep them distinct so the wording can differ.
     */
    Fixed("status_fixed"),
    AllGood("status_all_good"),
    LearnAdded("learn_added"),
    NoKey("err_no_key"),
    NoMicPermission("err_no_mic_permission"),
    MicUnavailable("err_mic_unavailable"),
    NoSpeechHeard("err_no_speech_heard"),
    NoSpeech("err_no_speech"),
    /**
     * The key prefix groups a message by origin: "status_" and "hint_" for outcomes, "err_" for
     * local failures, "api_" and "cloud_" for service replies.
     */
    Copied("err_copied"),
    WriteFailed("err_write_failed"),
    NotEditable("err_not_editable"),
    UndoChanged("err_undo_changed"),
    WriteLimit("err_write_limit"),
    NothingToFix("err_nothing_to_fix"),
    FixFailed("err_fix_failed"),
    TrialEndedShort("trial_ended_short"),
    // API failures
    /**
     * These keys are also what connectionError and unknownError resolve through the same text
     * table.
     */
    ApiKey("api_err_key"),
    ApiQuota("api_err_quota"),
    ApiModel("api_err_model"),
    ApiServer("api_err_server"),
    /**
     * Failed takes the thrown class name as an argument, so its text must have a slot for one
     * value.
     */
    ApiCode("api_err_code"),
    Offline("api_err_offline"),
    Unexpected("api_err_unexpected"),
    NetBlocked("api_err_blocked"),
    NetUnreachable("api_err_unreachable"),
    NetTimeout("api_err_timeout"),
    TooLong("api_err_too_long"),
    BadAudio("api_err_bad_audio"),
    ApiForbidden("api_err_forbidden"),
    SignedOut("cloud_err_signed_out"),
    ServiceDown("cloud_err_down"),
    Failed("api_err_failed"),
    NoteFailed("err_note_failed"),
    CalendarFailed("err_calendar_failed"),
    ReminderFailed("err_reminder_failed"),
    TasksFailed("err_tasks_failed"),
    // Cloud failures
    CloudQuota("cloud_err_quota"),
    CloudQuotaPaid("cloud_err_quota_paid"),
    CloudLocked("cloud_err_locked"),
    CloudRate("cloud_err_rate"),
    ReminderSet("status_reminder_set"),
    EventOpened("status_event_opened"),
    RemindLimit("err_remind_limit"),
    ReminderUnclear("err_reminder_unclear"),
    AssistUnclear("err_assist_unclear"),
    TasksAdded("status_tasks_added"),
}
