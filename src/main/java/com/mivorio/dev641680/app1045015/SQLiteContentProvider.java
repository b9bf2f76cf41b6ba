/*
 * Abstract base for content providers that hold a per-thread transaction flag.
 */
package com.mivorio.dev641680.app1045015;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean>	transactionFlag	= new ThreadLocal<Boolean>();

}
