/*
 * Stores conference data (plenaries, presentations, rooms, sessions, speakers, tracks, favorites
 * and a user) in one SnappyDB key-value store, each record under a key made of a type prefix plus
 * some of its fields. Every kind follows one pattern: a single save puts one object, the plural
 * save maps a list through it, a fetch reads back every key under the prefix, and a delete removes
 * every key under it. Most methods lock on the shared database object so calls from different
 * threads do not interleave. Further checks report whether the core kinds all have entries and
 * whether stored presentations and speakers still read as their current classes.
 */
package com.torvabex.torvabex.data.persistence

import android.content.Context
import com.torvabex.torvabex.data.pojo.Favorite
import com.torvabex.torvabex.data.pojo.OldPresentation
import com.torvabex.torvabex.data.pojo.Plenary
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.PresentationAuthor
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.data.pojo.User
import com.snappydb.DB
import com.snappydb.SnappyDB
import com.snappydb.SnappydbException

class DatabaseManager(context: Context) {

    /**
     * The prefixes have different first four characters, so a prefix search for one kind never
     * returns keys of another kind.
     */
    private val PLENARY_PREFIX = "plen:"
    private val PRESENTATION_PREFIX = "pres:"
    private val ROOM_PREFIX = "room:"
    private val SESSION_PREFIX = "sess:"
    private val SPEAKER_PREFIX = "spkr:"
    private val TRACK_PREFIX = "trck:"
    private val FAVORITE_PREFIX = "favo::"
    private val USER_PREFIX = "user::"

    // Prefixes that must all have entries for the database to count as populated
    private val keysList = listOf(
            PLENARY_PREFIX,
            PRESENTATION_PREFIX,
            ROOM_PREFIX,
            SESSION_PREFIX,
            SPEAKER_PREFIX,
            TRACK_PREFIX
    )

    /**
     * Opened once when the manager is built; this same instance serves as the lock for every
     * synchronized block below.
     */
    private val database: DB = SnappyDB.Builder(context).name("torvabex3").build()

    /**
     * A null user is ignored. The key includes the auth token, so saving users with different
     * tokens leaves several entries side by side rather than replacing the old one.
     */
    fun saveUser(user: User?) {
        synchronized(database) {
            if (user != null)
                database.put(USER_PREFIX + user.authToken, user)
        }
    }

    /**
     * Reads every entry under the user prefix and returns the first one in the order findKeys
     * gives, or null when none exists.
     */
    fun getUser(): User? {
        val list: MutableList<User> = ArrayList()
        synchronized(database, block = {
            database.findKeys(USER_PREFIX).forEach {
                val user = database.getObject(it, User::class.java)

                if (user != null) {
                    list.add(user)
                }

            }
        })

        return list.firstOrNull()
    }

    fun deleteUser() {
        synchronized(database) {
            // Removes every stored user whatever its token, which is what makes getUser return
            // null afterwards.
            database.findKeys(USER_PREFIX).forEach {
                database.del(it)
            }
        }
    }

    fun userExist(): Boolean {
        // Deserializes all user entries just to test for presence.
        return getUser() != null
    }

    fun savePlenary(plenary: Plenary) {
        synchronized(database) {
            // Fields are joined with no separator, so title "Opening" and id 7 give key
            // "plen:Opening7"; saving a plenary with the same title and id overwrites the earlier
            // one.
            database.put(PLENARY_PREFIX + plenary.title + plenary.id, plenary)
        }
    }

    /**
     * The map yields one Unit per input. JVM monitors are reentrant, so the nested lock in
     * savePlenary does not deadlock, and the whole batch is written without other threads
     * interleaving.
     */
    fun savePlenaries(plenaries: List<Plenary>): List<Unit> {
        return synchronized(database) {
            plenaries.map { savePlenary(it) }
        }
    }

    fun fetchPlenaries(): List<Plenary> {
        val list: MutableList<Plenary> = ArrayList()
        synchronized(database, block = {
            database.findKeys(PLENARY_PREFIX).forEach {
                val plenary = database.getObject(it, Plenary::class.java)

                if (plenary != null) {
                    list.add(plenary)
                }

            }
        })

        return list
    }

