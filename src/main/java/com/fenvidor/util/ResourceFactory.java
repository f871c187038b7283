package com.fenvidor.util;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The ResourceFactory allows for loading resources packaged
 * within jar files and for transparently handling translations.
 */
public class ResourceFactory
{	
	/**
	 * A media tracker, created on the first asynchronous image load.
	 */
	private static MediaTracker tracker;
	
	/**
	 * A memory cache of loaded images.
	 */
	private static MemoryCache<URL, Image> imageCache = new MemoryCache<URL, Image>();
	
	/**
	 * A map of all available resource factories.
	 */
	private static Map<String, ResourceFactory> factories = new HashMap<String, ResourceFactory>();
	
	/**
	 * The static initializer runs once per class load, before any image is read through ImageIO.
	 */
	static
	{
		// Disable the ImageIO disk cache.
		ImageIO.setUseCache(false);
	}
	
	/**
	 * Creates a new default ResourceFactory in the specified package.
	 */
	public static ResourceFactory create(String rootPackage)
	{
		// Registering replaces any earlier factory for the same package name.
		ResourceFactory f = new ResourceFactory(rootPackage);
		factories.put(rootPackage, f);
		// Strings are loaded under the default locale here, since the locale is not set until
		// after construction in other paths.
		f.loadStrings("locale");
		return f;
	}
	
    public static ResourceFactory create(ResourceFactory parent, String rootPackage)
    {
    	// The parent is set after the strings are loaded; loading does not consult the parent.
    	ResourceFactory f = ResourceFactory.create(rootPackage);
    	f.setParent(parent);
    	return f;
    }
    
    public static ResourceFactory create(ResourceFactory parent, String rootPackage, Locale locale)
    {
    	ResourceFactory f = ResourceFactory.create(rootPackage, locale);
    	f.setParent(parent);
    	return f;
    }
	
    public static ResourceFactory create(String rootPackage, Locale locale)
    {
    	// The locale is set before loadStrings, so the bundle is resolved for the given locale.
    	ResourceFactory f = new ResourceFactory(rootPackage, locale);
    	factories.put(rootPackage, f);
    	f.loadStrings("locale");
    	return f;
    }
    
    /**
     * Gets a resource factory by its package name.
     * 
     * @param rootPackage The resource factory's package name.
     * @return The resource factory or null if not found.
     */
	public static ResourceFactory get(String rootPackage)
	{
		return factories.get(rootPackage);
	}
	
	/**
	 * Removes an existing resource factory with a given package name.
	 * 
	 * @param rootPackage The resource factory's package name.
	 */
	public static void remove(String rootPackage)
	{
		factories.remove(rootPackage);
	}
	
	/**
	 * Package name where the resources are located.
	 */
	protected String _package = "";
	
	/**
	 * Resource path derived from the package name.
	 */
	protected String path;
	
	/**
	 * Classloader for loading resources.
	 */
	protected ClassLoader cl;

	/**
	 * Maps which cache string keys.
	 */
	protected Properties strings;
	
	/**
	 * The locale of the resource factory.
	 */
	protected Locale locale;
	
	/**
	 * Dictionaries already loaded
	 */
	protected Set<String> bundles;
	
	/**
	 * A parent from which to delegate resource loading
	 * requests should this resource factory fail to do so first.
	 */
	protected ResourceFactory parent;
	
	/**
	 * Creates a new ResourceFactory from the specified package.
	 * @param rootPackage
	 */
	public ResourceFactory(String rootPackage, Locale locale)
	{
		this(rootPackage);
		this.locale = locale;
	}
	
	/**
	 * Creates a new ResourceFactory from the specified package.
	 * @param rootPackage
	 */
	public ResourceFactory(String rootPackage)
	{
		// A non-empty package gets a trailing dot, so "a.b" becomes the prefix "a.b." and the path
		// "a/b/"; null or empty yields no prefix.
		_package = rootPackage == null || rootPackage.equals("") ? "" : rootPackage + ".";
		path = _package.replace('.', '/');
		cl = getClass().getClassLoader();
		strings = new Properties();
		bundles = new HashSet<>();
		locale = Locale.getDefault();
	}
	
