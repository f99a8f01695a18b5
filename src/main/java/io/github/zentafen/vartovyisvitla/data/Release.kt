package io.github.zentafen.vartovyisvitla.data

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val tag_name: String = "",
    val name: String = "",
    val body: String = "",
    val html_url: String = "",
    val published_at: String = "",
    val draft: Boolean = false,
    val prerelease: Boolean = false,
    val assets: List<Asset> = emptyList()
) {
    val version: String get() = tag_name.removePrefix("v")

    // Код збірки береться з першої групи CODE_IN_NOTES у тілі релізу.
    val code: Int? get() = CODE_IN_NOTES.find(body)?.groupValues?.get(1)?.toIntOrNull()

    // Ключ релізу: версія з кодом збірки, або сама версія, якщо коду немає.
    val key: String get() = code?.let { "$version#$it" } ?: version

    val apk: String get() = assets.firstOrNull { it.name.endsWith(".apk") }?.browser_download_url ?: ""

    val date: String get() {
        if (published_at.length < 10) return ""
        return published_at.take(10).split('-').reversed().joinToString(".")
    }

    // Нотатки для показу: без порожніх рядків, заголовка "що нового" та HTML-коментарів;
    // з рядків прибирається розмітка заголовків, жирного шрифту та маркерів списку.
    val notes: String get() = body.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .filter { ln ->
            val h = ln.trimStart('#', ' ').trimEnd(':', ' ').lowercase()
            h != "що нового" && !ln.startsWith("<!--")
        }
        .map { ln ->
            val l = ln.removePrefix("### ").removePrefix("## ").removePrefix("# ").replace("**", "")
            if (l.startsWith("- ") || l.startsWith("* ")) "• " + l.drop(2) else l
        }
        .joinToString("\n")

    @Serializable
    data class Asset(val name: String = "", val browser_download_url: String = "")
}
