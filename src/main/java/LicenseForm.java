/*
 * Shows an error text on a License form whose one EXIT command leaves the app.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

class LicenseForm extends Form implements CommandListener {

    private BlackJack app;

    LicenseForm(BlackJack app, String errString) {
        super("License");
        this.app = app;
        append(new StringItem("", errString));
        addCommand(new Command("EXIT", Command.EXIT, 1));
        setCommandListener(this);
    }

    /**
     * Any command ends the app through exitSilently, which ignores a failed destroyApp.
     */
    public void commandAction(Command c, Displayable d) {
        //always exit
        app.exitSilently();
    }
}
