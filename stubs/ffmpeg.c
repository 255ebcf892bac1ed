/*
 * libffmpeg: a stand-in for the app's bundled ffmpeg library. It hands the work on to
 * Debian's ffmpeg and ffprobe tools (package ffmpeg), started with posix_spawn, stdin
 * from /dev/null, and reads what they print.
 *
 * The app's commands were written for its old bundled ffmpeg; Debian's ffmpeg 5.1
 * differs, so ff_run translates them as the old library took them:
 *  - "-sameq" is dropped (5.1 no longer knows it);
 *  - after "-f 3gp", "-acodec aac" is added (3gp's default audio codec amr_nb has
 *    no encoder in Debian).
 * h263 (3gp video) takes only 128x96, 176x144, 352x288, 704x576 and 1408x1152;
 * other sizes fail in ffmpeg itself.
 */
#define _GNU_SOURCE		/* pipe2 */
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#include "ffmpeg.h"

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t running;		/* the ffmpeg being run, 0 if none */
static int cancelled;

/* Starts tool with argv; its stdout (out=1) or stderr (out=2) goes to the returned fd. */
static pid_t spawn(char **argv, int out, int *fd)
{
	posix_spawn_file_actions_t fa;
	posix_spawnattr_t at;
	sigset_t none;
	int p[2];
	pid_t pid;

	if (pipe2(p, O_CLOEXEC) < 0)
		return -1;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	posix_spawn_file_actions_addopen(&fa, 3 - out, "/dev/null", O_WRONLY, 0);
	posix_spawn_file_actions_adddup2(&fa, p[1], out);
	posix_spawnattr_init(&at);
	sigemptyset(&none);
	posix_spawnattr_setsigmask(&at, &none);
	posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK);
	if (posix_spawnp(&pid, argv[0], &fa, &at, argv, environ) != 0)
		pid = -1;
	posix_spawn_file_actions_destroy(&fa);
	posix_spawnattr_destroy(&at);
	close(p[1]);
	if (pid < 0)
		close(p[0]);
	else
		*fd = p[0];
	return pid;
}

static int reap(pid_t pid)
{
	int st;

	while (waitpid(pid, &st, 0) < 0)
		if (errno != EINTR)
			return -1;
	return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
}

/* "hh:mm:ss.xx" to ms, -1 if it isn't one */
static long hms(const char *s)
{
	int h, m;
	double sec;

	if (sscanf(s, "%d:%d:%lf", &h, &m, &sec) != 3 || h < 0)
		return -1;
	return (h * 3600L + m * 60L) * 1000 + (long)(sec * 1000 + 0.5);
}

static void line(char *s, ff_cb cb, void *ctx, int *dur_sent)
{
	char *p;
	long ms;

	if (!*dur_sent && (p = strstr(s, "Duration: ")) && (ms = hms(p + 10)) >= 0) {
		*dur_sent = 1;
		cb(ctx, 0, ms);
	}
	if ((p = strstr(s, "time=")) && (ms = hms(p + 5)) >= 0)
		cb(ctx, 1, ms);
}

