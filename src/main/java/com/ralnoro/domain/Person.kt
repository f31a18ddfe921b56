/*
 * Mutable holder of education and work details; each field is nullable and starts null.
 */
package com.ralnoro.domain

import java.util.Date

class Person {
    var id: Int? = null
    var educationDegree: String? = null
    var schoolMajor: String? = null
    var workYears: Int? = null
    var position: String? = null
    var special: String? = null
    var verify: Date? = null
}
