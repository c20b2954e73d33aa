/*
 * Shows a text screen whose title and single StringItem come from the static titleText and
 * bodyText buffers, so callers must fill them before constructing it; the Back command returns
 * through owner.showScreen(1).
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {

	private final Command backCommand = new Command(MenuCanvas.texts[14], Command.BACK, 2);
	public static StringBuffer titleText = new StringBuffer("");
	private midlet owner;
	private StringItem bodyItem = null;
	public static StringBuffer bodyText = new StringBuffer("");

	public InfoForm(midlet owner) {
		super(titleText.toString());

		this.owner = owner;
		
		// toString copies the text now, so later edits to bodyText leave this item unchanged.
		this.bodyItem = new StringItem("", bodyText.toString());
		this.append(this.bodyItem);

		this.addCommand(this.backCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable s) {
		this.owner.showScreen(1);
	}
}
