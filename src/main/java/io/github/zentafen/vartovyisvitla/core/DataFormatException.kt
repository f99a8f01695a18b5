package io.github.zentafen.vartovyisvitla.core

/** Дані мають несподіваний формат. */
public class DataFormatException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
