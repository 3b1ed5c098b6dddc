/*
 * STREAM is the only constant and the value getPlayerType returns.
 */
package com.dalmerix.songs;

enum PlayerType {
	STREAM
}
