package enums;

/** What happened to a shown in-app. */
public enum StateUpdateType {
    SHOWN,
    CLICKED
}
