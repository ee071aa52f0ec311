/*
 * Stand-in for the Google Analytics entry point, which no public registry serves: hands out the
 * instance for a context and trackers configured from an xml resource.
 */
package c.a.a.a.b;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class d {

    private static d instance;
    private final Context context;

    private d(Context context) {
        this.context = context;
    }

    /** The instance for a context. */
    public static synchronized d k(Context context) {
        if (instance == null) {
            instance = new d(context);
        }
        return instance;
    }

    /** A tracker configured by an xml resource: its string ga_trackingId names it. */
    public j n(int xmlResId) {
        String trackingId = "";
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    // Only ga_trackingId is read; other settings in the xml, such as
                    // ga_reportUncaughtExceptions, are ignored here, unlike in Google Analytics.
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            Log.w("Analytics", "unreadable tracker configuration: " + e);
        }
        return new j(trackingId);
    }
}
