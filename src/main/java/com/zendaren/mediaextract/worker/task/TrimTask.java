/*
 * Builds an ffmpeg command that cuts a time range from the input and copies its audio and video
 * streams as they are, so nothing is re-encoded.
 */
package com.zendaren.mediaextract.worker.task;

import com.zendaren.media.Config;
import com.zendaren.mediaextract.ui.FileUtil;

import java.io.File;

public class TrimTask extends Task {			
	public TrimTask(String inputFilePath, String outFolder, int startTimeInSeconds, int durationInSeconds) {
		srcFilePath = inputFilePath;
		// getFileName is called with true here, unlike the other tasks, and no extension is
		// appended below, so this name is used as the whole output file name.
		String fileName = FileUtil.getFileName(inputFilePath, true);

		StringBuffer outputFolder = new StringBuffer(Config.OUTPUT_FOLDER_PREFIX);		
		if(!"".equals(outFolder)){
			outputFolder.append("/");
			outputFolder.append(outFolder);
		}
				
		File f = new File(outputFolder.toString());
		if (!f.exists()) {
			f.mkdir();
		}
		
		StringBuffer sb = new StringBuffer("ffmpeg");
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
		
		sb.append(" -vcodec copy -acodec copy");								
		sb.append(" -y ");
		sb.append(asArgument(outputFolder));
		sb.append("/");
		sb.append(asArgument(fileName));

		taskJob = sb.toString();
	}
							
	@Override
	public String getTaskJobCommand() {
		return taskJob;
	}
}
