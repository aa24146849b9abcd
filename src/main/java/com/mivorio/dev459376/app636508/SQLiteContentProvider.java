/*
 * Abstract ContentProvider base holding a per-thread Boolean flag, unset until a thread sets it.
 */
package com.mivorio.dev459376.app636508;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
