package io.github.zentafen.vartovyisvitla.core

/** One step of a background-setup checklist, with the system screens related to it. */
data class BackgroundStep(
    /** Short action title. */
    val title: String,
    /** Full-sentence description of the tap. */
    val body: String,
    /** How this step is opened. */
    val open: StepOpen,
    val screens: List<SystemScreen> = emptyList(),
    /** Picture to show for this step, if any. */
    val imageRes: Int? = null,
)
