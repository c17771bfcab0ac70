/*
 * Place option with a Code and a display Name; toString returns Name, so spinners show the name.
 */
package com.lanvelor.myanmardatingsite;

public class ProfilePlace {
    public String Code;
    public String Name;

    @Override
    public String toString() {
        return Name;
    }
}
