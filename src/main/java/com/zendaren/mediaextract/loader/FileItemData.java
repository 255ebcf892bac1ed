/*
 * Plain holder for one media file's name, absolute path and length.
 */
package com.zendaren.mediaextract.loader;

public class FileItemData {
	/** 媒体的长度 */
	public long length;
	/** 完整文件名 **/
	public String fileName;
	/** 完整路径 **/
	public String filePath;
	
	public long getId() {
		return filePath.hashCode();
	}
	
}
