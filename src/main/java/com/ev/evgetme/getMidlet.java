/*
 * Builds the screens once, fetches a URL over HTTP into memory, and picks by content type whether
 * to offer the page's links and images or go straight to saving. The URL without its query and the
 * fetched bytes stay in shared fields that SaveForm and extractLinks read later. Screen changes go
 * through show, which queues them on the display's event thread.
 */
package com.ev.evgetme;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the screens and the last fetched file; fetches, and lists a page's links or images.
 */
public class getMidlet extends MIDlet {

    protected Display display;
    protected Form waitScreen;
    protected Form busyScreen;
    protected DownloadForm downloadForm;
    protected ContentFoundForm contentFoundForm;
    protected SaveForm saveForm;
    protected Vector links = new Vector();
    protected Vector images = new Vector();
    protected String url;
    protected byte[] data;

    protected void startApp() {
        // startApp runs again after pauseApp, when all is made.
        if (display == null) {
            display = Display.getDisplay(this);
            waitScreen = new Form("Please wait");
            waitScreen.append("Getting file...");
            busyScreen = new Form("Please wait");
            busyScreen.append("Working...");
            downloadForm = new DownloadForm(this);
            contentFoundForm = new ContentFoundForm(this);
            saveForm = new SaveForm(this);
            display.setCurrent(downloadForm);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Queued behind a switch queued before; an alert a turn later, as setCurrent(Alert,
    // Displayable) may not queue.
    public final void show(final String text, final Displayable next) {
        display.callSerially(new Runnable() {
            // With no text there is nothing to wait for, so the first run switches at once; with
            // text, the first run only queues itself again and the second shows the alert.
            protected boolean queued = text == null;

            public final void run() {
                if (!queued) {
                    queued = true;
                    display.callSerially(this);
                } else if (text == null) {
                    display.setCurrent(next);
                } else {
                    display.setCurrent(new Alert("MobGet", text, null, AlertType.INFO), next);
                }
            }
        });
    }

    public final void openUrl(String url) {
        HttpConnection connection = null;
        InputStream in = null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        String type;
        int n;

        try {
            connection = (HttpConnection) Connector.open(url);
            // Any status but 200, such as 404, becomes an exception and so an alert over the
            // download form.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("Server answered " + connection.getResponseCode());
            }
            in = connection.openInputStream();
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            // Without its query, which the file name and relative links both leave out.
            this.url = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
            data = body.toByteArray();

            // Prefixing "" turns a null type into "null", so the lowercase tests never see null.
            type = ("" + connection.getType()).toLowerCase();
            if (type.indexOf("html") >= 0 || type.indexOf("wml") >= 0) {
                show(null, contentFoundForm);
            } else {
                saveForm.prepare();
                show(null, saveForm);
            }
        } catch (Exception e) {
            // Connector.open throws RuntimeExceptions too.
            show("Can't get " + url + ": " + e, downloadForm);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void extractLinks(int kind) {
        Vector found = kind == 0 ? links : images;
        String tag = kind == 0 ? "<a " : "<img ", name = kind == 0 ? " href=" : " src=";
        String page = new String(data);
        // replace keeps the length, so positions found in this lowercased copy are used on page to
        // keep the link's own case; "<a\nhref=" becomes "<a href=" and matches.
        String lower = page.toLowerCase().replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        int i = 0, end, stop;
        char quote;

        // Both are emptied before each fetch, so a filled one is this page's.
        if (found.isEmpty()) {
            while ((i = lower.indexOf(tag, i)) >= 0 && (end = lower.indexOf('>', i)) > 0) {
                // A missing attribute gives -1, so i becomes name.length() - 1, which the next
                // test rejects; i < end rejects an attribute that lies only in a later tag, as
                // with "<a name=z>".
                i = lower.indexOf(name, i) + name.length();
                if (i > name.length() && i < end) {
                    quote = lower.charAt(i);
                    if (quote == '"' || quote == '\'') {
                        stop = lower.indexOf(quote, ++i);
                    } else {
                        for (stop = i; stop < end && lower.charAt(stop) != ' '; stop++) {
                        }
                    }
                    found.addElement(absolute(page.substring(i, stop)));
                }
                i = end;
            }
        }
        downloadForm.setChoices(found);
        display.setCurrent(downloadForm);
    }

    protected final String absolute(String link) {
        int host = url.indexOf('/', url.indexOf("://") + 3);

        if (link.indexOf("://") > 0) {
            return link;
        } else if (host < 0) {
            return url + (link.startsWith("/") ? "" : "/") + link;
        } else if (link.startsWith("/")) {
            return url.substring(0, host) + link;
        }
        return url.substring(0, url.lastIndexOf('/') + 1) + link;
    }
}
