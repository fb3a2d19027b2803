package io.ralvotro.sdk.custom

/** Values that the app sets through IMQA.custom; they go on every span and log record. */
class CustomAttributes(
    var userId: String = "",
    var areaCode: String = ""
)