    fun deletePlenaries() {
        synchronized(database) {
            database.findKeys(PLENARY_PREFIX).forEach {
                database.del(it)
            }
        }
    }

    fun savePresentation(presentation: Presentation) {
        synchronized(database) {
            // Key is type, subtype and presentation id joined in that order after the prefix.
            database.put(PRESENTATION_PREFIX + presentation.presentationType + presentation.presentationSubtype + presentation.presentationId, presentation)
        }
    }

    fun savePresentations(presentations: List<Presentation>): List<Unit> {
        return synchronized(database) {
            presentations.map { savePresentation(it) }
        }
    }

    /**
     * Scans every stored presentation and keeps each author whose fullName occurs as a substring
     * of the given string, so it matches by containment rather than by exact name.
     */
    fun fetchAuthors(presentationAuthorsString: String): List<PresentationAuthor> {
        val authorsList = ArrayList<PresentationAuthor>()

        synchronized(database, block = {
            database.findKeys(PRESENTATION_PREFIX).forEach {
                val presentation = database.getObject(it, Presentation::class.java)

                presentation?.authors?.forEach { author ->
                    if (presentationAuthorsString.contains(author.fullName)) {
                        authorsList.add(author)
                    }
                }
            }
        })

        // The same author listed on several presentations is collapsed here, using
        // PresentationAuthor's equals.
        return authorsList.distinct()
    }

    fun fetchPresentations(): List<Presentation> {
        val list: MutableList<Presentation> = ArrayList()
        synchronized(database, block = {
            database.findKeys(PRESENTATION_PREFIX).forEach {

                // If an entry cannot be read as Presentation, it is read again as OldPresentation
                // and converted, so callers get one list of current objects from mixed-format
                // storage.
                try {
                    val presentation = database.getObject(it, Presentation::class.java)

                    if (presentation != null)
                        list.add(presentation)
                } catch (e: SnappydbException) {
                    // Entries stored in the older format are converted on read
                    val oldPresentation = database.getObject(it, OldPresentation::class.java)

                    if (oldPresentation != null)
                        list.add(Presentation.fromOldPresentation(oldPresentation))
                }
            }
        })

        return list
    }

    fun deletePresentations() {
        synchronized(database) {
            database.findKeys(PRESENTATION_PREFIX).forEach {
                database.del(it)
            }
        }
    }

    fun saveRoom(room: Room) {
        synchronized(database) {
            // Key is name followed by id, so two rooms differing only in id get separate entries.
            database.put(ROOM_PREFIX + room.name + room.id, room)
        }
    }

    fun saveRooms(rooms: List<Room>): List<Unit> {
        return synchronized(database) {
            rooms.map { saveRoom(it) }
        }
    }

    /**
     * Entries that read back as null are skipped rather than added.
     */
    fun fetchRooms(): List<Room> {
        val list: MutableList<Room> = ArrayList()
        synchronized(database, block = {
        database.findKeys(ROOM_PREFIX).forEach {
            val room = database.getObject(it, Room::class.java)

            if (room != null) {
                list.add(room)
            }
        }
        })
        return list
    }

    fun deleteRooms() {
        synchronized(database) {
            database.findKeys(ROOM_PREFIX).forEach {
                database.del(it)
            }
        }
    }

    fun saveSession(session: Session) {
        synchronized(database) {
            // Key is session name followed by id after the prefix.
            database.put(SESSION_PREFIX + session.sessionName + session.id, session)
        }
    }

    fun saveSessions(sessions: List<Session>): List<Unit> {
        return synchronized(database) {
            sessions.map { saveSession(it) }
        }
    }

    fun fetchSessions(): List<Session> {
        val list: MutableList<Session> = ArrayList()
        synchronized(database, block = {
            database.findKeys(SESSION_PREFIX).forEach {
                val session = database.getObject(it, Session::class.java)

                if (session != null) {
                    list.add(session)
                }
            }
        })

        return list
    }

    fun deleteSessions() {
        synchronized(database) {
            database.findKeys(SESSION_PREFIX).forEach {
                database.del(it)
            }
        }
    }

