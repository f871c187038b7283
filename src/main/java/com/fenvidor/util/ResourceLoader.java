/*
 * Chooses once how resource bundles are loaded: getInstance probes for ResourceBundle.Control and
 * picks a loader built on it, or one using plain ResourceBundle.getBundle when that class cannot
 * be found.
 */
package com.fenvidor.util;

import java.util.Locale;
import java.util.ResourceBundle;

public abstract class ResourceLoader
{
	/**
	 * Set by calling getInstance during class initialisation, while instance is still null, so the
	 * probe runs once.
	 */
	private static ResourceLoader instance = getInstance();

	public static ResourceLoader getInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		
		try
		{
			Class.forName("java.util.ResourceBundle");
			Class.forName("java.util.ResourceBundle$Control");
			
			instance = new NoFallbackResourceLoader();
		}
		catch (Exception ex)
		{
			instance = new DefaultResourceLoader();
		}
		
		return instance;
	}

	public abstract ResourceBundle getBundle(String baseName, Locale locale);

	static final class NoFallbackResourceLoader extends ResourceLoader
	{
		private NoFallbackResourceLoader()
		{
		}

		@Override
		public final ResourceBundle getBundle(String baseName, Locale locale)
		{
			// Reads properties files only and does not fall back to the default locale when the
			// requested locale has no bundle.
			return ResourceBundle.getBundle(baseName, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		}
	}
	
	static final class DefaultResourceLoader extends ResourceLoader
	{
		private DefaultResourceLoader()
		{
		}

		@Override
		public final ResourceBundle getBundle(String baseName, Locale locale)
		{
			return ResourceBundle.getBundle(baseName, locale);
		}
	}
}
