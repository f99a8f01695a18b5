package io.github.zentafen.vartovyisvitla.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import io.github.zentafen.vartovyisvitla.core.Mismatch
import io.github.zentafen.vartovyisvitla.data.RegionData

// Restart lambdas: on recomposition each one calls its composable again with the forced-change bit set.

internal fun statusLineRecompose1(modifier: Modifier, content: @Composable () -> Unit, `$changed`: Int, `$default`: Int, `$composer`: Composer, `$changed9`: Int) {
  // Setting bit 0 forces the call, so the body runs again instead of being skipped.
  // updateChangedFlags adjusts the other per-parameter bits for the restarted call.
  StatusLine(modifier, content, `$composer`, updateChangedFlags(`$changed` or 1), `$default`)
}

/**
 * Same body as statusLineRecompose1. Both must keep StatusLine's argument order.
 */
internal fun statusLineRecompose2(modifier: Modifier, content: @Composable () -> Unit, `$changed`: Int, `$default`: Int, `$composer`: Composer, `$changed9`: Int) {
  StatusLine(modifier, content, `$composer`, updateChangedFlags(`$changed` or 1), `$default`)
}

internal fun sourceWarningRecompose1(text: String, data: RegionData, modifier: Modifier, `$changed`: Int, `$default`: Int, `$composer`: Composer, `$changed9`: Int) {
  SourceWarning(text, data, modifier, `$composer`, updateChangedFlags(`$changed` or 1), `$default`)
}

internal fun sourceWarningRecompose2(text: String, data: RegionData, modifier: Modifier, `$changed`: Int, `$default`: Int, `$composer`: Composer, `$changed9`: Int) {
  SourceWarning(text, data, modifier, `$composer`, updateChangedFlags(`$changed` or 1), `$default`)
}

internal fun renameDialogRecompose(name: String, onRename: (String) -> Unit, onDismiss: () -> Unit, `$changed`: Int, `$composer`: Composer, `$changed9`: Int) {
  // RenameDialog takes no `$default` mask, so only the changed flags are forwarded.
  RenameDialog(name, onRename, onDismiss, `$composer`, updateChangedFlags(`$changed` or 1))
}

internal fun statusPillRecompose(flag: Boolean, modifier: Modifier, mismatch: Mismatch, `$changed`: Int, `$default`: Int, `$composer`: Composer, `$changed9`: Int) {
  StatusPill(flag, modifier, mismatch, `$composer`, updateChangedFlags(`$changed` or 1), `$default`)
}

internal fun warningMarkRecompose(value: Long, modifier: Modifier, `$changed`: Int, `$default`: Int, `$composer`: Composer, `$changed9`: Int) {
  WarningMark_3J_VO9M(value, modifier, `$composer`, updateChangedFlags(`$changed` or 1), `$default`)
}
