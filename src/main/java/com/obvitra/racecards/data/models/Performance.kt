/*
 * Holds one past run as a Gson-mapped, Serializable record that nests race and finish details;
 * every field is nullable and defaults to null.
 */
package com.obvitra.racecards.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * The JSON keys class and formFigure fill horseClass and perRaceFormFigure, since class is a
 * Kotlin keyword.
 */
data class Performance (

    var date: Date? = null,
    var race: PerformanceRace? = null,

    var finish: PerformanceFinish? = null,

    var surface: String? = null,

    var distance: String? = null,
    val performance_figure:Int?=null,
    val timeFormComment:String?=null,

    @SerializedName("class")
    var horseClass: String? = null,

    @SerializedName("formFigure")
    var perRaceFormFigure: String? = null,
    val beyer_Figure:Int?=null
) : Serializable
