/*
 * Main input screen where the user types a URL or picks one from a list of page entries. Get File
 * shows the wait screen and starts a background thread that clears the midlet's links and images
 * and opens the URL. Toggling a list entry shows the busy screen and queues run() on the display's
 * event thread, which copies that entry into the URL field and returns here. The help command
 * builds an about form whose Ok comes back through this same listener.
 */
package com.ev.evgetme;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Main screen with a URL field and a multiple-choice list of page entries. One run() does two
 * jobs, chosen by the thread it runs on.
 */
public final class DownloadForm extends Form implements
        CommandListener, ItemStateListener, Runnable {

    protected getMidlet midlet;

    protected Command getFileCommand;

    protected Command exitCommand;

    protected Command helpCommand;

    /**
     * The download thread; run() compares the current thread against it to pick its job, so it
     * must be assigned before start().
     */
    protected Thread worker = null;

    protected TextField urlField;

    protected ChoiceGroup choices;

    public DownloadForm(getMidlet midlet) {
        super("MobGet");

        this.midlet = midlet;
        getFileCommand = new Command("Get File", Command.OK, 1);
        exitCommand = new Command("Exit", Command.EXIT, 5);
        helpCommand = new Command("Get Help", Command.ITEM, 3);

        // MULTIPLE mode makes each toggle fire itemStateChanged, which is what turns a tap on an
        // entry into a URL pick.
        choices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);

        addCommand(getFileCommand);
        addCommand(exitCommand);
        addCommand(helpCommand);
        setCommandListener(this);
        urlField = new TextField("URL:", "", 256, TextField.URL);
        append(urlField);
        setItemStateListener(this);
        append(choices);
    }

    public final void setUrl(String url) {
        urlField.setString(url);
    }

    /**
     * Reuses existing entries in place, appends extras, then trims the tail; for example, 5 old
     * entries and 3 pages means set 0-2, then delete 4 and 3. An empty vector removes every entry.
     */
    public final void setChoices(Vector pages) {
        int i;

        for (i = 0; i < pages.size(); i++) {
            if (choices.size() > i) {
                choices.set(i, (String) pages.elementAt(i), null);
            } else {
                choices.append((String) pages.elementAt(i), null);
            }
        }

        while (choices.size() > pages.size()) {
            choices.delete(choices.size() - 1);
        }
    }

    public final void commandAction(Command c, Displayable dis) {
        Form help;

        // Only the help form also routes here, so any command from another screen, such as the
        // help Ok, just returns to this form.
        if (dis != this) {
            midlet.display.setCurrent(this);
            return;
        }

        if (c == exitCommand) {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();

        } else if (c == getFileCommand) {
            // One download at a time: presses while the worker is still alive are ignored.
            if (worker == null || worker.isAlive() == false) {
                // The screen switch is queued on the event thread rather than done from the
                // command handler directly.
                midlet.display.callSerially(new Runnable() {

                    public final void run() {
                        midlet.display.setCurrent(midlet.waitScreen);
                    }
                });

                worker = new Thread(this);
                worker.start();
            }
        } else if (c == helpCommand) {
            help = new Form("Help/About...");

            help.append("MobGet Version: " + "1.1.0"
                    + "\n");
            help.append("Developer: Alex Rowe aka Nightfall");
            help.append("                                          " +
                    "Nightfall's Note:\n\n" +
                    "MobGet is a " +
                    "Super Lite but Extremely Efficient and FAST Downloader "
                    +
                    "for mobile phones. Compatible to all java-phones,from "
                    +
                    "low-end to high-end.\n\nTo download a file, get the "
                    +
                    "URL where the file is located, copy-paste or type it on URL "
                    +
                    "textbox. Then press Options>Get File. Wait until MobGet " +
                    "locate the file. Next choose the path/directory where "
                    +
                    "you want to save the file and assign a filename then " +
                    "proceed with your download.\n\nThis software was based on a "
                    +
                    "discontinued project from a russian team. An update for " +
                    "this software is ready but the release date will be on " +
                    "the second quarter of 2009. " +
                    "If you need some more info and further support you could " +
                    "contact me at\nalex_rowe@mail.example");

            help.addCommand(new Command("Ok", Command.OK, 5));
            help.setCommandListener(this);

            midlet.display.setCurrent(help);
        }
    }

    public final void itemStateChanged(Item item) {
        if (item == choices) {
            midlet.display.setCurrent(midlet.busyScreen);
            // callSerially runs run() on the event thread, not on the worker, so run() takes the
            // list-pick branch.
            midlet.display.callSerially(this);
        }
    }

    public final void run() {
        int i, q;

        // By thread: a field set for one job could be changed for the other before it is read.
        switch (Thread.currentThread() == worker ? 0 : 1) {
            case 0:
                midlet.links.removeAllElements();
                midlet.images.removeAllElements();
                midlet.openUrl(urlField.getString());
                break;

            case 1:
                // q defaults to 0, so with nothing selected the first entry is used.
                q = 0;

                // Each selected entry is cleared as it is met, because q was just set to it; the
                // list ends up with nothing selected, and q holds the last selected index. With
                // entries 1 and 3 ticked, q becomes 1 and then 3, and both are cleared.
                for (i = 0; i < choices.size(); i++) {
                    if (choices.isSelected(i)) {
                        q = i;
                    }
                    choices.setSelectedIndex(q, false);
                }

                // Replaces whatever URL was typed with the chosen entry's text; the busy screen
                // stays up until the next line.
                urlField.setString(choices.getString(q));

                midlet.display.setCurrent(this);
                break;
        }
    }
}
