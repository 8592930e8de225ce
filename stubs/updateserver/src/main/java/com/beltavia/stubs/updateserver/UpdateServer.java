// Stands in for the product's update server (AutoupdateUrl and its mirror): GetServer, GetModules,
// Manifest and the module downloads that updater/AbstractManifestLoader, ManifestLoader,
// DownloadComponentsScreen and UpdateExistingInstallationsScreen request.
package com.beltavia.stubs.updateserver;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves a folder on 127.0.0.1: module zips {@code <id>_<year>_<type>_<version>.zip}, the module list
 * {@code ProductModuleList.xml} and product installers {@code products/<id>_<arch>_<version>_<language>.<ext>}.
 * {@code GET /GetServer} answers the mirror URL; under the mirror path: {@code POST GetModules},
 * {@code POST Manifest} (form parameters moduleList, productList, architecture) and {@code GET <relativeUrl>}.
 * Settings: args {@code <folder> [port] [mirrorPath]} or system properties updateserver.folder,
 * updateserver.port (0 = any free port), updateserver.mirror (default "": the mirror is the server itself).
 */
public final class UpdateServer {
    public static final String MODULE_LIST_FILE = "ProductModuleList.xml";
    private static final Pattern MODULE_ZIP = Pattern.compile("([^_]+)_(\\d+)_([^_]+)_([^_]+)\\.(?i:zip)");
    private static final Pattern PRODUCT_FILE = Pattern.compile("([^_]+)_([^_]+)_([^_]+)_([^_.]+)\\..+");

