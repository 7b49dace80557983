/*
 * Saves one record of each of the eight kinds DatabaseManager stores. It then uses counts() to
 * check that each fetch and delete touches only its own kind, and which kinds isDatabasePopulated
 * depends on. saveAll and counts share the manager db. counts keeps a fixed order that every
 * expected list follows: plenaries, presentations, rooms, sessions, speakers, tracks, favorites,
 * then 1 or 0 for whether a user exists.
 */
package com.torvabex.torvabex

import com.torvabex.torvabex.data.persistence.DatabaseManager
import com.torvabex.torvabex.data.pojo.Favorite
import com.torvabex.torvabex.data.pojo.Plenary
import com.torvabex.torvabex.data.pojo.Presentation
import com.torvabex.torvabex.data.pojo.Room
import com.torvabex.torvabex.data.pojo.Session
import com.torvabex.torvabex.data.pojo.Speaker
import com.torvabex.torvabex.data.pojo.Track
import com.torvabex.torvabex.data.pojo.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {
    /**
     * JUnit makes a new instance of this class for each test, so each test gets its own manager on
     * the application Robolectric gives that test.
     */
    private val db = DatabaseManager(RuntimeEnvironment.getApplication())

    private fun saveAll() {
        db.savePlenary(Plenary().apply { id = 1; title = "P" })
        db.savePresentation(Presentation(presentationId = 2, presentationType = "Presentation", presentationSubtype = "Paper"))
        db.saveRoom(Room().apply { id = 3; name = "R" })
        db.saveSession(Session().apply { id = 4; sessionName = "S" })
        db.saveSpeaker(Speaker().apply { id = 5; lastName = "L" })
        db.saveTrack(Track().apply { id = 6; trackName = "T" })
        // The favorite points at presentation 2, saved a few lines above.
        db.saveFavorite(Favorite().apply { id = 7; presentationId = 2; presentationType = "Presentation" })
        db.saveUser(User("token", 1, true, emptyList(), null))
    }

    private fun counts() = listOf(db.fetchPlenaries().size, db.fetchPresentations().size, db.fetchRooms().size,
            db.fetchSessions().size, db.fetchSpeakers().size, db.fetchTracks().size, db.fetchFavorites().size,
            if (db.userExist()) 1 else 0)

    @Test
    fun eachKindIsReadAndDeletedUnderItsOwnPrefixOnly() {
        saveAll()
        // Saving presentation 2 again must replace the first copy, so its count stays 1 and the
        // title read back is the new one.
        db.savePresentation(Presentation(presentationId = 2, presentationType = "Presentation", presentationSubtype = "Paper", presentationTitle = "again"))
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 1, 1), counts())
        assertEquals("again", db.fetchPresentations().single().presentationTitle)
        assertEquals("token", db.getUser()!!.authToken)

        db.deleteFavorites()
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 0, 1), counts())
        db.deleteUser()
        db.deletePresentations()
        db.deleteSessions()
        // With favorites, user, presentations and sessions gone, positions 2, 4, 7 and 8 of the
        // list read 0.
        assertEquals(listOf(1, 0, 1, 0, 1, 1, 0, 0), counts())
        db.deletePlenaries(); db.deleteRooms(); db.deleteSpeakers(); db.deleteTracks()
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0), counts())
    }

    @Test
    fun theStoreIsPopulatedOnlyWithEverySixKindsAndNeedsNoFavoritesOrUser() {
        // Relies on the test starting with an empty store.
        assertFalse(db.isDatabasePopulated())
        val deletes = listOf(db::deletePlenaries, db::deletePresentations, db::deleteRooms, db::deleteSessions, db::deleteSpeakers, db::deleteTracks)
        for (delete in deletes) {
            // saveAll runs before each delete, so the kind removed in the previous round is back
            // and just one kind is missing per check; the function name labels a failing round.
            saveAll()
            delete()
            assertFalse(delete.name, db.isDatabasePopulated())
        }
        saveAll()
        db.deleteFavorites()
        db.deleteUser()
        assertTrue(db.isDatabasePopulated())
    }
}
