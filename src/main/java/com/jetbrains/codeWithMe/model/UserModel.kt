/*
 * Plain user data: id, name, colour index, and a connected flag that starts false.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

data class RdUserId(val clientIdValue: String)

class RdUserModel(val id: RdUserId, val name: String, val colorIndex: Int)

class RdUserProperties {
  val connected = Property(false)
}
