package com.ralnoro.profile

/**
 * Top-level property, so one value is shared by the whole process. It starts as an empty string
 * until something assigns it.
 */
var activeUsersInvited: String = ""
