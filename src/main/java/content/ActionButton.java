package content;

import action.ActionData;

/**
 * One action button of a notification: its title, the drawable name of its icon, its id and what
 * it does. actionData is null when the push gave the button no action.
 */
public class ActionButton {

    public final String title;
    public final String icon;
    public final String actionId;
    public final ActionData actionData;

    public ActionButton(String title, String icon, String actionId, ActionData actionData) {
        this.title = title;
        this.icon = icon;
        this.actionId = actionId;
        this.actionData = actionData;
    }
}
