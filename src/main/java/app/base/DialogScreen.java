/*
 * ToolbarScreen subtype whose constructor builds a new DialogManager each time it is instantiated.
 */
package app.base;

import app.dialog.DialogManager;

public class DialogScreen extends ToolbarScreen {
    public DialogScreen() {
        new DialogManager();
    }
}
