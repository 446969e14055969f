/*
 * Fetches one level over HTTP or HTTPS and builds a GameModel from it in a single streaming pass.
 * The level element fills the model's size and text fields, and each diff element collects its
 * point children. The closing diff tag turns those points into one PointCluster region. loadLevel
 * only opens the connection and hands the stream to parseLevel, which works on any stream.
 */
package store;

import android.content.Context;
import android.graphics.Point;
import android.util.Xml;

import com.welnora.finddifference2.GameModel;

import game.ui.PointCluster;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Downloads a level file (level_<n>.dat) from the level server and parses it into a GameModel.
 * The file is XML:
 * <pre>
 * &lt;level width="1080" height="870" source=".." attribution=".." url=".." license=".." license_type=".."&gt;
 *   &lt;diff id="0" type="0"&gt; &lt;point x="10" y="20"/&gt; ... &lt;/diff&gt;
 * &lt;/level&gt;
 * </pre>
 * A diff of type 1 is a circle given by its leftmost, top, rightmost and bottom points; any other
 * type is a polygon given by its outline. The credit attributes are optional.
 */
public class StoreLoader {
    /**
     * Used for both the connect and the read timeout, so a stalled server fails after about 15
     * seconds at each stage instead of blocking.
     */
    private static final int TIMEOUT_MS = 15000;

    public static GameModel loadLevel(Context context, int levelNumber, String url) throws IOException, KeyManagementException, NoSuchAlgorithmException, XmlPullParserException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make init use the platform
            // defaults; the resulting factory is set on this connection only.
            sslContext.init(null, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // The stream closes whether parsing returns or throws, so a malformed file still closes
        // it.
        try (InputStream in = connection.getInputStream()) {
            return parseLevel(in, levelNumber);
        }
    }

    static GameModel parseLevel(InputStream in, int levelNumber) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        GameModel model = new GameModel();
        model.resetGame(); // a fresh game, as an offline level starts: 3 lives, the 7000 ms life timer
        model.setLevelNumber(levelNumber);
        // points is null outside a diff element; point elements are read only inside a diff, where
        // it has been created.
        ArrayList<Point> points = null;
        // diffId and diffType hold the current diff's attributes until its end tag builds the
        // region.
        int diffId = 0;
        int diffType = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "level":
                        // intAttribute makes width and height mandatory, while the five text
                        // attributes may be absent and are passed on as null.
                        model.setImageWidth(intAttribute(parser, "width"));
                        model.setImageHeight(intAttribute(parser, "height"));
                        model.setDescription(parser.getAttributeValue(null, "source"));
                        model.setTitle(parser.getAttributeValue(null, "attribution"));
                        model.setSubtitle(parser.getAttributeValue(null, "url"));
                        model.setHintText(parser.getAttributeValue(null, "license"));
                        model.setResultText(parser.getAttributeValue(null, "license_type"));
                        break;
                    case "diff":
                        diffId = intAttribute(parser, "id");
                        diffType = intAttribute(parser, "type");
                        points = new ArrayList<>();
                        break;
                    case "point":
                        points.add(new Point(intAttribute(parser, "x"), intAttribute(parser, "y")));
                        break;
                    default:
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && "diff".equals(parser.getName())) {
                // The region is built at the end tag, once all its points are in; for example, a
                // diff with four points becomes a four-point cluster carrying that diff's id and
                // type.
                model.addRegion(new PointCluster(points.toArray(new Point[0]), diffId, diffType, false));
                points = null;
            }
        }
        return model;
    }

    private static int intAttribute(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        try {
            // A missing attribute arrives as null, which parseInt rejects like any non-number, so
            // both cases end as one XmlPullParserException, such as "bad width: null" or "bad x:
            // 1.5".
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("bad " + name + ": " + value, parser, e);
        }
    }
}
