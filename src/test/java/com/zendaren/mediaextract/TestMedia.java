package com.zendaren.mediaextract;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Makes real media files with Debian's ffmpeg, so no media is shipped with the tests.
 */
public class TestMedia {

	/**
	 * The storage card of every test. Config and the loaders read it once for the whole sandbox,
	 * so all test classes share this one folder.
	 */
	public static final File CARD = new File("target/card").getAbsoluteFile();

	/** Points the storage card at CARD; call it before anything reads the card. */
	public static File useCard() {
		CARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
		return CARD;
	}

	/** A clip with a test picture and a sine tone, of the given length in seconds. */
	public static File clip(File dir, String name, int seconds) throws Exception {
		return make(new File(dir, name), "-f", "lavfi", "-i", "testsrc=size=176x144:rate=10:duration=" + seconds,
				"-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-g", "10", "-pix_fmt", "yuv420p");
	}

	/** A single picture. */
	public static File picture(File dir, String name) throws Exception {
		return make(new File(dir, name), "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1");
	}

	private static File make(File out, String... args) throws Exception {
		out.getParentFile().mkdirs();
		String[] cmd = new String[args.length + 5];
		cmd[0] = "ffmpeg";
		cmd[1] = "-v";
		cmd[2] = "error";
		System.arraycopy(args, 0, cmd, 3, args.length);
		cmd[cmd.length - 2] = "-y";
		cmd[cmd.length - 1] = out.getAbsolutePath();
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0 || !out.isFile()) {
			throw new IllegalStateException("ffmpeg could not make " + out);
		}
		return out;
	}
}
