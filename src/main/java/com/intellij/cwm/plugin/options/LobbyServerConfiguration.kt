/*
 * Declares an empty class with no members or constructor arguments.
 */
package com.intellij.cwm.plugin.options

class LobbyServerConfiguration
