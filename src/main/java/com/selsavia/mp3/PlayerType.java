/*
 * The only player type, STREAM; the enum has no other constants.
 */
package com.selsavia.mp3;

enum PlayerType
{
	STREAM
}
