/*
 * Exposes instances of the generated R inner classes as static fields, so resource ids can be
 * reached as Res.string, Res.id and so on from outside the R class.
 */
package com.zendaren.mediaextract.app;

import com.zendaren.mediaextract.R;

public class Res {

	public static final R.attr attr = new R.attr();
	public static final R.drawable drawable = new R.drawable();
	public static final R.id id = new R.id();
	public static final R.menu menu = new R.menu();
	public static final R.layout layout = new R.layout();
	public static final R.string string = new R.string();
	public static final R.style style = new R.style();
	public static final R.styleable styleable = new R.styleable();
	public static final R.xml xml = new R.xml();
	
}
