/*
 * Mutable message record holding a sender, a status, an optional reply target, attachments,
 * support counts and prize amounts, with no logic of its own.
 */
package com.ralnoro.domain

import java.math.BigDecimal
import java.util.Date

class Message {
    var id: Int? = null

    enum class Status {
        msg_public,
        msg_private,
        quiz_new,
        quiz_run,
        quiz_end
    }

    var sender:User ?=null
    var status: Status? =null

    /**
     * replyToId is a Long, while this class's own id is an Int.
     */
    var replyToId :Long ? = null
    var replyToName :String ? = null

    var content : String? = null
    //pics attached
    var picturesAttached : String? = null
    //vids attached
    var videoAttached : Video ? = null
    var video : Video ? = null

    var supports :Int? = null
    var iSupport :Boolean? = null

    /**
     * daysPrize is an Int count, while the three prize amounts below are BigDecimal values.
     */
    var daysPrize :Int? = null
    var winnerPrize :BigDecimal? = null
    var participantPrize :BigDecimal? = null
    var refererPrize :BigDecimal? = null

    var date : Date? = null
    var newMessage :Boolean ? = null
}
