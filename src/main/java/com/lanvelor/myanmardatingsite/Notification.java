/*
 * Holds one notification; toString gives its text and creation time on two lines, which list
 * adapters display.
 */
package com.lanvelor.myanmardatingsite;

public class Notification {
    public String Text;
    public String ClickType;
    public String ClickValue;
    public String CreatedAt;

    @Override
    public String toString() {
        return Text + "\n" + CreatedAt;
    }
}
