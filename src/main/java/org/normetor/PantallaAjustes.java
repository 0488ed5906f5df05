package org.normetor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Pantalla de ajustes. Guarda en las preferencias por defecto "formatdate", "firstday" y
 * "background" como cadenas y "showfest" como booleano; MainActivity los vuelve a leer en
 * onActivityResult (ACT_AJUSTES) sin mirar el resultCode.
 */
public class PantallaAjustes extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencias);
	}
}
