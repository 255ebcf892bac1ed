/*
 * Builds, once in the constructor, an ffmpeg command line that re-encodes one input file into the
 * given container format, optionally clipped and scaled, and keeps it in taskJob for
 * getTaskJobCommand to return.
 */
package com.zendaren.mediaextract.worker.task;

import com.zendaren.media.Config;
import com.zendaren.media.VideoSize;
import com.zendaren.mediaextract.ui.FileUtil;

import java.io.File;

public class ConvertTask extends Task {

	/**
	 *  ffmpeg -ss 30 -i test.avi -t 8 -s 352x240 -f mp4 test.mp4
	 *  
	 *  -ss 30 开始时间     -s 352x240 分辨率   
	 *  -i 输入文件路径     -f mp4 输出格式
	 *  -t 8  时长
	 * */
	public ConvertTask(String inputFilePath, String outFolder, int startTimeInSeconds, int durationInSeconds, VideoSize videoSize, String format) {
		srcFilePath = inputFilePath;
		String fileName = FileUtil.getFileName(inputFilePath, false);

		StringBuffer outputFolder = new StringBuffer(Config.OUTPUT_FOLDER_PREFIX);
		// An empty outFolder writes straight into Config.OUTPUT_FOLDER_PREFIX; otherwise one
		// subfolder is added beneath it.
		if(!"".equals(outFolder)){
			outputFolder.append("/");
			outputFolder.append(outFolder);
		}
		
		File f = new File(outputFolder.toString());
		if (!f.exists()) {
			f.mkdir();
		}

		StringBuffer sb = new StringBuffer("ffmpeg");
		// With start 30 and duration 8 this yields "ffmpeg -ss 30 -i <input> -t 8"; a negative
		// start or a non-positive duration converts the whole file.
		if(isRightTimeRange(startTimeInSeconds, durationInSeconds)){
			sb.append(" -ss ");
			sb.append(startTimeInSeconds);	
			sb.append(" -i ");
			sb.append(asArgument(srcFilePath));
			sb.append(" -t ");
			sb.append(durationInSeconds);
		}else{
			sb.append(" -i ");
			sb.append(asArgument(srcFilePath));
		}
		
		sb.append(" -f ");
		sb.append(format);

		if(videoSize != null){
			sb.append(" -s ");	
			sb.append(videoSize.width);
			sb.append("x");
			sb.append(videoSize.height);
		}
		// -strict -2 lets ffmpeg use its experimental encoders, and -y overwrites an existing
		// output file without asking.
		sb.append(" -strict -2");
		sb.append(" -y ");
		sb.append(asArgument(outputFolder));
		sb.append("/");
		sb.append(asArgument(fileName));
		sb.append(".");
		sb.append(format);

		taskJob = sb.toString();
	}

	@Override
	public String getTaskJobCommand() {
		return taskJob;
	}
}
