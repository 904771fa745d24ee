/*
 * Creates the app's two notification channels and posts the task notices that open MainActivity.
 * Posting on a channel id only works once that channel exists, so canales runs before anything is
 * posted; AvisosService calls it in onCreate.
 */
package com.lanrolix.aifaops;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Los canales y las notificaciones de los avisos. */
final class Avisos {

	/**
	 * Channel ids. TAREAS rings with the app's own sound at high importance; SERVICIO is minimum
	 * importance and carries the ongoing notice of the service.
	 */
	static final String TAREAS = "tareas", SERVICIO = "servicio";

	static boolean permitidos(Context contexto) {
		return contexto.getSystemService(NotificationManager.class).areNotificationsEnabled();
	}

	static void canales(Context contexto) {
		NotificationChannel tareas = new NotificationChannel(TAREAS, "Tareas", NotificationManager.IMPORTANCE_HIGH);
		// The raw resource is addressed by an android.resource URI built from the package name.
		// Calling canales again does no harm, because re-creating an existing channel keeps its
		// sound.
		tareas.setSound(Uri.parse("android.resource://" + contexto.getPackageName() + "/" + R.raw.aviso_aifa), null);
		contexto.getSystemService(NotificationManager.class).createNotificationChannels(Arrays.asList(tareas,
				new NotificationChannel(SERVICIO, "Servicio", NotificationManager.IMPORTANCE_MIN)));
	}

	/** Al tocarlo, la app se abre en su enlace, o en el inicio si no trae. */
	static void mostrar(Context contexto, int id, String etiqueta, String enlace, String titulo, String texto) {
		Intent abrir = new Intent(contexto, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// An empty link leaves the intent without data, so MainActivity loads Puente.SERVIDOR.
		// Callers pass optString results, which give "" for a missing key.
		if (!enlace.isEmpty()) abrir.setData(Uri.parse(enlace));
		// Tag plus id name the notice, so a later one with the same pair replaces it. The id is
		// also the PendingIntent request code, so each id keeps its own link.
		contexto.getSystemService(NotificationManager.class).notify(etiqueta, id,
				new Notification.Builder(contexto, TAREAS).setSmallIcon(R.drawable.ic_aviso)
						.setColor(contexto.getColor(R.color.marca)).setContentTitle(titulo).setContentText(texto)
						.setContentIntent(PendingIntent.getActivity(contexto, id, abrir,
								PendingIntent.FLAG_IMMUTABLE)).build());
	}
}
