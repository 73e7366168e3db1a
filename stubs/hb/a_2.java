// Stand-in for the engagement SDK's obfuscated hb.a_2, not the real thing: the app status that
// MainActivity reports to MoEHelper on a first install or after an update.
package hb;

public enum a_2 {
    INSTALL,
    UPDATE
}
