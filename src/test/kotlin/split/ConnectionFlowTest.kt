/*
 * Checks the link connection loop against local endpoints. The user name is written on each
 * connection, and a dropped connection is made again. A refused attempt reaches the handling
 * marked as initial or not, and a closing disconnect terminates the handling and stops
 * reconnecting.
 */
package split

import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.link.*

import java.net.*
import java.util.concurrent.*

import kotlinx.coroutines.*

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import standin.LinkEndpoint

class ConnectionFlowTest {
  private val manager = ConnectionFlowManager.getInstance()
  private val events = LinkedBlockingQueue<String>()
  private val handling = object : LinkConnectionHandling {
    override suspend fun handleConnectionFailure(e: Throwable, isInitialConnection: Boolean) {
      events += "failed, initial: $isInitialConnection"
      // The loop retries as soon as this returns, so the pause keeps refused attempts from
      // flooding the queue.
      delay(50)
    }

    override fun terminate() {
      events += "terminated"
    }
  }

  @Test
  fun `connects as the user and reconnects when the endpoint drops the connection`() = runBlocking {
    LinkEndpoint().use { endpoint ->
      val connection = launch(Dispatchers.Default) { manager.connect(ConnectionFlowArguments(endpoint.url, "alice", handling)) }
      assertEquals("alice", endpoint.userNames.poll(5, TimeUnit.SECONDS))
      endpoint.dropConnections()
      // After the drop, the loop dials the same URL again and sends the name once more.
      assertEquals("alice", endpoint.userNames.poll(5, TimeUnit.SECONDS))
      connection.cancelAndJoin()
    }
  }

  @Test
  fun `reports failed attempts and stops on a closing disconnect`() = runBlocking {
    // Binds a free port and closes it at once, so connecting there is refused.
    val port = ServerSocket(0).use { it.localPort }
    val refused = launch(Dispatchers.Default) { manager.connectInThisProcess(ConnectionFlowArguments(URI("tcp://localhost:$port"), "bob", handling)) }
    assertEquals("failed, initial: true", events.poll(5, TimeUnit.SECONDS))
    refused.cancelAndJoin()
    events.clear()

    val loop = manager.createConnectionLoop("carol", handling)
    val first = LinkEndpoint()
    loop.newConnection(first.url)
    val running = launch(Dispatchers.Default) { loop.runConnectionTrackerLoop(this) }
    assertEquals("carol", first.userNames.poll(5, TimeUnit.SECONDS))
    first.close()
    // Closing the endpoint ends the held connection. The loop dials the same URL again and is
    // refused, and since one connection had already succeeded, the failure is not initial.
    assertEquals("failed, initial: false", events.poll(5, TimeUnit.SECONDS))

    LinkEndpoint().use { second ->
      loop.newConnection(second.url)
      assertEquals("carol", second.userNames.poll(5, TimeUnit.SECONDS))
      events.clear()
      loop.requestDisconnect(true)
      assertEquals("terminated", events.poll(5, TimeUnit.SECONDS))
      // The URL was cleared, so the loop waits for a new one and no name reaches the still-open
      // endpoint.
      assertNull(second.userNames.poll(300, TimeUnit.MILLISECONDS))
      running.cancelAndJoin()
    }
  }
}
