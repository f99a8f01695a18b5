package io.github.zentafen.vartovyisvitla.core

/**
 * Район Києва: назва, корені слів для пошуку та чи лежить він на лівому березі.
 */
class KyivDistrict(val name: String, val stems: List<String>, val leftBank: Boolean)
