package io.github.zentafen.vartovyisvitla.data

/** A backup's manifest together with its settings. */
class UnpackedBackup(val manifest: BackupManifest, val settings: Map<String, Map<String, PrefValue>>)
