import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {

	private final Command backCommand = new Command(MenuCanvas.texts[14], 2, 2);
	public static StringBuffer titleText = new StringBuffer("");
	private midlet owner;
	private StringItem new_item = null;
	public static StringBuffer bodyText = new StringBuffer("");

	public InfoForm(midlet _owner) {
		// Title and body are copied from the static buffers only when the form is built, so later
		// edits to them are not shown.
		super(titleText.toString());
		new Command(MenuCanvas.texts[16], 2, 2);

		this.owner = _owner;
		
		this.new_item = new StringItem("", bodyText.toString());
		this.append(this.new_item);

		this.addCommand(this.backCommand);
		this.setCommandListener(this);
	}

	/**
	 * Any command returns to screen 1.
	 */
	public final void commandAction(Command c, Displayable s) {
		this.owner.showScreen(1);
	}
}
