/*
 * Lets the user write the bytes of the last fetch to a file. prepare must run before the form is
 * shown: it takes the name from the fetched URL and a default folder from the first file-system
 * root. commandAction then joins folder and name, creates or empties that file and writes the
 * midlet's data to it. On success it goes back to the download form; after an error alert it stays
 * here.
 */
package com.ev.evgetme;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Writes the fetched file or page to a folder and file name the user picks.
 */
public final class SaveForm extends Form implements CommandListener {

    protected getMidlet midlet;
    protected TextField folderField;
    protected TextField nameField;
    protected Command saveCommand;
    protected Command backCommand;

    public SaveForm(getMidlet midlet) {
        super("Save as..");
        this.midlet = midlet;
        folderField = new TextField("Folder:", "", 256, TextField.URL);
        nameField = new TextField("File name:", "", 128, TextField.ANY);
        append(folderField);
        append(nameField);
        saveCommand = new Command("Save", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    // A folder typed earlier stays.
    public final void prepare() {
        nameField.setString(midlet.url.substring(midlet.url.lastIndexOf('/') + 1));
        if (folderField.getString().length() == 0) {
            folderField.setString("file:///" + FileSystemRegistry.listRoots().nextElement());
        }
    }

    public final void commandAction(Command c, Displayable dis) {
        String path = folderField.getString() + nameField.getString();
        FileConnection file = null;
        OutputStream out = null;

        if (c == backCommand) {
            midlet.display.setCurrent(midlet.downloadForm);
            return;
        }
        if (nameField.getString().length() == 0) {
            midlet.show("Enter a file name.", this);
            return;
        }

        try {
            file = (FileConnection) Connector.open(path);
            // truncate(0) drops the old bytes, so a shorter new file leaves no tail of an older
            // one.
            if (file.exists()) {
                file.truncate(0);
            } else {
                file.create();
            }
            out = file.openOutputStream();
            out.write(midlet.data);
            out.close();
            midlet.show("Saved to " + path, midlet.downloadForm);
        } catch (Exception e) {
            midlet.show("Can't save " + path + ": " + e, this);
        } finally {
            // Runs after success and failure alike; errors while closing are ignored, as the
            // outcome was already shown.
            try {
                if (out != null) {
                    out.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
