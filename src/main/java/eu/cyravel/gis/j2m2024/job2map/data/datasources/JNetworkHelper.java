/*
 * Wraps the app's HTTP exchanges as static calls that each return a JResult. The calls reach the
 * app's own backend (login, project data, workspaces, map layers, field properties, stylesets,
 * updates and logs), a second connector backend reached through URL_K5_WOLFSBERG and
 * URL_K5_WOLFSBERG_TOOLBOX, the public Nominatim geocoder, and a manager endpoint. A typical call
 * passes its address through backend(), so one system property can redirect it, and picks the
 * server-side operation with Service, Project, uuid and similar headers. It authenticates with
 * HTTP Basic credentials taken from its arguments, CurrentUser or JWorkspace's user, then turns
 * the status code and body into a JResult. Most public calls catch their exceptions and return
 * them as error results, and all of them do blocking network I/O, which Android rejects on the
 * main thread.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Pair;

import com.carto.core.MapPos;
import com.carto.projections.EPSG3857;
import com.google.gson.Gson;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.layout.element.Image;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFieldContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayerContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSearch;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.JMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances hold no fields of their own; getInstance is only needed for getDatasources and
 * getZaehlerTauschInfo, the two methods here that are not static.
 */
public class JNetworkHelper {

    /**
     * Header names: PROJECT names the project the request works on, and SERVICE picks the
     * operation the endpoint performs. The SERVICE_* constants below are values for the Service
     * header.
     */
    private static final String PROJECT = "Project";
    private static final String SERVICE = "Service";
    private static final String SERVICE_DEFAULT = "default";
    private static final String SERVICE_DS = "datasources";
    private static final String SERVICE_USER = "users";
    private static final String SERVICE_LAYER = "layers";

    /**
     * The endpoint constants keep their production host. backend() rewrites an address only when a
     * connection is opened, so the public constants stay as they are when other code reads them.
     */
    private static final String URL_LOGIN = "https://app-backend.example/Job2Map2021/login";
    private static final String URL_CORE = "https://app-backend.example/Job2Map2021/core";
    private static final String URL_PROJECT = "https://app-backend.example/Job2Map2021/project";

    public static final String URL_STATES = "https://app-backend.example/Job2Map2021/states";
    private static final String URL_MAPS = "https://app-backend.example/Job2Map2021/mapforge";
    public static final String URL_WORKSPACE = "https://app-backend.example/Job2Map2021/workspace";
    public static final  String URL_MAPLAYER = "https://app-backend.example/Job2Map2021/maplayer";
    public static final String URL_FIELDPROPS = "https://app-backend.example/Job2Map2021/fieldporps";
    public static final String URL_STYLESET = "https://app-backend.example/Job2Map2021/styleset";
    public static final String URL_FILEUPLOAD = "https://app-backend.example/Job2Map2021/fileupload";

    /**
     * Created lazily by getInstance and kept for the rest of the process; the object carries no
     * state.
     */
    private static JNetworkHelper instance;
    /**
     * getUserTestConnection sends this as the Token header. The field is not final, so any
     * reassignment changes the header sent by every later manager call.
     */
    private static String MANAGER_TOKEN = "<MANAGER_TOKEN>";
    private static String J2M_MANAGER_HOST = "https://app-backend.example/Job2MapManager/j2mmanager";

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private JNetworkHelper() {}

    /**
     * The synchronized modifier and the inner block both lock the same JNetworkHelper.class
     * monitor. The null check and the creation therefore run as one step, and at most one instance
     * is ever created.
     */
    public static synchronized JNetworkHelper getInstance() {
        synchronized (JNetworkHelper.class) {
            if (instance == null) {
                instance = new JNetworkHelper();
            }
            return instance;
        }
    }

