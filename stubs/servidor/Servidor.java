// Hace de servidor de AIFA Ops, que aquí no está: HTTPS en 127.0.0.1:443 en la JVM de las pruebas.
package servidor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servidor implements AutoCloseable {

	private record Aviso(String llave, long hora, JSONObject datos) {}

	private final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
	private final List<Aviso> avisos = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> archivos = new ConcurrentHashMap<>();

	public Servidor(String clienteKey, int pausa) throws Exception {
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/", pedido -> {
			byte[] respuesta = archivos.get(pedido.getRequestURI().getPath());
			int codigo = respuesta == null ? 404 : 200;
			if (pedido.getRequestMethod().equals("POST")) {
				codigo = 401;
				if (clienteKey.equals(pedido.getRequestHeaders().getFirst("apikey"))) try {
					JSONObject cuerpo = new JSONObject(new String(pedido.getRequestBody().readAllBytes()));
					JSONArray lista = new JSONArray();
					for (Aviso aviso : avisos)
						if (aviso.llave.equals(cuerpo.getString("llave")) && aviso.hora > cuerpo.getLong("desde"))
							lista.put(aviso.datos);
					respuesta = new JSONObject().put("avisos", lista).put("pausa", pausa).toString().getBytes();
					codigo = 200;
				} catch (Exception e) {
					codigo = 400;
				}
			}
			pedido.sendResponseHeaders(codigo, 0);
			if (codigo == 200) pedido.getResponseBody().write(respuesta);
			pedido.close();
		});
		https.start();
	}

	public void aviso(String llave, String titulo, String texto, String enlace) throws Exception {
		avisos.add(new Aviso(llave, System.currentTimeMillis(), new JSONObject().put("id", avisos.size() + 1)
				.put("titulo", titulo).put("texto", texto).put("enlace", enlace)));
	}

	public void archivo(String ruta, byte[] datos) { archivos.put(ruta, datos); }

	public void close() { https.stop(0); }
}
