/*
 * Mutable company record whose fields all start as null.
 */
package com.ralnoro.domain

import java.util.Date

class Company {
    var id: Int? = null
    var sid: String? = null
    //公司名称
    var name: String? = null
    //公司地址
    var address: String? = null
    var verify: Date? = null
}
