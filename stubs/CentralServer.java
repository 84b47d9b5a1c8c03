/*
 * Stand-in for the cooperative's dispatch server, its file server and Google's Directions
 * service, none of which can be had here. It speaks the packets of ../shared/protocol.md:
 *   HTTP  port 80   dirtables.xml, uploads (multipart POST) and files (GET) for www.conductor.example
 *   HTTPS port 443  /maps/api/directions/json for maps.googleapis.com (certificate central.p12)
 *   TCP   port 6081 the dispatch packets, one text line each
 * Every answer is computed from central-data.txt and from what changed since the start.
 * Operator commands on standard input push what only a server sends (type "ayuda").
 * Start from the project folder: java stubs/CentralServer.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads drivers, taxis, taxi states, bases, fares, clients and requests from central-data.txt into
 * in-memory maps, then serves them through a TCP dispatch listener, an HTTP file server, an HTTPS
 * route endpoint and an operator console, all working on the same maps. Each TCP connection gets
 * its own thread and Session, and each line it sends is split on commas and handled while holding
 * the lock on the server object; console commands and upload follow-ups take the same lock, so
 * these handlers run one at a time. A request created with the console's nueva command is offered
 * to logged-in taxis in state 2. The first #Aceptarsolicitud, while idtaxi is still "0", claims
 * it, and the other offered sessions that are still connected get AS. Uploads are written to a
 * temporary folder that is deleted at shutdown, and they are served under /archivos/ ahead of
 * stubs/files.
 */
public class CentralServer {
    static final String HOST = "http://www.conductor.example";
    static final int TCP_PORT = 6081;

    static class Conductor {
        String id, login, clave, nombre, idusuario, idrol, isowner, telefono, cedula, email, cooperativa, idtaxi, foto;
        List<String> taxis;
    }

    static class Taxi {
        String id, imei, codigo, idestado, lat, lng, color, marca, matricula;
    }

    static class Base {
        String id, nombre, lat, lng;
        List<String> puntos;
        List<String> cola = new ArrayList<>();
    }

    static class Solicitud {
        String id, idcliente, idtaxi, estado, fechahora, dirorigen, referencia, latorigen, lngorigen, latdestino, lngdestino, importe, from, os;
        List<Session> ofrecida = new ArrayList<>();
    }

    /** One app connection; conductor is set once it has logged in. */
    class Session {
        final PrintWriter out;
        final String name;
        Conductor conductor;

        Session(Socket socket) throws IOException {
            out = new PrintWriter(socket.getOutputStream(), true);
            name = socket.getRemoteSocketAddress().toString();
        }

        void send(String line) {
            log("-> " + who() + ": " + line);
            out.println(line);
        }

        String who() {
            return conductor == null ? name : "conductor " + conductor.id + " taxi " + conductor.idtaxi;
        }

        Taxi taxi() {
            return conductor == null ? null : taxis.get(conductor.idtaxi);
        }
    }

    final Path dir, uploads;
    final Map<String, Conductor> conductores = new LinkedHashMap<>();
    final Map<String, Taxi> taxis = new LinkedHashMap<>();
    final Map<String, String> estados = new LinkedHashMap<>();
    final Map<String, Base> bases = new LinkedHashMap<>();
    final List<String> tarifas = new ArrayList<>();
    final Map<String, String[]> clientes = new LinkedHashMap<>();
    final Map<String, Solicitud> solicitudes = new LinkedHashMap<>();
    /** Rejected offers as idsolicitud,idtaxi: they show in that taxi's history. */
    final List<String[]> rechazos = new ArrayList<>();
    final List<Session> sessions = new ArrayList<>();
    HttpServer http;
    int nextSolicitud = 600;

