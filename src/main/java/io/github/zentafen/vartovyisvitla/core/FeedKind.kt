/*
 * Event kinds for FeedEvent; only EMERGENCY_ON and EMERGENCY_OFF make isEmergency true.
 */
package io.github.zentafen.vartovyisvitla.core

enum class FeedKind { EMERGENCY_ON, EMERGENCY_OFF, ACCIDENT, POWER_OFF, POWER_ON, WATER_OFF, WATER_ON }
