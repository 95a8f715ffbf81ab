/*
 * Checks that contacts are replaced by serverId and that an unknown id reads as null.
 */
package nu.brivotra.fjord

import kotlinx.coroutines.runBlocking
import nu.brivotra.fjord.data.ContactEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FjordDaoTest {
    private val dao = emptyDatabase().fjordDao()

    @Test
    fun resentContactReplacesTheOldOne() = runBlocking {
        dao.insertContacts(listOf(ContactEntity(5, "Ana", "a.png", 1), ContactEntity(6, "Bruno", "b.png", 2)))
        // Same serverId 5 with new fields: the whole row is replaced, not merged, and contact 6 is
        // left alone.
        dao.insertContacts(listOf(ContactEntity(5, "Ana Maria", "a2.png", 3)))

        assertEquals(ContactEntity(5, "Ana Maria", "a2.png", 3), dao.getContactById(5))
        assertEquals("Bruno", dao.getContactById(6)!!.name)
        assertNull(dao.getContactById(7))
    }
}