    fun saveSpeaker(speaker: Speaker) {
        synchronized(database) {
            // First name, last name and id are joined with no spaces, as in "spkr:AnnLee12" for
            // Ann, Lee and 12.
            database.put(SPEAKER_PREFIX + speaker.firstName + speaker.lastName + speaker.id, speaker)
        }
    }

    fun saveSpeakers(speakers: List<Speaker>): List<Unit> {
        return synchronized(database) {
            speakers.map { saveSpeaker(it) }
        }
    }

    fun fetchSpeakers(): List<Speaker> {
        val list: MutableList<Speaker> = ArrayList()
        synchronized(database, block = {
        database.findKeys(SPEAKER_PREFIX).forEach {
            val speaker = database.getObject(it, Speaker::class.java)

            if (speaker != null) {
                list.add(speaker)
            }
        }
        })

        return list
    }

    fun deleteSpeakers() {
        synchronized(database) {
            database.findKeys(SPEAKER_PREFIX).forEach {
                database.del(it)
            }
        }
    }

    fun saveTrack(track: Track) {
        synchronized(database) {
            // Key is track name followed by id after the prefix.
            database.put(TRACK_PREFIX + track.trackName + track.id, track)
        }
    }

    fun saveTracks(tracks: List<Track>): List<Unit> {
        return synchronized(database) {
            tracks.map { saveTrack(it) }
        }
    }

    fun fetchTracks(): List<Track> {
        val list: MutableList<Track> = ArrayList()
        synchronized(database, block = {
            database.findKeys(TRACK_PREFIX).forEach {
                val track = database.getObject(it, Track::class.java)

                if (track != null)
                    list.add(track)
            }
        })

        return list
    }

    fun deleteTracks() {
        synchronized(database) {
            database.findKeys(TRACK_PREFIX).forEach {
                database.del(it)
            }
        }
    }

    fun saveFavorite(favorite: Favorite) {
        synchronized(database) {
            // Key is presentation type, presentation id and favorite id joined after the favorite
            // prefix, so one favorite entry exists per combination of these three values.
            database.put(FAVORITE_PREFIX +  favorite.presentationType + favorite.presentationId + favorite.id, favorite)
        }
    }

    fun saveFavorites(favorites: List<Favorite>): List<Unit> {
        return synchronized(database) {
            favorites.map { saveFavorite(it) }
        }
    }

    /**
     * Returns an empty list when nothing is stored under the favorite prefix.
     */
    fun fetchFavorites(): List<Favorite> {
        val list: MutableList<Favorite> = ArrayList()
        synchronized(database, block = {
            database.findKeys(FAVORITE_PREFIX).forEach {
                val favorite = database.getObject(it, Favorite::class.java)

                if (favorite != null) {
                    list.add(favorite)
                }
            }
        })

        return list
    }

    fun deleteFavorites() {
        synchronized(database) {
            database.findKeys(FAVORITE_PREFIX).forEach {
                database.del(it)
            }
        }
    }

    /**
     * Checks only the six prefixes in keysList; favorites and the user are not required. Returns
     * false at the first prefix with no keys, and runs without taking the lock.
     */
    fun isDatabasePopulated(): Boolean {
        keysList.forEach {
            if (database.findKeys(it).isEmpty()) {
                return false
            }
        }

        return true
    }

    // A presentation that fails to deserialize is still stored in the old format
    fun isAuthorsBioUpdatedInPresentations(): Boolean {
        // This also returns true when there are no presentations at all, and stops at the first
        // entry that does not read as Presentation. The lock keeps the keys from vanishing while
        // they are read.
        synchronized(database, block = {
            database.findKeys(PRESENTATION_PREFIX).forEach {
                try {
                    // The read result is discarded; only whether it throws decides the answer.
                    database.getObject(it, Presentation::class.java)
                } catch (e: SnappydbException) {
                    return false
                }
            }
        })

        return true
    }

    /**
     * Returns true when every speaker entry reads as Speaker, including when there are none, and
     * false at the first entry that throws.
     */
    fun isSpeakersBioUpdatedInDB(): Boolean {
        synchronized(database, block = {
            database.findKeys(SPEAKER_PREFIX).forEach {
                try{
                    database.getObject(it, Speaker::class.java)
                }catch (e: SnappydbException){
                    return false
                }
            }
        })
        return true
    }
}