	/**
	 * Sets the parent of this resource factory.
	 * @param parent
	 */
	public void setParent(ResourceFactory parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Gets the parent for this resource factory.
	 * @return The parent resource factory.
	 */
	public ResourceFactory getParent()
	{
		return parent;
	}
	
	/**
	 * Gets the root of this resource factory's parent tree.
	 * @return The root resource factory in the parent tree.
	 */
	public ResourceFactory getRootParent()
	{
		ResourceFactory p = this;
		
		while (p.parent != null)
		{
			p = p.parent;
		}
		
		return p;
	}
	
	/**
	 * Loads the strings file.
	 */
	public void loadStrings(String bundleName)
	{
		try
		{
			// Each bundle name is merged at most once; a failed load is not recorded and will be
			// retried.
			if (bundles.contains(bundleName))
			{
				// Already loaded.
				return;
			}
			
			// Later bundles overwrite keys already present from earlier ones.
			ResourceBundle dictionary = ResourceLoader.getInstance().getBundle(_package + bundleName, locale);

			Enumeration<String> e = dictionary.getKeys();
			
			while (e.hasMoreElements())
			{
				String key = e.nextElement();
				
				String value = dictionary.getString(key);

				strings.put(key, value);
			}
			
			// Any failure, such as a missing bundle, leaves the strings unchanged and is ignored.
			bundles.add(bundleName);
		}
		catch (Exception ex)
		{
		}
	}
	
    /**
     * Gets an image with a given name from the package this class is located in.
     * The image is cached on the first retrieval from inside this running Java Virtual 
     * Machine instance.
     * 
     * @param name The image name.
     * @return The BufferedImage with the given name or null if not found.
     */
    public final BufferedImage getImage(String name)
    {
        try
        {
            // Names are resolved relative to the package path, e.g. "icon.png" becomes
            // "a/b/icon.png".
            URL url = cl.getResource(path + name);
            
            if (url != null)
            {
            	return loadImage(url);
            }
        }
        catch (Exception ex)
        {
            return null;
        }
        
        return null;
    }
    
	/**
	 * Gets a string with a given key.
	 * 
	 * @param key A case-sensitive key to look for in the locales file.
	 * @return The value of the key if found or the key itself if not found.
	 */
	public final String getString(String key)
	{
		ResourceFactory p = this;
		
		String value;
		
		// Walks up the parent chain until some factory defines the key; if none does, the key
		// itself is returned.
		while ((value = p.strings.getProperty(key)) == null)
		{
			if ((p = p.parent) == null)
			{
				return key;
			}
		}
		
		return value;
	}
	
	/**
	 * Opens a new readonly InputStream to a file in the same path. 
	 * 
	 * @param name The name of the file within the directory in the jar file.
	 * @return The InputStream or null if not found.
	 */
	public final InputStream getResourceAsStream(String name)
	{
	    try
	    {
	        return cl.getResourceAsStream(path + name);
	    }
	    catch (Exception ex)
	    {
	        return null;
	    }
	}
	
	/**
	 * Gets a resource from the resource factory.
	 * 
	 * @param name The name of the resource.
	 * @return The URL of the resource or null if cannot be found.
	 */
	public final URL getResource(String name)
	{
	    try
	    {
	        return cl.getResource(path + name);
	    }
	    catch (Exception ex)
	    {
	        return null;
	    }
	}
    
    /**
     * Loads an immediately available image from a given URL. This method will not use 
     * the MediaTracker and other Toolkit methods to load an image. The image is converted
     * to the default screen's color model if needed and cached.
     * 
     * @param url The URL location of the image to load.
     * @return A Java Image object.
     */
    public static final synchronized BufferedImage loadImage(URL url)
    {
        try
        {
        	BufferedImage image = null;
        	Image cached;
        	
        	// Cached entries are shared with loadImageAsync; an entry stored by that method that
        	// is not a BufferedImage is read again and replaced.
        	if ((cached = imageCache.get(url)) instanceof BufferedImage)
        	{
        		return (BufferedImage) cached;
        	}
        	
            try
            {
            	// A read failure leaves the image null, so nothing is cached and the next call
            	// tries again.
            	image = ImageIO.read(url);
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
            
            if (image != null)
            {
            	GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            	
            	// Redraws into an image compatible with the screen when the color model differs,
            	// keeping the source transparency mode.
            	if (!config.getColorModel().equals(image.getColorModel()))
            	{
            		BufferedImage compatImage = config.createCompatibleImage(image.getWidth(), image.getHeight(), image.getColorModel().getTransparency());
            		
            		Graphics2D g = compatImage.createGraphics();
            		g.drawImage(image, 0, 0, null);
            		g.dispose();
            		
            		image = compatImage;
            	}
            	
            	imageCache.put(url, image);
            }
            
			return image;
        }
        catch (Exception ex)
        {
			ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Loads an image from the given URL through the default Toolkit, which
     * loads it asynchronously. The image is cached.
     * 
     * @param url The URL location of the image to load.
     * @return A Java image object.
     */
    public static final synchronized Image loadImageAsync(URL url)
    {
    	// A null URL fails fast instead of being stored as a cache key.
    	if (url == null)
    	{
    		throw new NullPointerException("" + url);
    	}
    	
        try
        {
            if (tracker == null)
            {
                tracker = new MediaTracker(new Panel());
            }
        	
            Image image;
            
            if ((image = imageCache.get(url)) != null)
            {
            	return image;
            }
            else
            {
                System.out.println("Fetching: " + url);
                
                // Toolkit returns at once while loading continues in the background; the partly
                // loaded image is cached right away.
                image = Toolkit.getDefaultToolkit().getImage(url);
                imageCache.put(url, image);
            }
            
            return image;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
}
