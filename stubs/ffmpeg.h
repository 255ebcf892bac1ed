/*
 * What libffmpeg (ffmpeg.c), the stand-in for the app's bundled ffmpeg library, gives
 * its JNI glue (ffmpeg-jni.c).
 */
#ifndef FFMPEG_H
#define FFMPEG_H

/* ff_run results */
#define FF_OK		0
#define FF_CANCELLED	1
#define FF_FAILED	-1

struct ff_info {
	long duration_ms;		/* -1 when unknown */
	int width, height, frame_rate;	/* 0 when unknown */
	int sample_rate;
	char vcodec[64], acodec[64];	/* "" when no such stream */
};

typedef void (*ff_cb)(void *ctx, int what, long ms);	/* what: 0 duration, 1 position */

int ff_run(int argc, char **argv, ff_cb cb, void *ctx);
void ff_cancel(void);
int ff_probe(const char *path, struct ff_info *info);

#endif
