/*
 * Keeps a reactive registry of the users in a shared session: their models, their properties, the
 * connectable entries derived from them, and who follows whom. registerUser creates a user and
 * ties every piece of that user's state to the lifetime it is given. When that lifetime ends, the
 * user's state is removed, along with follow links to and from the user. registerFollower stores
 * follow links and collapses one level of chaining, reporting each redirect through
 * onFollowingRetargeted. Registration, lookup and follower changes first call
 * assertIsDispatchThread, which a subclass supplies. Log and assertion texts come from a string
 * table in the companion that is decoded lazily.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Project service that tracks the users of the session and which of them follow whom.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  private var nextId = 0

  /**
   * Keyed by ClientId, this is the source map that the init block mirrors into myConnectableUsers.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()

  /**
   * Keyed by an RdUserId built from the same client id value; each entry is added and removed
   * together with the matching myUsers entry.
   */
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()

  /**
   * Maps a follower to the user it follows, so each follower has at most one target and a new
   * registration replaces the old one.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()

  /**
   * @info This map will contain all users *that are registered in the session*
   * @see connectableUsers
   */
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  val telephonyUsersCounter = OptProperty(0)

  init {
    // Each user added to myUsers appears here wrapped with a connected property that starts as
    // true, and the flow keeps this map in step with myUsers for the manager's lifetime.
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  /**
   * Holds the color buckets of registered users: one entry is added per registration and one is
   * removed when that registration ends, and the list is passed as the occupied set when a new
   * bucket is chosen.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()

    // Lives in the companion, so it is shared across instances; it starts as a one-element array
    // holding null, and the setter may replace it with null.
    private var lobbyConfigurations: Array<LobbyServerConfiguration?>? = arrayOfNulls(1)

    @JvmStatic
    fun setLobbyConfigurations(configurations: Array<LobbyServerConfiguration?>?) {
      lobbyConfigurations = configurations
    }

    @JvmStatic
    fun getLobbyConfigurations(): Array<LobbyServerConfiguration?>? {
      return lobbyConfigurations
    }

    // Built once when the class initialises; decryptString reads entries from it by slot.
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()

    // Cache parallel to encryptedStrings with the same 33 slots; null means the slot has not been
    // decoded yet.
    private val decryptedStrings = arrayOfNulls<String>(33)

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    // Unpacks the string table: two blocks of length-prefixed chunks, each chunk xored with its block's key.
    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(33)
      var count = 0
      var data = "........" + "\u0008........".repeat(16)
      var length = data.length
      var chunkLength = 8
      var blockKey = 13
      var pos = -1
      var lastBlock = false
      // pos starts at -1 and is incremented before each substring, so the first chunk starts at
      // index 0 and each later chunk starts just past its length character; for example, with the
      // first chunk at 0..7, the length is read at 8 and the next chunk starts at 9.
      while (true) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask depends on the position modulo 7 and is combined with the block key, so equal
          // characters at different positions give different results.
          val mask = when (j % 7) {
            0 -> 100
            1 -> 82
            2 -> 44
            3 -> 16
            4 -> 43
            5 -> 5
            else -> 26
          }
          chars[j] = (chars[j].code xor (blockKey xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        pos += chunkLength
        // While data remains, the character at pos is the length of the next chunk; otherwise the
        // current block is finished.
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        // Reaching the end of the second block returns the table; reaching the end of the first
        // switches to the second block, with its own first chunk length and key.
        if (lastBlock) {
          return strings
        }
        data = "............." + "\u000d.............".repeat(15)
        length = data.length
        chunkLength = 13
        blockKey = 110
        pos = -1
        lastBlock = true
      }
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decryptString(index: Int, keySeed: Int, salt: Int): String {
      val slot = (index xor salt xor 0xfffff959.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte selects an offset through this 256-entry table, and codes
        // not listed fall to the else branch.
        val offset = when (chars[0].code and 0xff) {
          0 -> 110; 1 -> 78; 2 -> 139; 3 -> 185; 4 -> 105; 5 -> 148; 6 -> 176; 7 -> 178
          8 -> 121; 9 -> 69; 10 -> 200; 11 -> 203; 12 -> 189; 13 -> 129; 14 -> 163; 15 -> 35
          16 -> 224; 17 -> 196; 18 -> 10; 19 -> 236; 20 -> 152; 21 -> 30; 22 -> 72; 23 -> 155
          24 -> 65; 25 -> 27; 26 -> 67; 27 -> 19; 28 -> 210; 29 -> 253; 30 -> 184; 31 -> 171
          32 -> 37; 33 -> 48; 34 -> 221; 35 -> 146; 36 -> 75; 37 -> 73; 38 -> 206; 39 -> 194
          40 -> 114; 41 -> 17; 42 -> 180; 43 -> 246; 44 -> 179; 45 -> 40; 46 -> 60; 47 -> 52
          48 -> 25; 49 -> 172; 50 -> 219; 51 -> 208; 52 -> 141; 53 -> 41; 54 -> 34; 55 -> 142
          56 -> 57; 57 -> 86; 58 -> 181; 59 -> 125; 60 -> 160; 61 -> 164; 62 -> 119; 63 -> 82
          64 -> 8; 65 -> 74; 66 -> 170; 67 -> 12; 68 -> 122; 69 -> 79; 70 -> 252; 71 -> 241
          72 -> 205; 73 -> 199; 74 -> 44; 75 -> 133; 76 -> 90; 77 -> 244; 78 -> 14; 79 -> 182
          80 -> 58; 81 -> 154; 82 -> 9; 83 -> 193; 84 -> 108; 85 -> 112; 86 -> 222; 87 -> 220
          88 -> 123; 89 -> 102; 90 -> 201; 91 -> 216; 92 -> 64; 93 -> 16; 94 -> 109; 95 -> 32
          96 -> 47; 97 -> 7; 98 -> 162; 99 -> 23; 100 -> 211; 101 -> 120; 102 -> 167; 103 -> 235
          104 -> 38; 105 -> 243; 106 -> 255; 107 -> 104; 108 -> 94; 109 -> 223; 110 -> 131; 111 -> 45
          112 -> 239; 113 -> 214; 114 -> 153; 115 -> 231; 116 -> 158; 117 -> 5; 118 -> 56; 119 -> 107
          120 -> 113; 121 -> 53; 122 -> 91; 123 -> 88; 124 -> 4; 125 -> 13; 126 -> 245; 127 -> 101
          128 -> 76; 129 -> 70; 130 -> 198; 131 -> 190; 132 -> 250; 133 -> 168; 134 -> 127; 135 -> 186
          136 -> 138; 137 -> 26; 138 -> 11; 139 -> 140; 140 -> 215; 141 -> 115; 142 -> 147; 143 -> 177
          144 -> 71; 145 -> 145; 146 -> 2; 147 -> 161; 148 -> 207; 149 -> 81; 150 -> 202; 151 -> 232
          152 -> 100; 153 -> 213; 154 -> 195; 155 -> 136; 156 -> 106; 157 -> 169; 158 -> 117; 159 -> 191
          160 -> 251; 161 -> 99; 162 -> 247; 163 -> 84; 164 -> 130; 165 -> 93; 166 -> 192; 167 -> 166
          168 -> 237; 169 -> 55; 170 -> 42; 171 -> 229; 172 -> 159; 173 -> 63; 174 -> 24; 175 -> 18
          176 -> 218; 177 -> 20; 178 -> 85; 179 -> 228; 180 -> 157; 181 -> 68; 182 -> 151; 183 -> 175
          184 -> 128; 185 -> 212; 186 -> 59; 187 -> 66; 188 -> 143; 189 -> 97; 190 -> 144; 191 -> 92
          192 -> 230; 193 -> 227; 194 -> 61; 195 -> 150; 196 -> 29; 197 -> 54; 198 -> 96; 199 -> 21
          200 -> 217; 201 -> 137; 202 -> 98; 203 -> 28; 204 -> 87; 205 -> 103; 206 -> 174; 207 -> 248
          208 -> 15; 209 -> 156; 210 -> 80; 211 -> 118; 212 -> 226; 213 -> 0; 214 -> 249; 215 -> 126
          216 -> 209; 217 -> 242; 218 -> 111; 219 -> 240; 220 -> 62; 221 -> 22; 222 -> 254; 223 -> 233
          224 -> 188; 225 -> 165; 226 -> 134; 227 -> 124; 228 -> 77; 229 -> 31; 230 -> 89; 231 -> 116
          232 -> 187; 233 -> 46; 234 -> 204; 235 -> 238; 236 -> 50; 237 -> 234; 238 -> 49; 239 -> 132
          240 -> 225; 241 -> 135; 242 -> 51; 243 -> 197; 244 -> 83; 245 -> 149; 246 -> 95; 247 -> 36
          248 -> 3; 249 -> 39; 250 -> 33; 251 -> 43; 252 -> 173; 253 -> 1; 254 -> 6
          else -> 183
        }
        val seed = keySeed xor salt
        // The low byte of the seed drives even positions and the second byte drives odd ones, each
        // reduced by the offset and wrapped into 0..255; for example, a low byte of 10 with offset
        // 30 gives -20, then 236.
        var evenKey = (seed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each character is transformed, its key is rotated right by 3 within 8 bits and
        // mixed with the new character, so every output depends on all earlier characters of the
        // same parity.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Once cached, later calls for this slot return the stored string, so keySeed and salt
        // matter only on the first call.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  /**
   * Builds a new map at call time from the current connected flags, so it does not update
   * afterwards.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.filter { it.value.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  protected abstract fun assertIsDispatchThread()

  /**
   * Called only from registerFollower after a redirect, with the new target, the follower, and the
   * model of the user originally asked for.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /**
   * The lifetime owns the whole registration; registering a client twice trips the assertion when
   * assertions are enabled.
   */
  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()
    assert(!users.contains(clientId)) { decryptString(-1877893624, 1877888748, 1877894997) + clientId }

    // The bucket is reserved before the model is created, so the next registration already sees it
    // as occupied.
    val colorIndex = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorIndex)

    val rdUserId = RdUserId(clientId.value)
    val rdUserProperties = RdUserProperties()

    // When the connectable entry for this user appears (it flows in from the myUsers write below),
    // its connected flag is piped into rdUserProperties.connected for as long as that entry lives.
    connectableUsers.view(lifetime) { lf, event ->
      if (event.key.value != rdUserId.clientIdValue) return@view

      event.value.connected.flowInto(lf, rdUserProperties.connected)
    }


    // Stored before the user model, so code reacting to the users addition can already look up
    // these properties.
    myUserProperties[rdUserId] = rdUserProperties

    val user = RdUserModel(
      rdUserId,
      userName,
      colorIndex
    )

    // This write triggers the flow into myConnectableUsers and, through it, the view set up above.
    myUsers[clientId] = user

    LOG.debug {
      decryptString(-1877893623, 1877887978, 1877894997) + userName +
      decryptString(-1877893622, -1877871627, 1877894997) + clientId.value
    }

    lifetime.onTermination {
      assertIsDispatchThread()
      assert(users.contains(clientId)) { decryptString(-898280584, -898298627, 898279996) + clientId.value }
      LOG.debug {
        decryptString(-898280581, -898282907, 898279996) + userName +
        decryptString(-898280582, 898292934, 898279996) + clientId.value
      }

      // Frees the bucket for later registrations.
      occupiedColorBuckets.remove(colorIndex)

      myUsers.remove(clientId)

      myUserProperties.remove(rdUserId)

      // First the leaving user's own link is dropped, then every link that targets the user;
      // toList iterates over a snapshot while entries are removed.
      myFollowers.remove(clientId)
      followers.toList().forEach { (who, whom) ->
        // remove every entry that were pointing to the disconnecting client
        if (whom == clientId) {
          myFollowers.remove(who)
        }
      }
    }
  }

  /**
   * Throws IllegalStateException through error when the client is not registered.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return users[clientId] ?: error(decryptString(-1552071667, 1552076102, 1552072028) + clientId)
  }

  /**
   * Unlike the ClientId overload, returns null for an unknown id instead of throwing.
   */
  fun getUserProperties(rdUserId: RdUserId) : RdUserProperties? {
    assertIsDispatchThread()

    return userProperties[rdUserId]
  }

  @Deprecated(message = "Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId) : RdUserProperties {
    assertIsDispatchThread()
    // Builds the key the same way registerUser does and throws when no entry exists.
    return userProperties[RdUserId(clientId.value)] ?: error(decryptString(1428464685, 1428463228, -1428464258) + clientId)
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    // Both users must be registered, or getUser throws below.
    assert(who != whom) { decryptString(-1382565316, 1382557443, 1382564712) + who }

    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    LOG.info(decryptString(-1382565313, -1382559473, 1382564712) + whoUser.name +
             decryptString(-1382565314, -1382568256, 1382564712) + who +
             decryptString(-1382565343, -1382565624, 1382564712) + whomUser.name +
             decryptString(-1382565344, -1382560080, 1382564712) + whom)

    // If the followed user is following someone else, the new follower is retargeted to that user.
    // Consider the following chain:
    // A-follows-B
    // B-follows-C
    // Now, another client (D) asks to follow B. This is what happens:
    // D-follows-B
    // D-follows-C
    val transitiveFollow = followers[whom]
    myFollowers[who] = whom //  here we will be retargeting transiting chains

    // no more work to do
    if (transitiveFollow == null) {
      return
    }
    // Covers the mutual case: B follows A and A asks to follow B, so A keeps pointing at B and the
    // pair becomes a two-way link.
    if (transitiveFollow == who) {
      // user is being followed by the one they request to follow
      return
    }

    // Only one hop is followed; for example, with B→C stored, D asking for B is stored as D→C and
    // the callback receives (C, D, B's model).
    myFollowers[who] = transitiveFollow
    onFollowingRetargeted(transitiveFollow, who, whomUser)
  }

  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()
    // An unknown follower throws here, while a registered user with no link makes the removal a
    // no-op.
    val whoUser = getUser(who)
    LOG.info(decryptString(1165297370, -1165308125, -1165295728) + whoUser.name +
             decryptString(1165297373, -1165318442, -1165295728) + who +
             decryptString(1165297372, 1165323758, -1165295728))
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId) = isFollowing(ClientId.localId, whom)
  fun isClientFollowingHost(who: ClientId) = isFollowing(who, ClientId.localId)

  /**
   * Checks only the direct stored link, so after a retarget D→C, isFollowing(D, B) is false.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  /**
   * True when either user directly follows the other.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    if (isFollowing(user1, user2)) {
      return true
    }
    if (isFollowing(user2, user1)) {
      return true
    }
    return false
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    if (isFollowing(ClientId.localId, client)) {
      return true
    }
    if (isFollowing(client, ClientId.localId)) {
      return true
    }
    return false
  }

  /**
   * Scans every link, so the cost grows with the number of followers, and the result follows the
   * map's iteration order.
   */
  fun getFollowers(whom: ClientId): List<ClientId> {
    return followers.entries
      .filter { entry -> entry.value == whom }
      .map { entry -> entry.key }
  }

  /**
   * Same scan, with the host dropped from the result.
   */
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }
  }
}
