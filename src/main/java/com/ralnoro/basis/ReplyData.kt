/*
 * Holds one parsed server reply, filled by Gson from JSON: a status, code and message, plus
 * nullable payload fields set only when the reply carries them. Every field starts null, so
 * anything the JSON omits stays null.
 */
package com.ralnoro.basis

import com.ralnoro.domain.Bonus
import com.ralnoro.domain.Country
import com.ralnoro.domain.Message
import com.ralnoro.domain.Music
import com.ralnoro.domain.Myorder
import com.ralnoro.domain.Product
import com.ralnoro.domain.SysValue
import com.ralnoro.domain.User
import com.ralnoro.domain.Video

class ReplyData {

    /**
     * The lowercase names match the status text in the JSON, and Gson maps an unrecognized value
     * to null.
     */
    enum class Status {
        fail,
        success
    }

    /**
     * The setters are private, yet Gson still fills these fields by reflection.
     */
    var message: String? = null
        private set
    var code: String? = null
        private set
    var status: Status? = null
        private set
    var videoid: Int? = null
    var video: Video? = null
    var videos: Array<Video>? = null
    var order: Myorder? = null
    var orders: Array<Myorder>? = null
    var user: User? = null
    var users: Array<User>? = null
    var sysvalue: SysValue? = null
    var sysvalues: Array<SysValue>? = null
    var bonuses: Array<Bonus>? = null
    var msg: Message? = null
    var msgs: Array<Message>? = null
    var alipay: String? = null
    var product: Product? = null
    var music: Music? = null
    var musics: Array<Music>? = null
    var token: String? = null
    var running: Boolean? = null
    var country:Country? = null
    var cdn_url:String? = null
    var app_version:String? = null
    var whatever:String? = null

}
