/*
 * Round-trips one instance of each FjordPacket subtype through kotlinx.serialization JSON.
 */
package nu.brivotra.fjord

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import nu.brivotra.fjord.data.models.FjordPacket
import org.junit.Assert.assertEquals
import org.junit.Test

class FjordPacketTest {

    /**
     * Uses the serializer of the concrete subtype, not the FjordPacket base.
     */
    private fun <T : FjordPacket> assertRoundTrip(serializer: KSerializer<T>, packet: T) =
        assertEquals(packet, Json.decodeFromString(serializer, Json.encodeToString(serializer, packet)))

    @Test
    fun eachPacketEncodesToJsonAndBack() {
        assertRoundTrip(FjordPacket.ChatMessage.serializer(), FjordPacket.ChatMessage(from = 1, to = 2, ciphertext = "eA==", clientId = "k1", timestamp = 9))
        assertRoundTrip(FjordPacket.GroupMessage.serializer(), FjordPacket.GroupMessage(from = 1, group_id = 3, ciphertext = "eA==", msg_id = "m1", timestamp = 9))
        // A Ping built only from defaults must also survive the round trip.
        assertRoundTrip(FjordPacket.Ping.serializer(), FjordPacket.Ping())
    }
}
