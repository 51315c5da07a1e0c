package com.valrebex.player.core

/** A text track the player found in what it plays: a side-loaded subtitle or an in-stream caption. */
class TextTrack(val id: String, val name: String, val isClosedCaption: Boolean)
