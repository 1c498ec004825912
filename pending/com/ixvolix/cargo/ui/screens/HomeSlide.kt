package com.ixvolix.cargo.ui.screens

/**
 * Holds one slide's text; all four strings are required and non-null.
 */
private data class HomeSlide(
    val eyebrow: String,
    val lineOne: String,
    val lineTwo: String,
    val subtitle: String
)
