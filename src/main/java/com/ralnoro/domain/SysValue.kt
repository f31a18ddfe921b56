/*
 * Nullable string triple of type, name and value, all starting null.
 */
package com.ralnoro.domain

class SysValue {
    var type: String? = null
    var name: String? = null
    var value: String? = null
}
