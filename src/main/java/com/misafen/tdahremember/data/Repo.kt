/*
 * Keeps the app's reminders, dose logs and notification flag in one JSON file and mirrors them in
 * a StateFlow. init must run first: it sets the file and loads it once. Every write method takes
 * the lock, builds a new AppData from the current value and hands it to save, which publishes it
 * only after the disk write succeeds. Reads take the current snapshot without locking. Before
 * init, save fails on the unset file and returns false, so nothing changes.
 */
package com.misafen.tdahremember.data

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Data store backed by a plain JSON file in the app's private storage.
 * Thread-safe (synchronized writes).
 */
object Repo {
    private const val FILE = "tdah_remember.json"
    private val gson = Gson()
    private lateinit var file: File
    private val lock = Any()

    private val _data = MutableStateFlow(AppData())
    val data: StateFlow<AppData> = _data

    /**
     * Volatile so the unlocked check in init sees a true written by another thread.
     */
    @Volatile private var ready = false

    fun init(ctx: Context) {
        if (ready) return
        synchronized(lock) {
            // Checked again under the lock so two threads calling init at once load the file only
            // once.
            if (!ready) {
                file = File(ctx.applicationContext.filesDir, FILE)
                _data.value = load()
                ready = true
            }
        }
    }

    private fun load(): AppData = try {
        if (file.exists()) sanitize(gson.fromJson(file.readText(), AppData::class.java)) else AppData()
    } catch (e: Exception) {
        AppData()
    }

    /** Gson bypasses Kotlin defaults/null-safety; re-assert the invariants
     *  so missing fields in the file don't surface as nulls. */
    private fun sanitize(d: AppData?): AppData {
        if (d == null) return AppData()
        val rs = (d.reminders ?: emptyList()).map {
            it.copy(
                id = it.id ?: UUID.randomUUID().toString(),
                name = it.name ?: "",
                dose = it.dose ?: "",
                notes = it.notes ?: "",
                times = it.times ?: listOf("08:00"),
                days = it.days ?: listOf(1, 2, 3, 4, 5, 6, 7),
                startDay = it.startDay ?: "",
                priority = it.priority ?: Priority.NORMAL
            )
        }
        val ls = (d.logs ?: emptyList()).map {
            it.copy(
                id = it.id ?: "",
                reminderId = it.reminderId ?: "",
                name = it.name ?: "",
                dose = it.dose ?: "",
                status = it.status ?: DoseStatus.PENDING
            )
        }
        // notifyOn is a Boolean and is copied through unchanged.
        return AppData(rs, ls, d.notifyOn)
    }

    /** Observers get the new value only once it is on disk; false when the write failed. The
     *  temp file keeps the old file whole if a write stops halfway (e.g. disk full). */
    private fun save(d: AppData): Boolean = try {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(gson.toJson(d))
        // If the rename fails, check throws, save returns false and observers keep the old value.
        check(tmp.renameTo(file))
        _data.value = d
        true
    } catch (_: Exception) {
        false
    }

    fun reminders(): List<Reminder> = _data.value.reminders

    fun reminder(id: String): Reminder? = reminders().firstOrNull { it.id == id }

    fun upsert(r: Reminder) = synchronized(lock) {
        // Removing any entry with the same id before appending makes this replace, not duplicate.
        // Sorting is case-insensitive, so "aspirin" comes before "Bravo".
        val list = reminders().filter { it.id != r.id } + r
        save(_data.value.copy(reminders = list.sortedBy { it.name.lowercase() }))
    }

    fun delete(id: String) = synchronized(lock) {
        save(_data.value.copy(
            reminders = reminders().filter { it.id != id },
            logs = _data.value.logs.filter { it.reminderId != id }
        ))
    }

    fun complete(id: String) = synchronized(lock) {
        save(_data.value.copy(reminders = reminders().map {
            // Only the matching reminder changes. An unknown id saves the list unchanged.
            if (it.id == id) it.copy(completed = true, completedAt = System.currentTimeMillis()) else it
        }))
    }

    fun setNotifyOn(on: Boolean) = synchronized(lock) { save(_data.value.copy(notifyOn = on)) }

    fun clearHistory() = synchronized(lock) {
        // Drops the completed reminders and, as delete does, their logs.
        val gone = reminders().filter { it.completed }.map { it.id }.toSet()
        save(_data.value.copy(
            reminders = reminders().filter { it.id !in gone },
            logs = _data.value.logs.filter { it.reminderId !in gone }
        ))
    }

    fun dose(id: String): DoseLog? = _data.value.logs.firstOrNull { it.id == id }

    fun upsertDose(d: DoseLog) = synchronized(lock) {
        val logs = _data.value.logs.filter { it.id != d.id } + d
        // Keeps the 500 logs with the latest scheduledAt. Adding a 501st log drops the oldest one.
        save(_data.value.copy(logs = logs.sortedByDescending { it.scheduledAt }.take(500)))
    }

    /**
     * Snoozed doses count as pending as well.
     */
    fun pendingDoses(): List<DoseLog> =
        _data.value.logs.filter { it.status == DoseStatus.PENDING || it.status == DoseStatus.SNOOZED }
}
