/*
 * Each method builds a fresh StatFs for either the data directory or the external storage
 * directory. "Available" counts only the blocks usable by apps; "total" counts all blocks.
 */
package com.solvonex.pbn.system;

import android.os.Environment;
import android.os.StatFs;

/**
 * Disk sizes in bytes, from the block counts of the data and external storage directories.
 */
public class PBN_Util {

	public static long GetAvailableInternalMemorySize()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The multiplication is done on longs. Registered with 100 total, 60 free and 50 available
		// blocks, this gives 50 × 4096 = 204800; the free count is not used.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long GetTotalInternalMemorySize()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long GetAvailableExternalMemorySize()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long GetTotalExternalMemorySize()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}
}
