// Stand-in for the CRM server that can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver, on 127.0.0.1 and a free port, holding its data in memory (CrmStore),
// seeded from the JSON files in stubs/server/seed/. It answers the endpoints that the app's
// jobs call, in the shapes the app's parsers read. The endpoints of each group of screens are
// answered by an Area of their own (the *Routes classes), called before the common ones.
package com.talvidor.crmv.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrmServer {

    /** Seed folder, relative to the project root (the working directory of Maven's test runs). */
    public static final String SEED_DIR = "stubs/server/seed";

    /** Request parameters that steer a list or an update and are never stored as record fields. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "authToken", "_dc", "lang", "moduleId", "module_id", "main_module_id", "id", "start", "page", "limit",
            "sort", "dir", "isExcludeEmp", "isPaging", "taskType", "password", "loginKind", "clentType",
            "menuText", "operationId", "mainModuleId", "auditUpdateFlag"));

    static final class Session {
        final String token;
        final long empId;
        final String company;
        final String mac;

        Session(String token, long empId, String company, String mac) {
            this.token = token;
            this.empId = empId;
            this.company = company;
            this.mac = mac;
        }
    }

    static final class Request {
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        /** multipart file parts: field name -> the part */
        final Map<String, Raw> files = new LinkedHashMap<>();
        Session session;

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** An answer that is not JSON: a file, a page. `name` is the file name a multipart part carried. */
    static final class Raw {
        final String contentType;
        final byte[] bytes;
        final String name;

        Raw(String contentType, byte[] bytes, String name) {
            this.contentType = contentType;
            this.bytes = bytes;
            this.name = name;
        }
    }

    /** The endpoints of one group of screens. Each answer is null for a path the area does not serve. */
    interface Area {
        /** Drops the area's own state: the data is the seed again. */
        default void reset(CrmStore store) {
        }

        /** Paths answered without a login. */
        default Object open(CrmServer server, Request r) throws JSONException {
            return null;
        }

        /** Paths answered for a logged-in session (r.session). */
        default Object route(CrmServer server, Request r) throws JSONException {
            return null;
        }
    }

    /** Answered with an HTTP status other than 200 (the app treats it as a transport failure). */
    static final class HttpFailure extends RuntimeException {
        final int status;

        HttpFailure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    final CrmStore store;
    private final HttpServer http;
    /** The areas, in the order they are asked. */
    final List<Area> areas = Arrays.asList(new MainTabsRoutes(), new RecordListRoutes(), new OperationRoutes(),
            new FormRoutes(), new AuditRoutes(), new AttendanceRoutes(), new ScheduleMapRoutes(), new SettingsChatRoutes());
    /** Uploaded files: stored name -> file (base/uploadFile), served back under upload/. */
    final Map<String, Raw> uploads = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** authToken -> session */
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** employee id -> device id (login's `mac`) of the device that holds the login */
    private final Map<Long, String> deviceOfEmployee = new ConcurrentHashMap<>();
    /** The JVM's proxy selector before routeHostsHere, put back by stop(). */
    private ProxySelector selectorBeforeRouting;
    private boolean routing;
    /** Routed hosts that the tunnel's TLS key names, the key's context, and the tunnel (see startTunnel). */
    private final Set<String> tlsHosts = new HashSet<>();
    private SSLContext tls;
    private ServerSocket tunnel;
    /** The JVM's default https socket factory before routeHostsHere, put back by stop(). */
    private SSLSocketFactory socketFactoryBeforeRouting;

    private CrmServer(File seedDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        store = new CrmStore(seedDir, baseUrl());
        store.load();
        for (Area area : areas) area.reset(store);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server seeded from stubs/server/seed (relative to the working directory). */
    public static CrmServer start() {
        return start(new File(SEED_DIR));
    }

    public static CrmServer start(File seedDir) {
        try {
            return new CrmServer(seedDir);
        } catch (IOException e) {
            throw new IllegalStateException("CRM stand-in: cannot start", e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server address as the app stores it (UrlHelper.serviceAddress): "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        if (routing) ProxySelector.setDefault(selectorBeforeRouting);
        if (socketFactoryBeforeRouting != null) HttpsURLConnection.setDefaultSSLSocketFactory(socketFactoryBeforeRouting);
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
            // already closed
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /** Drops every change and every login: the data is the seed again. */
    public void reset() {
        synchronized (store) {
            sessions.clear();
            deviceOfEmployee.clear();
            uploads.clear();
            store.load();
            for (Area area : areas) area.reset(store);
        }
    }

    /**
     * Makes the JVM's HTTP connections to the given fixed hosts go to this server, which answers them
     * as a proxy: the paths stay as the app wrote them. https goes through the tunnel (startTunnel).
     */
    public void routeHostsHere(String... hosts) {
        final Set<String> routed = new HashSet<>(Arrays.asList(hosts));
        final ProxySelector previous = ProxySelector.getDefault();
        if (!routing) {
            selectorBeforeRouting = previous;
            routing = true;
        }
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port()));
        final Proxy tunnelProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", startTunnel(hosts)));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri != null && routed.contains(uri.getHost())) {
                    return Collections.singletonList("https".equalsIgnoreCase(uri.getScheme()) ? tunnelProxy : proxy);
                }
                return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                if (previous != null) previous.connectFailed(uri, sa, ioe);
            }
        });
    }

    /**
     * The JVM sends https through a proxy as CONNECT: the tunnel answers it, speaks TLS with a key
     * that keytool makes for the routed host names, and passes the plain requests on to this server.
     * The JVM's default https socket factory is set to trust that key. Returns the tunnel's port.
     */
    private int startTunnel(String... hosts) {
        try {
            if (tlsHosts.addAll(Arrays.asList(hosts))) {
                File keyFile = File.createTempFile("crm-stand-in", ".p12");
                keyFile.delete();
                StringBuilder names = new StringBuilder("SAN=");
                for (String host : tlsHosts) names.append(names.length() > 4 ? "," : "").append("dns:").append(host);
                char[] secret = "stand-in".toCharArray();
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "crm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                        "-dname", "CN=CRM stand-in", "-ext", names.toString(), "-storetype", "PKCS12",
                        "-keystore", keyFile.getPath(), "-storepass", "stand-in", "-keypass", "stand-in")
                        .redirectErrorStream(true).start();
                String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(keyFile)) {
                    keys.load(in, secret);
                }
                keyFile.delete();
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, secret);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                tls = context;
                if (socketFactoryBeforeRouting == null) socketFactoryBeforeRouting = HttpsURLConnection.getDefaultSSLSocketFactory();
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            }
            if (tunnel == null) {
                tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                executor.execute(() -> {
                    while (!tunnel.isClosed()) {
                        try {
                            Socket client = tunnel.accept();
                            executor.execute(() -> tunnelOf(client));
                        } catch (IOException e) {
                            return;
                        }
                    }
                });
            }
            return tunnel.getLocalPort();
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("CRM stand-in: cannot route https", e);
        }
    }

    /** One tunnel: the CONNECT request is read up to its blank line and answered, then TLS begins. */
    private void tunnelOf(Socket client) {
        try (Socket raw = client; Socket plain = new Socket(InetAddress.getLoopbackAddress(), port())) {
            InputStream in = raw.getInputStream();
            int state = 0;
            int c;
            while (state < 4 && (c = in.read()) >= 0) {
                state = c == (state % 2 == 0 ? '\r' : '\n') ? state + 1 : (c == '\r' ? 1 : 0);
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            raw.getOutputStream().flush();
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
            secure.setUseClientMode(false);
            executor.execute(() -> {
                pipe(plain, secure);
                try {
                    raw.close();
                } catch (IOException ignored) {
                    // already closed
                }
            });
            pipe(secure, plain);
        } catch (IOException e) {
            // the client closed the tunnel
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            Request request = parse(exchange);
            synchronized (store) {
                body = route(request);
            }
        } catch (HttpFailure failure) {
            status = failure.status;
            body = "{\"success\":false,\"msg\":" + JSONObject.quote(failure.getMessage()) + "}";
        } catch (RuntimeException | JSONException e) {
            status = 500;
            body = "{\"success\":false,\"msg\":" + JSONObject.quote("server error: " + e) + "}";
        }
        byte[] bytes = body instanceof Raw ? ((Raw) body).bytes : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof Raw ? ((Raw) body).contentType : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Request parse(HttpExchange exchange) throws IOException, JSONException {
        Request request = new Request();
        URI uri = exchange.getRequestURI();
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        request.path = path;
        decodeForm(uri.getRawQuery(), request.params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = readAll(exchange.getRequestBody());
        if (raw.length > 0) {
            String text = new String(raw, StandardCharsets.UTF_8);
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("json")) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    request.params.put(key, json.get(key).toString());
                }
            } else if (contentType != null && contentType.toLowerCase(Locale.ROOT).matches("(image/|application/octet-stream).*")) {
                // a file sent as the whole body
                request.files.put("body", new Raw(contentType, raw, ""));
            } else if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                decodeForm(text, request.params);
            } else {
                decodeMultipart(raw, contentType, request);
            }
        }
        return request;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        Set<String> seen = new HashSet<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                String name = URLDecoder.decode(key, "UTF-8");
                String text = URLDecoder.decode(value, "UTF-8");
                // a repeated name (a list the app sends) keeps all its values, joined by commas
                into.put(name, seen.add(name) ? text : into.get(name) + "," + text);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** multipart/form-data: text parts become parameters, parts with a file name become files. */
    private static void decodeMultipart(byte[] body, String contentType, Request request) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) return;
        String boundary = contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                String fileName = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                request.files.put(name.group(1), new Raw(type.find() ? type.group(1) : "application/octet-stream", bytes, fileName));
            } else {
                request.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** base/uploadFile: each file part is kept under a new name; the answer names the last (serverFile, orgName). */
    private JSONObject upload(Request r) throws JSONException {
        if (r.files.isEmpty()) return fail("没有文件");
        JSONObject result = ok();
        for (Raw file : r.files.values()) {
            String extension = file.name.contains(".") ? file.name.substring(file.name.lastIndexOf('.')) : "";
            String stored = UUID.randomUUID().toString().replace("-", "") + extension;
            uploads.put(stored, file);
            result.put("serverFile", stored).put("orgName", file.name).put("httpFilePath", baseUrl() + "upload/" + stored);
        }
        return result;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true).put("msg", "");
    }

    static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", false).put("msg", msg);
    }

    static JSONArray array(List<JSONObject> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject item : list) array.put(item);
        return array;
    }

    // ------------------------------------------------------------------ routing

    private Object route(Request r) throws JSONException {
        switch (r.path) {
            // no login needed
            case "login/test":
                return ok().put("encryType", store.settings.optInt("encryType"));
            case "login/check":
                return loginCheck(r);
            case "login":
                return login(r);
            case "user/users":
                return listedCompanies();
            case "user/login":
                return experienceUserLogin(r);
            case "loginMatch/phoneList":
                return experienceEditions();
            case "user/loginTestPlatform":
                return experienceLoginParameters(r);
            default:
                break;
        }
        if (r.path.startsWith("upload/")) {
            Raw file = uploads.get(r.path.substring("upload/".length()));
            if (file == null) throw new HttpFailure(404, "no such file: " + r.path);
            return file;
        }
        for (Area area : areas) {
            Object answer = area.open(this, r);
            if (answer != null) return answer;
        }

        r.session = sessions.get(r.param("authToken"));
        if (r.session == null) throw new HttpFailure(401, "未登录或登录已失效");
        for (Area area : areas) {
            Object answer = area.route(this, r);
            if (answer != null) return answer;
        }

        switch (r.path) {
            case "logout":
                sessions.remove(r.session.token);
                if (r.session.mac.equals(deviceOfEmployee.get(r.session.empId))) deviceOfEmployee.remove(r.session.empId);
                return ok();
            case "model/moduleVersion":
                return moduleVersions();
            case "model/phone":
                return moduleDefinition(r);
            case "dataDict/cacheDataDict":
                return ok().put("data", store.dicts.optJSONArray("dataDicts"));
            case "userExpressCompany/listForUser":
                return ok().put("data", store.dicts.optJSONArray("expressCompanies"));
            case "multiLanguageConfig/cacheMultiLanguage":
                return translations(r);
            case "employee/modifyPassword":
                return modifyPassword(r);
            case "base/uploadFile":
                return upload(r);
            case "menu/work":
                return store.menus.optJSONArray("support");
            case "notify/getUnreadNum":
                return unreadNotifyCount(r);
            default:
                break;
        }

        int slash = r.path.lastIndexOf('/');
        if (slash > 0) {
            String ctrl = r.path.substring(0, slash);
            String action = r.path.substring(slash + 1);
            switch (action) {
                case "list":
                case "commonList":
                    return list(r, store.moduleOfPath(ctrl));
                case "detailList":
                    return list(r, store.moduleOfPath(ctrl) + "_detail");
                case "insert":
                    return insert(r, store.moduleOfPath(ctrl));
                case "update":
                    return update(r, store.moduleOfPath(ctrl));
                default:
                    break;
            }
        }
        throw new HttpFailure(404, "no such endpoint: " + r.path);
    }

    // ------------------------------------------------------------------ login

    private JSONArray languageList() throws JSONException {
        JSONArray languages = new JSONArray();
        for (JSONObject language : store.languages) {
            languages.put(new JSONObject().put("name", language.optString("name")).put("text", language.optString("text")));
        }
        return languages;
    }

    /**
     * Without a valid token: success false, the languages, and in data.macAddress the device that
     * now holds the login of `empId` (empty when none does). With a valid token: success true.
     */
    private JSONObject loginCheck(Request r) throws JSONException {
        Session session = sessions.get(r.param("authToken"));
        JSONObject data = new JSONObject();
        String empId = r.param("empId");
        long id = session != null ? session.empId : parseLong(empId, -1);
        String mac = deviceOfEmployee.get(id);
        data.put("macAddress", mac == null ? "" : mac);
        JSONObject result = session != null ? ok() : fail("未登录或登录已失效");
        return result.put("data", data).put("languages", languageList());
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The password as typed, or (when login/test asks for encryption) as the app sends it then:
     * the MD5 hex of the lower-cased password.
     */
    private boolean passwordMatches(String stored, String sent) throws JSONException {
        if (sent.equals(stored)) return true;
        return store.settings.optInt("encryType") == 1 && sent.equals(md5(stored.toLowerCase(Locale.ROOT)));
    }

    private JSONObject login(Request r) throws JSONException {
        String password = r.param("password");
        JSONObject account = null;
        if (!r.param("email").isEmpty()) {
            for (JSONObject candidate : store.accounts()) {
                if (candidate.optString("email").equalsIgnoreCase(r.param("email"))) account = candidate;
            }
        } else {
            String company = r.param("userId");
            if (store.company(company) == null) return fail("企业账号不存在");
            for (JSONObject candidate : store.table(company, "employee")) {
                if (candidate.optString("account").equals(r.param("account"))) account = candidate;
            }
        }
        if (account == null || password.isEmpty() || !passwordMatches(account.optString("password"), password)) {
            return fail("用户名或密码错误");
        }

        long empId = account.getLong("id");
        // One device holds a login: a new login ends the sessions of the same employee.
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next().empId == empId) it.remove();
        }
        String mac = r.param("mac");
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), empId, account.getString("userId"), mac);
        sessions.put(session.token, session);
        deviceOfEmployee.put(empId, mac);
        return ok().put("msg", "登录成功").put("data", loginData(account, session));
    }

    /**
     * The login as the app's account model (LoginAccountModel) reads it: the session and company
     * settings in data, the employee's own record (as updateRecordUrl("employee") writes it) in
     * data.employee.
     */
    private JSONObject loginData(JSONObject account, Session session) throws JSONException {
        JSONObject company = store.company(session.company);
        JSONObject employee = publicCopy(account);
        employee.put("branch", new JSONObject().put("id", account.optInt("branchId")));
        employee.put("qxuid", account.optString("userId") + "_" + account.getLong("id"));
        JSONObject data = new JSONObject();
        data.put("employee", employee);
        data.put("authToken", session.token);
        data.put("userId", account.optString("userId"));
        data.put("companyName", company == null ? "" : company.optString("name"));
        data.put("firstLogin", account.optBoolean("firstLogin"));
        data.put("locusStartTime", account.optString("locusStartTime", "08:00"));
        data.put("locusEndTime", account.optString("locusEndTime", "18:00"));
        data.put("applyNeedNote", account.optBoolean("applyNeedNote"));
        data.put("enableVirtualNumber", account.optBoolean("enableVirtualNumber"));
        data.put("workBenchAutoLoad", account.optBoolean("workBenchAutoLoad"));
        data.put("isDeleteAlert", account.optBoolean("isDeleteAlert"));
        data.put("isShuiYin", account.optBoolean("isShuiYin"));
        data.put("appAboutUs", account.optString("appAboutUs"));
        data.put("attendanceModel", account.optJSONObject("attendanceModel") == null
                ? new JSONObject() : account.getJSONObject("attendanceModel"));
        data.put("jpushAlias", account.optString("userId") + "_" + account.getLong("id"));
        data.put("jpushTags", new JSONArray().put(account.optString("userId")));
        data.put("fileUrl", baseUrl() + "upload/");
        data.put("localFileUrl", "");
        return data;
    }

    private JSONObject listedCompanies() throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject company : store.companies) {
            if (company.optBoolean("listed", true)) {
                data.put(new JSONObject().put("userId", company.optString("userId")).put("name", company.optString("name")));
            }
        }
        return ok().put("data", data);
    }

    private JSONObject modifyPassword(Request r) throws JSONException {
        JSONObject account = store.accountById(r.session.empId);
        if (account == null) return fail("账号不存在");
        if (!r.param("oldPassword").equals(account.optString("password"))) return fail("原密码错误");
        String newPassword = r.param("newPassword");
        if (newPassword.isEmpty()) return fail("新密码不能为空");
        if (!newPassword.equals(r.param("confirmNewPassword"))) return fail("两次输入的新密码不一致");
        account.put("password", newPassword);
        account.put("firstLogin", false);
        return ok().put("msg", "密码修改成功");
    }

    // ------------------------------------------------------------------ experience (demo) login

    private JSONObject experienceUserLogin(Request r) throws JSONException {
        JSONObject experience = store.settings.optJSONObject("experience");
        if (experience != null) {
            for (JSONObject user : CrmStore.list(experience.optJSONArray("users"))) {
                if (user.optString("userId").equals(r.param("userId"))
                        && user.optString("password").equals(r.param("password"))) {
                    return ok().put("msg", "登录成功");
                }
            }
        }
        return fail("体验账号或密码错误");
    }

    private JSONArray experienceEditions() throws JSONException {
        JSONArray editions = new JSONArray();
        JSONObject experience = store.settings.optJSONObject("experience");
        if (experience != null) {
            for (JSONObject edition : CrmStore.list(experience.optJSONArray("editions"))) {
                editions.put(new JSONObject().put("loginEdition", edition.optString("loginEdition"))
                        .put("label", edition.optString("label")));
            }
        }
        return editions;
    }

    /** data: the login parameters of the edition's account for the role, as a query string. */
    private JSONObject experienceLoginParameters(Request r) throws JSONException {
        JSONObject experience = store.settings.optJSONObject("experience");
        if (experience != null) {
            for (JSONObject edition : CrmStore.list(experience.optJSONArray("editions"))) {
                if (!edition.optString("loginEdition").equals(r.param("loginEdition"))) continue;
                JSONObject roles = edition.optJSONObject("roles");
                JSONObject login = roles == null ? null : roles.optJSONObject(r.param("loginRole"));
                if (login == null) return fail("该版本没有此角色");
                String query = "userId=" + login.optString("userId") + "&account=" + login.optString("account")
                        + "&password=" + login.optString("password");
                return ok().put("data", query);
            }
        }
        return fail("版本不存在");
    }

    // ------------------------------------------------------------------ definitions

    private JSONObject moduleVersions() throws JSONException {
        JSONArray data = new JSONArray();
        for (Iterator<String> it = store.modules.keys(); it.hasNext(); ) {
            String moduleId = it.next();
            JSONObject module = store.modules.getJSONObject(moduleId);
            data.put(new JSONObject().put("moduleId", moduleId).put("version", module.optInt("version"))
                    .put("ctrlName", module.optString("ctrlName")));
        }
        return ok().put("data", data);
    }

    private JSONObject moduleDefinition(Request r) throws JSONException {
        String moduleId = CrmStore.underline(r.param("moduleId"));
        JSONObject module = store.modules.optJSONObject(moduleId);
        if (module == null) return fail("模块未配置: " + moduleId);
        return ok().put("data", module.getJSONObject("definition"));
    }

    /**
     * The language of the request's `lang`: as {hasNext:false, next:"{translateData:{key:text}}"}
     * and as data {"mobile_key": text}.
     */
    private JSONObject translations(Request r) throws JSONException {
        JSONObject translateData = new JSONObject();
        for (JSONObject language : store.languages) {
            if (language.optString("name").equals(r.param("lang")) && language.optJSONObject("translateData") != null) {
                translateData = language.getJSONObject("translateData");
            }
        }
        JSONObject mobile = new JSONObject();
        for (Iterator<String> it = translateData.keys(); it.hasNext(); ) {
            String key = it.next();
            mobile.put("mobile_" + key, translateData.get(key));
        }
        return ok().put("hasNext", false)
                .put("next", new JSONObject().put("translateData", translateData).toString())
                .put("data", mobile);
    }

    private JSONObject unreadNotifyCount(Request r) throws JSONException {
        int unread = 0;
        for (JSONObject notify : store.table(r.session.company, "notify")) {
            if (notify.optLong("empId") == r.session.empId && !notify.optBoolean("isRead")) unread++;
        }
        return ok().put("data", unread).put("total", unread);
    }

    // ------------------------------------------------------------------ records

    static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JSONObject publicCopy(JSONObject record) throws JSONException {
        JSONObject copy = new JSONObject(record.toString());
        copy.remove("password");
        return copy;
    }

    /** The request's value in the type the record already holds for the field. */
    private static Object typed(Object current, String value) {
        if (current instanceof Boolean) return Boolean.parseBoolean(value) || "1".equals(value);
        if (current instanceof Integer || current instanceof Long) {
            long number = parseLong(value, Long.MIN_VALUE);
            if (number != Long.MIN_VALUE) return number;
        }
        if (current instanceof Number) {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * Records of the caller's company: `id` picks one; without it, `isExcludeEmp` leaves the caller
     * out of the employees; any other parameter named like a field of the records filters by that value;
     * `sort`/`dir` order them; `start`/`limit` (or `page`) page them unless isPaging is false.
     */
    JSONObject list(Request r, String moduleId) throws JSONException {
        List<JSONObject> table = store.table(r.session.company, moduleId);
        Set<String> fields = new HashSet<>();
        for (JSONObject record : table) {
            for (Iterator<String> it = record.keys(); it.hasNext(); ) fields.add(it.next());
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject record : table) {
            if (!r.param("id").isEmpty() && !record.optString("id").equals(r.param("id"))) continue;
            if ("true".equals(r.param("isExcludeEmp")) && r.param("id").isEmpty() && moduleId.equals("employee") && record.optLong("id") == r.session.empId) continue;
            boolean matches = true;
            for (Map.Entry<String, String> p : r.params.entrySet()) {
                if (RESERVED.contains(p.getKey()) || !fields.contains(p.getKey()) || p.getValue().isEmpty()) continue;
                if (!record.optString(p.getKey()).equals(p.getValue())) matches = false;
            }
            if (matches) found.add(record);
        }
        final String sort = r.param("sort");
        if (!sort.isEmpty() && fields.contains(sort)) {
            Comparator<JSONObject> order = (a, b) -> {
                Object x = a.opt(sort);
                Object y = b.opt(sort);
                if (x instanceof Number && y instanceof Number) {
                    return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                }
                return a.optString(sort).compareTo(b.optString(sort));
            };
            found.sort("DESC".equalsIgnoreCase(r.param("dir")) ? order.reversed() : order);
        }
        int total = found.size();
        List<JSONObject> page = found;
        if (!"false".equals(r.param("isPaging")) && !r.param("limit").isEmpty()) {
            int limit = (int) Math.max(1, parseLong(r.param("limit"), 20));
            int start = r.param("start").isEmpty()
                    ? (int) Math.max(0, (parseLong(r.param("page"), 1) - 1) * limit)
                    : (int) Math.max(0, parseLong(r.param("start"), 0));
            page = found.subList(Math.min(start, total), Math.min(start + limit, total));
        }
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject record : page) data.add(publicCopy(record));
        return ok().put("total", total).put("data", array(data));
    }

    JSONObject insert(Request r, String moduleId) throws JSONException {
        JSONObject record = new JSONObject();
        long id = store.newId();
        record.put("id", id);
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (!RESERVED.contains(p.getKey())) record.put(p.getKey(), p.getValue());
        }
        java.util.Date now = new java.util.Date();
        record.put("createTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now));
        java.text.SimpleDateFormat service = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        service.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        record.put("dateCreated", service.format(now));
        record.put("createEmpId", r.session.empId);
        store.table(r.session.company, moduleId).add(record);
        return ok().put("msg", "保存成功").put("id", id).put("data", publicCopy(record));
    }

    JSONObject update(Request r, String moduleId) throws JSONException {
        for (JSONObject record : store.table(r.session.company, moduleId)) {
            if (!record.optString("id").equals(r.param("id"))) continue;
            for (Map.Entry<String, String> p : r.params.entrySet()) {
                if (RESERVED.contains(p.getKey())) continue;
                record.put(p.getKey(), typed(record.opt(p.getKey()), p.getValue()));
            }
            return ok().put("msg", "保存成功").put("id", record.opt("id")).put("data", publicCopy(record));
        }
        return fail("记录不存在");
    }
}
