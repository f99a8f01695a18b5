/*
 * Turns raw phone, messenger, mail and site entries into Way values that hold display text and a
 * link, and builds a fixed list of contact groups from them. Phone strings first pass through
 * national, which strips non-digits and shortens 12-digit numbers that start with 380. formatPhone
 * and dialAddress then work from that same digit string, one choosing a display layout and the
 * other a tel: link. The private builders each call Way with a WayKind, a display string and a
 * target address. CONTACTS is built once, when the file's top-level values are initialized.
 */
package io.github.zentafen.vartovyisvitla.core

/**
 * Лишає в записі номера тільки цифри; 12-значний номер з префіксом «380»
 * скорочується до 10-значного національного вигляду «0XXXXXXXXX».
 */
private fun national(raw: String): String {
    // Drops spaces, brackets, dashes and plus signs; Char.isDigit also accepts non-ASCII Unicode
    // digits.
    val digits = raw.filter(Char::isDigit)
    // Example: "+38 (044) 123 45 67" gives 380441234567, which has 12 digits and starts with 380,
    // so dropping two digits leaves 0441234567. Any other length or prefix is returned unchanged,
    // including an empty string.
    return if (digits.length == 12 && digits.startsWith("380")) digits.drop(2) else digits
}

/** Відображення номера в довіднику; нерозпізнаний запис показується як є (без пробілів по краях). */
public fun formatPhone(raw: String): String {
    val digits = national(raw)
    return when {
        // This branch must come before the general 10-digit one, because 0800 numbers also start
        // with 0; for example, 0800123456 shows as "0 800 123 456".
        digits.length == 10 && digits.startsWith("0800") ->
            "0 800 ${digits.substring(4, 7)} ${digits.substring(7)}"
        // Example: 0441234567 shows as "(044) 123-45-67", a three-digit code followed by groups of
        // 3, 2 and 2 digits.
        digits.length == 10 && digits.startsWith("0") ->
            "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6, 8)}-${digits.substring(8)}"
        // Any other length, such as 11 digits or none, falls through to the trimmed raw text, so
        // it is shown as typed.
        digits.length == 4 -> "${digits.substring(0, 2)}-${digits.substring(2)}" // короткі номери (15-81)
        else -> raw.trim()
    }
}

/** `tel:`-адреса виклику; 10-значні номери, крім «0800», отримують префікс `+38`. */
public fun dialAddress(raw: String): String {
    val digits = national(raw)
    // Only 10-digit numbers that start with 0 and are not 0800 get the prefix, so 0441234567
    // becomes tel:+380441234567. Toll-free and short numbers are dialed as bare digits.
    val dialable = if (digits.length == 10 && digits.startsWith("0") && !digits.startsWith("0800")) {
        "+38$digits"
    } else {
        // Unrecognized lengths still dial the stripped digits, so an entry with no digits yields a
        // bare "tel:".
        digits
    }
    return "tel:$dialable"
}

// Формат показу й «tel:»-адреса виводяться із сирого запису номера.
private fun phone(raw: String) = Way(WayKind.PHONE, formatPhone(raw), dialAddress(raw))

/**
 * The name is used unchanged in both strings, and one @ is prepended only for display.
 */
private fun telegram(name: String) = Way(WayKind.TELEGRAM, "@$name", "https://t.me/$name")

/**
 * The address is shown as is and inserted unescaped into the mailto link.
 */
private fun mail(address: String) = Way(WayKind.MAIL, address, "mailto:$address")

private fun site(address: String) = Way(WayKind.SITE, address.substringAfter("://").trimEnd('/'), address)

/**
 * Groups and contacts appear in list order. Each group takes a first string, a title and a list of
 * contacts, and that list may be empty. A Contact's optional third argument is the note text.
 */
