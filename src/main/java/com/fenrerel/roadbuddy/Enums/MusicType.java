/*
 * Six music kinds: a none value, then album, artist, playlist, shuffle and song.
 */
package com.fenrerel.roadbuddy.Enums;

public enum MusicType {

	MusicTypeNone,
	MusicTypeAlbum,
	MusicTypeArtist,
	MusicTypePlaylist,
	MusicTypeShuffle,
	MusicTypeSong,

}
