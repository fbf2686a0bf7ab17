/*
 * Stands in for the Android host around Robolectric. install resets the static maps, creates one
 * AudioService and one AudioCacheService, and registers their binders for the intents the tests
 * bind with. runStartedServices then drains Robolectric's queue of started intents: it skips
 * intents already run or meant only for binding, and dispatches the rest by kind of service. The
 * state is static, so it outlives a test until the next install, and install must come before any
 * bind or start.
 */
package com.galrimex.via.vallen.kalhonahoo;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Robolectric leaves out, and only that. Robolectric does not create
 * a service on bindService, runs no started service, and its MediaPlayer knows no media until told.
 * So install() creates AudioService and AudioCacheService and hands their binders to the intents
 * the screens bind with, grants the manifest's permissions as a user would, and tells the
 * MediaPlayer the audio files the app can reach (its assets and the stub media server's files)
 * with the duration and tags a decoder reads from them; runStartedServices() runs the started services.
 */
public final class HostHelper {

	/**
	 * The instances whose binders install registered; the accessors return them, and run reuses
	 * them through running.
	 */
	private static AudioService audioService;
	private static AudioCacheService cacheService;
	/** The plain (not Intent-) services that are running, one instance each, as on a device. */
	private static final Map<Class<?>, Service> running = new HashMap<>();
	/** Intents already run: bindService records its intent too, and a screen binds with the intent it just started. */
	private static final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	/** The intents the screens only bind with; they are never commands. */
	private static final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
	/**
	 * Pre-incremented before each onStartCommand, so the ids go 1, 2, 3 across the whole run;
	 * install never resets them.
	 */
	private static int startId;

	private HostHelper() {
	}

	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		// Clearing first means a previous test's instances, bindings and run intents are not
		// reused.
		running.clear();
		handled.clear();
		bindOnly.clear();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		running.put(AudioService.class, audioService);
		running.put(AudioCacheService.class, cacheService);
		// START and the cache intent only bind; the play intent also gets a binder but remains a
		// command, since play actions are both started and bound.
		bind(host, audioService, new Intent("com.galrimex.via.vallen.kalhonahoo.audio.action.START", null, app,
				AudioService.class), true);
		bind(host, audioService, new Intent(audioService.getPlayAction(), null, app, AudioService.class), false);
		bind(host, cacheService, new Intent(app, AudioCacheService.class), true);
		try {
			// Grants every permission the manifest requests, so code behind permission checks
			// runs; a manifest that requests none gives null, which is skipped.
			String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (permissions != null) {
				host.grantPermissions(permissions);
			}
			registerMedia(app);
		} catch (PackageManager.NameNotFoundException | IOException e) {
			// Either failure is rethrown unchecked, so the test fails at install.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the started services as the host would: an IntentService by onHandleIntent on a new
	 * instance, any other service by onStartCommand on its running instance; then idles the main
	 * looper, and again until no service is left to start.
	 */
	public static void runStartedServices() {
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		do {
			for (Intent intent = host.getNextStartedService(); intent != null; intent = host.getNextStartedService()) {
				// handled.add returns false for an instance seen before, so that instance is
				// neither rerun nor checked against bindOnly.
				if (handled.add(intent) && !bindOnly.contains(new Intent.FilterComparison(intent))) {
					run(intent);
				}
			}
			// Idling may start further services, so the loop repeats until the queue is still
			// empty after an idle.
			shadowOf(Looper.getMainLooper()).idle();
		} while (host.peekNextStartedService() != null);
	}

	public static AudioService audioService() {
		return audioService;
	}

	public static AudioCacheService cacheService() {
		return cacheService;
	}

	private static void bind(ShadowApplication host, Service service, Intent intent, boolean onlyBinds) {
		// Calls onBind once and hands Robolectric the resulting binder, so every later bindService
		// with an equal intent connects to this same instance.
		host.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		if (onlyBinds) {
			bindOnly.add(new Intent.FilterComparison(intent));
		}
	}

	private static void run(Intent intent) {
		Class<?> type;
		try {
			// The intent must name its component explicitly; the service class is loaded from it.
			type = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (IntentService.class.isAssignableFrom(type)) {
			// An IntentService gets a fresh instance per intent, which handles it on the calling
			// thread and is then destroyed.
			Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent()
					.destroy();
		} else {
			// Other services keep one instance per class; one that install did not create is built
			// on its first start and kept for later intents.
			Service service = running.get(type);
			if (service == null) {
				service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
				running.put(type, service);
			}
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Every audio file under src/main/assets, as opened with openFd, and every one the stub media
	 * server serves, by its URL (its "live" is live.wav), gets its real duration and no preparation
	 * delay. Other sources stay unknown, so the player refuses them as a device refuses what it
	 * cannot decode. An asset descriptor is told apart by its offset in the app's package.
	 */
	private static void registerMedia(Application app) throws IOException {
		// Keys an asset descriptor by its offset in the package, so a later openFd of the same
		// asset maps to the DataSource registered here when the service opens it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Path assets = Paths.get("src/main/assets");
		for (Path file : list(assets)) {
			// The relative path with forward slashes is the name AssetManager opens, e.g.
			// src/main/assets/a/b.wav gives "a/b.wav".
			String name = assets.relativize(file).toString().replace(File.separatorChar, '/');
			int duration = duration(app.getAssets().open(name));
			// Files that are not audio give -1 and stay unregistered.
			if (duration >= 0) {
				AssetFileDescriptor fd = app.getAssets().openFd(name);
				DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
				addTags(source, Files.readAllBytes(file));
				fd.close();
			}
		}
		String base = "http://localhost:" + System.getProperty("media.port", "8089") + "/";
		Path media = Paths.get(System.getProperty("media.dir", "stubs/media"));
		for (Path file : list(media)) {
			int duration = duration(Files.newInputStream(file));
			if (duration >= 0) {
				String name = file.getFileName().toString();
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + name), info);
				addTags(DataSource.toDataSource(base + name), Files.readAllBytes(file));
				// The extensionless live URL gets live.wav's media info, so it plays with that
				// duration; tags are registered only under the .wav URL.
				if (name.equals("live.wav")) {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "live"), info);
				}
			}
		}
	}

	/** The title, artist, album and year of a WAV file's LIST/INFO chunk, as a decoder reads them. */
	private static void addTags(DataSource source, byte[] wav) {
		ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Walks the RIFF chunks from offset 12, past the RIFF header and the WAVE form type. Each
		// chunk is an id, a little-endian size and data padded to even length, so a 5-byte chunk
		// advances 8 + 6 = 14 bytes.
		for (int at = 12; at + 8 <= wav.length; at += 8 + ((in.getInt(at + 4) + 1) & ~1)) {
			if (new String(wav, at, 4, StandardCharsets.US_ASCII).equals("LIST")) {
				// end stops the subchunk walk at the end of the LIST chunk's own data; subchunks
				// start at at + 12, after the LIST id, its size and the four-byte list type.
				int end = at + 8 + in.getInt(at + 4);
				for (int tag = at + 12; tag + 8 <= end; tag += 8 + ((in.getInt(tag + 4) + 1) & ~1)) {
					// The tag's index selects the metadata key in the same order, INAM title, IART
					// artist, IPRD album, ICRD year; any other tag gives -1 and is skipped.
					int key = Arrays.asList("INAM", "IART", "IPRD", "ICRD")
							.indexOf(new String(wav, tag, 4, StandardCharsets.US_ASCII));
					if (key >= 0) {
						ShadowMediaMetadataRetriever.addMetadata(source, new int[] { METADATA_KEY_TITLE,
								METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR }[key],
								new String(wav, tag + 8, in.getInt(tag + 4), StandardCharsets.UTF_8).replace("\0", ""));
					}
				}
			}
		}
	}

	private static List<Path> list(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			// Files.walk recurses into subdirectories; the list is collected before the stream
			// closes.
			return files.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}

	/** The duration in ms that the file's audio header gives, or -1 when it is no audio file. */
	private static int duration(InputStream stream) throws IOException {
		try (InputStream in = new BufferedInputStream(stream)) {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
			// Frames divided by frames per second, in ms: 44100 frames at 44100 Hz give 1000. The
			// multiplication is done in long so that large frame counts do not overflow before the
			// division.
			return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
		} catch (UnsupportedAudioFileException e) {
			return -1;
		}
	}
}
