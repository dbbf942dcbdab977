package ca.almetia.syncdocs;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * All user visible strings, from the bundle of the chosen language.
 * Listeners are told when the language changes.
 */
public class Messages {
	private static final String BUNDLE_NAME = "ca.almetia.syncdocs.messages";

	/**
	 * The languages that have a bundle.  The first one is in messages.properties.
	 */
	private static final Locale[] AVAILABLE_LOCALES = { Locale.ENGLISH, Locale.FRENCH };

	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private Locale currentLocale;
	private ResourceBundle bundle;

	/**
	 * Takes the bundle of the default locale's language when there is one,
	 * and English otherwise.
	 */
	public Messages() {
		Locale locale = AVAILABLE_LOCALES[0];
		for (int i = 0; i < AVAILABLE_LOCALES.length; i++) {
			if (AVAILABLE_LOCALES[i].getLanguage().equals(Locale.getDefault().getLanguage())) {
				locale = AVAILABLE_LOCALES[i];
			}
		}
		loadBundle(locale);
	}

	private void loadBundle(Locale locale) {
		//	Without the no-fallback control, English would fall back to the
		//	default locale's bundle instead of messages.properties.
		bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		currentLocale = locale;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	public Locale[] getAvailableLocales() {
		return AVAILABLE_LOCALES;
	}

	public Locale getCurrentLocale() {
		return currentLocale;
	}

	/**
	 * Loads the bundle of that locale and tells the listeners.
	 */
	public void setLocale(Locale locale) {
		Locale oldLocale = currentLocale;
		loadBundle(locale);
		listeners.firePropertyChange("locale", oldLocale, locale);
	}

	public void registerListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}
}
