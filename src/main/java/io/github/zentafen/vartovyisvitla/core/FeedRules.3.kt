package io.github.zentafen.vartovyisvitla.core

import kotlinx.serialization.Serializable

/**
 * None of these parameters has a default, so kotlinx.serialization fails with
 * MissingFieldException when any key is absent from the input. Private properties are still
 * serialized, and each property name is its key, so renaming one breaks input that uses the old
 * name. Declaring a default makes that key optional.
 */
@Serializable
class FeedRules(
    val version: Int,
    private val historySince: String,

    private val dtekChannel: String,
    private val dtekName: String,
    private val regions: Map<String, List<String>>,

    private val emergencyOff: List<String>,
    private val emergencyOn: List<String>,
    private val emergencyHoldHours: Long,
    private val emergencyPartial: List<String>,

    private val accident: List<String>,
    private val accidentOver: List<String>,

    private val channelAccident: List<String>,
    private val channelAccidentOver: List<String>,
    private val channelWaterOff: List<String>,
    private val channelWaterOn: List<String>,

    private val powerChannel: String,
    private val powerName: String,
    private val powerRegion: String,
    private val powerNote: String,
    private val powerArea: String,
    private val powerPlaces: List<PowerPlace>,
    private val powerOff: String,
    private val powerBlinkMinutes: Int,
    private val powerHoldMinutes: Int,
    private val powerRetracted: List<String>,
    private val powerLink: List<String>,
    private val powerLinkWords: List<String>,
    private val powerOn: String,

    private val waterChannel: String,
    private val waterName: String,
    private val waterRegion: String,
    private val waterNote: String,
    private val waterArea: String,
    private val waterNeeds: List<String>,
    private val waterOff: List<String>,
    private val waterOn: List<String>,
    private val waterFooter: List<String>,

    private val siteChannel: String,
    private val siteName: String,
    private val siteUrl: String,
    private val siteNews: String,
    private val siteRegions: List<String>,
    private val siteOff: List<String>,
    private val siteOn: List<String>,
    private val waterSameMinutes: Long,
    private val siteDistricts: List<String>,
    private val siteVillageWords: List<String>,
)
