/*
 * Maps a device's manufacturer and brand strings to a Vendor, then builds the ordered list of
 * background-work setup steps shown for that vendor. vendorOf only classifies; backgroundSteps
 * takes its result and puts the shared Android battery step in front of the vendor's own steps.
 * Each step carries a title, body text and a StepOpen kind, and may also list candidate
 * SystemScreen entries (package plus activity class) and an image. Both functions are pure and
 * keep no state, so they can be called in any order and as often as needed.
 */
package io.github.zentafen.vartovyisvitla.core

import io.github.zentafen.vartovyisvitla.R

/** Загальний крок Android: зняти обмеження батареї для застосунку. */
private val ANDROID_BATTERY = BackgroundStep(
    title = "Без обмежень батареї",
    body = "Android дозволить застосунку перевіряти графік і канали, поки телефон спить.",
    open = StepOpen.ANDROID_BATTERY,
)

/** Визначає виробника за manufacturer і brand пристрою. */
fun vendorOf(manufacturer: String, brand: String = ""): Vendor {
    // Both inputs are trimmed and lowercased first, so " Xiaomi " and "XIAOMI" both match
    // "xiaomi". The default brand adds an entry that matches no listed name, because every listed
    // name is non-empty.
    val said = listOf(manufacturer, brand).map { it.trim().lowercase() }
    // Matching uses whole-string equality against the given names, not substrings, so "xiaomi inc"
    // would match nothing. A hit on either the manufacturer or the brand is enough.
    fun said(vararg any: String) = said.any { it in any }
    // The first branch that matches wins. For example, manufacturer "samsung" with brand "honor"
    // fails the Xiaomi check, then matches the Samsung check and returns SAMSUNG; the Huawei
    // branch is never reached.
    return when {
        // The Redmi and POCO brands are folded into XIAOMI even when the manufacturer string says
        // something else.
        said("xiaomi", "redmi", "poco") -> Vendor.XIAOMI
        said("samsung") -> Vendor.SAMSUNG
        // Honor is grouped with Huawei, and the Huawei steps below include a com.hihonor package
        // screen to match.
        said("huawei", "honor") -> Vendor.HUAWEI
        // Realme and OnePlus get the same steps as OPPO.
        said("oppo", "realme", "oneplus") -> Vendor.OPPO
        // The iqoo brand maps to VIVO, and the Vivo steps include a com.iqoo.secure screen.
        said("vivo", "iqoo") -> Vendor.VIVO
        else -> Vendor.OTHER
    }
}

/** Крок «закріпити в Нещодавніх» із поясненням під конкретну оболонку. */
private fun pinned(how: String) = BackgroundStep(
    title = "Закріпи в «Нещодавніх»",
    body = how,
    open = StepOpen.NONE,
)

/**
 * Покрокова інструкція під конкретного виробника: спершу загальний крок Android,
 * далі кроки виробника.
 */