    CentralServer(Path dir) throws IOException {
        this.dir = dir;
        uploads = Files.createTempDirectory("central-archivos");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (var files = Files.list(uploads)) {
                for (Path p : files.toList()) Files.delete(p);
                Files.delete(uploads);
            } catch (IOException ignored) {
            }
        }));
        for (String line : Files.readAllLines(dir.resolve("central-data.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            switch (f[0]) {
                case "conductor": {
                    Conductor c = new Conductor();
                    c.id = f[1]; c.login = f[2]; c.clave = f[3]; c.nombre = f[4]; c.idusuario = f[5]; c.idrol = f[6];
                    c.isowner = f[7]; c.telefono = f[8]; c.cedula = f[9]; c.email = f[10]; c.cooperativa = f[11];
                    c.idtaxi = f[12]; c.taxis = Arrays.asList(f[13].split("\\|"));
                    c.foto = f[14].equals("null") ? "null" : HOST + "/archivos/" + f[14];
                    conductores.put(c.id, c);
                    break;
                }
                case "taxi": {
                    Taxi t = new Taxi();
                    t.id = f[1]; t.imei = f[2]; t.codigo = f[3]; t.idestado = f[4]; t.lat = f[5]; t.lng = f[6];
                    t.color = f[7]; t.marca = f[8]; t.matricula = f[9];
                    taxis.put(t.id, t);
                    break;
                }
                case "estado":
                    estados.put(f[1], f[2]);
                    break;
                case "base": {
                    Base b = new Base();
                    b.id = f[1]; b.nombre = f[2]; b.lat = f[3]; b.lng = f[4];
                    b.puntos = Arrays.asList(f).subList(5, f.length);
                    bases.put(b.id, b);
                    break;
                }
                case "tarifa":
                    tarifas.add(String.join(",", Arrays.asList(f).subList(1, f.length)));
                    break;
                case "cliente":
                    clientes.put(f[1], f);
                    break;
                case "solicitud": {
                    Solicitud s = new Solicitud();
                    s.id = f[1]; s.idcliente = f[2]; s.idtaxi = f[3]; s.estado = f[4];
                    s.fechahora = LocalDate.now().minusDays(Integer.parseInt(f[5])) + " " + f[6];
                    s.dirorigen = f[7]; s.referencia = f[8]; s.latorigen = f[9]; s.lngorigen = f[10];
                    s.latdestino = f[11]; s.lngdestino = f[12]; s.importe = f[13]; s.from = f[14]; s.os = f[15];
                    solicitudes.put(s.id, s);
                    break;
                }
            }
        }
    }

    static synchronized void log(String text) {
        System.out.println(text);
    }

    // ---------------------------------------------------------------- dispatch (TCP)

    void serveTcp(ServerSocket server) throws IOException {
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> {
                Session session = null;
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    session = new Session(socket);
                    synchronized (this) {
                        sessions.add(session);
                    }
                    log("conectado " + session.name);
                    String line;
                    while ((line = in.readLine()) != null) {
                        log("<- " + session.who() + ": " + line);
                        synchronized (this) {
                            handle(session, line.split(",", -1));
                        }
                    }
                } catch (Exception e) {
                    log("conexión " + e);
                }
                synchronized (this) {
                    sessions.remove(session);
                }
                log("desconectado " + (session == null ? socket : session.who()));
            }).start();
        }
    }

    void handle(Session s, String[] f) {
        Conductor c = s.conductor;
        Taxi taxi = s.taxi();
        switch (f[0]) {
            case "#LoginPassword": {
                Conductor found = null;
                for (Conductor x : conductores.values()) {
                    if (x.login.equals(f[1]) && x.clave.equals(f[2])) found = x;
                }
                s.conductor = found;
                if (found == null) {
                    s.send("#LoginPassword,loginerror,#");
                } else if (found.idtaxi.equals("0")) {
                    s.send("#LoginPassword,loginok," + found.id + "," + found.nombre + "," + found.idusuario + "," + found.idrol + ",0," + found.isowner + ",#");
                } else {
                    Taxi t = taxis.get(found.idtaxi);
                    s.send("#LoginPassword,loginok," + found.id + "," + found.nombre + "," + found.idusuario + "," + found.idrol + "," + t.id + "," + t.imei + ","
                            + t.codigo + "," + t.idestado + "," + estados.get(t.idestado) + "," + t.lat + "," + t.lng + "," + found.isowner + ","
                            + t.color + "," + t.marca + "," + t.matricula + "," + found.telefono + ",#");
                }
                break;
            }
            case "#BC": {
                StringBuilder sb = new StringBuilder("#BC," + bases.size() + ",");
                for (Base b : bases.values()) {
                    sb.append(b.nombre).append(',').append(b.id).append(',').append(b.lat).append(',').append(b.lng).append(',')
                            .append(b.puntos.size() / 2).append(',');
                    for (String p : b.puntos) sb.append(p).append(',');
                }
                s.send(sb.append('#').toString());
                break;
            }
            case "OT":
                s.send("OT," + tarifas.size() + "," + String.join(",", tarifas) + ",#");
                break;
            case "#U":
                s.send("#U," + HOST + "/subir/conductores," + HOST + "/subir/clientes," + HOST + "/subir/foto,#");
                break;
            case "#Extras": {
                Conductor x = conductores.get(f[1]);
                if (x != null) s.send("#Extras," + x.cedula + "," + x.email + "," + x.cooperativa + "," + x.foto + ",#");
                break;
            }
            case "G": {
                Taxi t = taxis.get(f[1]);
                if (t != null) {
                    t.lat = f[2];
                    t.lng = f[3];
                }
                break;
            }
            case "#Cambioestadotaxiconductor": {
                Taxi t = taxis.get(f[1]);
                if (t == null || !estados.containsKey(f[2])) {
                    s.send("#Cambioestadotaxiconductor,error,#");
                } else {
                    t.idestado = f[2];
                    s.send("#Cambioestadotaxiconductor,ok,#");
                }
                break;
            }
            case "#Estadostaxi": {
                StringBuilder sb = new StringBuilder("#Estadostaxi," + estados.size() + ",");
                estados.forEach((id, nombre) -> sb.append(id).append(',').append(nombre).append(','));
                s.send(sb.append('#').toString());
                break;
            }
            case "#Cambiarclave": {
                Conductor x = null;
                for (Conductor y : conductores.values()) if (y.idusuario.equals(f[1])) x = y;
                if (x == null || !x.clave.equals(f[2])) {
                    s.send("#Cambiarclave,error,#");
                } else {
                    x.clave = f[3];
                    s.send("#Cambiarclave,ok,#");
                }
                break;
            }
            case "#Taxisasignados": {
                Conductor x = conductores.get(f[1]);
                List<String> ids = x == null ? List.of() : x.taxis;
                StringBuilder sb = new StringBuilder("#Taxisasignados," + ids.size() + ",");
                for (String id : ids) {
                    Taxi t = taxis.get(id);
                    sb.append(String.join(",", t.id, t.imei, t.codigo, t.idestado, estados.get(t.idestado), t.lat, t.lng,
                            x.idusuario, t.color, t.marca, t.matricula, x.telefono)).append(',');
                }
                s.send(sb.append('#').toString());
                break;
            }
            case "#Cambiardetaxi": {
                Conductor x = null;
                for (Conductor y : conductores.values()) if (y.idusuario.equals(f[3])) x = y;
                if (x == null || !(f[1].equals("0") || x.taxis.contains(f[1]))) {
                    s.send("#Cambiardetaxi,error,#");
                } else {
                    x.idtaxi = f[1];
                    s.send("#Cambiardetaxi,ok,#");
                }
                break;
            }
            case "#HS": {
                List<String> filas = new ArrayList<>();
                for (Solicitud x : solicitudes.values()) {
                    if (f[1].equals(x.idtaxi)) filas.add(x.id + "," + clientes.get(x.idcliente)[2] + "," + x.fechahora + "," + x.estado);
                }
                for (String[] r : rechazos) {
                    Solicitud x = solicitudes.get(r[0]);
                    if (r[1].equals(f[1])) filas.add(x.id + "," + clientes.get(x.idcliente)[2] + "," + x.fechahora + ",Rechazada");
                }
                s.send("#HS," + filas.size() + "," + (filas.isEmpty() ? "" : String.join(",", filas) + ",") + "#");
                break;
            }
            case "#DHS": {
                Solicitud x = solicitudes.get(f[1]);
                if (x == null) s.send("#DHS,undefined,#");
                else s.send("#DHS," + x.id + "," + x.dirorigen + "," + x.referencia + "," + x.latorigen + "," + x.lngorigen + ","
                        + clientes.get(x.idcliente)[3] + "," + x.from + ",#");
                break;
            }
            case "#Cambioestadosolicitudconductor": {
                Solicitud x = solicitudes.get(f[2]);
                if (x == null || !f[1].equals(x.idtaxi) || !Arrays.asList("5", "6", "7", "8").contains(f[3])) {
                    s.send("#Cambioestadosolicitudconductor,error,#");
                } else {
                    x.estado = f[4];
                    s.send("#Cambioestadosolicitudconductor,ok," + x.id + "," + f[3] + ",#");
                }
                break;
            }
            case "#Ubicardireccion": {
                Solicitud x = solicitudes.get(f[1]);
                if (x != null) {
                    x.latorigen = f[4];
                    x.lngorigen = f[5];
                    s.send("#Ubicardireccion,ok,#");
                }
                break;
            }
            case "#TI": {
                Taxi t = taxis.get(f[1]);
                if (t != null) {
                    t.idestado = "3";
                    s.send("#TI,ok,#");
                }
                break;
            }
            case "#M": {
                Base b = bases.get(f[2]);
                if (b != null) {
                    for (Base o : bases.values()) if (o != b) salirDeCola(o, f[1]);
                    if (!b.cola.contains(f[1])) b.cola.add(f[1]);
                    s.send("#M," + (b.cola.indexOf(f[1]) + 1) + ",#");
                }
                break;
            }
            case "#D": {
                Base b = bases.get(f[2]);
                if (b != null) salirDeCola(b, f[1]);
                s.send("#D,ok,#");
                break;
            }
            case "#Alarma":
                s.send("#Alarma,ok,#");
                for (Session o : logged()) if (o != s) o.send(String.join(",", f));
                break;
            case "#Alarmaoff":
                s.send("#Alarmaoff,ok,#");
                for (Session o : logged()) if (o != s) o.send("#Alarmaoff," + f[1] + ",#");
                break;
            case "#Aceptarsolicitud": {
                Solicitud x = solicitudes.get(f[2]);
                if (x == null || !x.idtaxi.equals("0")) {
                    s.send("AS," + f[2] + ",#");
                } else {
                    x.idtaxi = f[1];
                    x.estado = "Asignada";
                    String[] cl = clientes.get(x.idcliente);
                    s.send("#Aceptarsolicitud,ok," + x.id + "," + x.idcliente + "," + cl[2] + "," + cl[3] + "," + x.dirorigen + "," + x.referencia + ","
                            + x.latorigen + "," + x.lngorigen + "," + x.latdestino + "," + x.lngdestino + "," + x.importe + ","
                            + x.fechahora + "," + x.from + "," + x.os + ",#");
                    for (Session o : x.ofrecida) if (o != s && sessions.contains(o)) o.send("AS," + x.id + ",#");
                }
                break;
            }
            case "SR":
                rechazos.add(new String[]{f[2], f[1]});
                s.send("SR," + f[2] + ",#");
                break;
            default:
                log("paquete desconocido de " + s.who());
        }
    }

    /** Takes the taxi out of the base's queue; each taxi behind it moves up one place. */
    void salirDeCola(Base b, String idtaxi) {
        int i = b.cola.indexOf(idtaxi);
        if (i < 0) return;
        b.cola.remove(i);
        for (int k = i; k < b.cola.size(); k++) {
            Session o = sessionOf(b.cola.get(k));
            if (o != null) o.send("#PB," + b.id + "," + (k + 1) + ",#");
        }
    }

    List<Session> logged() {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) if (s.conductor != null) list.add(s);
        return list;
    }

    Session sessionOf(String idtaxi) {
        for (Session s : logged()) if (s.conductor.idtaxi.equals(idtaxi)) return s;
        return null;
    }

    // ---------------------------------------------------------------- operator console

    static final String AYUDA = String.join("\n",
            "nueva,<idcliente>,<from 0 app|1 central>,<os 0 android>,<latorigen>,<lngorigen>,<latdestino>,<lngdestino>,<importe>,<direccion>,<referencia>",
            "cancelar,<idsolicitud>             the client cancels the request",
            "radio,<0 union|1 cooperativa>,<archivo>  operator's voice message to every taxi",
            "vozcliente,<idsolicitud>,<archivo> client's voice message to the request's taxi",
            "saldo,<idtaxi>,<saldo>              new balance",
            "pilas,<idtaxi>                      alert sound",
            "alarma,<idtaxi> / alarmaoff,<idtaxi> that taxi's panic alarm on / off, to the others",
            "estado,<idtaxi>,<idestado>          the server sets the taxi's state",
            "sacar,<idtaxi>                      takes the taxi out of its base queue",
            "http,<on|off>                       starts or stops the HTTP file server",
            "(archivo: a file in stubs/files or one uploaded since the start)");

    void console() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            log("operador: " + line);
            try {
                synchronized (this) {
                    command(line.trim().split(",", -1));
                }
            } catch (Exception e) {
                log("error: " + e + "\n" + AYUDA);
            }
        }
    }

    void command(String[] f) throws IOException {
        switch (f[0]) {
            case "nueva": {
                if (!clientes.containsKey(f[1])) throw new IllegalArgumentException("cliente desconocido " + f[1]);
                Solicitud x = new Solicitud();
                x.id = String.valueOf(nextSolicitud++);
                x.idcliente = f[1]; x.from = f[2]; x.os = f[3]; x.latorigen = f[4]; x.lngorigen = f[5];
                x.latdestino = f[6]; x.lngdestino = f[7]; x.importe = f[8]; x.dirorigen = f[9]; x.referencia = f[10];
                x.idtaxi = "0";
                x.estado = "Pendiente";
                x.fechahora = LocalDate.now() + " " + java.time.LocalTime.now().withNano(0).withSecond(0);
                solicitudes.put(x.id, x);
                for (Session s : logged()) {
                    Taxi t = s.taxi();
                    if (t != null && t.idestado.equals("2")) {
                        x.ofrecida.add(s);
                        s.send("NS," + x.id + "," + x.from + "," + x.os + "," + x.latorigen + "," + x.lngorigen + "," + x.dirorigen + ",#");
                    }
                }
                log("solicitud " + x.id + " ofrecida a " + x.ofrecida.size() + " taxis");
                break;
            }
            case "cancelar": {
                Solicitud x = solicitudes.get(f[1]);
                x.estado = "Cancelada";
                Session s = sessionOf(x.idtaxi);
                if (!x.idtaxi.equals("0") && s != null) {
                    Taxi t = s.taxi();
                    s.send("S,0,C," + t.idestado + "," + estados.get(t.idestado) + ",F," + x.id + ",#");
                }
                if (x.idtaxi.equals("0")) {
                    x.idtaxi = "-1";
                    for (Session o : x.ofrecida) if (sessions.contains(o)) o.send("AS," + x.id + ",#");
                }
                break;
            }
            case "radio":
                for (Session s : logged()) s.send("#V,0," + url(f[2]) + ",UCTG-Admin," + f[1] + ",#");
                break;
            case "vozcliente": {
                Session s = sessionOf(solicitudes.get(f[1]).idtaxi);
                if (s != null) s.send("VC," + url(f[2]) + ",#");
                break;
            }
            case "saldo":
                sessionOf(f[1]).send("#Recarga,ok," + f[2] + ",#");
                break;
            case "pilas":
                sessionOf(f[1]).send("#Pilas,#");
                break;
            case "alarma":
            case "alarmaoff": {
                Taxi t = taxis.get(f[1]);
                Conductor d = null;
                for (Conductor y : conductores.values()) if (y.taxis.contains(f[1])) d = y;
                String pack = f[0].equals("alarmaoff") ? "#Alarmaoff," + t.id + ",#"
                        : "#Alarma," + d.nombre + "," + d.telefono + "," + t.id + "," + t.marca + "," + t.matricula + "," + t.codigo + ","
                        + t.color + "," + d.idusuario + "," + t.lat + "," + t.lng + ",#";
                for (Session s : logged()) if (!s.conductor.idtaxi.equals(f[1])) s.send(pack);
                break;
            }
            case "estado": {
                Taxi t = taxis.get(f[1]);
                t.idestado = f[2];
                Session s = sessionOf(f[1]);
                if (s != null) s.send("S,0,C," + t.idestado + "," + estados.get(t.idestado) + ",N,0,#");
                break;
            }
            case "sacar":
                for (Base b : bases.values()) {
                    if (b.cola.contains(f[1])) {
                        salirDeCola(b, f[1]);
                        Session s = sessionOf(f[1]);
                        if (s != null) s.send("#SF,#");
                    }
                }
                break;
            case "http":
                if (f[1].equals("off") && http != null) {
                    http.stop(0);
                    http = null;
                } else if (f[1].equals("on") && http == null) {
                    startHttp();
                }
                log("http " + (http == null ? "detenido" : "en marcha"));
                break;
            default:
                log(AYUDA);
        }
    }

    String url(String archivo) {
        if (!Files.exists(uploads.resolve(archivo)) && !Files.exists(dir.resolve("files").resolve(archivo))) {
            throw new IllegalArgumentException("no existe el archivo " + archivo);
        }
        return HOST + "/archivos/" + archivo;
    }

    // ---------------------------------------------------------------- files (HTTP) and routes (HTTPS)

    void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", this::serveHttp);
        http.start();
    }

    void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        log("http " + ex.getRequestMethod() + " " + path);
        if (path.equals("/dirtables.xml")) {
            reply(ex, 200, "<servidores><primerodeoctubre><conductor>\n  <servidor1><ip>127.0.0.1</ip><puerto>" + TCP_PORT
                    + "</puerto></servidor1>\n</conductor></primerodeoctubre></servidores>\n");
        } else if (path.startsWith("/archivos/")) {
            String name = Path.of(path).getFileName().toString();
            Path file = Files.exists(uploads.resolve(name)) ? uploads.resolve(name) : dir.resolve("files").resolve(name);
            if (!Files.exists(file)) {
                reply(ex, 404, "no existe");
            } else {
                byte[] data = Files.readAllBytes(file);
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data);
                }
            }
        } else if (path.startsWith("/subir/") && ex.getRequestMethod().equals("POST")) {
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int h = text.indexOf("filename=\"") + 10;
            String name = Path.of(text.substring(h, text.indexOf('"', h))).getFileName().toString();
            int start = text.indexOf("\r\n\r\n", h) + 4;
            int end = text.indexOf("\r\n--" + boundary, start);
            Files.write(uploads.resolve(name), Arrays.copyOfRange(body, start, end));
            log("archivo subido " + name + " (" + (end - start) + " bytes)");
            synchronized (this) {
                uploaded(path, name);
            }
            reply(ex, 200, "ok");
        } else {
            reply(ex, 404, "no existe");
        }
    }

    /** A driver's voice message goes to every other taxi; a photo becomes its driver's. */
    void uploaded(String path, String name) {
        String[] parts = name.split("-");
        if (path.equals("/subir/conductores")) {
            Taxi t = taxis.get(parts[0]);
            String nombre = t == null ? parts[0] : t.codigo;
            for (Session s : logged()) {
                if (!s.conductor.idtaxi.equals(parts[0])) s.send("#V," + parts[0] + "," + HOST + "/archivos/" + name + "," + nombre + "," + parts[1] + ",#");
            }
        } else if (path.equals("/subir/foto") && conductores.containsKey(parts[0])) {
            conductores.get(parts[0]).foto = HOST + "/archivos/" + name;
        }
    }

    static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    void startHttps() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("central.p12").toFile())) {
            ks.load(in, "central".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "central".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Google's Directions service needs a key parameter and answers REQUEST_DENIED without
        // one. This handler reads only origin and destination and ignores key and every other
        // parameter, such as mode or waypoints.
        https.createContext("/maps/api/directions/json", ex -> {
            log("https GET " + ex.getRequestURI());
            Map<String, String> q = new LinkedHashMap<>();
            for (String p : ex.getRequestURI().getRawQuery().split("&")) {
                if (p.contains("=")) q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            }
            // Google returns a route that follows the roads and includes distance, duration, start
            // and end locations, overview_polyline and geocoded_waypoints. This reply carries only
            // the status and two step polylines, so those other fields are absent for any caller
            // that reads them.
            try {
                // Here origin and destination must each be a pair of decimal numbers. A place name
                // or address, which Google would geocode, fails to parse and gives INVALID_REQUEST
                // instead of a route.
                String[] o = q.get("origin").split(","), d = q.get("destination").split(",");
                double olat = Double.parseDouble(o[0]), olng = Double.parseDouble(o[1]);
                double dlat = Double.parseDouble(d[0]), dlng = Double.parseDouble(d[1]);
                // An L-shaped path: along the origin's latitude to the destination's longitude, then to it.
                reply(ex, 200, "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":["
                        + "{\"polyline\":{\"points\":\"" + encode(olat, olng, olat, dlng) + "\"}},"
                        + "{\"polyline\":{\"points\":\"" + encode(olat, dlng, dlat, dlng) + "\"}}]}]}]}");
            } catch (RuntimeException e) {
                reply(ex, 200, "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}");
            }
        });
        https.start();
    }

    /** Google's encoded-polyline format for a list of lat,lng pairs, escaped for JSON. */
    static String encode(double... latlng) {
        StringBuilder sb = new StringBuilder();
        long last = 0, lastLng = 0;
        for (int i = 0; i < latlng.length; i++) {
            long v = Math.round(latlng[i] * 1e5);
            long diff = v - (i % 2 == 0 ? last : lastLng);
            if (i % 2 == 0) last = v;
            else lastLng = v;
            long z = diff < 0 ? ~(diff << 1) : diff << 1;
            while (z >= 0x20) {
                sb.append((char) ((0x20 | (z & 0x1f)) + 63));
                z >>= 5;
            }
            sb.append((char) (z + 63));
        }
        return sb.toString().replace("\\", "\\\\");
    }

    public static void main(String[] args) throws Exception {
        CentralServer server = new CentralServer(Path.of(args.length > 0 ? args[0] : "stubs"));
        server.startHttp();
        server.startHttps();
        ServerSocket tcp = new ServerSocket(TCP_PORT);
        new Thread(() -> {
            try {
                server.serveTcp(tcp);
            } catch (IOException e) {
                log("tcp " + e);
                System.exit(1);
            }
        }).start();
        log("servidor central listo: http 80, https 443, tcp " + TCP_PORT);
        server.console();
    }
}
