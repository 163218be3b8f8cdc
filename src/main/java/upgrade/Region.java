/*
 * Four region modes; UpgradeConfig picks one from the overseas and open flags.
 */
package upgrade;

public enum Region {
    DOMESTIC,
    DOMESTIC_OPEN,
    EX,
    EX_OPEN
}
