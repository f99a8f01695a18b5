package io.github.zentafen.vartovyisvitla.core

/** Виробники телефонів; label — назва для показу. */
enum class Vendor(val label: String) {
    XIAOMI("Xiaomi / Redmi / POCO"),
    SAMSUNG("Samsung"),
    HUAWEI("Huawei / Honor"),
    OPPO("OPPO / Realme / OnePlus"),
    VIVO("vivo / iQOO"),
    OTHER("Інший телефон"),
}
