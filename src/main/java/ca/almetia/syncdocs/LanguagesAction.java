/*
 * Lets the user pick a UI language. Each available locale is listed under its own name, with the
 * current one preselected, and the chosen name is mapped back to its locale and set on the shared
 * Messages object.
 */
package ca.almetia.syncdocs;

import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

final class LanguagesAction extends AbstractAction {
	private static final long serialVersionUID = 8956849127624533646L;
	final SyncDocs app;
	
	LanguagesAction(SyncDocs app) {
		this.app = app;
	}
	
	public void actionPerformed(ActionEvent e) {
		Locale[] availableLocales = app.messages.getAvailableLocales();

		Locale currentLocale = app.messages.getCurrentLocale();
		String[] possibleValues = new String[availableLocales.length];
		int j = 0;
		// Names and locales share indices, so position i links a name to its locale; j stays 0 if
		// the current locale is not listed.
		for(int i = 0; i < possibleValues.length; i++) {
			possibleValues[i] = initialCap(availableLocales[i].getDisplayLanguage(availableLocales[i]));
			if(availableLocales[i].equals(currentLocale)) {
				j = i;
			}
		}
		Object selectedKey = JOptionPane.showInputDialog(null,
				app.messages.getString("SyncDocs.label.selectALanguage"), app.messages.getString("SyncDocs.title.selectALanguage"), JOptionPane.INFORMATION_MESSAGE,
				null, possibleValues, possibleValues[j]);

		//	Switch to the locale matching the chosen language name.
		if(selectedKey != null) {
			Locale selectedLocale = (Locale) getSelectedValue(selectedKey, possibleValues, availableLocales);
			app.messages.setLocale(selectedLocale);
		}
	}
	
	/**
	 * Expects a non-empty name, since charAt(0) throws on an empty string.
	 */
	private String initialCap(String input) {
		return Character.toUpperCase(input.charAt(0)) + input.substring(1);
	}

	/**
	 * Returns the value at the first key equal to the selection, or null if no key matches.
	 */
	private Object getSelectedValue(Object selectedKey, Object[] keys, Object[] values) {
		for(int i = 0; i < keys.length; i++) {
			Object object = keys[i];
			if(selectedKey.equals(object)) {
				return values[i];
			}
		}

		return null;
	}
}
