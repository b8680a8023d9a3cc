package com.lorradex.acc;

/** How the audio screens play their tracks. */
public enum PlayerType
{
	STREAM
}