public val CONTACTS: List<ContactGroup> = listOf(
    ContactGroup(
        "dtek",
        "ДТЕК",
        listOf(
            Contact("Аварійна, безкоштовно", listOf(phone("0 800 400 740"))),
            Contact(
                "З мобільних",
                listOf(phone("+38 (067) 495 70 40"), phone("+38 (099) 495 70 40"), phone("+38 (093) 495 70 40")),
                "за тарифами оператора",
            ),
            Contact("Зі стаціонарних", listOf(phone("+38 (044) 459 07 40"))),
            Contact("Для юридичних клієнтів", listOf(phone("+38 (050) 495 70 40"))),
        ),
    ),
    ContactGroup(
        "local",
        "ТКЦМ «Софіївка»",
        listOf(
            Contact(
                "Диспетчерська аварійна служба",
                listOf(phone("(067) 340-20-63")),
                "цілодобово; з 18:00 до 8:00 — повідомленням у Viber, Telegram, WhatsApp",
            ),
            Contact(
                "Центр обслуговування",
                listOf(phone("(044) 594-38-10"), phone("+38 (098) 306-37-55")),
                "Пн–Пт 8:30–17:00 · м. Вишневе, вул. Машинобудівників, 29",
            ),
            Contact("Viber", listOf(phone("+38 (095) 522-47-70"))),
            Contact("Пошта", listOf(mail("vodasof@ukr.net"))),
        ),
    ),
    ContactGroup(
        "kyivvoda",
        "Київводоканал",
        listOf(
            Contact("Аварійна служба", listOf(phone("15-81"), phone("(044) 200-73-73"))),
            Contact("CALL-центр", listOf(phone("(044) 202-02-02"), phone("0 800 30 15 81"))),
            Contact("Чат-бот", listOf(telegram("vodokanalkiev_bot"))),
        ),
    ),
    ContactGroup(
        "zhek",
        "ЖЕК Sofia City",
        listOf(
            Contact(
                "Диспетчер",
                listOf(phone("096-621-36-23"), phone("096-932-72-54")),
                "перший номер — обрати 1; другий цілодобово · вул. Боголюбова, 18, п. 15",
            ),
            Contact("Чергова", listOf(phone("098-487-55-43")), "цілодобово · вул. Боголюбова, 20, п. 5"),
        ),
    ),
    ContactGroup("zhek2", "ЖЕК Слобідка", emptyList()),
    ContactGroup(
        "net",
        "Інтернет",
        listOf(
            Contact(
                "MaximumNet",
                listOf(
                    phone("093-000-08-69"),
                    phone("099-000-08-69"),
                    phone("098-000-08-69"),
                    phone("077-000-08-69"),
                    site("https://maximuma.net"),
                ),
            ),
            Contact(
                "SimNet",
                listOf(
                    phone("(044) 224-84-34"),
                    phone("(098) 6-4444-71"),
                    phone("(066) 6-4444-70"),
                    phone("(093) 6-4444-70"),
                    site("https://simnet.ua"),
                ),
            ),
            Contact(
                "Ukrlink",
                listOf(
                    phone("044-364-00-89"),
                    phone("+38 (093)-170-11-81"),
                    phone("+38 (067)-22-00-695"),
                    phone("+38 (050)-41-00-445"),
                    site("https://ukr-link.net"),
                ),
                note = "вул. Миру, 50, п. 4",
            ),
            Contact(
                "Vega",
                listOf(phone("0 800 60 45 96"), phone("0 800 60 00 60"), site("https://vega.ua")),
            ),
        ),
    ),
    ContactGroup(
        "lift",
        "Ліфт",
        listOf(
            Contact("Диспетчер на ЖК", listOf(phone("096-932-72-54"))),
            Contact("Аварійна OTIS", listOf(phone("044-490-85-90"), phone("0 800 501 901"))),
        ),
    ),
    ContactGroup(
        "other",
        "Інше",
        listOf(
            Contact("РЕМ (районні електромережі)", listOf(phone("044-459-07-40"))),
            Contact("Охорона ЖК «Софія»", listOf(phone("067-574-59-59"))),
        ),
    ),
)
