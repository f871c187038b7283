/*
 * Tests ResourceFactory against the bundles and files in com.fenvidor.util.res. It covers
 * localized strings with fallback to the root bundle and to a parent factory, the per-package
 * registry filled by create and emptied by remove, and stream, URL and image loading. It also
 * checks that loadImageAsync returns the same image for a URL already loaded.
 */
package com.fenvidor.util;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ResourceFactoryTest {
	private static final String PACKAGE = "com.fenvidor.util.res";

	@Test
	public void stringsAndRegistry() throws Exception {
		ResourceFactory french = ResourceFactory.create(PACKAGE, Locale.FRENCH);
		assertSame(french, ResourceFactory.get(PACKAGE));
		// The French bundle overrides greeting, only.root comes from the root bundle, and a
		// missing key comes back as the key itself.
		assertEquals("bonjour", french.getString("greeting"));
		assertEquals("root", french.getString("only.root"));
		assertEquals("missing", french.getString("missing"));
		// German has no override, so the root value is returned.
		assertEquals("hello", ResourceFactory.create(PACKAGE, Locale.GERMAN).getString("greeting"));
		// The child's package has no bundle, so its strings come from the French parent.
		ResourceFactory child = ResourceFactory.create(french, "com.fenvidor.util.none");
		assertEquals("bonjour", child.getString("greeting"));
		ResourceFactory.remove(PACKAGE);
		assertNull(ResourceFactory.get(PACKAGE));
	}

	@Test
	public void resourcesAndImages() throws Exception {
		ResourceFactory factory = new ResourceFactory(PACKAGE);
		Properties properties = new Properties();
		properties.load(factory.getResourceAsStream("locale.properties"));
		assertEquals("hello", properties.getProperty("greeting"));
		URL png = factory.getResource("tiny.png");
		assertNotNull(png);
		BufferedImage image = factory.getImage("tiny.png");
		assertEquals(2, image.getWidth());
		assertEquals(3, image.getHeight());
		// getImage already loaded this URL, so loadImageAsync returns that same image object.
		assertSame(image, ResourceFactory.loadImageAsync(png));

		File file = File.createTempFile("async", ".png");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(4, 5, BufferedImage.TYPE_INT_RGB), "png", file);
		Image async = ResourceFactory.loadImageAsync(file.toURI().toURL());
		MediaTracker tracker = new MediaTracker(new Panel());
		tracker.addImage(async, 0);
		// Waits up to five seconds for the loading image, so its width is known when checked.
		tracker.waitForID(0, 5000);
		assertEquals(4, async.getWidth(null));
		assertSame(async, ResourceFactory.loadImageAsync(file.toURI().toURL()));
	}
}
