/*
 * Shows a notice that the fetched page holds HTML/WML content and offers three commands, all
 * handled by the form itself. Links and Images both call the midlet's extractLinks, passing 0 or 1
 * to choose the kind; Save prepares the midlet's save form and then shows it.
 */
package com.ev.evgetme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ContentFoundForm extends Form implements CommandListener {

    protected getMidlet midlet;
    protected Command linksCommand;
    protected Command saveCommand;
    protected Command imagesCommand;



    public ContentFoundForm(getMidlet midlet){

        super("Content found..");

        append("HTML/WML content found. You can now extract the links from page" +
                " or save content.");

        this.midlet = midlet;

        linksCommand = new Command("Links", Command.SCREEN, 0);
        imagesCommand  = new Command("Images", Command.ITEM, 1);
        saveCommand = new Command("Save", Command.ITEM, 2);

        addCommand(linksCommand);
        addCommand(imagesCommand);
        addCommand(saveCommand);
        setCommandListener(this);

    }

    public final void commandAction(Command c, Displayable dis){

        if(c == linksCommand){
            midlet.extractLinks(0);

        }else if(c == imagesCommand){
            midlet.extractLinks(1);

        }else{
            // Any command that is neither Links nor Images lands here, so Save needs no explicit
            // check; prepare runs before the save form is made current.
            midlet.saveForm.prepare();
            midlet.display.setCurrent(midlet.saveForm);
        }
    }
}
