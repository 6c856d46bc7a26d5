// Stand-in for the order service ("Service1.svc") that the app calls at fixed host names, which can't be
// had here. A small HTTP server on this machine's port 80 and an HTTPS one on port 443 (the host names reach
// them through stubs/hosts, given to the JVM as -Djdk.net.hosts.file; the HTTPS key is the keystore that
// -Djavax.net.ssl.keyStore names). It keeps the employees and orders of stubs/pedidos.json in memory and
// serves iniciarsesion, cambiarestadopedido (over HTTPS only), detalleventa, obtenerpedidos and obtenerestado
// under any base path ending in Service1.svc (in any case).
package servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServicioPedidos implements HttpHandler {
    private static final Map<String, String> ESTADOS = new HashMap<>();

    static {
        ESTADOS.put("Igualacion", "En igualacion");
        ESTADOS.put("En proceso", "En proceso");
        ESTADOS.put("Repartidor", "En camino");
        ESTADOS.put("Listo", "Listo para recoger");
        ESTADOS.put("Entregada", "Entregada");
    }

    private final JSONArray empleados;
    private final JSONArray pedidos;
    private final HttpServer server;
    private final HttpsServer seguro;

    private ServicioPedidos(String datos) throws IOException, JSONException, GeneralSecurityException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(datos)), StandardCharsets.UTF_8));
        empleados = json.getJSONArray("empleados");
        pedidos = json.getJSONArray("pedidos");
        for (int i = 0; i < pedidos.length(); i++) {
            JSONObject pedido = pedidos.getJSONObject(i);
            pedido.put("estadoventa", pedido.optString("estadoventa", "En espera"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", this);
        server.start();
        seguro = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        seguro.setHttpsConfigurator(new HttpsConfigurator(contexto()));
        seguro.createContext("/", this);
        seguro.start();
    }

    /** TLS with the key of the keystore that -Djavax.net.ssl.keyStore names. */
    private static SSLContext contexto() throws IOException, GeneralSecurityException {
        char[] clave = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream is = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.keyStore")))) {
            almacen.load(is, clave);
        }
        KeyManagerFactory llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        llaves.init(almacen, clave);
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(llaves.getKeyManagers(), null, null);
        return contexto;
    }

    /** Starts the service on ports 80 and 443 with the data of stubs/pedidos.json. */
    public static ServicioPedidos iniciar() throws IOException, JSONException, GeneralSecurityException {
        return new ServicioPedidos("stubs/pedidos.json");
    }

    public void detener() {
        server.stop(0);
        seguro.stop(0);
    }

    /** The stored order with that code, or null. */
    public synchronized JSONObject pedido(String codigounico) throws JSONException {
        for (int i = 0; i < pedidos.length(); i++) {
            if (pedidos.getJSONObject(i).getString("codigounico").equals(codigounico)) {
                return pedidos.getJSONObject(i);
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String ruta = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        int inicio = ruta.indexOf("service1.svc/");
        String operacion = inicio < 0 ? "" : ruta.substring(inicio + "service1.svc/".length()).replace("/", "");
        JSONObject respuesta = null;
        try {
            // passwords and state changes are taken over HTTPS only
            if (exchange instanceof HttpsExchange || exchange.getRequestMethod().equals("GET")) {
                synchronized (this) {
                    respuesta = responder(operacion, parametros(exchange));
                }
            }
        } catch (JSONException e) {
            respuesta = null;
        }
        byte[] cuerpo = respuesta == null ? new byte[0] : respuesta.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(respuesta == null ? 404 : 200, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    /** The query's parameters, or the posted JSON object's fields. */
    private static JSONObject parametros(HttpExchange exchange) throws IOException, JSONException {
        if (exchange.getRequestMethod().equals("POST")) {
            InputStream is = exchange.getRequestBody();
            Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
        JSONObject parametros = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] partes = par.split("=", 2);
                parametros.put(URLDecoder.decode(partes[0], "UTF-8"),
                        partes.length > 1 ? URLDecoder.decode(partes[1], "UTF-8") : "");
            }
        }
        return parametros;
    }

    private JSONObject responder(String operacion, JSONObject p) throws JSONException {
        String sucursal = p.optString("sucursal");
        JSONObject pedido = buscar(p.optString("codigounico"), sucursal);
        switch (operacion) {
            case "iniciarsesion":
                for (int i = 0; i < empleados.length(); i++) {
                    JSONObject empleado = empleados.getJSONObject(i);
                    if (empleado.getString("usuario").equals(p.optString("usuario"))
                            && empleado.getString("clave").equals(p.optString("clave"))
                            && empleado.getString("sucursal").equals(sucursal)) {
                        return mensaje("Usuario encontrado", 1);
                    }
                }
                return mensaje("Usuario o clave incorrectos", 0);
            case "cambiarestadopedido":
                String estado = ESTADOS.get(p.optString("departamento"));
                if (pedido == null) {
                    return mensaje("Pedido no encontrado", 0);
                }
                if (estado == null) {
                    return mensaje("Departamento no valido", 0);
                }
                pedido.put("estadoventa", estado);
                pedido.put("tiempoentrega", p.opt("tiempoentrega"));
                pedido.put("empleado", p.opt("empleado"));
                return mensaje("Estado actualizado", 1);
            case "detalleventa":
                return venta(pedido, "nombre", "fecha", "productos");
            case "obtenerestado":
                return venta(pedido, "nombre", "estadoventa", "fecha");
            case "obtenerpedidos":
                JSONArray lista = new JSONArray();
                for (int i = 0; i < pedidos.length(); i++) {
                    JSONObject otro = pedidos.getJSONObject(i);
                    if (otro.getString("sucursal").equals(sucursal) && !otro.getString("estadoventa").equals("Entregada")) {
                        lista.put(new JSONObject().put("codigounico", otro.get("codigounico")).put("noventa", otro.get("noventa")));
                    }
                }
                return new JSONObject().put("listapedidos", lista);
            default:
                return null;
        }
    }

    private JSONObject buscar(String codigounico, String sucursal) throws JSONException {
        JSONObject pedido = pedido(codigounico);
        return pedido != null && pedido.getString("sucursal").equals(sucursal) ? pedido : null;
    }

    /** noventa 0 for an order that is not found, else its number and those fields. */
    private static JSONObject venta(JSONObject pedido, String... campos) throws JSONException {
        JSONObject respuesta = new JSONObject().put("noventa", 0);
        if (pedido != null) {
            respuesta.put("noventa", pedido.get("noventa"));
            for (String campo : campos) {
                respuesta.put(campo, pedido.get(campo));
            }
        }
        return respuesta;
    }

    private static JSONObject mensaje(String mensaje, int status) throws JSONException {
        return new JSONObject().put("message", mensaje).put("status", status);
    }
}
