package com.ralmeria.leahcim

/** A plain-language reading of an approval request, made by explainApproval. */
data class ApprovalExplanation(
    val what: String,
    val why: String,
    val exactCommand: String,
    val readOnly: Boolean,
)
