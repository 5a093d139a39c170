package com.renveza.appvoice.engine

/**
 * Keys for the user-visible text the ENGINE produces: success and failure
 * statuses and errors. The engine only names the message; the [Texts]
 * implementation owns the wording.
 */
enum class Msg(val key: String) {
    Inserted("status_inserted"),
    Translated("status_translated"),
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
    Copied("err_copied"),
    WriteFailed("err_write_failed"),
    NotEditable("err_not_editable"),
    UndoChanged("err_undo_changed"),
    WriteLimit("err_write_limit"),
    NothingToFix("err_nothing_to_fix"),
    FixFailed("err_fix_failed"),
    TrialEndedShort("trial_ended_short"),

    // API failures
    ApiKey("api_err_key"),
    ApiQuota("api_err_quota"),
    ApiModel("api_err_model"),
    ApiServer("api_err_server"),
    ApiCode("api_err_code"),
    Offline("api_err_offline"),
    Unexpected("api_err_unexpected"),

    // Cloud failures
    CloudQuota("cloud_err_quota"),
    CloudLocked("cloud_err_locked"),
    CloudRate("cloud_err_rate"),
}
