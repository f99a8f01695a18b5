package io.github.zentafen.vartovyisvitla.data

/** A building and its queue designation(s) - several when one house spans groups. */
data class AddressHouse(val number: String, val queues: List<String>)
