/*
 * Keeps the notice settings in the private SharedPreferences file "aviso": key, server URL,
 * apikey, plus the last check time and its pause. A stored key is what makes the service active.
 * commit writes to disk before returning.
 */
package com.lanrolix.aifaops;

import android.content.Context;
import android.content.SharedPreferences;

/** Lo que el aviso guarda: la llave, el destino y la última revisión. */
final class Guardado {

	private final SharedPreferences datos;

	Guardado(Context contexto) { datos = contexto.getSharedPreferences("aviso", Context.MODE_PRIVATE); }

	boolean activo() { return llave() != null; }
	String llave() { return datos.getString("llave", null); }
	String url() { return datos.getString("url", null); }
	String clienteKey() { return datos.getString("clienteKey", null); }
	long revisado() { return datos.getLong("revisado", 0); }
	int pausaMinutos() { return datos.getInt("pausaMinutos", 0); }
	/**
	 * Example: revisado 1000000 and pausa 15 give 1000000 + 900000 = 1900000. The 60_000L keeps
	 * the product in long. With nothing saved the result is 0.
	 */
	long pausaFin() { return revisado() + pausaMinutos() * 60_000L; }

	void activar(String llave, String url, String clienteKey) {
		datos.edit().putString("llave", llave).putString("url", url)
				.putString("clienteKey", clienteKey).commit();
	}

	void revisado(long cuando, int pausaMinutos) {
		datos.edit().putLong("revisado", cuando).putInt("pausaMinutos", pausaMinutos).commit();
	}

	/**
	 * Clearing the key makes activo false, which ends the service loop on its next wake.
	 */
	void quitar() { datos.edit().clear().commit(); }
}
