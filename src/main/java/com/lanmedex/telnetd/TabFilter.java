/*
 * Key filter for a shell's edit field that handles history browsing and tab completion itself. For
 * UP and DOWN it puts the previous or next command from the shell's history into the field. For
 * TAB it hands the current field text, the label and the field to the shell's completion routine.
 * The shell, field and label must all be set through the setters before keys arrive.
 */
package com.lanmedex.telnetd;

import com.lanmedex.telnetd.io.BasicTerminalIO;
import com.lanmedex.telnetd.io.toolkit.BufferOverflowException;
import com.lanmedex.telnetd.io.toolkit.Editfield;
import com.lanmedex.telnetd.io.toolkit.InputFilter;
import com.lanmedex.telnetd.io.toolkit.Label;
import com.lanmedex.telnetd.shell.MyShell;

import java.io.IOException;

public class TabFilter implements InputFilter {

    private MyShell mysh = null;
    private Editfield myED = null;
    private Label myLB = null;

    public Label getMyLB() {
	return myLB;
    }

    public void setMyLB(Label myLB) {
	this.myLB = myLB;
    }

    public Editfield getMyED() {
	return myED;
    }

    public void setMyED(Editfield myED) {
	this.myED = myED;
    }

    public MyShell getMysh() {
	return mysh;
    }

    public void setMysh(MyShell mysh) {
	this.mysh = mysh;
    }

    @Override
    public int filterInput(int key) throws IOException {
	String cmd = null;
	switch (key) {
	case BasicTerminalIO.UP: // previous command from history
	    cmd = mysh.getPrevCommand();
	    if (cmd != null) {
		try {
		    // A command too long for the field raises BufferOverflowException; it is printed and
		    // the key is still consumed.
		    myED.setValue(cmd);
		} catch (BufferOverflowException e) {
		    e.printStackTrace();
		}
	    }
	    return -2000;

	case BasicTerminalIO.DOWN: // next command from history
	    cmd =  mysh.getNextCommand();
	    if (cmd != null) {
		try {
		    myED.setValue(cmd);
		} catch (BufferOverflowException e) {
		    e.printStackTrace();
		}
	    }
	    return -2000;

	case BasicTerminalIO.TABULATOR: // auto completion
	    cmd = myED.getValue();
	    // The static OLD_VERSION flag chooses which completion routine runs.
	    if (TelnetD.OLD_VERSION) {
		mysh.autoCompleteCommand(cmd, myLB, myED);
	    } else {
		mysh.autoComplete(cmd, myLB, myED);
	    }

	    return -2000;

	default:

	    break;
	}
	return key;
    }

}
