package com.mivorio.dev641680.app1045015;

/** How the player gets its audio. */
public enum PlayerMode {
	STREAM
}
