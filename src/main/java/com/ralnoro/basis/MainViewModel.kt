/*
 * Keeps session state in memory and mirrors most of it into shared preferences through MyDelegate,
 * with one key per value. Each persisted setter updates its in-memory holder first and then writes
 * that value under its key. The matching loader reads the key only while memory holds null (or 0
 * for the counters), and caches what it finds. The reminds counter is memory-only. Values are
 * assigned through the LiveData value setter, so these methods must run on the main thread.
 */
package com.ralnoro.basis

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralnoro.domain.Country
import com.ralnoro.domain.User
import com.ralnoro.domain.Video

class MainViewModel: ViewModel() {
    val TAG = "MainViewModel"
    val context = AppController.getInstance()

    private var _browseVideos = MutableLiveData<Array<Video>?>()
    private var _messageVideos = MutableLiveData<Array<Video>?>()
    private var _auditVideos = MutableLiveData<Array<Video>?>()
    private val _country = MutableLiveData<Country?>()
    private val _location = MutableLiveData<MyLocation?>()
    private val _user = MutableLiveData<User?>()
    private var _searchWords = MutableLiveData<Array<String>?>()
    private var _nicknameReminds = 0
    private var _passwordReminds = 0
    private var _reminds = 0

    fun saveBrowseVideos(value: Array<Video>?) {
        _browseVideos.value = value
        // Keys must match exactly between save and load: the video keys keep a leading underscore,
        // while country, user and searchWords do not.
        MyDelegate<Array<Video>?>(context, "_browseVideos").apply { saveValue(_browseVideos.value) }
    }

    fun loadBrowseVideos(): MutableLiveData<Array<Video>?> {
        if (_browseVideos.value == null) {
            // After saveBrowseVideos(null) the stored key is removed, so this read also yields
            // null and the holder stays null.
            _browseVideos.value = MyDelegate<Array<Video>?>(context, "_browseVideos").loadValue()
        }
        return _browseVideos
    }

    fun saveMessageVideos(value: Array<Video>?) {
        _messageVideos.value = value
        MyDelegate<Array<Video>?>(context, "_messageVideos").apply { saveValue(_messageVideos.value) }
    }

    fun loadMessageVideos(): MutableLiveData<Array<Video>?> {
        if (_messageVideos.value == null) {
            _messageVideos.value = MyDelegate<Array<Video>?>(context, "_messageVideos").loadValue()
        }
        return _messageVideos
    }

    fun saveAuditVideos(value: Array<Video>?) {
        _auditVideos.value = value
        MyDelegate<Array<Video>?>(context, "_auditVideos").apply { saveValue(_auditVideos.value) }
    }

    fun loadAuditVideos(): MutableLiveData<Array<Video>?> {
        if (_auditVideos.value == null) {
            _auditVideos.value = MyDelegate<Array<Video>?>(context, "_auditVideos").loadValue()
        }
        return _auditVideos
    }

    fun saveCountry(value: Country?) {
        _country.value = value
        MyDelegate<Country?>(context,"country").apply { saveValue(_country.value) }
    }

    fun loadCountry(): MutableLiveData<Country?> {
        if (_country.value ==null) {
            _country.value = MyDelegate<Country?>(context, "country").loadValue()
        }
        return _country
    }

    fun saveLocation(value: MyLocation?) {
        _location.value = value
        MyDelegate<MyLocation?>(context, "_location").apply { saveValue(_location.value) }
    }

    fun loadLocation(): MutableLiveData<MyLocation?> {
        if (_location.value == null) {
            _location.value = MyDelegate<MyLocation?>(context, "_location").loadValue()
        }
        return _location
    }

    fun saveUser(value: User?) {
        _user.value = value
        MyDelegate<User?>(context, "user").apply { saveValue(_user.value) }
    }

    fun loadUser(): MutableLiveData<User?> {
        if (_user.value == null) {
            _user.value = MyDelegate<User?>(context, "user").loadValue()
        }
        return _user
    }

    fun saveSearchWords(value: Array<String>?) {
        _searchWords.value = value
        MyDelegate<Array<String>?>(context, "searchWords").apply { saveValue(_searchWords.value) }
    }

    fun loadSearchWords(): MutableLiveData<Array<String>?> {
        if (_searchWords.value == null) {
            _searchWords.value = MyDelegate<Array<String>?>(context, "searchWords").loadValue()
        }
        // Falls back to an empty array when nothing is stored, so callers such as putKeyword can
        // rely on a non-null value.
        if (_searchWords.value == null) {
            _searchWords.value = emptyArray()
        }
        return _searchWords
    }

    fun saveNicknameReminds(value: Int) {
        _nicknameReminds = value
        MyDelegate<Int>(context, "nicknameReminds").apply { saveValue(_nicknameReminds) }
    }

    fun loadNicknameReminds(): Int {
        // Zero doubles as not yet loaded. A missing key yields null and becomes 0, and a stored 0
        // is simply read again on the next call.
        if (_nicknameReminds == 0) {
            _nicknameReminds = MyDelegate<Int?>(context, "nicknameReminds").loadValue() ?: 0
        }
        return _nicknameReminds
    }

    fun savePasswordReminds(value: Int) {
        _passwordReminds = value
        MyDelegate<Int>(context, "passwordReminds").apply { saveValue(_passwordReminds) }
    }

    fun loadPasswordReminds(): Int {
        if (_passwordReminds == 0) {
            _passwordReminds = MyDelegate<Int?>(context, "passwordReminds").loadValue() ?: 0
        }
        return _passwordReminds
    }

    /**
     * Only changes memory, so unlike the other counters this one restarts at 0 with each new view
     * model instance.
     */
    fun saveReminds(value: Int) {
        _reminds = value
    }

    fun loadReminds(): Int {
        return _reminds
    }

    /**
     * Resets the counters, removes the stored user and empties the stored search history, while
     * videos, country and location are left unchanged.
     */
    fun clear() {
        saveReminds(0)
        saveNicknameReminds(0)
        savePasswordReminds(0)
        saveUser(null)
        saveSearchWords(emptyArray())
    }

    /**
     * Persists the reply's user, then loads the search history so its holder is cached and
     * non-null afterwards.
     */
    fun initModel(rd: ReplyData) {
        saveUser(rd.user)
        loadSearchWords()
    }

    // Moves the keyword to the front of the search history without duplicates
    fun putKeyword(keyword: String) {
        // Example: with history [a, b, c] and keyword b, removal leaves [a, c] and the insert
        // gives [b, a, c].
        val searchWords = loadSearchWords().value!!.toMutableList()
        searchWords.removeAll{it==keyword}
        searchWords.add(0, keyword)
        // Replaces the whole array, both in the holder and in the stored JSON.
        saveSearchWords(searchWords.toTypedArray())
    }
}