/* Runs ffmpeg with argv (argv[0] is "ffmpeg"), reporting through cb. */
int ff_run(int argc, char **argv, ff_cb cb, void *ctx)
{
	char **av, buf[4096], ln[1024];
	int i, n, fd, len = 0, dur_sent = 0, rc;
	pid_t pid;

	av = calloc(argc + 3, sizeof(char *));
	if (!av)
		return FF_FAILED;
	av[0] = "ffmpeg";
	for (i = 1, n = 1; i < argc; i++) {
		if (strcmp(argv[i], "-sameq") == 0)
			continue;
		av[n++] = argv[i];
		if (strcmp(argv[i], "3gp") == 0 && strcmp(argv[i - 1], "-f") == 0) {
			av[n++] = "-acodec";
			av[n++] = "aac";
		}
	}

	pthread_mutex_lock(&lock);
	cancelled = 0;
	pid = spawn(av, 2, &fd);
	running = pid > 0 ? pid : 0;
	pthread_mutex_unlock(&lock);
	free(av);
	if (pid < 0)
		return FF_FAILED;

	/* progress lines end in \r, others in \n */
	while ((n = read(fd, buf, sizeof(buf))) != 0) {
		if (n < 0) {
			if (errno == EINTR)
				continue;
			break;
		}
		for (i = 0; i < n; i++) {
			if (buf[i] == '\r' || buf[i] == '\n') {
				ln[len] = 0;
				line(ln, cb, ctx, &dur_sent);
				len = 0;
			} else if (len < (int)sizeof(ln) - 1) {
				ln[len++] = buf[i];
			}
		}
	}
	close(fd);

	pthread_mutex_lock(&lock);
	running = 0;		/* before reaping, so cancel never signals a reused pid */
	pthread_mutex_unlock(&lock);
	rc = reap(pid);
	if (cancelled)
		return FF_CANCELLED;
	return rc == 0 ? FF_OK : FF_FAILED;
}

/* Stops the running ffmpeg, if any. */
void ff_cancel(void)
{
	pthread_mutex_lock(&lock);
	if (running) {
		cancelled = 1;
		kill(running, SIGTERM);
	}
	pthread_mutex_unlock(&lock);
}

/* Reads path's streams with ffprobe. Returns 0, or -1 if it isn't readable media. */
int ff_probe(const char *path, struct ff_info *info)
{
	char *av[] = { "ffprobe", "-v", "error", "-show_entries",
		"format=duration:stream=codec_type,codec_name,width,height,avg_frame_rate,sample_rate",
		(char *)path, NULL };
	char ln[512], name[64] = "", type[16] = "", *v;
	int w = 0, h = 0, rate = 0, sr = 0, streams = 0, num, den, fd;
	double d;
	pid_t pid;
	FILE *f;

	memset(info, 0, sizeof(*info));
	info->duration_ms = -1;
	if ((pid = spawn(av, 1, &fd)) < 0)
		return -1;
	f = fdopen(fd, "r");
	while (f && fgets(ln, sizeof(ln), f)) {
		ln[strcspn(ln, "\r\n")] = 0;
		if (strcmp(ln, "[/STREAM]") == 0) {	/* keep the first of each kind */
			streams++;
			if (strcmp(type, "video") == 0 && !info->vcodec[0]) {
				snprintf(info->vcodec, sizeof(info->vcodec), "%s", name);
				info->width = w;
				info->height = h;
				info->frame_rate = rate;
			} else if (strcmp(type, "audio") == 0 && !info->acodec[0]) {
				snprintf(info->acodec, sizeof(info->acodec), "%s", name);
				info->sample_rate = sr;
			}
			name[0] = type[0] = 0;
			w = h = rate = sr = 0;
		}
		if (!(v = strchr(ln, '=')))
			continue;
		*v++ = 0;
		if (strcmp(ln, "codec_name") == 0)
			snprintf(name, sizeof(name), "%s", v);
		else if (strcmp(ln, "codec_type") == 0)
			snprintf(type, sizeof(type), "%s", v);
		else if (strcmp(ln, "width") == 0)
			w = atoi(v);
		else if (strcmp(ln, "height") == 0)
			h = atoi(v);
		else if (strcmp(ln, "sample_rate") == 0)
			sr = atoi(v);
		else if (strcmp(ln, "avg_frame_rate") == 0 &&
		    sscanf(v, "%d/%d", &num, &den) == 2 && den > 0)
			rate = (num + den / 2) / den;
		else if (strcmp(ln, "duration") == 0 && sscanf(v, "%lf", &d) == 1)
			info->duration_ms = (long)(d * 1000 + 0.5);
	}
	if (f)
		fclose(f);
	else
		close(fd);
	if (reap(pid) != 0 || (streams == 0 && info->duration_ms < 0))
		return -1;
	return 0;
}
