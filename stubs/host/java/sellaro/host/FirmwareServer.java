/*
 * Stand-in for the firmware update server, which can't be had here: a small HTTP server on
 * 127.0.0.1 holding the firmware images that whoever starts it adds, and answering what
 * DownloadManager asks: versions.php, the JSON array of all its images;
 * current/versions.php?...&model=N&..., an array whose first object is its newest image for that
 * model (empty when it has none); and each image's path, that image's bytes.
 */
package sellaro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareServer
{
    private static final Pattern MODEL = Pattern.compile("(?:^|&)model=(\\d+)");

    private final HttpServer server;
    private final List<Image> images = new ArrayList<Image>();

    /** One firmware image; date as "MM-dd-yyyy hh:mm". */
    public static class Image
    {
        final int id;
        final double version;
        final int model;
        final String name;
        final String date;
        final String notes;
        final byte[] bytes;

        public Image(int id, double version, int model, String name, String date, String notes, byte[] bytes)
        {
            this.id = id;
            this.version = version;
            this.model = model;
            this.name = name;
            this.date = date;
            this.notes = notes;
            this.bytes = bytes;
        }
    }

    public FirmwareServer(Image... images) throws IOException
    {
        for (Image image : images)
            this.images.add(image);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address that the firmware.server setting takes. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/robot/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try
        {
            if (path.endsWith("/current/versions.php"))
            {
                Matcher matcher = MODEL.matcher(query == null ? "" : query);
                int model = matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
                Image newest = null;
                for (Image image : images)
                    if (image.model == model && (newest == null || image.version > newest.version))
                        newest = image;
                JSONArray array = new JSONArray();
                if (newest != null)
                    array.put(json(newest));
                reply(exchange, 200, array.toString().getBytes(StandardCharsets.UTF_8));
            }
            else if (path.endsWith("/versions.php"))
            {
                JSONArray array = new JSONArray();
                for (Image image : images)
                    array.put(json(image));
                reply(exchange, 200, array.toString().getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                for (Image image : images)
                    if (path.equals(imagePath(image)))
                    {
                        reply(exchange, 200, image.bytes);
                        return;
                    }
                reply(exchange, 404, new byte[0]);
            }
        }
        catch (JSONException e)
        {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String imagePath(Image image)
    {
        return "/robot/firmware/" + image.id + ".bin";
    }

    private JSONObject json(Image image) throws JSONException
    {
        JSONObject object = new JSONObject();
        object.put("id", image.id);
        object.put("version", image.version);
        object.put("model", image.model);
        object.put("name", image.name);
        object.put("date", image.date);
        object.put("notes", image.notes);
        object.put("path", "http://127.0.0.1:" + server.getAddress().getPort() + imagePath(image));
        return object;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
