/*
 * Each check takes the text after the last dot, lower-cased, and looks it up in one fixed list. A
 * null name, or a name with no dot or ending in a dot, gives the empty extension, which no list
 * holds, so all three checks return false.
 */
package com.book.util;

import java.util.Arrays;
import java.util.List;

/**
 * Tells audio, image and video files apart by the extension of their name.
 */
public class MediaFile {
	private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "wma", "ogg", "aac", "amr", "m4a", "mid", "midi", "flac", "ape");
	private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "wbmp", "webp");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "3gpp", "avi", "wmv", "asf", "mkv", "mov", "flv", "rm", "rmvb", "m4v", "mpg", "mpeg");

	private static String getExtension(String name) {
		int i = name == null ? -1 : name.lastIndexOf('.');
		// "Song.MP3" gives "mp3"; "a.tar.gz" gives "gz".
		return i < 0 ? "" : name.substring(i + 1).toLowerCase();
	}

	public static boolean isAudioFile(String name) {
		return AUDIO.contains(getExtension(name));
	}

	public static boolean isImageFile(String name) {
		return IMAGE.contains(getExtension(name));
	}

	public static boolean isVideoFile(String name) {
		return VIDEO.contains(getExtension(name));
	}
}
