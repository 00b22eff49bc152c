/*
 * A method name that MainActivity does not handle comes back as not implemented, rather than as an
 * error or no reply.
 */
package ir.melbevex.vlm.vlm

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityChannelTest {
    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(Reply("not implemented"), DartSide().call("noSuchMethod", emptyMap()))
    }
}
