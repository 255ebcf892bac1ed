/*
 * Builds ffmpeg command lines for two extraction jobs: one constructor writes video frames as
 * numbered images, the other writes the audio track. Both put their output in a folder named after
 * the input file beneath the output prefix. The command is fixed at construction and returned
 * unchanged by getTaskJobCommand.
 */
package com.zendaren.mediaextract.worker.task;

import com.zendaren.media.Config;
import com.zendaren.media.VideoSize;
import com.zendaren.mediaextract.ui.FileUtil;

import java.io.File;

public class ExtractTask extends Task {			
	// pic fmt jpg/png etc.
	public ExtractTask(String inputFilePath, String picOutputFolder, int startTimeInSeconds, int durationInSeconds, VideoSize size, String picFmt, boolean onlyKeyFrames) {
		srcFilePath = inputFilePath;
		String fileName = FileUtil.getFileName(inputFilePath, false);	

		// The folder path is the prefix, then the optional picOutputFolder, then the input's file
		// name, and mkdirs creates any missing parents.
		StringBuffer outputFolder = new StringBuffer(Config.OUTPUT_FOLDER_PREFIX);
		if(!"".equals(picOutputFolder)){
			outputFolder.append("/");
			outputFolder.append(picOutputFolder);
		}
		
		outputFolder.append("/");
		outputFolder.append(fileName);

		File f = new File(outputFolder.toString());
		if (!f.exists()) {
			f.mkdirs();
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
		if(size != null){
			sb.append(" -s ");	
			sb.append(size.width);
			sb.append("x");
			sb.append(size.height);
		}
		// The select filter keeps only I-frames, and -vsync 2 stops ffmpeg from duplicating frames
		// to fill the gaps left between them.
		if(onlyKeyFrames){
			sb.append(" -vf select='eq(pict_type,I)' -vsync 2");
		}
		sb.append(" -an");// disable audio
		sb.append(" -sameq");									
		sb.append(" -y ");
		sb.append(asArgument(outputFolder));
		sb.append("/");
		sb.append(asArgument(fileName));
		// ffmpeg replaces %d with a running frame number, so an input named clip gives clip_1.jpg,
		// clip_2.jpg and so on.
		sb.append("_%d.");
		sb.append(picFmt);
		
		taskJob = sb.toString();
	}
							
	/**
	 * Audio extraction; audioFmt comes before the time arguments here, unlike in the image
	 * constructor.
	 */
	public ExtractTask(String inputFilePath, String outFolder, String audioFmt, int startTimeInSeconds, int durationInSeconds) {				
		srcFilePath = inputFilePath;
		String fileName = FileUtil.getFileName(inputFilePath, false);	
	 	
		StringBuffer outputFolder = new StringBuffer(Config.OUTPUT_FOLDER_PREFIX);
		if(!"".equals(outFolder)){
			outputFolder.append("/");
			outputFolder.append(outFolder);
		}
		
		outputFolder.append("/");
		outputFolder.append(fileName);
		
		File f = new File(outputFolder.toString());
		if (!f.exists()) {
			f.mkdirs();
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
		
		sb.append(" -vn");
		sb.append(" -sameq");
		
		// The encoder is libmp3lame whatever audioFmt is, so audioFmt only chooses the output
		// extension and, through it, the container ffmpeg writes.
		sb.append(" -acodec libmp3lame"); // encode audio as mp3
		
		sb.append(" -y "); 
		sb.append(asArgument(outputFolder));
		sb.append("/");
		sb.append(asArgument(fileName));
		sb.append(".");
		sb.append(audioFmt);
		
		taskJob = sb.toString();
	}
	
	@Override
	public String getTaskJobCommand() {
		return taskJob;
	}
}
