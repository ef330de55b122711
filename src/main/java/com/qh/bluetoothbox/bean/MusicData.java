/*
 * Holds the MediaStore fields of one track through plain accessors, some of them setter-only, and
 * offers two static helpers. showTime turns a millisecond count into a zero-padded minutes and
 * seconds string. getArtwork reads the album's picture through the content resolver by album id
 * and falls back to a bundled picture or null.
 */
package com.qh.bluetoothbox.bean;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.qh.bluetoothbox.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One track of the phone's own music, as read from the MediaStore by MainActivity.getMusicList.
 */
public class MusicData {

	/**
	 * The album id is appended to this base to address one album's art.
	 */
	private static final Uri ALBUM_ART_URI = Uri
			.parse("content://media/external/audio/albumart");

	private long musicID;
	private String musicName;
	private String musicArtist;
	private String musicAlbum;
	private long fileSize;
	private String filePath;
	private long musicDuration;
	private long albumID;

	public long getMusicID() {
		return musicID;
	}

	public void setMusicID(long musicID) {
		this.musicID = musicID;
	}

	public String getMusicName() {
		return musicName;
	}

	public void setMusicName(String musicName) {
		this.musicName = musicName;
	}

	public String getMusicArtist() {
		return musicArtist;
	}

	public void setMusicArtist(String musicArtist) {
		this.musicArtist = musicArtist;
	}

	public void setMusicAlbum(String musicAlbum) {
		this.musicAlbum = musicAlbum;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setMusicDuration(long musicDuration) {
		this.musicDuration = musicDuration;
	}

	public long getAlbumID() {
		return albumID;
	}

	public void setAlbumID(long albumID) {
		this.albumID = albumID;
	}

	/**
	 * Milliseconds as mm:ss, for example 65000 gives "01:05".
	 */
	public static String showTime(int ms) {
		// Integer division drops the remainder, so 65999 ms also gives 65 seconds and "01:05";
		// minutes are not capped, so 3600000 ms gives "60:00".
		int seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The album's art from the MediaStore; without one, the musiclog picture when allowDefault is
	 * true, else null.
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId,
			boolean allowDefault) {
		// Only albumId selects the picture.
		Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			// decodeStream gives null for data it cannot decode, which falls through to the
			// default below like a missing file does.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null) {
				return bitmap;
			}
		} catch (FileNotFoundException e) {
			// no art stored for this album
		} finally {
			// Runs on every path, including the early return, so the stream is closed even when a
			// bitmap was found; a failure while closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached when no art was stored or none could be decoded.
		if (allowDefault) {
			return BitmapFactory.decodeResource(context.getResources(),
					R.drawable.musiclog);
		}
		return null;
	}
}