fun backgroundSteps(vendor: Vendor): List<BackgroundStep> {
    // Загальний крок Android іде першим для будь-якого виробника.
    val battery = when (vendor) {
        // На Xiaomi крок показується з картинкою.
        Vendor.XIAOMI -> ANDROID_BATTERY.copy(imageRes = R.drawable.bg_xiaomi_battery)
        else -> ANDROID_BATTERY
    }
    // This when has no else, so it must stay exhaustive over Vendor: a new Vendor constant will
    // not compile until it gets a branch here. Every branch ends with a pinned step.
    val vendorSteps = when (vendor) {
        // Xiaomi gets three steps, each with an image. The pinned step gets its image through
        // copy, because pinned() does not take imageRes.
        Vendor.XIAOMI -> listOf(
            BackgroundStep(
                title = "Автозапуск у фоні",
                body =
                    "Увімкни перемикач навпроти «Вартовий світла»: без нього після " +
                    "перезавантаження чи закриття застосунок не прокинеться сам.",
                open = StepOpen.MAKER,
                screens = listOf(
                    SystemScreen(
                        pkg = "com.miui.securitycenter",
                        cls = "com.miui.permcenter.autostart.AutoStartManagementActivity",
                    ),
                ),
                imageRes = R.drawable.bg_xiaomi_autostart,
            ),
            BackgroundStep(
                title = "Економія енергії",
                body =
                    "Унизу екрана «Деталі про батарею», у «Економії енергії», " +
                    "вибери «Жодних обмежень».",
                open = StepOpen.MAKER,
                screens = listOf(
                    SystemScreen(
                        pkg = "com.miui.powerkeeper",
                        cls = "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                    ),
                ),
                imageRes = R.drawable.bg_xiaomi_energy,
            ),
            pinned("Відкрий «Нещодавні», натисни й потримай картку застосунку і торкнись замочка: очищення пам'яті його не закриватиме.")
                .let { it.copy(imageRes = R.drawable.bg_xiaomi_pin) },
        )
        // The two candidate screens use the same activity class under two different packages.
        Vendor.SAMSUNG -> listOf(
            BackgroundStep(
                title = "Ніколи не присипляти",
                body =
                    "Налаштування → Батарея → Обмеження фонового використання → " +
                    "«Застосунки, що ніколи не переходять у режим сну»: додай «Вартовий світла».",
                open = StepOpen.MAKER,
                screens = listOf(
                    SystemScreen(
                        pkg = "com.samsung.android.lool",
                        cls = "com.samsung.android.sm.battery.ui.BatteryActivity",
                    ),
                    SystemScreen(
                        pkg = "com.samsung.android.sm",
                        cls = "com.samsung.android.sm.battery.ui.BatteryActivity",
                    ),
                ),
            ),
            pinned("У «Нещодавніх» торкнись значка застосунку над карткою і вибери пункт із замочком."),
        )
        // The three candidate screens are two startup-manager activities, one under com.huawei and
        // one under com.hihonor, plus a ProtectActivity.
        Vendor.HUAWEI -> listOf(
            BackgroundStep(
                title = "Запуск застосунків",
                body =
                    "Налаштування → Батарея → Запуск застосунків: для «Вартовий світла» " +
                    "вимкни «Керувати автоматично» і залиш увімкненими автозапуск, вторинний запуск і роботу у фоні.",
                open = StepOpen.MAKER,
                screens = listOf(
                    SystemScreen(
                        pkg = "com.huawei.systemmanager",
                        cls = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    ),
                    SystemScreen(
                        pkg = "com.hihonor.systemmanager",
                        cls = "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                    ),
                    SystemScreen(
                        pkg = "com.huawei.systemmanager",
                        cls = "com.huawei.systemmanager.optimize.process.ProtectActivity",
                    ),
                ),
            ),
            pinned("У «Нещодавніх» потягни картку застосунку вниз: з'явиться замочок."),
        )
        // The "Робота у фоні" step is MAKER but passes no screens, so it keeps whatever
        // BackgroundStep declares as the default for screens.
        Vendor.OPPO -> listOf(
            BackgroundStep(
                title = "Автозапуск",
                body = "Увімкни автозапуск для «Вартовий світла».",
                open = StepOpen.MAKER,
                screens = listOf(
                    SystemScreen(
                        pkg = "com.coloros.safecenter",
                        cls = "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                    ),
                    SystemScreen(
                        pkg = "com.coloros.safecenter",
                        cls = "com.coloros.safecenter.startupapp.StartupAppListActivity",
                    ),
                    SystemScreen(
                        pkg = "com.oppo.safe",
                        cls = "com.oppo.safe.permission.startup.StartupAppListActivity",
                    ),
                ),
            ),
            BackgroundStep(
                title = "Робота у фоні",
                body =
                    "У налаштуваннях застосунку: Використання батареї → «Дозволити роботу у фоні».",
                open = StepOpen.MAKER,
            ),
            pinned("У «Нещодавніх» торкнись меню картки застосунку і вибери пункт із замочком."),
        )
        // Both Vivo MAKER steps list their own screens; the autostart step has a vivo and an iqoo
        // candidate.
        Vendor.VIVO -> listOf(
            BackgroundStep(
                title = "Автозапуск",
                body = "Увімкни автозапуск для «Вартовий світла».",
                open = StepOpen.MAKER,
                screens = listOf(
                    SystemScreen(
                        pkg = "com.vivo.permissionmanager",
                        cls = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                    ),
                    SystemScreen(
                        pkg = "com.iqoo.secure",
                        cls = "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                    ),
                ),
            ),
            BackgroundStep(
                title = "Висока витрата у фоні",
                body =
                    "Налаштування → Батарея → Висока витрата енергії у фоні: " +
                    "увімкни для «Вартовий світла».",
                open = StepOpen.MAKER,
                screens = listOf(
                    SystemScreen(
                        pkg = "com.vivo.abe",
                        cls = "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity",
                    ),
                ),
            ),
            pinned("У «Нещодавніх» потягни картку застосунку вниз: з'явиться замочок."),
        )
        // Any unrecognised vendor gets only the generic pinning hint, so its full list has two
        // steps.
        Vendor.OTHER -> listOf(
            pinned("Якщо в «Нещодавніх» на картці застосунку є замочок, закріпи його: очищення пам'яті не закриватиме."),
        )
    }
    // The battery step is always at index 0. Resulting sizes: XIAOMI 4, SAMSUNG 3, HUAWEI 3, OPPO
    // 4, VIVO 4, OTHER 2.
    return listOf(battery) + vendorSteps
}