    /**
     * Builds an HTTP Basic header value by joining name and password with a colon and
     * Base64-encoding the result. For example, "a" and "b" give "a:b", which encodes to "YTpi", so
     * the method returns "Basic YTpi". Empty name and password give ":", which encodes to "Og==".
     * getBytes() uses the platform default charset.
     */
    public static String getAuthenticationString(String userName, String password) {
        String userPassword = userName + ":" + password;
        // NO_WRAP keeps the encoder from adding line breaks, which would otherwise end up inside
        // the header value.
        String encodedAuthorization = Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP);
        return "Basic " + encodedAuthorization;
    }

    /**
     * The system property "j2m.backend" (e.g. "https://127.0.0.1:8443") points every address
     * opened here at another host: scheme, host and port are replaced and the path is kept.
     * Loopback addresses stay as they are. Without the property the address is returned unchanged.
     */
    public static String backend(String address) {
        String base = System.getProperty("j2m.backend");
        int start = address == null ? -1 : address.indexOf("://");
        // A null address, an unset or empty property, and strings without "://" (such as relative
        // paths) all come back unchanged; a null address returns null.
        if (base == null || base.isEmpty() || start < 0) return address;
        int end = address.indexOf('/', start + 3);
        if (end < 0) end = address.length();
        String host = address.substring(start + 3, end);
        if (host.startsWith("127.") || host.startsWith("localhost") || host.startsWith("[::1]")) return address;
        // Trailing slashes are stripped from the base so the path's own leading slash is not
        // doubled: a base ending in "//" plus "/x" gives a single "/x". Query strings survive
        // whenever a '/' comes before them, because they are part of the kept tail.
        return base.replaceAll("/+$", "") + address.substring(end);
    }

    /**
     * Shared setup for backend calls that use the default header set: JSON content type, Basic
     * credentials from the arguments and a two-second connect timeout. Callers add their own
     * Service and Project headers and may raise the timeout. All of this has to happen before the
     * connection opens, because HttpURLConnection throws IllegalStateException when request
     * properties are set after connecting.
     */
    private static HttpURLConnection getJ2MDefaultConnection(String targetURL, String email, String password) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(backend(targetURL)).openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setConnectTimeout(2000);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", getAuthenticationString(email, password));
        return con;
    }

    //region -- CONNECTION TEST
    private static boolean isNetworkAvailable() {
        // Asks the platform ConnectivityManager for the active network. null means the device
        // reports no network at all, and isConnected() rejects a network that is still connecting.
        ConnectivityManager connectivityManager = (ConnectivityManager) JApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Probes by opening a plain TCP connection within timeOutMillis. A completed handshake is
     * enough, and no data is sent. Any IOException, including a timeout or a host that cannot be
     * resolved, gives false. A port outside 0..65535 throws IllegalArgumentException instead,
     * which reaches the caller's catch. Errors on close are ignored because the result is already
     * known.
     */
    private static boolean isReachable(String addr, int openPort, int timeOutMillis) {
        try {
            Socket soc = new Socket();
            soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
            try {
                soc.close();
            } catch (Exception e) {
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static boolean isInternetAvailable() {
        try {
            // When j2m.backend is set, only that host is probed, so a redirected setup does not
            // depend on public reachability. If the property has no explicit port, getDefaultPort
            // supplies the scheme's port: an https base without ":port" is probed on 443. A
            // malformed property makes new URL throw, and the catch below then reports no
            // internet.
            URL probe = System.getProperty("j2m.backend", "").isEmpty() ? null : new URL(System.getProperty("j2m.backend"));
            if (probe != null) return isReachable(probe.getHost(), probe.getPort() != -1 ? probe.getPort() : probe.getDefaultPort(), 1000);
            // Without the property, at most two probes run, one after the other. The worst case is
            // 500 ms plus 1000 ms of connect waiting before false is returned.
            boolean result = isReachable("8.8.8.8", 443, 500);  //GOOGLE
            if (!result) result = isReachable("203.0.113.10", 443, 1000); // own server as fallback
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both checks must pass. The cheap platform check runs first and short-circuits, so no socket
     * is opened while the device reports no network. Because the probes can block for up to about
     * 1.5 seconds, callers must run off the main thread.
     */
    public static boolean hasInternet() {
        return isNetworkAvailable() && isInternetAvailable();
    }
    //endregion

    public static JResult sendZtDb(File file) {
        try {
            CurrentUser user = CurrentUser.getInstance();
            HttpURLConnection con = getJ2MDefaultConnection(URL_UPLOAD_ZT_DB + "/wolfsberg_pro_global/zaehlertausch/db", user.getEmail(), user.getPassword());
            con.setDoOutput(true);
            // Raises the two-second connect timeout set by getJ2MDefaultConnection to five
            // seconds.
            con.setConnectTimeout(5000);
            // The method must be set before getOutputStream, which opens the connection. After
            // that, setters throw IllegalStateException, and the later connect() call no longer
            // changes anything.
            con.setRequestMethod("POST");
            OutputStream os = con.getOutputStream();
            os.write(Files.readAllBytes(file.toPath()));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                return JResult.getSuccessObject(null);
            }
            return JResult.getError(responseCode);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Uploads a text log file as the request body, flagged by a LOG header. The local file is
     * deleted only after a 200 answer; on any other code or on an exception it stays, so a later
     * call can send it again. The return value of delete() is not checked.
     */
    public static JResult sendErrorLog(File file) {
        if (!hasInternet()) {
            return JResult.getNoInternet();
        }
        try {
            CurrentUser user = CurrentUser.getInstance();
            HttpURLConnection con = getJ2MDefaultConnection(URL_LOGS, user.getEmail(), user.getPassword());
            // These lines repeat what getJ2MDefaultConnection already set. The only real changes
            // to the request are the five-second timeout and the LOG header.
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("LOG", "t");
            con.setRequestMethod("POST");
            // Reading line by line rewrites the file's line endings to the platform separator and
            // adds one after the last line even if the file had none. On Android, "a\r\nb" is sent
            // as "a\nb\n".
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder stringBuilder = new StringBuilder();
            String lineSeparator = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(lineSeparator);
            }
            OutputStream os = con.getOutputStream();
            os.write(stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                // the log was delivered, so the local copy is no longer needed
                file.delete();
                return JResult.getSuccessObject(null);
            }
            return JResult.getError(responseCode);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Reads the whole response body as text in the platform default charset and joins the lines
     * without separators, so a body "a\nb" returns "ab"; single-line JSON loses nothing.
     * getInputStream throws for 4xx and 5xx codes, which is why callers check the status first.
     * The stream is closed once reading has finished.
     */
    public static String readInput(HttpURLConnection con) throws IOException {
        InputStream response = con.getInputStream();
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(response));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = responseReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        response.close();
        return stringBuilder.toString();
    }

    /**
     * Fetches a plain-text version file through the default connection helper with empty
     * credentials, so the request carries "Basic Og==". A non-200 status is reported with the
     * generic login-failed string and that code, and an exception with its localized message.
     */
    public static JResult getLastVersion() {
        try {
            HttpURLConnection con = getJ2MDefaultConnection("https://app-backend.example/downloads/job2map_version.txt", "", "");
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, JApplication.instance.getString(R.string.t_login_failed));
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * A HEAD request asks only for headers, so nothing is downloaded; the size comes from
     * Content-Length. No credentials are sent. getContentLength returns -1 when the header is
     * missing or the value exceeds Integer.MAX_VALUE, and that "-1" is still returned as a success
     * string.
     */
    public static JResult getUpdateFileSize() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend("https://app-backend.example/Job2Map2021/download")).openConnection();
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(5000);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, JApplication.instance.getString(R.string.t_login_failed));
            }
            return JResult.getSuccessString(String.valueOf(con.getContentLength()));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Sent in the "token" header by getUpdateChangeLogs and getLatestVersion; those two requests
     * carry no Basic credentials.
     */
    private static final String UPDATE_TOKEN = "<UPDATE_TOKEN>";
    private static final String URL_CHECK_UPDATE = "https://app-backend.example/downloads/job2map_version.txt";
    public static final String URL_UPDATE = "https://app-backend.example/Job2Map2021/update";
    /**
     * URL_LOGS receives sendErrorLog bodies, URL_UPLOAD receives uploadJ2MData bodies, and
     * URL_UPLOAD_ZT_DB is the base that sendZtDb extends with its path. These static constants are
     * declared below their first use, which Java allows when they are referenced inside method
     * bodies.
     */
    private static final String URL_LOGS = "https://app-backend.example/Job2Map2021/logex";
    private static final String URL_UPLOAD = "https://app-backend.example/Job2Map2021/upload";
    private static final String URL_UPLOAD_ZT_DB = "https://app-backend.example/Api";


    /**
     * Requests change-log text for the given version with Service "cl", the version header and, if
     * the user has a locale, an Accept-Language header. A null locale from CurrentUser makes
     * isEmpty throw, and that is reported as an error result. A non-200 status is reported with
     * the generic login-failed string.
     */
    public static JResult getUpdateChangeLogs(String version) {
        try {

            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_UPDATE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(2000);
            String local = CurrentUser.getInstance().getLocal();
            if (!local.isEmpty()) {
                con.setRequestProperty("Accept-Language", local);
            }
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("token", UPDATE_TOKEN);
            con.setRequestProperty("Service", "cl");
            con.setRequestProperty("version", version);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, JApplication.instance.getString(R.string.t_login_failed));
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same endpoint and token as the change-log request, but with a fixed version header, Service:
     * version and no language header.
     */
    public static JResult getLatestVersion() {
        try {

            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_UPDATE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(2000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("token", UPDATE_TOKEN);
            con.setRequestProperty("Service", "version");
            // A constant, so every call sends this same version header no matter which build is
            // installed.
            con.setRequestProperty("version", "2.0.5");
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, JApplication.instance.getString(R.string.t_login_failed));
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    //region -- Data
    public static JResult getProjects(String email, String password) {
        try {
            // Uses the login endpoint: a 200 both confirms the credentials and returns the
            // endpoint's body as a string. Any other status becomes the login-failed message with
            // that code. No connectivity check runs first, so an offline device shows up as an
            // exception message.
            HttpURLConnection con = getJ2MDefaultConnection(URL_LOGIN, email, password);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, JApplication.instance.getString(R.string.t_login_failed));
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * An instance method, so it has to be called through getInstance(). It sends Service
     * "datasources" to the project endpoint. A missing network is checked inside the try and
     * reported with the no-internet string; a non-200 status comes back as the bare code without a
     * message.
     */
    public JResult getDatasources(String email, String password, String projectName) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            HttpURLConnection con = getJ2MDefaultConnection(URL_PROJECT, email, password);
            con.setRequestProperty(PROJECT, projectName);
            con.setRequestProperty(SERVICE, SERVICE_DS);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same request shape as getDatasources with Service "layers", but static and without the
     * connectivity check, so a failed connection surfaces as an exception message.
     */
    public static JResult getLayers(String email, String password, String projectName) {
        try {
            HttpURLConnection con = getJ2MDefaultConnection(URL_PROJECT, email, password);
            con.setRequestProperty(PROJECT, projectName);
            con.setRequestProperty(SERVICE, SERVICE_LAYER);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches the project's default workspace with Service "default". Every exception, from a
     * timeout to a read failure, collapses to code -1 with no message, while a non-200 status
     * keeps its real code.
     */
    public static JResult getDefaultWorkspace(String email, String password, String projectName) {
        try {
            HttpURLConnection con = getJ2MDefaultConnection(URL_WORKSPACE, email, password);
            con.setRequestProperty(PROJECT, projectName);
            con.setRequestProperty(SERVICE, SERVICE_DEFAULT);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(-1, null);
        }
    }

    /**
     * The text "null" goes into the Project and uuid headers. These are four-letter header values,
     * not Java nulls. Service "superuser" selects the query on the states endpoint, and exceptions
     * become code -1.
     */
    public static JResult getSuperUsers(String email, String password) {
        try {
            HttpURLConnection con = getJ2MDefaultConnection(URL_STATES, email, password);
            con.setRequestProperty(PROJECT, "null");
            con.setRequestProperty("uuid", "null");
            con.setRequestProperty(SERVICE, "superuser");
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(-1, null);
        }
    }

    /**
     * Downloads an image into the print cache directory and wraps it as an iText Image for a PDF
     * layout, rotated according to its EXIF orientation. No credentials are sent. The local file
     * name comes from the address and is made unique with suffixes, and the file stays on disk
     * after the call.
     */
    public static JResult downloadImage(String imageUrl) {
        try {
            URL url = new URL(backend(imageUrl));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(2000);
            con.setRequestProperty("Content-Type", "image/*");
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            // FilenameUtils.getName takes the segment after the last slash. A path that ends in
            // '/' or is empty gives an empty name and leads to the timestamp fallback below.
            String fileName = FilenameUtils.getName(url.getPath());
            if (!fileName.isEmpty()) {
                // Probing starts with the bare name and then adds "_1", "_2" and so on after the
                // full name, extension included. If "p.jpg" and "p.jpg_1" exist, the loop checks
                // "p.jpg_1", then "p.jpg_2", and stops at the first free name, so no existing file
                // is overwritten.
                int count = 1;
                boolean exists = new File(JApplication.instance.getPrintCacheDirectory(), fileName).exists();
                while (exists) {
                    fileName = FilenameUtils.getName(url.getPath()) + "_" + count;
                    exists = new File(JApplication.instance.getPrintCacheDirectory(), fileName).exists();
                    count++;
                }
            } else {
                // Fallback name from the current time, to the second. This branch does not probe,
                // so two nameless downloads in the same second get the same name and the second
                // overwrites the first.
                fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".jpg";
            }
            // The body is copied in 4096-byte chunks, so the download is never held in memory as a
            // whole on its way to disk.
            InputStream inputStream = con.getInputStream();
            File imageFile = new File(JApplication.instance.getPrintCacheDirectory(), fileName);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inputStream.close();
            // The rotation defaults to 0 and stays 0 for normal orientation, for tags not listed
            // below, and for any EXIF read failure. That failure is swallowed, so an image without
            // readable metadata is still returned.
            int rotation = 0;
            try {
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // The angle is swapped relative to the EXIF names: ROTATE_90 gives 270, ROTATE_270
                // gives 90, and ROTATE_180 stays 180. Each mirrored variant takes the angle of the
                // rotation it contains, and no flip is applied.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        rotation = 90;
                        break;
                }
            } catch (Exception ignored) {
            }
            // ImageDataFactory reads the saved file back. A body in a format it cannot read makes
            // it throw; the outer catch returns that error and the file stays on disk. The angle
            // is converted to radians, so 270 becomes about 4.712.
            ImageData imageData = ImageDataFactory.create(imageFile.getAbsolutePath());
            return JResult.getSuccessObject(new Image(imageData).setRotationAngle(Math.toRadians(rotation)));
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Variant for images referenced by a field. It adds an Authorization header from the field's
     * auth configuration when the field asks for one, and it writes the file under the app's cache
     * directory instead of the print cache. Name selection, EXIF handling and the returned iText
     * Image work as in the other overload.
     */
    public static JResult downloadImage(JField field, String imageUrl) {
        try {
            URL url = new URL(backend(imageUrl));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(2000);
            con.setRequestProperty("Content-Type", "image/*");
            if (field.useAuth()) {
                // The header value comes entirely from JAuthManager, so the scheme and credentials
                // the config describes are sent unchanged.
                con.setRequestProperty("Authorization", JAuthManager.getInstance().getAuthString(field.getAuthCfg()));
            }
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            String fileName = FilenameUtils.getName(url.getPath());
            if (!fileName.isEmpty()) {
                int count = 1;
                boolean exists = new File(JApplication.instance.getFilesDir(), fileName).exists();
                while (exists) {
                    fileName = FilenameUtils.getName(url.getPath()) + "_" + count;
                    exists = new File(JApplication.instance.getFilesDir(), fileName).exists();
                    count++;
                }
            } else {
                // Timestamp fallback ending in ".jpg" when the address path has no file name; it
                // does not probe for an existing file.
                fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".jpg";
            }
            InputStream inputStream = con.getInputStream();
            File imageFile = new File(JApplication.instance.getCacheDir(), fileName);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inputStream.close();
            int rotation = 0;
            try {
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        rotation = 90;
                        break;
                }
            } catch (Exception ignored) {
            }
            ImageData imageData = ImageDataFactory.create(imageFile.getAbsolutePath());
            return JResult.getSuccessObject(new Image(imageData).setRotationAngle(Math.toRadians(rotation)));
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Same download flow as the field image variant, including optional field authentication. It
     * keeps the result as a PDF and returns the File itself without parsing or rotating it, and
     * the timestamp fallback ends in ".pdf".
     */
    public static JResult downloadPdf(JField field, String pdfUrl) {
        try {
            URL url = new URL(backend(pdfUrl));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(2000);
            con.setRequestProperty("Content-Type", "application/pdf");
            if (field.useAuth()) {
                con.setRequestProperty("Authorization", JAuthManager.getInstance().getAuthString(field.getAuthCfg()));
            }
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            String fileName = FilenameUtils.getName(url.getPath());
            if (!fileName.isEmpty()) {
                int count = 1;
                boolean exists = new File(JApplication.instance.getFilesDir(), fileName).exists();
                while (exists) {
                    fileName = FilenameUtils.getName(url.getPath()) + "_" + count;
                    exists = new File(JApplication.instance.getFilesDir(), fileName).exists();
                    count++;
                }
            } else {
                fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ".pdf";
            }
            InputStream inputStream = con.getInputStream();
            File pdfFile = new File(JApplication.instance.getCacheDir(), fileName);
            FileOutputStream outputStream = new FileOutputStream(pdfFile);
            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inputStream.close();
            // The caller gets the cache file; nothing here deletes it later.
            return JResult.getSuccessObject(pdfFile);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Project-scoped variant of getSuperUsers: the real project name goes into Project, uuid stays
     * the text "null", and Service is "superstateusers". Exceptions become code -1.
     */
    public static JResult getSuperStateUsers(String email, String password, String project) {
        try {
            HttpURLConnection con = getJ2MDefaultConnection(URL_STATES, email, password);
            con.setRequestProperty(PROJECT, project);
            con.setRequestProperty("uuid", "null");
            con.setRequestProperty(SERVICE, "superstateusers");
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(-1, null);
        }
    }

    /**
     * The user filter header is added only when lsUser is not null. An empty string is still sent,
     * as an empty header value.
     */
    public static JResult getSuperStates(String email, String password, String project, String lsUser) {
        try {
            HttpURLConnection con = getJ2MDefaultConnection(URL_STATES, email, password);
            con.setRequestProperty(PROJECT, project);
            con.setRequestProperty("uuid", "null");
            con.setRequestProperty(SERVICE, "superstates");
            if (lsUser != null) {
                con.setRequestProperty("user", lsUser);
            }
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(-1, null);
        }
    }

    /**
     * The project name comes first and the credentials after it, the reverse of getLayers and
     * getDatasources. Service "users" on the project endpoint.
     */
    public static JResult getUsers(String projectName, String email, String password) {
        try {
            HttpURLConnection con = getJ2MDefaultConnection(URL_PROJECT, email, password);
            con.setRequestProperty(PROJECT, projectName);
            con.setRequestProperty(SERVICE, SERVICE_USER);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * POSTs the caller's body as UTF-8 to the upload endpoint for the given project and returns
     * the server's reply text on 200. It skips the connectivity check.
     */
    public static JResult uploadJ2MData(String projectName, String email, String password, String body) {
        try {
            HttpURLConnection con = getJ2MDefaultConnection(URL_UPLOAD, email, password);
            con.setRequestProperty(PROJECT, projectName);
            // The method and headers are set before getOutputStream, which opens the connection;
            // the connect() call after the write then changes nothing.
            con.setRequestMethod("POST");
            OutputStream os = con.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches one page of one Service's data from the core endpoint. Offset picks the page, and
     * Date and MaxDate bound the time window; all three go in headers, not in a body, even though
     * the method is POST. "Deleted: d" is added only when deleted rows are requested.
     */
    public static JResult getJ2MData(String service, String projectName, String email, String password, int offset, String date, String maxDate, boolean showDeleted) {
        try {
            HttpURLConnection con = getJ2MDefaultConnection(URL_CORE, email, password);
            con.setRequestProperty(PROJECT, projectName);
            con.setRequestProperty(SERVICE, service);
            con.setRequestProperty("Offset", String.valueOf(offset));
            con.setRequestProperty("Date", date);
            con.setRequestProperty("MaxDate", maxDate);

            if (showDeleted) con.setRequestProperty("Deleted", "d");
            con.setRequestMethod("POST");
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            InputStream inputStream = con.getInputStream();
            // The list of string maps is parsed directly from the response stream. A null result
            // from the parser becomes error -1, so a success always carries a list.
            List<HashMap<String, String>> mapData = JSONHelper.getMapListFromJson(new InputStreamReader(inputStream));
            if (mapData == null) {
                return JResult.getError(-1, null);
            }
            return JResult.getSuccessObject(mapData);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Builds its own connection with a five-second timeout instead of the default helper. It then
     * turns each element of the returned JSON array into a JMap, keeping the server's order.
     * Parsing failures end in the catch and are reported by their message.
     */
    public static JResult getMapforgeList(String email, String password) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPS)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(email, password));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            String response = readInput(con);
            List<JMap> resultList = new ArrayList<>();
            Gson gson = new Gson();
            JSONArray jsonData = JSONHelper.getJSONArrayFromString(response);
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject jsonObject = JSONHelper.getObjectFromArray(jsonData, i);
                // Each element is turned back into text and read again by Gson, so JMap's field
                // mapping follows Gson's rules rather than org.json's.
                JMap item = gson.fromJson(jsonObject.toString(), JMap.class);
                resultList.add(item);
            }
            return JResult.getSuccessObject(resultList);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    //endregion

    //region -- Where Search
    public static JResult fetchLocations(String searchTxt) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            HttpsURLConnection con = (HttpsURLConnection) new URL(backend("https://nominatim.openstreetmap.org/search?q=" + searchTxt + "&format=geojson&polygon_geojson=1")).openConnection();
            con.setDoInput(true);
            con.setConnectTimeout(5000);
            // Both the User-Agent and the email header carry the signed-in user's email, the
            // User-Agent behind a fixed package-name prefix.
            con.addRequestProperty("User-Agent", "eu.cyravel.gis.j2m2024.job2map." + CurrentUser.getInstance().getEmail());
            con.addRequestProperty("email", CurrentUser.getInstance().getEmail());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            InputStream responseStream = con.getInputStream();
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = responseReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            responseStream.close();
            // An empty body counts as no match, so the caller gets the no-features message instead
            // of a JSON parse error.
            if (stringBuilder.toString().isEmpty()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));
            }
            // An error from element parsing is passed back unchanged. Only on success is the body
            // parsed a second time, into the JSONObject that JSearch keeps.
            JResult elementsResult = JOgcHelper.parseLocationElements(stringBuilder.toString());
            if (elementsResult.isError()) {
                return elementsResult;
            }
            JSearch searchResult = new JSearch();
            searchResult.setQuery(searchTxt);
            searchResult.setResultObject(JSONHelper.getJSONObjectFromString(stringBuilder.toString()));
            // The raw List cast relies on parseLocationElements putting a list into its result
            // object.
            searchResult.setElements((List) elementsResult.getResultObject());
            return JResult.getSuccessObject(searchResult);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Reverse geocoding for a map position. The map works in EPSG:3857 metres and the service
     * expects WGS84 degrees, so the point is converted first; Y then goes out as latitude and X as
     * longitude. For example, the projection origin (0, 0) is sent as lat 0, lon 0. The result of
     * JOgcHelper.parseAddressElement is returned as it is.
     */
    public static JResult fetchAddress(MapPos mapPos) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            MapPos pos = new EPSG3857().toWgs84(mapPos);
            // The query string carries a fixed contact email, and the headers below add the user's
            // email, so each request names both.
            HttpsURLConnection con = (HttpsURLConnection) new URL(backend("https://nominatim.openstreetmap.org/reverse?lat=" + pos.getY() + "&lon=" + pos.getX() + "&format=geojson&polygon_geojson=1&email=geocoding@app-backend.example")).openConnection();
            con.setDoInput(true);
            con.setConnectTimeout(5000);
            con.addRequestProperty("User-Agent", "eu.cyravel.gis.j2m2024.job2map." + CurrentUser.getInstance().getEmail());
            con.addRequestProperty("email", CurrentUser.getInstance().getEmail());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            InputStream responseStream = con.getInputStream();
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = responseReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            if (stringBuilder.toString().isEmpty()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));
            }
            return JOgcHelper.parseAddressElement(stringBuilder.toString());
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }
    //endregion

    //region -- Config
    public static JResult getWorkspaceList(String email, String password, String projectName, List<JWorkspaceContainer> mainList) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_WORKSPACE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(email, password));
            con.setRequestProperty(SERVICE, "list");
            con.setRequestProperty(PROJECT, projectName);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 204) {
                    return JResult.getSuccessObject(mainList);
                }
                return JResult.getError(responseCode);
            }
            String responseString = readInput(con);
            // The array is parsed in full before any entry is merged, so a malformed body aborts
            // before mainList is modified.
            JSONArray localArray = new JSONArray(responseString);
            for (int i = 0; i < localArray.length(); i++) {
                JSONObject localObject = JSONHelper.getObjectFromArray(localArray, i);
                // Each online entry gets a full_name looked up locally from its c_email before it
                // is matched, so both merged and new containers carry the sharer's name.
                String sharedMail = JSONHelper.getString(localObject, "c_email");
                String fullName = J2MDbHelper.getInstance().getFullName(sharedMail);
                JSONHelper.setString(localObject, "full_name", fullName);
                String uuid = JSONHelper.getString(localObject, "c_uuid");
                // Entries are matched by c_uuid against every container, including those appended
                // earlier in this loop. Two online entries with the same uuid therefore end up in
                // one container, the second added through addOnlineObject. The search is linear,
                // so n entries against m containers cost up to n×m comparisons.
                ListIterator<JWorkspaceContainer> it = mainList.listIterator();
                boolean addWorkspace = false;
                while (it.hasNext()) {
                    JWorkspaceContainer dialogContainer = it.next();
                    // getUuid() must not return null for any container, or equals throws and the
                    // whole call returns an error, with the entries merged so far already in
                    // mainList.
                    if (dialogContainer.getUuid().equals(uuid)) {
                        dialogContainer.addOnlineObject(localObject);
                        addWorkspace = true;
                        break;
                    }
                }
                if (!addWorkspace) {
                    JWorkspaceContainer container = new JWorkspaceContainer(localObject, JWorkspaceContainer.Source.ONLINE);
                    mainList.add(container);
                }
            }
            return JResult.getSuccessObject(mainList);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches a workspace config from the server and stores it locally as a new workspace; nothing
     * is written back to the server. The projectName argument only chooses which project the
     * server searches. The stored row always gets the user's current project.
     */
    public static JResult importWorkspace(JWorkspaceContainer container, String projectName) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        // Credentials come from JWorkspace's user, not from CurrentUser.
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_WORKSPACE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "config");
            // The ONLINE-mode uuid addresses the server copy, while getNewUuid supplies the id the
            // local copy receives, both inside c_json and as c_uuid.
            con.setRequestProperty("uuid", container.getUuid(JWorkspaceContainer.Mode.ONLINE));
            con.setRequestProperty(PROJECT, projectName);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            JSONObject config = new JSONObject(readInput(con));
            // c_json arrives as a JSON string inside the JSON response, so it is parsed a second
            // time before its uuid is replaced.
            JSONObject jsonObject = new JSONObject(JSONHelper.getString(config, "c_json"));
            JSONObject object = new JSONObject();
            JSONHelper.setString(jsonObject, "uuid", container.getNewUuid());
            JSONHelper.setString(object, "c_uuid", container.getNewUuid());
            JSONHelper.setString(object, "c_name", container.getNewName());
            JSONHelper.setString(object, "c_description", container.getNewDescription());
            JSONHelper.setString(object, "c_email", user.getEmail());
            JSONHelper.setString(object, "c_project", user.getCurrentProjectName());
            // The config is re-serialized with three-space indentation before it goes into the
            // local row.
            JSONHelper.setString(object, "c_json", jsonObject.toString(3));
            UserDbHelper.getInstance().insertWorkspace(object);
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same as importWorkspace, except that the server is asked in the user's current project
     * instead of a given one.
     */
    public static JResult downloadWorkspace(JWorkspaceContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_WORKSPACE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "config");
            con.setRequestProperty("uuid", container.getUuid(JWorkspaceContainer.Mode.ONLINE));
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            JSONObject config = new JSONObject(readInput(con));
            JSONObject jsonObject = new JSONObject(JSONHelper.getString(config, "c_json"));
            JSONObject object = new JSONObject();
            JSONHelper.setString(jsonObject, "uuid", container.getNewUuid());
            JSONHelper.setString(object, "c_uuid", container.getNewUuid());
            JSONHelper.setString(object, "c_name", container.getNewName());
            JSONHelper.setString(object, "c_description", container.getNewDescription());
            JSONHelper.setString(object, "c_email", user.getEmail());
            JSONHelper.setString(object, "c_project", user.getCurrentProjectName());
            JSONHelper.setString(object, "c_json", jsonObject.toString(3));
            UserDbHelper.getInstance().insertWorkspace(object);
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Exports a locally stored workspace. The export JSON is built from the local database before
     * any connection opens, so a database failure stops the call without a request. Both 200 and
     * 204 count as success, and the container is returned unchanged.
     */
    public static JResult uploadWorkspace(JWorkspaceContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            JSONObject localData = UserDbHelper.getInstance().getConfigToExport(container);
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_WORKSPACE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "export");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            OutputStream os = con.getOutputStream();
            os.write(localData.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The share header carries the container's share() flag as "t" or "f". The local flag is
     * toggled only after a 200, so a failed request leaves the container as it was.
     */
    public static JResult shareWorkspace(JWorkspaceContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_WORKSPACE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "share");
            con.setRequestProperty("uuid", container.getUuid(JWorkspaceContainer.Mode.ONLINE));
            con.setRequestProperty("share", container.share() ? "t" : "f");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            container.toggleShared();
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Sends the new name and description as a small JSON body with the c_ keys of workspace rows.
     * 200 and 204 both count as success, and no object is returned.
     */
    public static JResult renameWorkspace(String uuid, String name, String description) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            JSONObject config = new JSONObject();
            config.put("c_uuid", uuid);
            config.put("c_name", name);
            config.put("c_description", description);
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_WORKSPACE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "rename");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            OutputStream os = con.getOutputStream();
            os.write(config.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Deletes by uuid in the user's current project. The user is read inside the try here, so a
     * failure while reading it is also returned as an error result.
     */
    public static JResult deleteWorkspace(String uuid) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            JWorkspace workspace = JWorkspace.getInstance();
            JUser user = workspace.getJUser();
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_WORKSPACE)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "delete");
            con.setRequestProperty("uuid", uuid);
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Asks whether a map layer with the container's layer uuid already exists online. A 204
     * returns the container untouched; a 200 stores the server's object on it through setOldLayer.
     */
    public static JResult isLayerExistingLayer(JMapLayerContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPLAYER)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "existing");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.setRequestProperty("uuid", container.getMapLayer().getUuid());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 204) {
                    return JResult.getSuccessObject(container);
                }
                return JResult.getError(responseCode);
            }
            JSONObject object = new JSONObject(readInput(con));
            container.setOldLayer(object);
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Posts a layer export built by the caller in the user's current project. Success returns
     * Boolean true, not the reply body.
     */
    public static JResult uploadLayer(JSONObject localData) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPLAYER)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "export");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            OutputStream os = con.getOutputStream();
            os.write(localData.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(true);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns a new list with one JMapLayerContainer per server entry, each given a full_name from
     * the local user lookup. A 204 gives an empty list rather than an error.
     */
    public static JResult getMapLayerList(String email, String password, String projectName) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPLAYER)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(email, password));
            con.setRequestProperty(SERVICE, "list");
            con.setRequestProperty(PROJECT, projectName);
            con.connect();
            List<JMapLayerContainer> containerList = new ArrayList<>();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 204) {
                    return JResult.getSuccessObject(containerList);
                }
                return JResult.getError(responseCode);
            }
            String response = readInput(con);
            JSONArray localArray = new JSONArray(response);
            for (int i = 0; i < localArray.length(); i++) {
                JSONObject localObject = JSONHelper.getObjectFromArray(localArray, i);
                String sharedMail = JSONHelper.getString(localObject, "c_email");
                // One local database lookup runs per entry, so a long list means as many lookups.
                String fullName = J2MDbHelper.getInstance().getFullName(sharedMail);
                JSONHelper.setString(localObject, "full_name", fullName);
                JMapLayerContainer container = new JMapLayerContainer(localObject);
                containerList.add(container);
            }
            return JResult.getSuccessObject(containerList);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the c_json string from the server row without parsing it, unlike downloadMapLayer,
     * which parses and changes it.
     */
    public static JResult downloadLayerConfig(String uuid) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPLAYER)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "config");
            con.setRequestProperty("uuid", uuid);
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            JSONObject localObject = new JSONObject(readInput(con));
            String jsonString = JSONHelper.getString(localObject, "c_json");
            return JResult.getSuccessString(jsonString);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches a layer config by the "uuid" stored in the container's object. The config gets a new
     * random l_uuid and is stored on the container through setOldLayer.
     */
    public static JResult downloadMapLayer(JMapLayerContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPLAYER)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "config");
            con.setRequestProperty("uuid", JSONHelper.getString(container.getObject(), "uuid"));
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            JSONObject config = new JSONObject(readInput(con));
            JSONObject jsonObject = new JSONObject(JSONHelper.getString(config, "c_json"));
            // randomUUID creates a new id on every call, so downloading the same layer twice gives
            // two different l_uuid values.
            JSONHelper.setString(jsonObject, "l_uuid", UUID.randomUUID().toString());
            container.setOldLayer(jsonObject);
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Works like shareWorkspace, but the uuid is read from the container's object under "uuid".
     */
    public static JResult shareMapLayer(JMapLayerContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPLAYER)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "share");
            con.setRequestProperty("uuid", JSONHelper.getString(container.getObject(), "uuid"));
            con.setRequestProperty("share", container.share() ? "t" : "f");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            container.toggleShared();
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The body keys are "uuid", "c_name" and "description", unlike the c_-prefixed keys of the
     * workspace rename.
     */
    public static JResult renameMapLayer(String uuid, String name, String newDescription) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            JSONObject config = new JSONObject();
            config.put("uuid", uuid);
            config.put("c_name", name);
            config.put("description", newDescription);
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPLAYER)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "rename");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            OutputStream os = con.getOutputStream();
            os.write(config.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Deletes a map layer by uuid in the user's current project; 200 and 204 both count as
     * success.
     */
    public static JResult deleteMapLayer(String uuid) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            JWorkspace workspace = JWorkspace.getInstance();
            JUser user = workspace.getJUser();
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_MAPLAYER)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "delete");
            con.setRequestProperty("uuid", uuid);
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The datatype header carries the numeric type as text, for example 3 is sent as "3". A 204
     * gives an empty list, and each entry gets a full_name like the other list calls.
     */
    public static JResult getFieldPropList(String email, String password, String projectName, int type) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_FIELDPROPS)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(email, password));
            con.setRequestProperty(SERVICE, "list");
            con.setRequestProperty(PROJECT, projectName);
            con.setRequestProperty("datatype", String.valueOf(type));
            con.connect();
            List<JFieldContainer> containerList = new ArrayList<>();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 204) {
                    return JResult.getSuccessObject(containerList);
                }
                return JResult.getError(responseCode);
            }
            String response = readInput(con);
            JSONArray localArray = new JSONArray(response);
            for (int i = 0; i < localArray.length(); i++) {
                JSONObject localObject = JSONHelper.getObjectFromArray(localArray, i);
                String sharedMail = JSONHelper.getString(localObject, "c_email");
                String fullName = J2MDbHelper.getInstance().getFullName(sharedMail);
                JSONHelper.setString(localObject, "full_name", fullName);
                JFieldContainer container = new JFieldContainer(localObject);
                containerList.add(container);
            }
            return JResult.getSuccessObject(containerList);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Posts a field-property export in the user's current project; success returns Boolean true.
     */
    public static JResult uploadieldProps(JSONObject localExport) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_FIELDPROPS)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "export");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            OutputStream os = con.getOutputStream();
            os.write(localExport.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(true);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Looks up the field's uuid online. On 200 the server object is stored with setOnlineObject;
     * on 204 the container is returned untouched.
     */
    public static JResult isFieldPropExisting(JFieldContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_FIELDPROPS)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "existing");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.setRequestProperty("uuid", container.getjField().getUuid());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 204) {
                    return JResult.getSuccessObject(container);
                }
                return JResult.getError(responseCode);
            }
            JSONObject object = new JSONObject(readInput(con));
            container.setOnlineObject(object);
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Unlike the workspace and layer deletes, the project comes from the argument rather than from
     * the user's current project.
     */
    public static JResult deleteFieldProp(String uuid, String projectName) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            JWorkspace workspace = JWorkspace.getInstance();
            JUser user = workspace.getJUser();
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_FIELDPROPS)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "delete");
            con.setRequestProperty("uuid", uuid);
            con.setRequestProperty(PROJECT, projectName);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The uuid and project are read from the container's online object under i_uuid and i_project,
     * so that object has to be set before this call, for example by isFieldPropExisting. The local
     * flag is toggled only after a 200.
     */
    public static JResult shareFieldProp(JFieldContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_FIELDPROPS)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "share");
            con.setRequestProperty("uuid", JSONHelper.getString(container.getOnlineObject(), "i_uuid"));
            con.setRequestProperty("share", container.share() ? "t" : "f");
            con.setRequestProperty(PROJECT, JSONHelper.getString(container.getOnlineObject(), "i_project"));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            container.toggleShared();
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The body uses i_-prefixed keys, and the project travels both in the body and in the Project
     * header.
     */
    public static JResult renameFieldProp(String uuid, String projectName, String name, String description) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            JSONObject config = new JSONObject();
            config.put("i_uuid", uuid);
            config.put("i_name", name);
            config.put("i_description", description);
            config.put("i_project", projectName);
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_FIELDPROPS)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "rename");
            con.setRequestProperty(PROJECT, projectName);
            OutputStream os = con.getOutputStream();
            os.write(config.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the whole parsed server object, not an inner JSON string as the layer and styleset
     * downloads do.
     */
    public static JResult downloadFieldProp(String uuid, String projectName) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_FIELDPROPS)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "fieldprop");
            con.setRequestProperty("uuid", uuid);
            con.setRequestProperty(PROJECT, projectName);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            JSONObject config = new JSONObject(readInput(con));
            return JResult.getSuccessObject(config);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The uuid comes from vs_styleset_uuid through org.json getString, which throws when the key
     * is missing; that becomes an error result before any request is sent.
     */
    public static JResult isStylesetExisting(JStylesetContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_STYLESET)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "existing");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.setRequestProperty("uuid", container.getStylesetObject().getString("vs_styleset_uuid"));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 204) {
                    return JResult.getSuccessObject(container);
                }
                return JResult.getError(responseCode);
            }
            JSONObject object = new JSONObject(readInput(con));
            container.setOnlineObject(object);
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Posts a styleset export in the user's current project; success returns Boolean true.
     */
    public static JResult uploadStyleset(JSONObject localData) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_STYLESET)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "export");
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            OutputStream os = con.getOutputStream();
            os.write(localData.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(true);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Lists stylesets of the project, filtered by geometry type and, for known codes, by layer
     * type. A 204 gives an empty list, and each entry gets a full_name.
     */
    public static JResult getStylesetList(String email, String password, String projectName, String geometryType, String layerType) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_STYLESET)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(email, password));
            con.setRequestProperty(SERVICE, "list");
            con.setRequestProperty(PROJECT, projectName);
            int nLayerType;
            // The code is mapped to an index only to decide whether it is known; the header
            // carries the original code. For example, "JPT" maps to 4 and is sent as "layertype:
            // JPT", while "XYZ" maps to -1 and sends no filter. A null layerType makes the string
            // switch throw, which is reported as an error.
            switch (layerType) {
                case "IMG":
                    nLayerType = 0;
                    break;
                case "VID":
                    nLayerType = 1;
                    break;
                case "PT":
                    nLayerType = 2;
                    break;
                case "TSK":
                    nLayerType = 3;
                    break;
                case "JPT":
                    nLayerType = 4;
                    break;
                case "JPO":
                    nLayerType = 5;
                    break;
                default:
                    nLayerType = -1;
            }
            // only known layer types are sent as filter
            if (nLayerType == 0 || nLayerType == 1 || nLayerType == 2 || nLayerType == 3 || nLayerType == 4 || nLayerType == 5) {
                con.setRequestProperty("layertype", layerType);
            }
            // replace removes every "Multi", so "MultiPolygon" is sent as "Polygon" and
            // "MultiLineString" as "LineString". A null geometryType throws and becomes an error
            // result.
            con.setRequestProperty("geomtype", geometryType.replace("Multi", ""));
            con.connect();
            List<JStylesetContainer> containerList = new ArrayList<>();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                if (responseCode == 204) {
                    return JResult.getSuccessObject(containerList);
                }
                return JResult.getError(responseCode);
            }
            String response = readInput(con);
            JSONArray localArray = new JSONArray(response);
            for (int i = 0; i < localArray.length(); i++) {
                JSONObject localObject = JSONHelper.getObjectFromArray(localArray, i);
                String sharedMail = JSONHelper.getString(localObject, "c_email");
                String fullName = J2MDbHelper.getInstance().getFullName(sharedMail);
                JSONHelper.setString(localObject, "full_name", fullName);
                JStylesetContainer container = new JStylesetContainer(localObject);
                containerList.add(container);
            }
            return JResult.getSuccessObject(containerList);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the s_json string from the server row, unparsed.
     */
    public static JResult downloadStyleset(String uuid, String projectName) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_STYLESET)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "styleset");
            con.setRequestProperty("uuid", uuid);
            con.setRequestProperty(PROJECT, projectName);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            JSONObject config = new JSONObject(readInput(con));
            return JResult.getSuccessString(JSONHelper.getString(config, "s_json"));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Like shareFieldProp, but the uuid and project come from s_uuid and s_project of the
     * container's online object. The local flag is toggled only after a 200.
     */
    public static JResult shareStyleset(JStylesetContainer container) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_STYLESET)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "share");
            con.setRequestProperty("uuid", JSONHelper.getString(container.getOnlineObject(), "s_uuid"));
            con.setRequestProperty("share", container.share() ? "t" : "f");
            con.setRequestProperty(PROJECT, JSONHelper.getString(container.getOnlineObject(), "s_project"));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            container.toggleShared();
            return JResult.getSuccessObject(container);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The body uses s_-prefixed keys, and the project is sent both in the body and in the header.
     */
    public static JResult renameStyleset(String uuid, String projectName, String name, String description) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        JWorkspace workspace = JWorkspace.getInstance();
        JUser user = workspace.getJUser();
        try {
            JSONObject config = new JSONObject();
            config.put("s_uuid", uuid);
            config.put("s_name", name);
            config.put("s_description", description);
            config.put("s_project", projectName);
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_STYLESET)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "rename");
            con.setRequestProperty(PROJECT, projectName);
            OutputStream os = con.getOutputStream();
            os.write(config.toString().getBytes(StandardCharsets.UTF_8));
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Deletes a styleset by uuid in the given project; 200 and 204 both count as success.
     */
    public static JResult deleteStyleset(String uuid, String projectName) {
        if (!hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }
        try {
            JWorkspace workspace = JWorkspace.getInstance();
            JUser user = workspace.getJUser();
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_STYLESET)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, "delete");
            con.setRequestProperty("uuid", uuid);
            con.setRequestProperty(PROJECT, projectName);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    public static final String DEFAULT_SYNC_TIME = "1950-02-02 12:00:00.001+00:00";

    /**
     * Sent as the Token header by every K5 call below. The field is public and not final, so any
     * assignment changes what later requests send.
     */
    public static String k5Token = "<K5_TOKEN>";
    public static final String URL_K5_WOLFSBERG_TOOLBOX = "https://utility-gis.example/K5Toolbox/connector";
    public static final String URL_K5_WOLFSBERG = "https://utility-gis.example/Verwaltung/connector";

    /**
     * Sends a request to a caller-supplied address without credentials. Region carries folder, and
     * the extra header is added only when reqValue is not -1: reqKey "X" with 12 sends "X: 12".
     * The body comes back as a raw string.
     */
    public static JResult getDkmAut(String url, String reqKey, int reqValue, String folder) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL urlObject = new URL(backend(url));
            HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Region", folder);
            if (reqValue != -1) {
                urlConnection.setRequestProperty(reqKey, String.valueOf(reqValue));
            }
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessString(readInput(urlConnection));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Like getDkmAut but without Region: the one header named by reqKey carries folder as text.
     */
    public static JResult getAddresses(String url, String reqKey, int folder) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL urlObject = new URL(backend(url));
            HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty(reqKey, String.valueOf(folder));
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessString(readInput(urlConnection));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Uploads one file as multipart/form-data to the connector, with the record identified by the
     * ZNR, EJ and Date headers and Service "UploadZaehlerTausch". 200 and 201 both count as
     * success and return the reply text.
     */
    public static JResult uploadZaehlerTausch(String znr, String eJahr, String date, File oldDetachedControllerISE4) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            // A random UUID as the boundary is practically sure not to appear inside the file
            // bytes.
            String boundary = UUID.randomUUID().toString();
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "UploadZaehlerTausch");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("ZNR", znr);
            urlConnection.setRequestProperty("EJ", eJahr);
            urlConnection.setRequestProperty("Date", date);
            OutputStream outputStream = urlConnection.getOutputStream();
            // Text goes through the PrintWriter and the file bytes go straight to outputStream.
            // Each switch between them comes after a flush, so nothing held in the writer's buffer
            // can land after the bytes that follow it.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"), true);
            String fileName = oldDetachedControllerISE4.getName();
            // The body has this shape: "--boundary", CRLF, the Content-Disposition, Content-Type
            // and Content-Transfer-Encoding lines, a blank line, the file bytes, CRLF, then
            // "--boundary--" and CRLF.
            writer.append("--" + boundary).append("\r\n");
            // The file's own name is used both as the form field name and as the filename.
            writer.append("Content-Disposition: form-data; name=\"" + oldDetachedControllerISE4.getName() + "\"; filename=\"" + fileName + "\"").append("\r\n");
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();
            FileInputStream inputStream = new FileInputStream(oldDetachedControllerISE4);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            inputStream.close();
            writer.append("\r\n");
            writer.flush();
            writer.append("--" + boundary + "--").append("\r\n");
            // Closing the writer also closes the request stream under it, which ends the body
            // before getResponseCode reads the answer.
            writer.close();
            int responseCode = urlConnection.getResponseCode();
            // disconnect runs on both the success and the status-error paths, but not when an
            // exception is thrown.
            if (responseCode != 200 && responseCode != 201) {
                urlConnection.disconnect();
                return JResult.getError(responseCode, null);
            }
            String responseString = readInput(urlConnection);
            urlConnection.disconnect();
            return JResult.getSuccessString(responseString);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same multipart upload as uploadZaehlerTausch, but with Service "UploadZaehlerAblesungSimple"
     * and without the EJ header.
     */
    public static JResult uploadZaehlerAblesung(String znr, String date, File oldDetachedControllerISE4) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            String boundary = UUID.randomUUID().toString();
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "UploadZaehlerAblesungSimple");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("ZNR", znr);
            urlConnection.setRequestProperty("Date", date);
            OutputStream outputStream = urlConnection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"), true);
            String fileName = oldDetachedControllerISE4.getName();
            writer.append("--" + boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + oldDetachedControllerISE4.getName() + "\"; filename=\"" + fileName + "\"").append("\r\n");
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();
            FileInputStream inputStream = new FileInputStream(oldDetachedControllerISE4);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            inputStream.close();
            writer.append("\r\n");
            writer.flush();
            writer.append("--" + boundary + "--").append("\r\n");
            writer.close();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200 && responseCode != 201) {
                urlConnection.disconnect();
                return JResult.getError(responseCode, null);
            }
            String responseString = readInput(urlConnection);
            urlConnection.disconnect();
            return JResult.getSuccessString(responseString);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same multipart upload as uploadZaehlerTausch, with EJ, but Service "UploadZaehlerAblesung".
     */
    public static JResult uploadZaehlerCheck(String znr, String eJahr, String date, File oldDetachedControllerISE4) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            String boundary = UUID.randomUUID().toString();
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "UploadZaehlerAblesung");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("ZNR", znr);
            urlConnection.setRequestProperty("EJ", eJahr);
            urlConnection.setRequestProperty("Date", date);
            OutputStream outputStream = urlConnection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"), true);
            String fileName = oldDetachedControllerISE4.getName();
            writer.append("--" + boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + oldDetachedControllerISE4.getName() + "\"; filename=\"" + fileName + "\"").append("\r\n");
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            writer.flush();
            FileInputStream inputStream = new FileInputStream(oldDetachedControllerISE4);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            inputStream.close();
            writer.append("\r\n");
            writer.flush();
            writer.append("--" + boundary + "--").append("\r\n");
            writer.close();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200 && responseCode != 201) {
                urlConnection.disconnect();
                return JResult.getError(responseCode, null);
            }
            String responseString = readInput(urlConnection);
            urlConnection.disconnect();
            return JResult.getSuccessString(responseString);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * There is no connect() call; getResponseCode opens the connection itself. An empty 200 body
     * is reported as error -1, so a success always carries a non-empty string.
     */
    public static JResult getZtImages(String znr, String eJahr) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "WZBilder");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("EJ", eJahr);
            urlConnection.setRequestProperty("ZNR", znr);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            String response = readInput(urlConnection);
            if (response.isEmpty()) {
                return JResult.getError(-1);
            }
            return JResult.getSuccessString(response);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Downloads a PDF into the cache directory under a random UUID name, so downloads never
     * collide. The File is returned. There is no connectivity check.
     */
    public static JResult downloadK5Protokoll(String downloadURL) {
        try {
            URL url = new URL(backend(downloadURL));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "application/pdf");
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode, null);
            }
            String fileName = UUID.randomUUID().toString() + ".pdf";
            InputStream inputStream = urlConnection.getInputStream();
            File imageFile = new File(JApplication.instance.getCacheDir(), fileName);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            inputStream.close();
            return JResult.getSuccessObject(imageFile);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Looks up a single record by ZNR with Service "FreieZaehlerSingle"; an empty body is error
     * -1.
     */
    public static JResult getFreieZaehlerSingle(String znr) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "FreieZaehlerSingle");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("ZNR", znr);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            String response = readInput(urlConnection);
            if (response.isEmpty()) {
                return JResult.getError(-1);
            }
            return JResult.getSuccessString(response);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same single lookup with Service "ZaehlerTauschSingle".
     */
    public static JResult getZaehlertauschSingle(String znr) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "ZaehlerTauschSingle");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("ZNR", znr);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            String response = readInput(urlConnection);
            if (response.isEmpty()) {
                return JResult.getError(-1);
            }
            return JResult.getSuccessString(response);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same single lookup, but the Service value is "ZaehlerSingle".
     */
    public static JResult getZaehlercheckSingle(String znr) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "ZaehlerSingle");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("ZNR", znr);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            String response = readInput(urlConnection);
            if (response.isEmpty()) {
                return JResult.getError(-1);
            }
            return JResult.getSuccessString(response);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Runs two updates in a fixed order. The second starts only if the first succeeded, and the
     * result of the second is returned.
     */
    public static JResult updateK5WZData() {
        JResult result = updateK5TauschData("UpdateVersorgtePunkte");
        if (result.isError()) return result;
        result = updateK5TauschData("UpdateTausch");
        return result;
    }

    /**
     * Triggers a server-side update for the given Service under the fixed Topic. Both 201 and 200
     * count as success and carry no body.
     */
    private static JResult updateK5TauschData(String topic) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, topic);
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 201) {
                return JResult.getSuccessObject(null);
            }
            if (responseCode == 200) {
                return JResult.getSuccessObject(null);
            }
            return JResult.getError(responseCode);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * The fixed Service "Update" is combined with the caller's Topic. Only 201 counts as success;
     * a 200 is returned as error 200. The topic comes back as the success string, so the caller
     * can tell which update finished.
     */
    public static JResult updateK5Data(String topic) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "Update");
            urlConnection.setRequestProperty("Topic", topic);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 201) {
                return JResult.getSuccessString(topic);
            }
            return JResult.getError(responseCode);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches a page of comments by time window and Offset. "Deleted: t" is sent only when
     * showDelete is true, unlike the "d" used by getJ2MData. A null parse result becomes error -1.
     */
    public static JResult getVpComments(boolean showDelete, String date, String maxDate, int offset) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "Comments");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("Date", date);
            urlConnection.setRequestProperty("MaxDate", maxDate);
            urlConnection.setRequestProperty("Offset", String.valueOf(offset));
            if (showDelete) {
                urlConnection.setRequestProperty("Deleted", "t");
            }
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            InputStream inputStream = urlConnection.getInputStream();
            List<HashMap<String, String>> mapData = JSONHelper.getMapListFromJson(new InputStreamReader(inputStream));
            if (mapData == null) {
                return JResult.getError(-1, null);
            }
            return JResult.getSuccessObject(mapData);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Like getVpComments but without Offset. A null parse result is reported with code 204 even
     * though the HTTP status was 200.
     */
    public static JResult getFreieZaehler(boolean showDelete, String date, String maxDate) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "FreieZaehler");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("Date", date);
            urlConnection.setRequestProperty("MaxDate", maxDate);
            if (showDelete) {
                urlConnection.setRequestProperty("Deleted", "t");
            }
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            InputStream inputStream = urlConnection.getInputStream();
            List<HashMap<String, String>> mapData = JSONHelper.getMapListFromJson(new InputStreamReader(inputStream));
            if (mapData == null) {
                return JResult.getError(204, null);
            }
            return JResult.getSuccessObject(mapData);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Talks to the toolbox connector and sends the znr argument in the TAUSCH header with Service
     * "ResetZt". The reply text is returned as it is.
     */
    public static JResult resetZaehlerTausch(String znr) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG_TOOLBOX));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty(SERVICE, "ResetZt");
            urlConnection.setRequestProperty("TAUSCH", znr);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            String response = readInput(urlConnection);
            return JResult.getSuccessString(response);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Posts the JSON as the body with Service "UpdateExportState". Only 202 counts as success; the
     * body is not read and the success string is null.
     */
    public static JResult changeZaehlerTauschExportState(JSONObject jsonObj) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG_TOOLBOX));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "UpdateExportState");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 202) {
                return JResult.getError(responseCode);
            }
            String response = null;
            return JResult.getSuccessString(response);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * An instance method, so it is called through getInstance(). It returns the toolbox's
     * TauschInfo reply for the number in the TAUSCH header.
     */
    public JResult getZaehlerTauschInfo(String znr) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG_TOOLBOX));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty(SERVICE, "TauschInfo");
            urlConnection.setRequestProperty("TAUSCH", znr);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            String response = readInput(urlConnection);
            return JResult.getSuccessString(response);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * A year of -1 selects Service "ZaehlerTauschOffen" with no YEAR header; any other year sends
     * "ZaehlerTauschYear" with YEAR, for example 2030 as "2030". The parser's result is wrapped as
     * it is.
     */
    public static JResult getZaehlertausche(int year) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG_TOOLBOX));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            if (year == -1) {
                urlConnection.setRequestProperty(SERVICE, "ZaehlerTauschOffen");
            } else {
                urlConnection.setRequestProperty(SERVICE, "ZaehlerTauschYear");
                urlConnection.setRequestProperty("YEAR", String.valueOf(year));
            }
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            InputStream inputStream = urlConnection.getInputStream();
            return JResult.getSuccessObject(JSONHelper.getMapListFromJson(new InputStreamReader(inputStream)));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Overload for the tour list on the main connector: TOUR "t" plus the Date and MaxDate window,
     * and "Deleted: t" only when showDelete is true.
     */
    public static JResult getZaehlertausche(boolean showDelete, String date, String maxDate) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "ZaehlerTausch");
            urlConnection.setRequestProperty("TOUR", "t");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("Date", date);
            urlConnection.setRequestProperty("MaxDate", maxDate);
            if (showDelete) {
                urlConnection.setRequestProperty("Deleted", "t");
            }
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            InputStream inputStream = urlConnection.getInputStream();
            return JResult.getSuccessObject(JSONHelper.getMapListFromJson(new InputStreamReader(inputStream)));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Only whether ablesen is null matters: any non-null value, even "f", sends "Ablesen: t".
     */
    public static JResult getZaehlerAblesung(boolean showDelete, String date, String maxDate, String ablesen) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty("TOUR", "t");
            urlConnection.setRequestProperty(SERVICE, "ZaehlerAblesung");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("Date", date);
            urlConnection.setRequestProperty("MaxDate", maxDate);
            if (ablesen != null)
                urlConnection.setRequestProperty("Ablesen", "t");
            if (showDelete) {
                urlConnection.setRequestProperty("Deleted", "t");
            }
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            InputStream inputStream = urlConnection.getInputStream();
            return JResult.getSuccessObject(JSONHelper.getMapListFromJson(new InputStreamReader(inputStream)));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches notes within the Date and MaxDate window with Service "ZaehlerTauschNotitzen",
     * parsed into a list of string maps.
     */
    public static JResult getZaehlertauschNotitz(String date, String maxDate) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "ZaehlerTauschNotitzen");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestProperty("Date", date);
            urlConnection.setRequestProperty("MaxDate", maxDate);
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            InputStream inputStream = urlConnection.getInputStream();
            return JResult.getSuccessObject(JSONHelper.getMapListFromJson(new InputStreamReader(inputStream)));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Posts the JSON with Service "ResendProtokoll". On 200 it returns the "date" field of the
     * JSON reply; if that key is missing, getString throws and the result is an error.
     */
    public static JResult resendK5Protokoll(JSONObject localExport) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "ResendProtokoll");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(localExport.toString().getBytes(StandardCharsets.UTF_8));
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            JSONObject object = new JSONObject(readInput(urlConnection));
            return JResult.getSuccessString(object.getString(("date")));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same request and reply handling as resendK5Protokoll with Service "SyncDate"; the returned
     * string is the reply's "date" value.
     */
    public static JResult getZaehlertauschDate(JSONObject localExport) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "SyncDate");
            urlConnection.setRequestProperty("Topic", "wasser_admin");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(localExport.toString().getBytes(StandardCharsets.UTF_8));
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            JSONObject object = new JSONObject(readInput(urlConnection));
            return JResult.getSuccessString(object.getString(("date")));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Checks the given credentials against the address. The body is not read, and the success
     * string is empty. The address is cast to HttpURLConnection, so it must use http or https.
     */
    public static JResult authBruckTrassen(String ftpAddress, String userName, String password) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(ftpAddress));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(userName, password));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessString("");
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Same request as authBruckTrassen but with the current user's credentials, and the reply body
     * is returned as a string.
     */
    public static JResult getBruckTrassenData(String ftpAddress) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(ftpAddress));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessString(readInput(urlConnection));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Asks for objects of a topic with Service "Objects". The caller's pairs are set after the
     * fixed headers, and setRequestProperty replaces earlier values: pairs ("A","1") and ("A","2")
     * send "A: 2", and a pair named Topic would replace the topic.
     */
    public static JResult getK5Data(String topic, List<Pair<String, String>> params) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(URL_K5_WOLFSBERG));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(CurrentUser.getInstance().getEmail(), CurrentUser.getInstance().getPassword()));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "Objects");
            urlConnection.setRequestProperty("Topic", topic);
            for (Pair<String, String> pair : params) {
                urlConnection.setRequestProperty(pair.first, pair.second);
            }
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessString(readInput(urlConnection));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Lists topics at the given address with explicit credentials, the K5 token and Service
     * "Topics".
     */
    public static JResult getK5Topics(String ftpAddress, String userName, String password) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            URL url = new URL(backend(ftpAddress));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestProperty("Authorization", getAuthenticationString(userName, password));
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Token", k5Token);
            urlConnection.setRequestProperty(SERVICE, "Topics");
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessString(readInput(urlConnection));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Fetches a change log from the states endpoint for the given Service and uuid in the user's
     * current project. 200 and 204 both count as success and return the reply text.
     */
    public static JResult getChangeLog(String service, String uuid) {
        try {
            if (!hasInternet()) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
            }
            JWorkspace workspace = JWorkspace.getInstance();
            JUser user = workspace.getJUser();
            HttpURLConnection con = (HttpURLConnection) new URL(backend(URL_STATES)).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
            con.setRequestProperty(SERVICE, service);
            con.setRequestProperty("uuid", uuid);
            con.setRequestProperty(PROJECT, user.getCurrentProjectName());
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode != 200 && responseCode != 204) {
                return JResult.getError(responseCode);
            }
            return JResult.getSuccessString(readInput(con));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }
    //endregion

    //region -- MANAGER

    private static HttpURLConnection getUserTestConnection() throws Exception {
        // Builds the manager connection. In user-test mode it authenticates with the original
        // account's credentials, otherwise with the current ones, and it always adds the manager
        // Token. No Service header is set here; callers set one before connecting.
        CurrentUser user = CurrentUser.getInstance();
        HttpURLConnection con = (HttpURLConnection) new URL(backend(J2M_MANAGER_HOST)).openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setConnectTimeout(2000);
        con.setRequestProperty("Content-Type", "application/json");
        if (user.isUserTest()) {
            con.setRequestProperty("Authorization", getAuthenticationString(user.getOriginalEmail(), user.getOriginalPassword()));
        } else {
            con.setRequestProperty("Authorization", getAuthenticationString(user.getEmail(), user.getPassword()));
        }
        con.setRequestProperty("Token", MANAGER_TOKEN);
        return con;
    }

    /**
     * Service "fullUserList" on the manager endpoint. A 200 returns the reply text, and any other
     * code is an error.
     */
    public static JResult getFullUserList() {
        try {
            HttpURLConnection con = getUserTestConnection();
            con.setRequestProperty(SERVICE, "fullUserList");
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                return JResult.getSuccessString(readInput(con));
            }
            return JResult.getError(responseCode);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Service "userInfo" with the email in the Email header. A 200 returns the reply text, and
     * other codes or exceptions become error results.
     */
    public static JResult getUserInfo(String email) {
        try {
            HttpURLConnection con = getUserTestConnection();
            con.setRequestProperty(SERVICE, "userInfo");
            con.setRequestProperty("Email", email);
            con.connect();
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {
                return JResult.getSuccessString(readInput(con));
            }
            return JResult.getError(responseCode);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

}
