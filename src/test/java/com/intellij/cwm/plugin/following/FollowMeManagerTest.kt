/*
 * JUnit tests of the follow manager. Each test instance gets a fresh Project, whose service
 * look-up builds the manager together with its host user. Guests join through join, and a lifetime
 * passed in lets a test make a guest leave. The tests cover registration and removal, colour
 * buckets, look-ups and their errors, following and retargeting, follow queries, and connection
 * state. They rely on the test thread being the dispatch thread, the one that first loads the
 * shared application.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.logging.Handler
import java.util.logging.LogRecord
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FollowMeManagerTest {
  private val project = Project()
  private val manager = FollowMeManager.getInstance(project)
  private val host = ClientId.localId
  private val hostName = System.getProperty("user.name")

  /**
   * Nothing here ends the project lifetime, so only a LifetimeDefinition passed in lets a guest
   * leave; the name defaults to the id.
   */
  private fun join(id: String, lifetime: Lifetime = project.lifetime, name: String = id) =
    ClientId(id).also { manager.registerUser(lifetime, it, name) }

  @Test
  fun `the project gives the plug-in's own manager, with the host user, used on the dispatch thread only`() {
    // The stub Project picks the implementation from plugin.xml's projectService entry and caches
    // it, so a second look-up gives the same object.
    assertTrue(manager is FollowMeManagerImpl)
    assertSame(manager, FollowMeManager.getInstance(project))
    assertEquals(hostName, manager.getUser(host).name)
    var error: Throwable? = null
    // Off the dispatch thread the check throws IllegalStateException; runCatching keeps it so the
    // assertion runs on the test thread.
    thread { error = runCatching { manager.getUser(host) }.exceptionOrNull() }.join()
    assertTrue(error is IllegalStateException)
  }

  @Test
  fun `a guest joins every map of users`() {
    val ann = join("ann")
    assertEquals("ann", manager.getUser(ann).name)
    assertEquals(setOf(host, ann), manager.connectableUsers.keys)
    // A new guest starts connected, so it also appears in connectedUsers.
    assertEquals(setOf(host, ann), manager.connectedUsers.keys)
    // Keyed by an RdUserId built from each client id's value.
    assertEquals(setOf(RdUserId(host.value), RdUserId("ann")), manager.userProperties.keys)
  }

  @Test
  fun `a leaving guest is gone, with every follow from or to it`() {
    // Not nested in the project lifetime, so only terminate ends ann.
    val lifetime = LifetimeDefinition()
    val ann = join("ann", lifetime)
    val bob = join("bob")
    manager.registerFollower(bob, ann)
    manager.registerFollower(ann, host)
    // Ending ann drops both bob→ann and ann→host, leaving no follows.
    lifetime.terminate()
    assertEquals(setOf(host, bob), manager.users.keys)
    assertEquals(setOf(host, bob), manager.connectableUsers.keys)
    assertEquals(setOf(RdUserId(host.value), RdUserId("bob")), manager.userProperties.keys)
    assertTrue(manager.followers.isEmpty())
  }

  @Test
  fun `a free colour bucket is preferred, a freed one is taken again, and with none free the name's own`() {
    val hostBucket = manager.getUser(host).colorIndex
    // Every twin shares the host's name, so it prefers the host's bucket h.
    fun twinBucket(id: String, lifetime: Lifetime = project.lifetime) = manager.getUser(join(id, lifetime, hostName)).colorIndex
    val lifetime = LifetimeDefinition()
    // Bucket h is held by the host, so this twin takes h+1 mod 8.
    val freed = twinBucket("twin", lifetime)
    assertNotEquals(hostBucket, freed)
    lifetime.terminate()
    // Leaving freed that bucket, so the next twin gets it back.
    assertEquals(freed, twinBucket("again"))
    // With h and h+1 held, twin1 to twin6 take h+2 to h+7 mod 8, and twin7 finds all eight taken
    // and falls back to h.
    val buckets = (1..7).map { twinBucket("twin$it") }
    assertEquals((0..7).toSet(), (buckets.dropLast(1) + hostBucket + freed).toSet())
    assertEquals(hostBucket, buckets.last())
  }

  @Test
  fun `look-ups of properties, and errors on an unknown user`() {
    val ann = join("ann")
    val properties = manager.getUserProperties(RdUserId("ann"))
    assertSame(manager.userProperties[RdUserId("ann")], properties)
    assertNull(manager.getUserProperties(RdUserId("zed")))
    // The deprecated ClientId overload gives the same object, but throws IllegalStateException for
    // an unknown id where the RdUserId overload gives null.
    @Suppress("DEPRECATION")
    assertSame(properties, manager.getUserProperties(ann))
    @Suppress("DEPRECATION")
    assertThrows<IllegalStateException> { manager.getUserProperties(ClientId("zed")) }
    assertThrows<IllegalStateException> { manager.getUser(ClientId("zed")) }
    assertThrows<IllegalStateException> { manager.registerFollower(ann, ClientId("zed")) }
  }

  @Test
  fun `a second registration and following oneself are refused`() {
    val ann = join("ann")
    // A taken id fails with AssertionError, as does following oneself, and neither records a
    // follow.
    assertThrows<AssertionError> { join("ann") }
    assertThrows<AssertionError> { manager.registerFollower(ann, ann) }
    assertTrue(manager.followers.isEmpty())
  }

  @Test
  fun `follow and unfollow`() {
    val ann = join("ann")
    manager.registerFollower(ann, host)
    assertTrue(manager.isFollowing(ann, host))
    manager.unregisterFollower(ann)
    assertFalse(manager.isFollowing(ann, host))
  }

  @Test
  fun `a follower of one who follows another is retargeted, and a mutual follow stays`() {
    val told = mutableListOf<String>()
    // The stub Logger writes to the java.util.logging logger named by the class, so this handler
    // sees each retarget message.
    java.util.logging.Logger.getLogger(FollowMeManagerImpl::class.java.name).addHandler(object : Handler() {
      override fun publish(record: LogRecord) { told += record.message }
      override fun flush() {}
      override fun close() {}
    })
    val (a, b, c, d) = listOf("a", "b", "c", "d").map { join(it) }
    manager.registerFollower(a, b)
    // a already follows b and is not moved when b starts following c, so only one message is
    // logged.
    manager.registerFollower(b, c)
    // b already follows c, so d is recorded as following c.
    manager.registerFollower(d, b)
    assertEquals(c, manager.followers[d])
    assertEquals(listOf("d now follows c instead of b"), told)
    // c following b while b follows c stays a mutual follow and is not retargeted.
    manager.registerFollower(c, b)
    assertEquals(b, manager.followers[c])
    assertEquals(c, manager.followers[b])
  }

  @Test
  fun `follow queries`() {
    val ann = join("ann")
    val bob = join("bob")
    val cid = join("cid")
    // Follows: cid→host, host→ann, bob→ann.
    manager.registerFollower(cid, host)
    manager.registerFollower(host, ann)
    manager.registerFollower(bob, ann)
    assertTrue(manager.isHostFollowingClient(ann))
    assertFalse(manager.isClientFollowingHost(ann))
    assertTrue(manager.isClientFollowingHost(cid))
    // One direction is enough for full sync: cid follows the host.
    assertTrue(manager.isFullSyncBetweenHostAndClient(cid))
    assertTrue(manager.isFullSyncBetween(ann, bob))
    // host and bob both follow ann, but neither follows the other.
    assertFalse(manager.isFullSyncBetween(host, bob))
    assertTrue(manager.isFullSyncBetweenHostAndClient(ann))
    assertFalse(manager.isFullSyncBetweenHostAndClient(bob))
    // Followers come in registration order, and the WithoutHost variant drops the host.
    assertEquals(listOf(host, bob), manager.getFollowers(ann))
    assertEquals(listOf(bob), manager.getFollowersWithoutHost(ann))
  }

  @Test
  fun `a user's connection flows into its properties and into the connected users`() {
    val ann = join("ann")
    val connected = manager.getUserProperties(RdUserId("ann"))!!.connected
    assertTrue(connected.value)
    // This property flows into ann's properties and into connectedUsers, so one write updates
    // both.
    manager.connectableUsers.getValue(ann).connected.value = false
    assertFalse(connected.value)
    assertEquals(setOf(host), manager.connectedUsers.keys)
  }
}
