package com.mivorio.dev711926.app765024;

/**
 * The kind of player the screens ask for.
 */
public enum PlayerType {
	STREAM
}