    private final File folder;
    private final String mirrorPath;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private UpdateServer(File folder, int port, String mirrorPath) throws IOException {
        this.folder = folder.getCanonicalFile();
        String m = mirrorPath == null ? "" : mirrorPath.replaceAll("^/+", "");
        this.mirrorPath = m.isEmpty() || m.endsWith("/") ? m : m + "/";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts serving {@code folder} on 127.0.0.1:{@code port} (0 = any free port); the mirror is the server itself. */
    public static UpdateServer start(File folder, int port) throws IOException {
        return start(folder, port, "");
    }

    /** As {@link #start(File, int)}, GetServer answering {@code getBaseUrl() + mirrorPath}, where everything else is served. */
    public static UpdateServer start(File folder, int port, String mirrorPath) throws IOException {
        if (!folder.isDirectory())
            throw new IOException("Not a folder: " + folder);
        return new UpdateServer(folder, port, mirrorPath);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the compiler variable AutoupdateUrl, e.g. {@code http://127.0.0.1:8080/}. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** What GetServer answers, ending with '/'. */
    public String getMirrorUrl() {
        return getBaseUrl() + mirrorPath;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 ? args[0] : System.getProperty("updateserver.folder");
        if (dir == null) {
            System.err.println("Usage: UpdateServer <folder> [port] [mirrorPath]");
            System.exit(1);
        }
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("updateserver.port", "0"));
        String mirror = args.length > 2 ? args[2] : System.getProperty("updateserver.mirror", "");
        System.out.println(start(new File(dir), port, mirror).getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String prefix = "/" + mirrorPath;
            if (path.equals("/GetServer") && method.equals("GET"))
                status = send(ex, "text/plain; charset=UTF-8", getMirrorUrl().getBytes(StandardCharsets.UTF_8));
            else if (!path.startsWith(prefix))
                status = send(ex, 404, null);
            else if (path.equals(prefix + "GetModules"))
                status = method.equals("POST") ? getModules(ex) : send(ex, 405, null);
            else if (path.equals(prefix + "Manifest"))
                status = method.equals("POST") ? send(ex, "text/xml; charset=UTF-8", manifest(readForm(ex))) : send(ex, 405, null);
            else if (method.equals("GET"))
                status = sendFile(ex, path.substring(prefix.length()));
            else
                status = send(ex, 405, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() < 0)
                send(ex, 500, null);
        } finally {
            System.err.println("UpdateServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    private int getModules(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        File list = new File(folder, MODULE_LIST_FILE);
        if (!form.containsKey("productId") || !list.isFile())
            return send(ex, 404, null);
        return sendFile(ex, MODULE_LIST_FILE);
    }

    /** Parses the form body; ManifestLoader ends it with "\r\n", hence the trim. */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    /**
     * manifest > modules > module(name) > year(value) > type(value) > version(value, relativeUrl, length)
     * with the newest zip of each listed id/year/type, its UPD_META dependencies and prerequisites; and
     * products > product(name) > architecture(value) > version(value) > language(value, relativeUrl, length)
     * with the newest installer of each listed product for the architecture asked for.
     */
    byte[] manifest(Map<String, String> form) throws Exception {
        Set<String> wanted = split(form.get("moduleList"));
        Set<String> products = split(form.get("productList"));
        String arch = form.getOrDefault("architecture", "");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("manifest"));
        Element modules = (Element) root.appendChild(doc.createElement("modules"));
        // id -> year -> type -> newest file
        Map<String, Map<String, Map<String, File>>> found = new TreeMap<>();
        for (File f : list(folder)) {
            Matcher m = MODULE_ZIP.matcher(f.getName());
            if (m.matches() && wanted.contains(m.group(1))) {
                Map<String, File> types = found.computeIfAbsent(m.group(1), k -> new TreeMap<>())
                        .computeIfAbsent(m.group(2), k -> new TreeMap<>());
                File old = types.get(m.group(3));
                if (old == null || compareVersions(m.group(4), group(MODULE_ZIP, old, 4)) > 0)
                    types.put(m.group(3), f);
            }
        }
        for (Map.Entry<String, Map<String, Map<String, File>>> mod : found.entrySet()) {
            Element module = child(modules, "module", "name", mod.getKey());
            for (Map.Entry<String, Map<String, File>> yr : mod.getValue().entrySet()) {
                Element year = child(module, "year", "value", yr.getKey());
                for (Map.Entry<String, File> tp : yr.getValue().entrySet()) {
                    File f = tp.getValue();
                    Element version = fileElement(child(year, "type", "value", tp.getKey()), "version",
                            group(MODULE_ZIP, f, 4), f.getName(), f);
                    child(version, "property", "released", "true");
                    importMeta(version, f);
                }
            }
        }
        Element prods = (Element) root.appendChild(doc.createElement("products"));
        Map<String, File> newest = new TreeMap<>();
        for (File f : list(new File(folder, "products"))) {
            Matcher m = PRODUCT_FILE.matcher(f.getName());
            if (m.matches() && products.contains(m.group(1)) && m.group(2).equals(arch)) {
                File old = newest.get(m.group(1));
                if (old == null || compareVersions(m.group(3), group(PRODUCT_FILE, old, 3)) > 0)
                    newest.put(m.group(1), f);
            }
        }
        for (Map.Entry<String, File> p : newest.entrySet()) {
            String ver = group(PRODUCT_FILE, p.getValue(), 3);
            Element version = child(child(child(prods, "product", "name", p.getKey()), "architecture", "value", arch),
                    "version", "value", ver);
            for (File f : list(new File(folder, "products"))) {
                Matcher m = PRODUCT_FILE.matcher(f.getName());
                if (m.matches() && m.group(1).equals(p.getKey()) && m.group(2).equals(arch) && m.group(3).equals(ver))
                    fileElement(version, "language", m.group(4), "products/" + f.getName(), f);
            }
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private static Element child(Element parent, String tag, String attr, String value) {
        Element e = parent.getOwnerDocument().createElement(tag);
        e.setAttribute(attr, value);
        return (Element) parent.appendChild(e);
    }

    private static Element fileElement(Element parent, String tag, String value, String relativeUrl, File f) {
        Element e = child(parent, tag, "value", value);
        e.setAttribute("relativeUrl", relativeUrl);
        e.setAttribute("length", Long.toString(f.length()));
        return e;
    }

    /** Copies UPD_META/dependencies.xml and prerequisites.xml of the zip into the version element. */
    private static void importMeta(Element version, File zip) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            for (String name : new String[] {"UPD_META/dependencies.xml", "UPD_META/prerequisites.xml"}) {
                ZipEntry e = z.getEntry(name);
                if (e != null) {
                    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    try (InputStream in = z.getInputStream(e)) {
                        Element meta = f.newDocumentBuilder().parse(in).getDocumentElement();
                        version.appendChild(version.getOwnerDocument().importNode(meta, true));
                    }
                }
            }
        }
    }

    private static String group(Pattern p, File f, int group) {
        Matcher m = p.matcher(f.getName());
        return m.matches() ? m.group(group) : null;
    }

    /** Numeric part by part, as i4j/drtax/Constants.compareVersions; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v)
                return u < v ? -1 : 1;
        }
        return 0;
    }

    private static Set<String> split(String list) {
        Set<String> s = new HashSet<>();
        if (list != null)
            for (String id : list.split(","))
                if (!id.trim().isEmpty())
                    s.add(id.trim());
        return s;
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    private int sendFile(HttpExchange ex, String relative) throws IOException {
        File f = new File(folder, relative).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(folder.getPath() + File.separator))
            return send(ex, 404, null);
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".xml") ? "text/xml" : "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        }
        return 200;
    }

    private static int send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        return send(ex, 200, body);
    }

    private static int send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
