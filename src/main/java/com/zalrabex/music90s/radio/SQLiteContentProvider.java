/*
 * Abstract ContentProvider base that holds a separate Boolean value for each calling thread.
 */
package com.zalrabex.music90s.radio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
}
