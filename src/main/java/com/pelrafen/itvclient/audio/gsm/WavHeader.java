/*
 * Reads a RIFF/WAVE header from a stream into public fields, using the NativeUtils helpers in the
 * standard field order. extractWavHeader must run first, because getHeaderInfo and
 * getLengthInMillis only format or compute from the values it stores. Any read error is rethrown
 * as a plain Exception whose message is prefixed with "WavHeader: ".
 */
package com.pelrafen.itvclient.audio.gsm;

import com.pelrafen.itvclient.common.NativeUtils;

import java.io.InputStream;

public class WavHeader {
	public int mDataSize;
	public int mFmtChunkLen;
	public int mFormat;
	public int mChannels;
	public int mSamplesPerSec;
	public int mBytesPerSec;
	public int mBlockAlign;
	public int mBitsPerSample;
	public int mDataLen;

	public static final int WAVE_FORMAT_PCM  = 1;
	public static final int WAVE_FORMAT_JGSM = 49;
	public static final int WAVE_FORMAT_ULAW = 7;

	public WavHeader() {
	}

	public void extractWavHeader(InputStream lWav) throws Exception {
		try {
			// The 4-byte tags read here and the two below are discarded unchecked, so any input is
			// accepted up to the format fields.
			NativeUtils.readString(lWav, 4);
			mDataSize = NativeUtils.readInt(lWav);
			NativeUtils.readString(lWav, 4);
			NativeUtils.readString(lWav, 4);
			mFmtChunkLen = NativeUtils.readInt(lWav);
			// format, channels, block align and bits per sample are two bytes each
			mFormat = NativeUtils.readShort(lWav);
			mChannels = NativeUtils.readShort(lWav);
			mSamplesPerSec = NativeUtils.readInt(lWav);
			mBytesPerSec = NativeUtils.readInt(lWav);
			mBlockAlign = NativeUtils.readShort(lWav);
			mBitsPerSample = NativeUtils.readShort(lWav);
			// slide forward one byte at a time until the "data" tag is found
			String data = NativeUtils.readString(lWav, 4);
			// The sliding window skips any bytes between the format fields and the data tag,
			// whatever mFmtChunkLen says.
			while (!data.equals("data")) {
				data = data.substring(1);
				data += NativeUtils.readString(lWav, 1);
			}
			mDataLen = NativeUtils.readInt(lWav);
		} catch (Exception e) {
			throw new Exception ("WavHeader: " + e.getMessage());
		}
	}

	public  String getHeaderInfo() {
		String lInfo = new String();

		lInfo += "WAV Header Information\n";
		lInfo += "Format: ";
		// WAVE_FORMAT_ULAW has no case here, so format 7 is reported as "Unknown format: 7".
		switch (mFormat) {
			case WAVE_FORMAT_PCM:  lInfo += "PCM "+mBitsPerSample+"-bit"; break;
			case WAVE_FORMAT_JGSM: lInfo += "GSM"; break;
			default: lInfo += "Unknown format: " + mFormat;break;
		}
		lInfo += "\n";
		lInfo += "Number of Channels: " + mChannels + "\n";
		lInfo += "Samples/sec: " + mSamplesPerSec + "\n";
		lInfo += "Bytes/sec: " + mBytesPerSec + "\n";
		lInfo += "Block Align: " + mBlockAlign + "\n";
		lInfo += "Bits/sample: " + mBitsPerSample + "\n";
		lInfo += "Size of data: " + mDataLen + "\n";

		return lInfo;
	}

	public long getLengthInMillis() {
		// Float division gives the duration. For example, mDataLen 16000 and mBytesPerSec 8000
		// give 2000 ms. A zero byte rate gives Infinity, which casts to Long.MAX_VALUE, and 0/0
		// gives NaN, which casts to 0.
		return (long)(((float)mDataLen/(float)mBytesPerSec)*1000F);
	}
}
