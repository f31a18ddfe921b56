/*
 * Mutable order record that links a buyer, a seller and an optional video; every field is nullable
 * and starts null, and status and type hold enum constants.
 */
package com.ralnoro.domain

import java.math.BigDecimal

class Myorder {
    var id: Int? = null
    var buyerId: Int? = null
    var buyer: User? = null
    var seller: User? = null
    var name: String? = null
    var outTradeNo: String? = null
    var amount: BigDecimal? = null
    var status: Status? = null
    var type: OrderType? = null
    var bizId: Int? = null
    var date: String? = null
    var timeShouldArrive: String? = null
    var rateScore: Int? = null
    var rateNote: String? = null
    var video: Video? = null

    /**
     * Constant names are lowercase, so name() and valueOf() use exactly these spellings.
     */
    enum class Status {
        draft, paid, canceled, failed, delivered,
        rate_ok, rate_good, rate_bad
    }
    enum class OrderType {
        quiz_prize, withdraw, product, service
    }
}
