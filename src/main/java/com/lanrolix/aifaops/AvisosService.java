/*
 * Runs a foreground service that asks the server for task notices on one background thread while
 * Guardado holds a key. iniciar starts it only when activo is true. onCreate makes the channels,
 * posts the ongoing notice and starts the thread. Each round POSTs the key and the last check
 * time, shows one notice per returned aviso, and stores the new time and pause. The loop ends, and
 * the service stops itself, once the key is removed.
 */
package com.lanrolix.aifaops;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pregunta al servidor por los avisos de tareas mientras el aviso esté activo. */
public final class AvisosService extends Service {

	/**
	 * There is one thread per service instance. It is started in onCreate and interrupted in
	 * onDestroy.
	 */
	private final Thread hilo = new Thread(this::revisar);

	static void iniciar(Context contexto) {
		if (new Guardado(contexto).activo())
			contexto.startForegroundService(new Intent(contexto, AvisosService.class));
	}

	static void detener(Context contexto) { contexto.stopService(new Intent(contexto, AvisosService.class)); }

	@Override
	public void onCreate() {
		Avisos.canales(this);
		// This has to follow startForegroundService promptly, or the system stops the app. The
		// SERVICIO channel exists from the line above.
		startForeground(1, new Notification.Builder(this, Avisos.SERVICIO).setSmallIcon(R.drawable.ic_aviso)
				.setOngoing(true).build());
		hilo.start();
	}

	/** Pregunta y duerme hasta el fin de la pausa, un minuto al menos. */
	private void revisar() {
		Guardado guardado = new Guardado(this);
		try {
			// activo is read again each round, so Guardado.quitar ends the loop at the next wake.
			while (guardado.activo()) {
				try {
					// Any failure, whether network or JSON, is swallowed so the loop goes on.
					// revisado is then left unchanged, so the next round asks again from the same
					// desde.
					preguntar(guardado);
				} catch (Exception e) {
				}
				// Sleeps until pausaFin, but never less than 60 s. After a reply with pausa 15 at
				// time t, pausaFin is t+900000, so the sleep is about 900000 ms. Before any
				// success revisado is 0, the difference is negative, and the sleep is 60000.
				Thread.sleep(Math.max(60_000, guardado.pausaFin() - System.currentTimeMillis()));
			}
			// Reached only when the key is gone. An interrupt from onDestroy skips it and goes to
			// the catch.
			stopSelf();
		} catch (InterruptedException e) {
		}
	}

	private void preguntar(Guardado guardado) throws Exception {
		// Taken before the request and stored afterwards, so the next desde is never later than
		// this request's start.
		long ahora = System.currentTimeMillis();
		HttpURLConnection conexion = (HttpURLConnection) new URL(guardado.url()).openConnection();
		conexion.setRequestProperty("apikey", guardado.clienteKey());
		conexion.setRequestProperty("Content-Type", "application/json");
		// setDoOutput makes HttpURLConnection send a POST.
		conexion.setDoOutput(true);
		try (OutputStream salida = conexion.getOutputStream()) {
			salida.write(new JSONObject().put("llave", guardado.llave()).put("desde", guardado.revisado())
					.toString().getBytes());
		}
		JSONObject respuesta = new JSONObject(new String(MainActivity.leer(conexion.getInputStream())));
		JSONArray avisos = respuesta.getJSONArray("avisos");
		for (int i = 0; i < avisos.length(); i++) {
			JSONObject aviso = avisos.getJSONObject(i);
			// Every notice uses the tag "tarea" and the server's id. Missing strings become "".
			Avisos.mostrar(this, aviso.getInt("id"), "tarea", aviso.optString("enlace"),
					aviso.optString("titulo"), aviso.optString("texto"));
		}
		// Saved only after every aviso is shown. If any getInt throws, this is skipped and the
		// same avisos come back next round.
		guardado.revisado(ahora, respuesta.getInt("pausa"));
	}

	@Override
	public void onDestroy() { hilo.interrupt(); }

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
