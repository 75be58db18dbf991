/*
 * Stand-in of one screen-cast receiver on the LAN (see README: the native engine's stand-in). It
 * keeps what it is sent in <standin.receivers.dir>/<address>/: frames.txt (count, size and kind of
 * the frames), last-frame.nv21 or last-frame.h264, and preview.jpg.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class Receiver {
	public final String name;
	public final String address;
	final String password;
	final int features;
	final int attr;
	final int commWay;
	final boolean admin;
	final boolean presenter;
	private int frames;

	Receiver(Properties p, String key) {
		name = p.getProperty(key + ".name", key);
		address = p.getProperty(key + ".address");
		password = p.getProperty(key + ".password", "");
		features = Integer.parseInt(p.getProperty(key + ".features", "7"));
		attr = Integer.parseInt(p.getProperty(key + ".attr", "0"));
		commWay = Integer.parseInt(p.getProperty(key + ".commway", "1"));
		admin = Boolean.parseBoolean(p.getProperty(key + ".admin", "false"));
		presenter = Boolean.parseBoolean(p.getProperty(key + ".presenter", "false"));
		if (!address.startsWith("127.")) {
			throw new IllegalArgumentException("receiver " + key + ": loopback addresses only");
		}
	}

	/** The folder where this receiver keeps what it got. */
	public File folder() {
		return new File(System.getProperty("standin.receivers.dir", "target/receivers"), address);
	}

	synchronized void keepFrame(byte[] frame, String kind) {
		frames++;
		write("last-frame." + kind, frame);
		write("frames.txt", ("count=" + frames + "\nsize=" + frame.length + "\nkind=" + kind + "\n").getBytes(StandardCharsets.UTF_8));
	}

	void keepPreview(byte[] jpeg) {
		if (jpeg != null) {
			write("preview.jpg", jpeg);
		}
	}

	synchronized void clear() {
		frames = 0;
		File[] kept = folder().listFiles();
		for (int i = 0; kept != null && i < kept.length; i++) {
			kept[i].delete();
		}
	}

	private void write(String file, byte[] bytes) {
		try {
			folder().mkdirs();
			// Written aside and moved in, so a reader never sees a half-written file
			Path part = Files.write(new File(folder(), file + ".part").toPath(), bytes);
			Files.move(part, new File(folder(), file).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
