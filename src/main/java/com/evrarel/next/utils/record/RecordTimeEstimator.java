/*
 * Estimates how many seconds of recording remain. It takes the smaller of two bounds at the set
 * bitrate: what free external storage allows, and what the target file's byte limit allows.
 * Callers set the bitrate and target, call reset to mark both samples as unset, then poll
 * getRemainingTime. After a call, getState reports which bound won: 2 for free space, 1 for the
 * file limit.
 */
package com.evrarel.next.utils.record;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class RecordTimeEstimator {

	private int state = 0;
	private File file = null;
	private int bytesPerSecond = 0;
	private long limitBytes = 0;
	private long freeSampleTime = 0;
	private long freeSpace = 0;
	private long fileSampleTime = 0;
	private long fileSize = 0;

	public RecordTimeEstimator() {
		// Do nothing
	}

	public void reset() {
		state = 0;
		freeSampleTime = -1;
		fileSampleTime = -1;
	}

	public void setBitrate(int bitRate) {
		// A bitrate below 8 leaves bytesPerSecond at 0, and the long divisions in getRemainingTime
		// then throw ArithmeticException.
		bytesPerSecond = bitRate / 8;
	}

	public void setTarget(File file, long limitBytes) {
		this.file = file;
		this.limitBytes = limitBytes;
	}

	public long getRemainingTime() {
		long remainingTime;
		long timeNow;
		long remainingLimit;
		timeNow = System.currentTimeMillis();
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long freeBlocks = stat.getAvailableBlocks() - 32; // keep 32 blocks in reserve
		long blockSize = stat.getBlockSize();
		if (freeBlocks < 0)
			freeBlocks = 0;
		// The sample time only moves when the block count changes, so seconds elapsed since then
		// are subtracted. For example, 1000 blocks of 4096 bytes at 16000 bytes/s give 256 s, and
		// 10 s later with no change they give 246 s.
		if (freeSampleTime == -1 || freeBlocks != freeSpace) {
			freeSampleTime = timeNow;
			freeSpace = freeBlocks;
		}
		remainingTime = freeBlocks * blockSize / bytesPerSecond
				- (timeNow - freeSampleTime) / 1000;
		if (file == null) {
			state = 2;
		} else {
			file = new File(file.getAbsolutePath());
			long bytesUsed = file.length();
			if (fileSampleTime == -1 || bytesUsed != fileSize) {
				fileSampleTime = timeNow;
				fileSize = bytesUsed;
			}
			// Keeps one extra second of margin. For example, a limit of 1,600,000 bytes with
			// 800,000 written at 16000 bytes/s, sampled just now, gives 50 - 0 - 1 = 49.
			remainingLimit = (limitBytes - bytesUsed) / bytesPerSecond
					- (timeNow - fileSampleTime) / 1000 - 1;
			if (remainingTime < remainingLimit) {
				state = 2;
			} else {
				state = 1;
				remainingTime = remainingLimit;
			}
		}
		return remainingTime;
	}

	public int getState() {
		return state;
	}
}
